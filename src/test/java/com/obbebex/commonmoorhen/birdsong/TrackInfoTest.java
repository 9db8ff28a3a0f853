/*
 * Tests the app's "Track info" dialog under Robolectric. Bundled clips show tags that the shadowed
 * metadata retriever supplies. Live streams show statistics from a status page served by a
 * loopback HttpServer. A status URL whose page failed to parse is not requested again. Each test
 * starts the app through the shared AppHost, opens a row's context menu as a long press would,
 * picks its first item and reads the dialog's text views.
 */
package com.obbebex.commonmoorhen.birdsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private final AppHost host = new AppHost();
	private HttpServer server;
	/**
	 * Counts every hit on /7.html, so a test can prove whether reopening the dialog fetched the
	 * page again.
	 */
	private final AtomicInteger pageRequests = new AtomicInteger();

	@After
	public void stopServer()
	{
		// Only tests that called serveStatusPage have a server; stop(0) does not wait for open
		// exchanges.
		if (server != null)
			server.stop(0);
	}

	/** A loopback stand-in for a live stream's server that answers /7.html with page. */
	private String serveStatusPage(String page) throws IOException
	{
		// Port 0 lets the system choose a free port, which the returned URL then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			pageRequests.incrementAndGet();
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// The length is the UTF-8 byte count, matching what is written below.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		// The URL names /stream, yet the statistics the tests check are served only under /7.html,
		// so the app must reach that page from this host and port.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/** Saves a list whose one track is the live stream at url, for the app's LOAD to read. */
	private void saveLiveStreamList(String url) throws IOException
	{
		// One element in each of the four parallel arrays makes one track, typed TYPE_LIVE so its
		// dialog shows stream statistics.
		Playlist playlist = new Playlist.Expander("Audio199276/playlist_673593_643747_199276", "Birds").build(
				new String[] { url }, new String[] { "Dawn Chorus Radio" }, new String[] { "Live from the marsh" },
				new String[] { AudioItem.TYPE_LIVE }).create();
		// Mode 0 is Context.MODE_PRIVATE.
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio199276_playlist.json", 0)))
		{
			new Playlist.PlaylistFile(playlist).write(out);
		}
	}

	/** Opens a row's context menu as a long press does and picks "Track info". */
	private Dialog trackInfo(Audio199276 activity, int index)
	{
		View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Calling the row's registered listener fills the menu directly, with no menu info.
		shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
		MenuItem item = menu.getItem(0);
		// Checking the title first makes a reordered menu fail here rather than trigger another
		// action.
		assertEquals("Track info", item.getTitle().toString());
		activity.onContextItemSelected(item);
		host.run(() -> activity.showingTrackInfo);
		return ShadowDialog.getLatestDialog();
	}

	private static String shown(Dialog dialog, int id)
	{
		TextView view = (TextView) dialog.findViewById(id);
		// Hidden views give null, so absent fields are asserted with assertNull.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void aBundledClipShowsItsTags()
	{
		// Tags are keyed to the clip's data source, so only that clip's retriever returns them.
		ShadowMediaMetadataRetriever.addMetadata(host.clip("wren.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Field Recordist");
		ShadowMediaMetadataRetriever.addMetadata(host.clip("wren.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
		Dialog dialog = trackInfo(host.startApp(), 2);

		assertEquals("Wren", shown(dialog, R.id.title_text));
		assertEquals("Field Recordist", shown(dialog, R.id.artist_text));
		assertNull(shown(dialog, R.id.album_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
		assertEquals("2017", shown(dialog, R.id.year_text));
		assertNull(shown(dialog, R.id.shoutcast_text));
		assertEquals("A loud, fast trill from a tiny bird.", shown(dialog, R.id.description_text));
	}

	@Test
	public void aLiveStreamShowsItsServersStatistics() throws IOException
	{
		// The fields are current listeners, online flag, peak, maximum, unique and bitrate; the
		// title after them keeps its own comma.
		saveLiveStreamList(serveStatusPage("<html><body>12,1,40,100,9,128,Marsh Hour, with Reed Warblers</body></html>"));
		Dialog dialog = trackInfo(host.startApp(), 0);

		String separator = System.getProperty("line.separator");
		// The stream name and song title are separated by one blank line in the platform's line
		// separator.
		assertEquals("Dawn Chorus Radio" + separator + separator + "Marsh Hour, with Reed Warblers", shown(dialog, R.id.title_text));
		// For example, 12 current with 9 unique becomes "Listeners: 12 (9 unique)", and online
		// flag 1 becomes "Status: online".
		assertEquals(String.join(separator, "Status: online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
				"Maximum listeners: 100", "Bitrate: 128 kbps"), shown(dialog, R.id.shoutcast_text));
		assertEquals("Live from the marsh", shown(dialog, R.id.description_text));
	}

	@Test
	public void aBadStatusPageIsSkippedNextTime() throws IOException
	{
		String url = serveStatusPage("<html>no statistics here</html>");
		saveLiveStreamList(url);
		Audio199276 activity = host.startApp();
		Dialog dialog = trackInfo(activity, 0);
		assertEquals(url, activity.lastBadHtml);
		assertEquals("Dawn Chorus Radio", shown(dialog, R.id.title_text));
		assertNull(shown(dialog, R.id.shoutcast_text));

		dialog.dismiss();
		// Clearing the flag lets a second dialog open; a request count still at 1 shows the bad
		// URL was skipped.
		activity.showingTrackInfo = false;
		trackInfo(activity, 0);
		assertEquals(1, pageRequests.get());
	}

	@Test
	public void theStatusPageParses() throws MetadataFetcher.FetchException
	{
		// Uppercase tags must parse too.
		TrackMetadata metadata = MetadataFetcher.parse("<HTML><BODY>5,0,7,50,4,64,A, B, C</BODY></HTML>");
		assertEquals(5, metadata.currentListeners);
		assertEquals(0, metadata.online);
		assertEquals(7, metadata.peakListeners);
		assertEquals(50, metadata.maxListeners);
		assertEquals(4, metadata.uniqueListeners);
		assertEquals(64, metadata.bitrate);
		assertEquals("A, B, C", metadata.getSongTitle());
		// Inputs with no body, too few fields or a non-numeric count must each fail as unreadable.
		for (String bad : new String[] { "no body", "<body>1,2,3</body>", "<body>a,1,2,3,4,5,title</body>" })
		{
			try
			{
				MetadataFetcher.parse(bad);
				// AssertionError is not a FetchException, so it escapes the catch and fails the
				// test.
				throw new AssertionError(bad);
			}
			catch (MetadataFetcher.FetchException e)
			{
				assertEquals(MetadataFetcher.ERROR_UNREADABLE, e.code);
			}
		}
	}
}
