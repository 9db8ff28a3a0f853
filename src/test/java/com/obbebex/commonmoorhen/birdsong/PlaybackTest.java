/*
 * Plays the shipped tracks through the real screen and its AudioService, with Robolectric's fake
 * media player standing in for audio. Each test gets a freshly launched app, drives it through row
 * clicks, control buttons and menu items, and moves time on the main looper with idleFor so clips
 * play to their end. Results are read from the service's state, the screen's views, saved
 * preferences and the POSITION_CHANGED broadcasts.
 */
package com.obbebex.commonmoorhen.birdsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private final AppHost host = new AppHost();
	private final Audio199276 activity = host.startApp();
	/**
	 * JUnit builds a new instance for each test, so every test starts with its own launch and
	 * service.
	 */
	private final AudioService service = host.service(AudioService.class);

	/**
	 * The index is a laid-out child of the list, which for three rows is the track's position.
	 */
	private View row(int index)
	{
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		// One run after the click lets the work the click started take place.
		host.run(() -> true);
	}

	private void idleFor(int millis)
	{
		// Advances the main looper's clock and then runs whatever became due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.run(() -> true);
	}

	private long positionUpdates()
	{
		// Counts every POSITION_CHANGED broadcast since the start, so callers compare two counts.
		return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> i.getAction().endsWith(".POSITION_CHANGED")).count();
	}

	@Test
	public void playsPausesSeeksAndStopsThroughTheControls()
	{
		int duration = 5000; // long enough to count position updates
		// Registers the song_thrush clip with a 5000 ms duration, so the seek bar maximum and the
		// total time both come from it.
		ShadowMediaPlayer.addMediaInfo(host.clip("song_thrush.wav"), new ShadowMediaPlayer.MediaInfo(duration, 0));
		row(1).performClick();
		assertTrue(host.run(service::isPlaying));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals("Song Thrush", AppHost.text(activity, R.id.track_title));
		// The seek bar works in milliseconds, so its maximum is the whole duration.
		assertEquals(duration, seekBar.getMax());
		assertEquals(TimeFormatter.format(duration), AppHost.text(activity, R.id.time_total));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());

		// Calls the listener with fromUser true, as a drag would, which asks the service to seek
		// to 300 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
		host.run(() -> true);
		assertEquals(300, service.getPosition());
		// 300 ms is still shown as "0:00" on the label.
		assertEquals("0:00", AppHost.text(activity, R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// While paused, the current-time label blinks: it is hidden after 500 ms and shown again
		// after another 500.
		idleFor(500);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		int pausedAt = service.getPosition();

		click(R.id.play);
		assertTrue(service.isPlaying());
		// Resuming keeps the paused position to within 50 ms.
		assertEquals(pausedAt, service.getPosition(), 50);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		// The pause and play pair restarts the updates at a known moment, so 2500 ms of looper
		// time must give exactly two.
		click(R.id.pause);
		click(R.id.play);
		long updates = positionUpdates();
		idleFor(2500);
		assertEquals(2, positionUpdates() - updates);

		// Stop comes from the options menu and clears the title and the seek bar.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.run(() -> true);
		assertTrue(service.isStopped());
		assertEquals("", AppHost.text(activity, R.id.track_title));
		assertEquals(0, seekBar.getProgress());
	}

	@Test
	public void nextAndPreviousMoveThePlayingTrackOrOnlyTheCursor()
	{
		// While stopped, next and previous move only the activated row, and the service stays
		// stopped.
		click(R.id.next);
		assertTrue(service.isStopped());
		assertTrue(row(1).isActivated());
		click(R.id.prev);
		assertTrue(row(0).isActivated());

		// While playing, next and previous change the playing track and the title line follows.
		row(0).performClick();
		host.run(service::isPlaying);
		click(R.id.next);
		assertTrue(host.run(service::isPlaying));
		assertEquals("Song Thrush", service.getTitle());
		assertEquals("Song Thrush", AppHost.text(activity, R.id.track_title));
		click(R.id.prev);
		assertTrue(host.run(service::isPlaying));
		assertEquals("Common Moorhen", service.getTitle());
	}

	@Test
	public void aTrackEndMovesOnByTheRepeatMode()
	{
		// One click on the repeat indicator turns the default into ONE_TRACK.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		row(2).performClick();
		host.run(service::isPlaying);
		// The extra 10 ms takes the clock past the clip's end, so the end-of-track handling runs.
		idleFor(host.clipMillis("wren.wav") + 10);
		// With ONE_TRACK, Wren starts again instead of moving on.
		assertEquals("Wren", service.getTitle());
		assertTrue(host.run(service::isPlaying));

		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// With ALL_TRACKS, the end of Wren, the last row, wraps round to the first track.
		idleFor(host.clipMillis("wren.wav") + 10);
		assertEquals("Common Moorhen", service.getTitle());

		click(R.id.indicator_repeat);
		// A third click sets OFF, which is stored as a string under REPEAT_MODE in the activity's
		// preferences.
		assertEquals("OFF", activity.getSharedPreferences("com.obbebex.commonmoorhen.birdsong.AudioActivity", 0).getString("REPEAT_MODE", null));
		row(2).performClick();
		host.run(service::isPlaying);
		idleFor(host.clipMillis("wren.wav") + 10);
		// With repeat off, the end of the last track stops playback.
		assertTrue(service.isStopped());
	}

	@Test
	public void shuffleAndRepeatHoldAfterARestartAndTheScreenAdoptsThePlayingList()
	{
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		// The repeat mode is set through the menu here rather than the indicator.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		row(0).performClick();
		host.run(service::isPlaying);

		// A second screen is opened with the same intent while the service keeps playing.
		Audio199276 reopened = (Audio199276) host.startActivity(activity.getIntent()).get();
		// The wait ends once the new screen has rows and shows the pause control, that is, once it
		// has taken up the playing list.
		host.run(() -> AppHost.rows(reopened) > 0 && reopened.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, reopened.findViewById(R.id.pause).getVisibility());
		assertEquals("Common Moorhen", AppHost.text(reopened, R.id.track_title));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		Menu menu = shadowOf(reopened).getOptionsMenu();
		// The menu is prepared again so its check marks reflect the current modes.
		reopened.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void aReopenedScreenFollowsThePlayerThatMovedOn()
	{
		row(0).performClick();
		host.run(service::isPlaying);
		// The screen is torn down while a track plays, leaving the service running alone.
		host.launched.pause().stop().destroy();
		host.settle();
		// Without a screen, the end of the moorhen clip still moves the service on to the next
		// track.
		idleFor(host.clipMillis("common_moorhen.wav") + 10);
		assertEquals("Song Thrush", service.getTitle());

		Audio199276 reopened = host.startApp();
		host.run(() -> reopened.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals("Song Thrush", AppHost.text(reopened, R.id.track_title));
		RecyclerView list = (RecyclerView) reopened.findViewById(R.id.recycler);
		// The new screen marks the track that is playing now, not the one that was playing when
		// the old screen closed.
		assertTrue(list.getChildAt(1).isActivated());
		assertFalse(list.getChildAt(0).isActivated());
		idleFor(host.clipMillis("song_thrush.wav") + 10);
		// Playback carries on from the reopened screen, and Song Thrush's end moves on to Wren.
		assertEquals("Wren", service.getTitle());
	}

	@Test
	public void aTrackThatFailsToPlayShowsTheErrorInTheTitleLine()
	{
		// The fake player throws when asked for the wren clip, so playback fails.
		ShadowMediaPlayer.addException(host.clip("wren.wav"), new IOException("bad clip"));
		row(2).performClick();
		host.run(service::isStopped);
		host.run(() -> true);
		assertEquals("Unable to play Wren", AppHost.text(activity, R.id.track_title));
	}
}
