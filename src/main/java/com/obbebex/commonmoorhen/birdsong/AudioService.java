/*
 * Drives one MediaPlayer at a time over a Playlist: onStartCommand maps the PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS actions onto play, resume, pause and stop. MediaPlayer callbacks then carry a
 * track from preparing to playing to the next track. Every state change goes through setState,
 * which mirrors it into the playlist and broadcasts it, and while a track plays a handler
 * broadcasts its position each second. PLAY, NEXT and PREVIOUS do nothing until setPlaylist has
 * supplied a list, while PAUSE and STOP work without one.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.obbebex.commonmoorhen.birdsong.Playlist.AdvanceType;
import com.obbebex.commonmoorhen.birdsong.Playlist.RepeatMode;
import com.obbebex.commonmoorhen.birdsong.Playlist.ShuffleMode;

/**
 * Plays a playlist through MediaPlayer. Clients bind to reach it and send its actions as
 * started intents; it reports what it does in broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	enum State { Preparing, Playing, Paused, Stopped }

	private static final String PACKAGE = "com.obbebex.commonmoorhen.birdsong";
	static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
	static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
	static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
	static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
	static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
	static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";

	public int queueIndex;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private State state = State.Stopped;
	private boolean autoStart;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself every 1000 ms only while the state is Playing, so pausing or stopping ends
	 * the chain at its next run.
	 */
	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (state == State.Playing)
			{
				broadcastPosition(player.getCurrentPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent == null ? null : intent.getAction());
		if (ACTION_PLAY.equals(action) && playlist != null)
		{
			// Play on a paused track resumes it; any other track starts from the beginning.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
			if (state == State.Paused && playlist.isCurrentIndex(index))
				resume();
			else
				play(index);
		}
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_NEXT.equals(action) && playlist != null)
		{
			// Only a successful advance moves playback; when advance returns false the state is
			// left as it is.
			if (playlist.advance(AdvanceType.MANUAL))
				moved();
		}
		else if (ACTION_PREVIOUS.equals(action) && playlist != null)
		{
			// At the first track a playing track starts again.
			playlist.previous();
			moved();
		}
		// Not sticky: if the process is killed, the service is not restarted just to receive a
		// null intent.
		return START_NOT_STICKY;
	}

	/**
	 * After the cursor moved: a playing or paused service plays the new track, a stopped one only
	 * announces its state again so the list redraws.
	 */
	private void moved()
	{
		if (state == State.Stopped)
			setState(State.Stopped);
		else
			play(playlist.getCurrentIndex());
	}

	@Override
	public void onDestroy()
	{
		release();
		super.onDestroy();
	}

	private void play(int index)
	{
		if (!playlist.isValidIndex(index))
			return;
		// The cursor is set before the old player is released, so the list points at the new track
		// even if loading it then fails.
		playlist.setCurrentIndex(index);
		release();
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				AssetFileDescriptor descriptor = getAssets().openFd(currentItem.assetPath(playlist.folder));
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// The descriptor is closed once the player has been handed its offset and length.
				descriptor.close();
			}
			else
				player.setDataSource(currentItem.url);
			// Listeners see Preparing, the new title and the new index before prepareAsync runs;
			// onPrepared then starts playback through resume.
			setState(State.Preparing);
			broadcast(new Intent(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", currentItem.title));
			broadcast(new Intent(PACKAGE + ".broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
			player.prepareAsync();
		}
		catch (Exception e)
		{
			// Any failure while opening the source, a missing asset among them, stops playback and
			// broadcasts the error with this track's title.
			fail();
		}
	}

	/**
	 * Stops, then tells the listeners which track could not be played.
	 */
	private void fail()
	{
		stop();
		// release() does not clear currentItem, so after stop() the title in the message is still
		// that of the track that failed.
		broadcast(new Intent(PACKAGE + ".broadcast.ERROR").putExtra(PACKAGE + ".extra.ERROR_MESSAGE", getString(R.string.error_playing_track, currentItem.title)));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		resume();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// If the playlist advances automatically, the track at the new cursor plays; otherwise
		// playback stops.
		if (playlist != null && playlist.advance(AdvanceType.AUTOMATIC))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void pause()
	{
		if (state == State.Playing)
		{
			player.pause();
			setState(State.Paused);
		}
	}

	private void resume()
	{
		player.start();
		setState(State.Playing);
		// Any pending update is removed first, so repeated resumes keep a single position chain.
		handler.removeCallbacks(positionUpdater);
		handler.postDelayed(positionUpdater, 1000);
	}

	private void stop()
	{
		release();
		setState(State.Stopped);
	}

	private void release()
	{
		// Pending position updates are cancelled before the player goes, so the updater does not
		// reach a released player.
		handler.removeCallbacks(positionUpdater);
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(State newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		// PLAYER_TYPE is 0 in every state broadcast from this service.
		broadcast(new Intent(PACKAGE + ".broadcast.STATE_CHANGED").putExtra(PACKAGE + ".extra.STATE", newState.name())
				.putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0));
	}

	private void broadcastPosition(int position)
	{
		broadcast(new Intent(PACKAGE + ".broadcast.POSITION_CHANGED").putExtra(PACKAGE + ".extra.SEEK_POSITION", position));
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * With auto-start on, a stopped service starts the new list at its cursor.
	 */
	void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
		// Only a stopped service starts; one that is already playing keeps its current item from
		// the old list.
		if (autoStart && state == State.Stopped && playlist != null)
			play(playlist.getCurrentIndex());
	}

	void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	AudioItem getCurrentItem()
	{
		return currentItem;
	}

	State getState()
	{
		return state;
	}

	boolean isPlaying()
	{
		return state == State.Playing;
	}

	boolean isPaused()
	{
		return state == State.Paused;
	}

	boolean isStopped()
	{
		return state == State.Stopped;
	}

	boolean isStreaming()
	{
		return hasTrack() && !currentItem.isAsset();
	}

	boolean hasTrack()
	{
		// Stopped counts as having no track, even though currentItem still holds the last item.
		return currentItem != null && state != State.Stopped;
	}

	String getTitle()
	{
		return hasTrack() ? currentItem.title : getString(R.string.no_track);
	}

	/**
	 * Milliseconds played, or -1 while no track is playing or paused.
	 */
	int getPosition()
	{
		// Only Playing and Paused have a prepared player; in Preparing or Stopped the player may
		// be unprepared or null, so -1 is returned without calling it.
		return (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
	}

	/**
	 * The track's length in milliseconds, or -1 while it is unknown.
	 */
	int getDuration()
	{
		return (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
	}

	void seekTo(int millis)
	{
		if (state == State.Playing || state == State.Paused)
		{
			player.seekTo(millis);
			// The new position is broadcast at once rather than at the next one-second tick.
			broadcastPosition(millis);
		}
	}

	void setRepeatMode(RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	RepeatMode getRepeatMode()
	{
		return playlist == null ? RepeatMode.OFF : playlist.repeatMode;
	}

	ShuffleMode getShuffleMode()
	{
		return playlist == null ? ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	String getPlayAction()
	{
		return ACTION_PLAY;
	}

	String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	String getStopAction()
	{
		return ACTION_STOP;
	}

	String getNextAction()
	{
		return ACTION_NEXT;
	}

	String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}
}
