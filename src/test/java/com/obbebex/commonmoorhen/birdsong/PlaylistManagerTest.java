/*
 * Sends actions to the Audio199276_PlaylistManager service as intents and waits for the broadcast
 * that answers each one. State is shared through the manager's static current playlist and through
 * a status read with readStatus. Together the tests cover a save and load round trip, loads
 * refused for missing, stale or unreadable files, save and expand errors, cancellation, reuse of
 * the saved list on a later start, and refresh from the menu.
 */
package com.obbebex.commonmoorhen.birdsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Action and broadcast names share this prefix, while extras use the different one below.
	 */
	private static final String ACTIONS = "com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.";
	private static final String EXTRAS = "com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.";
	private static final String FILE = "Audio199276_playlist.json";

	private final AppHost host = new AppHost();

	/** Sends an action to the manager and returns the broadcast that answers it. */
	private Intent send(String action, String filename, String... answers)
	{
		// Only broadcasts sent after this index count, so answers to earlier sends are not matched
		// again.
		int before = shadowOf(host.app).getBroadcastIntents().size();
		Intent intent = new Intent(ACTIONS + "action." + action, null, host.app, Audio199276_PlaylistManager.class);
		if (filename != null)
			intent.putExtra(EXTRAS + "FILENAME", filename);
		host.app.startService(intent);
		// A one-slot array lets the lambda hand its result back out.
		Intent[] answer = new Intent[1];
		host.run(() -> {
			List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
			for (int i = before; i < sent.size(); i++)
				for (String name : answers)
					if ((ACTIONS + "broadcast." + name).equals(sent.get(i).getAction()))
						answer[0] = sent.get(i);
			return answer[0] != null;
		});
		return answer[0];
	}

	private static String status(Intent broadcast)
	{
		return broadcast.getStringExtra(EXTRAS + "STATUS");
	}

	/**
	 * Three items, one of each type, with the repeat mode, shuffle order, current index and player
	 * state all set, so the round trip carries each of them.
	 */
	private Playlist savedList()
	{
		Playlist playlist = new Playlist.Expander("Audio199276/list", "Birds").build(
				new String[] { "wren.wav", "http://127.0.0.1/a.mp3", "http://127.0.0.1:8000/live" },
				new String[] { "Wren", "Remote", "Live" }, new String[] { "d1", "d2", "d3" },
				new String[] { AudioItem.TYPE_ASSET, AudioItem.TYPE_URL, AudioItem.TYPE_LIVE }).create();
		playlist.items.get(0).artist = "Nature";
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		playlist.setCurrentIndex(2);
		playlist.playerState = AudioService.State.Paused;
		return playlist;
	}

	@Test
	public void aSavedListLoadsBackEqual() throws Exception
	{
		Playlist saved = savedList();
		Audio199276_PlaylistManager.setCurrentPlaylist(saved);
		assertNotNull(send("SAVE", FILE, "PLAYLIST_SAVED"));
		assertEquals(PlaylistStatus.SAVED, Audio199276_PlaylistManager.readStatus(host.app));

		// The in-memory list is cleared so the load has to come from the file.
		Audio199276_PlaylistManager.setCurrentPlaylist(null);
		assertNotNull(send("LOAD", FILE, "PLAYLIST_LOADED"));
		Playlist loaded = Audio199276_PlaylistManager.getCurrentPlaylist();
		// After a load the status reads FRESH rather than SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio199276_PlaylistManager.readStatus(host.app));
		// Equal JSON means every field the playlist writes survives the trip.
		assertEquals(saved.toJson().toString(), loaded.toJson().toString());
		assertTrue(loaded.getItem(0).isAsset());
		assertTrue(loaded.getItem(2).streamInfo.isLiveStream());
		// The folder is the part of "Audio199276/list" before the slash.
		assertEquals("Audio199276", loaded.folder);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(AudioService.State.Paused, loaded.playerState);
		assertTrue(loaded.isSameAs(saved));
	}

	@Test
	public void loadRefusesStaleMissingAndUnreadableFiles() throws IOException
	{
		// Nothing has been saved yet, so the file is not found.
		assertEquals("NOT_FOUND", status(send("LOAD", FILE, "PLAYLIST_NOT_LOADED")));

		Audio199276_PlaylistManager.setCurrentPlaylist(savedList());
		send("SAVE", FILE, "PLAYLIST_SAVED");
		File file = host.app.getFileStreamPath(FILE);
		// 2 * 86400000 ms dates the file two days back, which the manager reports as STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		assertEquals("STALE", status(send("LOAD", FILE, "PLAYLIST_NOT_LOADED")));

		try (FileWriter writer = new FileWriter(file))
		{
			writer.write("not a playlist");
		}
		// A file that is not a playlist is refused with ERROR_LOADING.
		assertEquals("ERROR_LOADING", status(send("LOAD", FILE, "PLAYLIST_NOT_LOADED")));
		// With no filename the answer comes as a general ERROR broadcast, still carrying
		// ERROR_LOADING.
		assertEquals("ERROR_LOADING", status(send("LOAD", null, "ERROR")));
		assertFalse(Audio199276_PlaylistManager.isLoadingOrExpanding(host.app));
	}

	@Test
	public void expandAndSaveReportTheirErrors()
	{
		Audio199276_PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist, both expanding and saving fail.
		assertEquals("ERROR_EXPANDING", status(send("EXPAND", FILE, "ERROR")));
		assertEquals("ERROR_SAVING", status(send("SAVE", FILE, "ERROR")));
		Audio199276_PlaylistManager.setCurrentPlaylist(savedList());
		// A directory at the file's path makes the save fail even though there is a playlist to
		// save.
		assertTrue(host.app.getFileStreamPath("folder.json").mkdirs());
		assertEquals("ERROR_SAVING", status(send("SAVE", "folder.json", "ERROR")));
	}

	@Test
	public void cancelEndsALoadAndAnExpansion()
	{
		Audio199276_PlaylistManager.setCurrentPlaylist(savedList());
		send("SAVE", FILE, "PLAYLIST_SAVED");
		// CANCEL is sent first. Success names are waited for as well, so an uncancelled LOAD or
		// EXPAND would still return a broadcast, and its status would then fail the assert.
		host.app.startService(new Intent(ACTIONS + "action.CANCEL", null, host.app, Audio199276_PlaylistManager.class));
		assertEquals("CANCELLED_LOADING", status(send("LOAD", FILE, "ERROR", "PLAYLIST_LOADED")));
		assertEquals("CANCELLED_EXPANDING", status(send("EXPAND", FILE, "ERROR", "PLAYLIST_EXPANDED")));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio199276_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void aSecondStartLoadsTheSavedListWithTheCursorWhereItWas()
	{
		// The first start uses the launcher intent, as the system would.
		ActivityController<? extends Activity> controller = host.startActivity(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		Activity first = controller.get();
		host.run(() -> AppHost.rows(first) == 3);
		// Next while stopped moves only the cursor to row 1, and the cursor is what the saved list
		// must keep.
		first.findViewById(R.id.next).performClick();
		host.run(() -> true);
		controller.pause().stop().destroy();
		// Settling after the teardown lets the save finish.
		host.settle();

		int saves = shadowOf(host.app).getBroadcastIntents().size();
		Audio199276 second = (Audio199276) host.startActivity(first.getIntent()).get();
		host.run(() -> AppHost.rows(second) == 3);
		host.settle();
		assertTrue(((android.support.v7.widget.RecyclerView) second.findViewById(R.id.recycler)).getChildAt(1).isActivated());
		boolean expanded = false;
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		// No PLAYLIST_EXPANDED after the second start shows the list came from the saved file
		// instead of being rebuilt.
		for (int i = saves; i < sent.size(); i++)
			expanded |= (ACTIONS + "broadcast.PLAYLIST_EXPANDED").equals(sent.get(i).getAction());
		assertFalse(expanded);
		assertEquals(PlaylistStatus.SAVED, Audio199276_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void refreshReExpandsWithTheProgressIndicatorUntilDone()
	{
		Audio199276 activity = host.startApp();
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		// Refresh replaces the item with a progress view while the list is expanded again.
		activity.onOptionsItemSelected(refresh);
		View progress = refresh.getActionView();
		assertNotNull(progress);
		// The progress view is removed once the expansion is done, and the three rows remain.
		assertTrue(host.run(() -> refresh.getActionView() == null));
		assertEquals(3, AppHost.rows(activity));
	}
}
