/*
 * Plain JUnit tests on Playlist with no Android runtime: a list of n asset tracks is built through
 * Playlist.Expander and its cursor is moved with advance and previous. They check the result under
 * each repeat mode, and that a shuffle keeps every track exactly once and advance follows the
 * shuffled order.
 */
package com.obbebex.commonmoorhen.birdsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbebex.commonmoorhen.birdsong.Playlist.AdvanceType;
import com.obbebex.commonmoorhen.birdsong.Playlist.RepeatMode;
import com.obbebex.commonmoorhen.birdsong.Playlist.ShuffleMode;

import org.junit.Test;

import java.util.HashSet;

public class PlaylistTest
{
	/**
	 * File names also serve as titles and descriptions, so every track is distinct.
	 */
	private static Playlist playlist(int tracks)
	{
		String[] files = new String[tracks];
		String[] types = new String[tracks];
		for (int i = 0; i < tracks; i++)
		{
			files[i] = "clip" + i + ".wav";
			types[i] = AudioItem.TYPE_ASSET;
		}
		return new Playlist.Expander("Folder/list", "List").build(files, files, files, types).create();
	}

	@Test
	public void advanceFollowsTheRepeatMode()
	{
		Playlist playlist = playlist(3);
		playlist.setCurrentIndex(2);
		// At the last track under the default repeat mode, an automatic advance fails and the
		// index stays at 2.
		assertFalse(playlist.advance(AdvanceType.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats the track for an automatic advance, but a manual advance still moves
		// on, from 1 to 2.
		assertTrue(playlist.advance(AdvanceType.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(1);
		assertTrue(playlist.advance(AdvanceType.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps from the last index, 2, round to 0.
		assertTrue(playlist.advance(AdvanceType.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void previousAtTheFirstTrackStaysUnlessRepeatingAll()
	{
		Playlist playlist = playlist(3);
		// At index 0, previous fails by default; with ALL_TRACKS it wraps to index 2.
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsEveryTrackOnceAndAdvanceFollowsItsOrder()
	{
		Playlist playlist = playlist(20);
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// Twenty distinct entries, all taken from items, means none was lost or repeated.
		assertEquals(20, new HashSet<>(playlist.shuffledItems).size());
		assertTrue(playlist.items.containsAll(playlist.shuffledItems));

		// Starting at the track placed first in the shuffle lets the next 19 advances be checked
		// against shuffledItems in order.
		playlist.setCurrentIndex(playlist.items.indexOf(playlist.shuffledItems.get(0)));
		for (int i = 1; i < 20; i++)
		{
			assertTrue(playlist.advance(AdvanceType.AUTOMATIC));
			assertEquals(playlist.shuffledItems.get(i), playlist.getItem());
		}
		// After the last shuffled track, advance fails, because the default repeat mode does not
		// wrap.
		assertFalse(playlist.advance(AdvanceType.AUTOMATIC));
	}
}
