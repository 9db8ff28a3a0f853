/*
 * Tests AudioCacheService and FileDownloader against a local HTTP server that answers every path
 * with a 20000-byte body sent in two 10000-byte halves. The server marks ".html" paths as a page
 * and everything else as audio. Paths starting "/slow" hold back the second half until the release
 * latch opens. Requests reach the services as intents built by send(), and outcomes are read from
 * cache state, files on disk, recorded Accept headers and the AudioCache broadcasts the app has
 * sent.
 */
package com.obbebex.commonmoorhen.birdsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	private static final String PREFIX = "com.obbebex.commonmoorhen.birdsong.";
	/**
	 * All zeros, so only its length matters: each response writes it as two halves, and the
	 * download test compares the cached file's size with it.
	 */
	private static final byte[] CLIP = new byte[20000];

	private final AppHost host = new AppHost();
	/**
	 * Tests read state from this instance after sending intents, so they rely on it being the
	 * instance those intents reach.
	 */
	private final AudioCacheService cache = host.service(AudioCacheService.class);
	/**
	 * Opened by the cancel test, and again in stopServer so that a handler still waiting can
	 * finish before the server stops.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Holds one entry per request in arrival order, so its size counts how many requests reached
	 * the server.
	 */
	private final List<String> acceptHeaders = new ArrayList<>();
	private HttpServer server;
	private String base;

	@Before
	public void serveClips() throws IOException
	{
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// starts.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
			boolean page = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 tells HttpServer the body length is unknown, so the body is streamed
			// and the halves can be sent at different times.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(CLIP, 0, 10000);
				// The flush pushes the first half to the client before any wait, so a slow
				// download is already seen as DOWNLOADING while the handler blocks.
				out.flush();
				// A slow clip waits until the test lets it go on.
				if (exchange.getRequestURI().getPath().startsWith("/slow"))
					release.await(5, TimeUnit.SECONDS);
				out.write(CLIP, 10000, 10000);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag; the second half is then never written.
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer()
	{
		// Frees a handler still blocked on a slow clip before stop(0) closes the server with no
		// grace period.
		release.countDown();
		server.stop(0);
	}

	private void send(String action, String from)
	{
		// Action names are completed with PREFIX. Actions starting with "AudioCache" go to
		// AudioCacheService and all others go to FileDownloader, with the URL carried as the
		// FROM_URI extra.
		host.app.startService(new Intent(PREFIX + action, null, host.app, action.startsWith("AudioCache") ? AudioCacheService.class : FileDownloader.class)
				.putExtra(PREFIX + "extra.FROM_URI", from));
	}

	/** The AudioCache broadcasts sent so far, as "ACTION" or "STATUS_CHANGE:STATUS". */
	private List<String> broadcasts()
	{
		List<String> names = new ArrayList<>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents().toArray(new Intent[0]))
			if (intent.getAction().startsWith(PREFIX + "AudioCache.broadcast."))
			{
				// For example, "...AudioCache.broadcast.STATUS_CHANGE" with STATUS "QUEUED" is
				// recorded as "STATUS_CHANGE:QUEUED".
				String name = intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length());
				names.add(name.equals("STATUS_CHANGE") ? name + ":" + intent.getStringExtra(PREFIX + "extra.STATUS") : name);
			}
		return names;
	}

	@Test
	public void aDownloadLandsInTheCache() throws IOException
	{
		String from = base + "wren.mp3";
		send("AudioCache.action.DOWNLOAD", from);
		// The condition goes through host.run and its result is asserted, so the test fails if the
		// status never reaches DOWNLOADED there.
		assertTrue(host.run(() -> cache.getStatus(from) == CacheItem.Status.DOWNLOADED));

		assertTrue(cache.isCached(from));
		assertTrue(cache.getPath(from).startsWith(cache.getCacheDirectory()));
		assertEquals(CLIP.length, Files.readAllBytes(new File(cache.getPath(from)).toPath()).length);
		assertEquals("audio/*", acceptHeaders.get(0));
		// The exact order matters: each status change is announced before the matching plain
		// DOWNLOADING or DOWNLOADED broadcast.
		assertEquals(List.of("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), broadcasts());

		// A second download of a cached URL is answered from the cache. The status becomes READY
		// and no new request is made, which is why the header list still holds one entry.
		send("AudioCache.action.DOWNLOAD", from);
		host.run(() -> broadcasts().contains("ALREADY_IN_CACHE"));
		assertEquals(CacheItem.Status.READY, cache.getStatus(from));
		assertEquals(1, acceptHeaders.size());

		// Delete removes the file but keeps the entry, so contains stays true while isCached turns
		// false.
		send("AudioCache.action.DELETE", from);
		assertTrue(host.run(() -> broadcasts().contains("DELETED")));
		assertFalse(new File(cache.getPath(from)).exists());
		assertTrue(cache.contains(from));
		assertFalse(cache.isCached(from));

		// A delete that ends after the service is destroyed still deletes and reports it.
		Files.write(new File(cache.getPath(from)).toPath(), CLIP);
		cache.setReady(from, true);
		assertTrue(cache.deleteItem(from));
		cache.onDestroy();
		// This passes only when a second DELETED broadcast follows the first, that is, when the
		// delete started just before onDestroy still reports.
		assertTrue(host.run(() -> broadcasts().lastIndexOf("DELETED") > broadcasts().indexOf("DELETED")));
	}

	@Test
	public void offlineNothingIsQueued()
	{
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports no connection, so download refuses at
		// once: nothing is added to the cache and no service is started.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(cache.download(base + "wren.mp3", false, false));
		assertFalse(cache.contains(base + "wren.mp3"));
		assertEquals(null, shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void aPageIsRefusedAndADownloadCanBeCancelled()
	{
		String page = base + "index.html";
		// The server labels .html paths text/html, and the cache ends that item in ERROR with no
		// file kept.
		send("AudioCache.action.DOWNLOAD", page);
		assertTrue(host.run(() -> cache.getStatus(page) == CacheItem.Status.ERROR));
		assertTrue(broadcasts().contains("ERROR"));
		assertFalse(new File(cache.getPath(page)).exists());

		String slow = base + "slow.mp3";
		send("AudioCache.action.DOWNLOAD", slow);
		// Waiting for DOWNLOADING makes the cancel land mid-transfer, while the handler is still
		// holding back the second half.
		assertTrue(host.run(() -> cache.getStatus(slow) == CacheItem.Status.DOWNLOADING));
		send("FileDownloader.action.CANCEL", slow);
		// One run lets the cancel be handled before the server is released.
		host.run(() -> true);
		// With the latch open the rest of the body arrives, yet the item must end CANCELLED and
		// its partial file must be gone.
		release.countDown();
		assertTrue(host.run(() -> cache.getStatus(slow) == CacheItem.Status.CANCELLED));
		assertFalse(new File(cache.getPath(slow)).exists());
	}

	@Test
	public void theCacheSavesAndLoadsBack()
	{
		// The entry is filled in by hand, with no download, so only the save and load paths are
		// exercised.
		cache.setStatus(base + "a.mp3", CacheItem.Status.QUEUED);
		cache.setPath(base + "a.mp3", "/cache/a.mp3");
		cache.setReady(base + "a.mp3", true);
		host.app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
		assertTrue(host.run(() -> broadcasts().contains("SAVED")));
		assertTrue(host.app.getFileStreamPath("com.obbebex.commonmoorhen.birdsong_cache.dat").exists());

		// b.mp3 exists only in memory. With pendingFileName set, a save to other.dat is followed
		// by a load of the pending file, which replaces memory with what that file holds: a.mp3 as
		// saved, and no b.mp3.
		cache.setStatus(base + "b.mp3", CacheItem.Status.QUEUED);
		cache.pendingFileName = "com.obbebex.commonmoorhen.birdsong_cache.dat";
		cache.saveCache("other.dat");
		assertTrue(host.run(() -> broadcasts().contains("LOADED")));
		assertEquals("com.obbebex.commonmoorhen.birdsong_cache.dat", cache.loadedFileName);
		assertFalse(cache.contains(base + "b.mp3"));
		assertTrue(cache.isCached(base + "a.mp3"));
		assertEquals("/cache/a.mp3", cache.getPath(base + "a.mp3"));
		assertEquals(CacheItem.Status.QUEUED, cache.getStatus(base + "a.mp3"));

		// setStatus on its own sends a STATUS_CHANGE broadcast.
		cache.setStatus(base + "a.mp3", CacheItem.Status.READY);
		assertTrue(broadcasts().contains("STATUS_CHANGE:READY"));

		// A load of the file being saved waits for the save, then reads what it wrote.
		cache.saveCache("later.dat");
		cache.loadCache("later.dat");
		assertTrue(host.run(() -> "later.dat".equals(cache.loadedFileName)));
		assertTrue(broadcasts().lastIndexOf("SAVED") < broadcasts().lastIndexOf("LOADED"));
		// READY rather than QUEUED shows the load read what the later save wrote, not the earlier
		// file.
		assertEquals(CacheItem.Status.READY, cache.getStatus(base + "a.mp3"));
	}
}
