/*
 * Shows an audio playlist in a RecyclerView with transport controls, and drives playback through a
 * bound AudioService. The playlist is either built at once from string-array resources by a
 * PlaylistExpander, or, when expandable, loaded, expanded and saved by the
 * Audio199276_PlaylistManager service, which reports back through broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers, and
 * onStop unbinds and unregisters them, so audioService and the receivers are live only between
 * those two calls. Shuffle and repeat choices are stored in SharedPreferences and pushed both to
 * the activity's playlist and to the service's copy. The ringtone, notification and alarm menu
 * actions pass through a write-settings step and then a storage-permission step, carrying their
 * target in pendingRequestCode and pendingTrackIndex across dialogs and activity recreation.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obbebex.commonmoorhen.birdsong.Playlist.AdvanceType;
import com.obbebex.commonmoorhen.birdsong.Playlist.ExpandMode;
import com.obbebex.commonmoorhen.birdsong.Playlist.RepeatMode;
import com.obbebex.commonmoorhen.birdsong.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every music control button and as the item-click and context-menu
 * listener handed to PlaylistAdapter, so all user input on the list and the controls arrives
 * through methods of this one class.
 */
public class Audio199276 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance; only isParentReachable consults it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog. Showing
	 * the "getting track info" dialog is what starts the metadata fetch, and the track info dialog
	 * shows its result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Values 1 to 3 are used both as the runtime-permission request code for
	 * WRITE_EXTERNAL_STORAGE and as the value stored in pendingRequestCode, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen opened with startActivityForResult; its
	 * result returns in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu group ids
	private static final int CATEGORY_RINGTONE = 1;
	private static final int CATEGORY_NOTIFICATION = 2;
	private static final int CATEGORY_ALARM = 3;
	private static final int CATEGORY_SHARE = 4;
	private static final int CATEGORY_TRACK_INFO = 6;
	private static final int CATEGORY_DOWNLOAD = 11;
	private static final int CATEGORY_DOWNLOAD_ONLY = 12;
	private static final int CATEGORY_CANCEL_DOWNLOAD = 13;
	private static final int CATEGORY_PLAY = 14;
	private static final int CATEGORY_RESUME = 15;
	private static final int CATEGORY_PAUSE = 16;
	private static final int CATEGORY_STOP = 17;
	private static final int CATEGORY_RESTART = 18;
	private static final int CATEGORY_DELETE_FROM_CACHE = 19;

	/**
	 * Names a preferences file that holds only the shuffle and repeat mode names. The list scroll
	 * position and player state go to the activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.obbebex.commonmoorhen.birdsong.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Remains -1 until onCreate finds this class in the activity class array. It selects the
	 * activity label used as the fallback share text.
	 */
	int activityIndex = -1;

	/**
	 * A value of -1 means no sound-setting request is in progress. Both fields are set before any
	 * dialog or permission prompt, cleared on cancel, denial or completion, and saved in
	 * onSaveInstanceState so a request survives recreation while the system prompt is showing.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int toolbarColor;
	
 	protected RecyclerView recyclerView;
 	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text put in the track title view; saved and restored with the instance state so the
	 * title reappears after rotation.
	 */
	private String statusText;
	private View trackInfoView;
	private Toast toast = null;
	/**
	 * Both start as the same translucent white and are recomputed by applyThemeColors. activeColor
	 * tints the transport buttons and enabled mode icons, inactiveColor the shuffle and repeat
	 * icons when those modes are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true only in onServiceConnected. serviceStarting is set as soon as
	 * bindService is issued so a second onStart does not bind again before the connection arrives;
	 * onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheBound;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	private boolean refreshOnResume;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Holds the visibility the next blink will apply, and is flipped after each blink.
	 */
	private boolean blinkVisible = false;
	/**
	 * Records a progress request made while refreshMenuItem did not exist yet; onCreateOptionsMenu
	 * shows the indicator once the item is there.
	 */
	private boolean progressStarted;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity, which is where the dialog calls in showTrackInfo and the error runnables must run.
	 */
	private final Handler handler = new Handler();

	private PendingTask pendingTask;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheSyncTask;
	private int lastRotation = -1;

	// Track info
	private boolean playlistExpandable;
	/**
	 * The track info fields hold the dialog's contents outside the dialog, so onPrepareDialog can
	 * refill it after recreation; all of them are written to the saved instance state.
	 */
	int scrollY;
	boolean showingTrackInfo;
	/**
	 * isNewHtml compares a stream URL against this value, and an equal URL makes onPrepareDialog
	 * skip the network metadata fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * Non-null while metadata for this item is being fetched; restoring a non-null value makes
	 * onCreate treat the fetch as a busy state.
	 */
	AudioItem pendingTrackItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	MetadataTask trackInfoTask;
	
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Each run shows or hides the current-time view according to blinkVisible and then flips the
	 * flag, so successive runs alternate. startBlinking posts it through the Blinker's handler and
	 * stopBlinking removes it and forces the view visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// blinkVisible true means this run shows the view; it is then inverted for the
				// next run.
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Time update handler
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs through the seek bar's message queue and reposts itself every second only while
			// the service reports it is playing, so a pause or stop ends the loop until
			// updateSeekBar starts it again.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// The service reports -1 when it has no position; that value still goes to the
					// seek bar, but the label shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					// Keep updating while playing
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
				else
					isMiniPlayerEnabled();
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio"; 
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The same resource array is searched in onCreate to compute activityIndex.
	 */
	@Override
	public String[] getParentClassNamesArray() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with the "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// Constant feature flags
	private static boolean isSeekBarEnabled()
	{
		return true;
	}

	private static boolean isMiniPlayerEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isCachingEnabled()
	{
		return false;
	}

	/**
	 * Builds share text as title, then the non-empty artist, album and year in parentheses, then
	 * the URL, all wrapped in the listening_to string. For example title "Dawn", empty artist,
	 * album "Marsh", year "2001" and URL "a.mp3" gives "Dawn (Marsh, 2001) a.mp3". With an empty
	 * title only the URL is used, and a null item gives an empty name.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String name = "";
		
		if (item != null)
		{
			name = item.title;
	    	if (name != null && name.length() > 0)
	    	{
		    	String artist = item.artist;
		    	String album = item.album;
		    	String year = item.year;
		    	boolean hasArtist = (artist != null && artist.length() > 0);
		    	boolean hasAlbum = (album != null && album.length() > 0);
		    	boolean hasYear = (year != null && year.length() > 0);
		    	
		    	// Parentheses are added only when at least one of the three parts exists, so a
		    	// bare title never ends in "()".
		    	if (hasArtist || hasAlbum || hasYear)
		    	{
					name = name + " (";
		    		if (hasArtist)
		    		{
		    			name = name + artist;
		    			if (hasAlbum)
		    				name = name + ", " + album;
		    			if (hasYear)
		    				name = name + ", " + year;
		    		}
		    		else if (hasAlbum)
		    		{
		    			name = name + album;
		    			if (hasYear)
		    				name = name + ", " + year;
		    		}
		    		else if (hasYear)
		    		{
		    			name = name + year;
		    		}
		    		name = name + ")";
		    	}
		    	
		    	// The URL is appended only when hasUrl reports one; the title is non-empty at this
		    	// point, so the separating space is always added.
		    	if (item.hasUrl())
				{
					if (name.length() > 0)
						name = name + " ";
		    		name = name + item.url;
				}
	    	}
	    	else
	    	{
	    		// Without a title the label is the URL alone, or empty when there is no URL
	    		// either.
	    		String url = item.url;
	    		if (url != null && url.length() > 0)
	    			name = item.url;
	    		else
	    			name = "";
	    	}
		}

		return getString(R.string.listening_to, name);
	}
	
    /**
     * Storage-permission step of the sound-setting flow. The target is stored first, because the
     * rationale dialog and the system prompt both answer later. When permission is already granted
     * the sound is set at once; otherwise the request code travels with the permission request and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestSaveAudio(int requestCode, final int trackIndex)
    {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

	    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
	    {
	        // When Android says a rationale is due, the user first sees a confirm dialog, and only
	        // OK leads on to the system prompt.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
	        {
	            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
	            {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which)
	    			{
	    				switch (which)
	    				{
	    					case DialogInterface.BUTTON_POSITIVE:
	    						// Reads the field instead of the parameter because this runs after
	    						// the dialog closes; the field also holds values restored after
	    						// recreation.
	    						ActivityCompat.requestPermissions(Audio199276.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
	    						break;
	    					// Cancel and any other button abandon the request, the same as
	    					// dismissing the dialog.
	    					case DialogInterface.BUTTON_NEGATIVE:
	    					default:
	    						pendingRequestCode = -1;
	    						pendingTrackIndex = -1;
	    						break;
	    				}
	    			}
	    		};
	            
	            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
	            {
	    			@Override
	    			public void onCancel(DialogInterface arg0)
	    			{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
	    			}
	    		};
	    		
	    		showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
	        }
	        else
	        {
	            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
	        }
	    }
	    else
	    {
			// A code other than the three sound types sets nothing here but still clears the
			// pending state.
			switch (requestCode)
			{
				case REQUEST_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
    }

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing a maximum age for
	 * it to apply. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent loadIntent = new Intent("com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.action.LOAD", null, this, Audio199276_PlaylistManager.class);
		loadIntent.putExtra("com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.FILENAME", "Audio199276_playlist.json");
		loadIntent.putExtra("com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to handler so the dialogs are
	 * touched on the activity's thread. Without metadata only the item title is shown; with
	 * metadata the song title is added below two line breaks and a listener and bitrate summary
	 * fills the shoutcast section. Artist, album and year are always emptied here, so
	 * onPrepareDialog hides those sections.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		
		if (handler != null)
		{
			 handler.post(new Runnable()
			 {
				 @Override
				 public void run()
				 {
					 removeDialog(DIALOG_GETTING_TRACK_INFO);

					 String lineSeparator = System.getProperty("line.separator");
					
					// Compares by reference against TrackMetadata.empty(), so only that returned
					// object or null takes this branch.
					if (metadata == null || metadata == TrackMetadata.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// With song title "Morning Chorus" the dialog title reads item title, a
						// blank line, then "Morning Chorus".
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						
						StringBuilder sb = new StringBuilder();
						sb.append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = sb.toString();
					}
					// Emptying these makes onPrepareDialog hide the artist, album and year rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewHtml(item.url);
				 }
			 });
		}
	}
	
	/**
	 * In SHUFFLE only the tint changes and the current drawable is kept; in SEQUENTIAL and any
	 * other value the shuffle drawable is reloaded and tinted inactive.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					imageView.setColorFilter(activeColor, Mode.SRC_IN);
					break;
	
				case SEQUENTIAL:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be a
	 * different object. Turning shuffle on shuffles each list; the service list takes a copy of
	 * the activity's order when the lengths allow, so both show the same sequence. The mode name
	 * is committed to preferences, and a toast appears only for a non-empty message (the menu path
	 * passes null, the button path passes text).
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		// audioService is null before binding and after onStop or onDestroy, in which case only
		// the local playlist changes.
		Playlist serviceList = (audioService == null ? null : audioService.getPlaylist());
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				boolean copiedShuffleList = false;
				if (playlist != null)
				{
					if (playlist.shuffledItems != null)
					{
						// A copy is made when the service list is empty or has the same length.
						// With 12 shuffled local items and 12 service items the order is copied;
						// with 10 service items the service shuffles its own list instead.
						if (serviceList.items == null || serviceList.items.size() == 0 || playlist.shuffledItems.size() == serviceList.items.size())
						{
							serviceList.shuffledItems = new ArrayList<AudioItem>(playlist.shuffledItems);
							copiedShuffleList = true;
						}
					}
				}
				if (!copiedShuffleList)
					serviceList.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		
		// commit writes synchronously, so getShuffleMode reads the new value straight away.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				ed.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * ONE_TRACK and ALL_TRACKS both use the active tint and differ only in drawable; OFF and any
	 * unknown value use the plain repeat drawable with the inactive tint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, Mode.SRC_IN);
					break;
					
				case OFF:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on the service first and then on the local playlist, since they can be
	 * separate objects. The mode name is committed to preferences, which getRepeatMode reads back
	 * in preference to either playlist.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString(PREF_REPEAT_MODE, repeatMode.name());
				ed.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Both buttons share clickListener, which tells them apart by its which argument; dismissing
	 * with back or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Pause is shown only while the service is playing the same playlist this activity shows, and
	 * exactly one of the two buttons is visible. Both buttons are looked up lazily because they
	 * live in the inflated controls layout.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			int visibility = (showPause ? View.GONE : View.VISIBLE);
			playButton.setVisibility(visibility);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			int visibility = (showPause ? View.VISIBLE : View.GONE);
			pauseButton.setVisibility(visibility);
		}
	}
	
	/**
	 * False for a null URL or one equal to lastBadHtml; true otherwise.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}
	
	/**
	 * Write-settings step of the sound-setting flow. The target is stored before the dialog,
	 * because OK leaves for the system settings screen for this package and the answer arrives
	 * later in onActivityResult, which then continues with requestSaveAudio using the stored
	 * values.
	 */
	private void requestWriteSettings(int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					    // Opens the per-app screen for the WRITE_SETTINGS permission, which is
					    // granted there rather than through a runtime prompt.
					    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    intent.setData(Uri.parse("package:com.obbebex.commonmoorhen.birdsong"));
					    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
			@Override
			public void onCancel(DialogInterface arg0)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);	    
	}
	
	/**
	 * Hands a playlist to the service while keeping its current track where possible. When the
	 * service's old playlist equals the activity's playlist, the index is left alone. Otherwise
	 * the old and new lists must pass isSameAs or nothing is replaced, and the new index is the
	 * old index if it still points at the playing item, or else the position of that item found by
	 * equality and then by case-insensitive URL. The service's player state is copied across
	 * before the swap.
	 */
	private void syncPlaylistToService(Playlist newPlaylist)
	{ 
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();
				boolean samePlaylist;
				// Callers pass the activity's playlist field as newPlaylist after assigning it, so
				// this compares the service's playlist with the freshly loaded one. The instanceof
				// test holds for any non-null playlist.
				if (playlist == oldPlaylist)
					samePlaylist = true;
				else if (playlist instanceof Playlist)
					samePlaylist = ObjectUtils.areEqual(oldPlaylist.playlistId, playlist.playlistId)
							&& ObjectUtils.areEqual(oldPlaylist.className, playlist.className)
							&& ObjectUtils.areEqual(oldPlaylist.sourceName, playlist.sourceName)
							&& ObjectUtils.areEqual(oldPlaylist.folder, playlist.folder)
							&& ObjectUtils.areEqual(oldPlaylist.shuffleMode, playlist.shuffleMode)
							&& ObjectUtils.areEqual(oldPlaylist.expandMode, playlist.expandMode)
							&& ObjectUtils.areEqual(oldPlaylist.repeatMode, playlist.repeatMode)
							&& ObjectUtils.areEqual(oldPlaylist.version, playlist.version)
							&& ObjectUtils.areEqual(oldPlaylist.items, playlist.items)
							&& ObjectUtils.areEqual(oldPlaylist.shuffledItems, playlist.shuffledItems);
				else
					samePlaylist = false;
				
				// When the lists match no index mapping is done; newPlaylist keeps whatever
				// current index it already holds.
				if (!samePlaylist)
				{
					// Returns without calling setPlaylist, so the service keeps its old playlist
					// and queue position.
					if (!oldPlaylist.isSameAs(newPlaylist))
						return;
					
					int index = oldPlaylist.getCurrentIndex();
					// Example: the old index is 3 but the service is now playing a different item,
					// so the new list is searched for the playing item instead.
					if (index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Look up the current track, first by item, then by url
							index = -1;
							// An exact item match is tried first; the URL comparison below serves
							// items that differ only in metadata or letter case of the URL.
							if (newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++)
								{
									if (currentItem.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									}
								}
							}
							// Still -1 here means the playing item is absent from the new list, so
							// the index is not set below.
							if (index == -1)
							{
								String url = currentItem.url;
								if (newPlaylist.items != null && url != null)
								{
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++)
									{
										if (url.equalsIgnoreCase(newPlaylist.items.get(i).url))
										{
											index = i;
											break;
										}
									}
								}
							}
						}
						else
							index = -1;
					}
		
					// -1 or an index past the end leaves newPlaylist's current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				
				// Lets the new list report the service's current state, for example Paused, rather
				// than a default.
				newPlaylist.playerState = audioService.getState();
			}
			
			// Also reached when the service had no playlist at all, in which case the new list is
			// set with no index mapping.
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}
	
	/**
	 * Reuses one Toast, so a new message replaces the visible text instead of queueing behind it.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Negative indices, such as a position the adapter could not resolve, are ignored.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index >= 0)
			playTrack(index);
	}
	
	// Context menu for individual playlist items
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// The menu item id carries the playlist index and the group id the action, which is how
		// onContextItemSelected decodes a selection. An invalid index gives an empty menu.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
		    	menu.setHeaderTitle(item.title);
		    	menu.add(CATEGORY_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// The ringtone entry appears only on devices with a phone radio; the same test is
			// repeated when the ringtone is set.
			if (ringtoneEnabled && hasTelephony())
	    		menu.add(CATEGORY_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
	    		menu.add(CATEGORY_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
	    		menu.add(CATEGORY_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(CATEGORY_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Item id -1 is not a track and goes to the superclass, as does any unknown group. Each action
	 * rechecks its enabled flag and the playlist because state may have changed while the menu was
	 * open.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
	    int index = menuItem.getItemId();
	    if (index != -1)
	    {
			handled = true;
	    	int groupId = menuItem.getGroupId();
		    switch (groupId)
		    {
		    	case CATEGORY_RINGTONE:
		    	{
					// Devices that cannot write system settings get the settings screen first;
					// requestSaveAudio then handles the storage permission.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							requestSaveAudio(REQUEST_RINGTONE, index);
						else
							requestWriteSettings(REQUEST_RINGTONE, index);
					}
					break;
		    	}
		    	case CATEGORY_NOTIFICATION:
		    	{
		    		if (notificationEnabled)
		    		{
						if (canWriteSettings())
							requestSaveAudio(REQUEST_NOTIFICATION_SOUND, index);
						else
							requestWriteSettings(REQUEST_NOTIFICATION_SOUND, index);
		    		}
					break;
		    	}
		    	case CATEGORY_ALARM:
		    	{
		    		if (alarmEnabled)
		    		{
						if (canWriteSettings())
							requestSaveAudio(REQUEST_ALARM_SOUND, index);
						else
							requestWriteSettings(REQUEST_ALARM_SOUND, index);
		    		}
					break;
		    	}
		    	case CATEGORY_SHARE:
		    	{
		    		if (shareEnabled)
		    		{
		    			Intent intent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(index);
							if (item != null)
							{
					            String tracklist = buildTrackLabel(item);
								// Falls back to the activity label when the built label is empty.
								if (tracklist.length() == 0)
									tracklist = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
					            
					            intent = new Intent(Intent.ACTION_SEND);
					            intent.setType("text/plain");
					            intent.putExtra(Intent.EXTRA_TEXT, tracklist);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
		    		}
					break;
		    	}
		    	case CATEGORY_TRACK_INFO:
		    	{
					// Only records the item and shows the progress dialog; onPrepareDialog for
					// that dialog starts the metadata task.
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							item.streamInfo.isLiveStream();
							pendingTrackItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
		    	}
		    	case CATEGORY_DOWNLOAD:
		    	{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						// Live streams and non-cacheable items are not downloaded. AUTOPLAY is
						// true here and false for CATEGORY_DOWNLOAD_ONLY.
						if (item != null && item.isCacheable() && !item.streamInfo.isLiveStream())
						{
							// Calls the bound cache service directly when available; otherwise the
							// same request is sent to AudioCacheService as a started-service
							// intent.
							if (cacheService != null)
								cacheService.download(item.url, false, true);
							else
							{
								Intent intent = new Intent("com.obbebex.commonmoorhen.birdsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FROM_URI", item.url);
								intent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
		    		break;
		    	}
		    	case CATEGORY_DOWNLOAD_ONLY:
		    	{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isCacheable() && !item.streamInfo.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(item.url, false, false);
							else
							{
								Intent intent = new Intent("com.obbebex.commonmoorhen.birdsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FROM_URI", item.url);
								intent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
		    		break;
		    	}
		    	case CATEGORY_CANCEL_DOWNLOAD:
		    	{
		    		if (playlist != null && cacheService != null)
		    		{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							AudioCacheService service = cacheService;
							String url = item.url;
							// A cancel is sent to FileDownloader only while the cache reports the
							// URL as DOWNLOADING, using the cache service's context.
							if (service.cache != null && url != null && url.length() > 0)
							{
								CacheItem.Status status = service.cache.getStatus(url);
								if (status == CacheItem.Status.DOWNLOADING)
								{
									Intent intent = new Intent("com.obbebex.commonmoorhen.birdsong.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
									intent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FROM_URI", url);
									service.startService(intent);
								}
							}
						}
		    		}
		    		break;
		    	}
		    	case CATEGORY_PLAY:
		    	{
		    		playTrack(index);
		    		break;
		    	}
		    	case CATEGORY_RESUME:
		    	{
		    		playTrack(index);
		    		break;
		    	}
		    	case CATEGORY_PAUSE:
				{
					// Pause and stop act only on the playing track of the list the service holds;
					// the queue position is reset and auto-start turned off before the service
					// action is sent.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.queueIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
		    	case CATEGORY_STOP:
		    	{
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.queueIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
		    	}
		    	case CATEGORY_RESTART:
		    	{
		    		if (audioService != null && playlist != null)
		    		{
						boolean changed;
						// The current track restarts by seeking to 0. Any track's cache priority
						// is reset when the cache service is bound, and the list is redrawn only
						// if one of those happened.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.queueIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
						    if (cacheService != null)
								cacheService.setPriority(playlist.getUrl(index), 0);
							changed = true;
						}
					    else if (cacheService != null)
					    {
							cacheService.setPriority(playlist.getUrl(index), 0);
							changed = true;
					    }
					    else
					    	changed = false;
						if (changed)
						{
				    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    		if (adapter != null)
				    			adapter.notifyDataSetChanged();
				    	}
		    		}
		    		break;
		    	}
		    	case CATEGORY_DELETE_FROM_CACHE:
		    	{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							if (cacheService != null)
								cacheService.deleteItem(item.url);
							else
							{
								Intent intent = new Intent("com.obbebex.commonmoorhen.birdsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FROM_URI", item.url);
								startService(intent);
							}
						}
					}
					break;
		    	}
		    	default:
		    	{
					handled = super.onContextItemSelected(menuItem);
					break;
				}
		    }
		}
	    else
	    	handled = super.onContextItemSelected(menuItem);
	    return handled;
	}

	/**
	 * Only the write-settings result is handled here. If the permission is now granted and a
	 * request is pending, the flow continues to the storage-permission step; otherwise the pending
	 * request is dropped. The superclass always receives the result too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
				// The screen returns no useful result code, so the permission is checked again
				// instead of reading resultCode.
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						requestSaveAudio(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Play pushes the activity's playlist to the service and plays its current index. Prev and
	 * next go to the service only when it holds the same playlist; otherwise they move the local
	 * playlist's index and redraw. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
	 * OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{ 
					// Replaces the service's playlist before each play, so the service always
					// plays the list on screen; a null playlist gives index 0.
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
		
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist == null ? 0 : playlist.getCurrentIndex();
					intent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.TRACK_INDEX", index);
					intent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.prev)
			{
				// isPlayingCurrentPlaylist guarantees audioService is non-null on this branch.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Actually scroll through the playlist if the service isn't running,
					// Otherwise the backend does this
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Audio199276.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Actually scroll through the playlist if the service isn't running,
					// Otherwise the backend does this
					playlist.advance(AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Audio199276.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggle shuffle mode
				ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL counts as on, so this toggles.
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Toggle repeat mode
				RepeatMode repeatMode = getRepeatMode();
				// Each press advances one step, and the toast states the new mode.
				switch (repeatMode)
				{
					case OFF:
						// Single repeat
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						
					case ONE_TRACK:
						// Repeat all
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
						
					case ALL_TRACKS:
						// No repeat
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	/**
	 * Inflates the controls, wires their clicks and sets up the list. It then restores the dialog
	 * and request state, and either starts a playlist load, builds the playlist from resources,
	 * or, if the manager is already busy, waits for its broadcast. Volume keys, the ad layout, the
	 * display rotation and the theme colours are set last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio199276_activity_title);
		
		// Hook up music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// NO_ID leaves the inflated root with the id from its own layout instead of assigning
			// one.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
		    View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		// Buttons are looked up after the stub inflates, because they live in the inflated
		// controls layout.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
	   // Set up the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		 
		// Setting this option to true improves performance when the layout
		// size of the RecyclerView is fixed, ie dimens of 0dp. 
		recyclerView.setHasFixedSize(true);
		 
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Check if we can identify this activity class
		if (activityIndex == -1)
		{
			// Finds this activity's position in R.array.activity_000_classes by matching the full
			// class name against the package name, a dot and each entry. For example, an entry
			// "Audio199276" matches a class
			// "com.obbebex.commonmoorhen.birdsong.Audio199276". The index stays -1 when
			// nothing matches, and it is used for the activity label in share text.
			int index = -1;
			String[] classes = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String buildClassName = getPackageName() + ".";
			int size = classes.length;
			for (int i = 0; i < size; i++)
			{
					String item = classes[i];
					if (className.equals(buildClassName + item))
					{
						index = i;
						break;
					}
			}
			activityIndex = index;
		}
		
		// Check if we're resuming an earlier instance
		boolean showBusyIndicator = false;
		// The keys read here must match those written in onSaveInstanceState, including
		// "LastBad7Html"; a missing key yields null, false, 0 or the given default.
		if (savedInstanceState != null)
		{
			// Yes, restore UI
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open info dialog counts as busy, which changes the max age
			// passed to loadPlaylist below.
			showBusyIndicator = (pendingTrackItem != null || showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		}

		refreshOnResume = false;
		// Starting a second load while the manager is loading or expanding is avoided; the running
		// job's broadcast will deliver the playlist instead.
		if (!Audio199276_PlaylistManager.isLoadingOrExpanding(this))
		{
			// If no playlist loading task is running, start one
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A zero max age is passed instead of one day when the track info dialog or busy
				// indicator is being restored.
				long maxAge = (!showingTrackInfo && !showBusyIndicator ? DateUtils.DAY_IN_MILLIS : 0L);
				loadPlaylist(maxAge);
			}
			else
			{
				// The playlist id and class name are kept identical to those set in
				// expandPlaylist, so both paths describe the same list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio199276/playlist_673593_643747_199276";
				expander.expanderMode = Playlist.PlaylistExpander.PlaylistExpanderMode.RESOURCES;
				Resources r = getResources();
				String[] files = r.getStringArray(R.array.Audio199276_track_files);
				String[] titles = r.getStringArray(R.array.Audio199276_track_titles);
				String[] description = r.getStringArray(R.array.Audio199276_track_descriptions);
				String[] types = r.getStringArray(R.array.Audio199276_track_types);
				expander.setTracks(files, titles, description, types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				
				// Saved preferences decide the modes of a freshly built playlist.
				ShuffleMode shuffleMode = getShuffleMode();
				RepeatMode repeatMode = getRepeatMode();
				
				expander.shuffleMode = shuffleMode;
				expander.repeatMode = repeatMode;
				
				expander.className = getClass().getName();
				
				playlist = expander.build();
				updatePlaylistView();
			}
		}
		else
		{
			// On a fresh start the expandability flags are computed here; after recreation the
			// restored values are kept.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			if (Audio199276_PlaylistManager.isExpanding(this))
				showProgressIndicator();
		}
		
		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);		

	    // Attach the ad layout
	    LinearLayout adSmallLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdManager.attach(this, adSmallLayout);
		
		// Only the initial rotation is recorded, in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		
		// -1 tells applyThemeColors to take colours from the toolbar theme until a swatch arrives
		// in onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. The progress dialog
	 * is removed after each fetch, so it is rebuilt each time and onPrepareDialog starts a new
	 * fetch on every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag on OK or cancel stops onSaveInstanceState and onCreate
						// from reopening the dialog after rotation.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
					
				});
				dialog = builder.create();
				break;
			}
			
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog interrupts the running fetch and clears
						// the pending item, so a later callback finds no pending work.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					
				});
				break;
			}
			
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Share is forced to show as an action with its icon. Refresh is kept only for expandable
	 * playlists, and a progress request made before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// refreshMenuItem stays null when the item is removed, which makes showProgressIndicator
		// defer instead of failing.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted)
				showProgressIndicator();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running metadata fetch and drops the service reference, so later callbacks do
	 * nothing through it.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Share, refresh, stop and the repeat items report handled; the shuffle items leave handled
	 * false, so the superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.share:
			{
	            String tracklist = "";
	            
	            // Prefers what the service is playing: its title, unless it equals the no_track
	            // text, followed by the current item's URL.
	            if (audioService != null && audioService.hasTrack())
	            { 
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						tracklist = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl())
					{
						if (tracklist.length() > 0)
							tracklist = tracklist + " ";
						tracklist = tracklist + currentItem.url;
					}
	            }
	            else if (playlist != null && playlist.getCurrentIndex() != -1)
	            {
		    		// Without a playing service the label comes from the activity playlist's
		    		// current item.
		    		tracklist = buildTrackLabel(playlist.getItem());
	            }
	            
				// Empty text at this point gives "listening to" with the activity's own label.
				if (tracklist.length() == 0)
					tracklist = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
	            
	            Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(Intent.EXTRA_TEXT, tracklist);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first, because expansion replaces the list and
				// updatePlaylistView scrolls back to the saved index.
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			}
			// Sets the mode with no toast, unlike the shuffle button.
			case R.id.shuffle_mode_on:
			{
				// Turn shuffle mode on
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// Turn shuffle mode off
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Turn playlist repeat mode off
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				// Turn playlist repeat single mode on
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_all:
			{
				// Turn playlist repeat all mode on
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			case R.id.goto_current_track:
			{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}

		// Handle default menu actions and return
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and current track each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	/**
	 * For the track info dialog, each optional section (artist, album, year, shoutcast,
	 * description) shows its heading, divider and text only when its string is non-empty. For the
	 * progress dialog it starts the fetch: a network lookup for live streams, an asset file
	 * descriptor for packaged tracks, or a file path otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			// Fill in the track info views
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				View heading;
				View line;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// Restore scroller to its previous position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the dialog has laid out its
							// content; scrolling at once would have no height to scroll in.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, scrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// A null pending item means the dialog was shown with nothing to fetch, for example
			// after cancellation, so an error runnable is posted instead.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// A stream whose URL equals lastBadHtml is not fetched again; the dialog opens
				// with only the item's own details.
				if (item.streamInfo.isLiveStream())
				{
					if (isNewHtml(item.url))
					{
						pendingTrackItem = item;
						AudioResultCallback callback = new AudioResultCallback(Audio199276.this, item);
						UrlMetadataTask metadataTask = new UrlMetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(item.url);
					}
					else
						showTrackInfo(item, TrackMetadata.empty());
				}
				else
				{
					pendingTrackItem = item;
		    		AudioInfoCallback callback = new AudioInfoCallback(this, item);
					// Asset tracks are opened as file descriptors relative to the playlist folder,
					// other tracks are passed by URL.
					if (item.isAsset())
					{
						AssetMetadataTask metadataTask = new AssetMetadataTask(callback);
						trackInfoTask = metadataTask;
						
				        try
				        {
				        	String fromUri = item.url;
				        	String folder = playlist.folder;
				        	// With folder "sounds" and URL "a.mp3" the asset opened is
				        	// "sounds/a.mp3"; a null or empty folder uses the URL as is.
				        	if (folder != null && !"".equals(folder))
				        		fromUri = folder + "/" + fromUri;
				        	metadataTask.execute(getAssets().openFd(fromUri));
				        }
				        catch (IOException e)
				        {
							// If the asset cannot be opened the fetch state is cleared and
							// AudioLoadRunnable is posted with the item.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
								handler.post(new AudioLoadRunnable(this, item));
				        }
					}
					else
					{
						FileMetadataTask metadataTask = new FileMetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(item.url);
					}
				}
			}
			else
			{
				if (handler != null)
					handler.post(new AudioErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the modes in preferences; any unknown repeat value
	 * checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Make sure correct shuffle mode is checked
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on); 
				menuItem = submenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		
		// Make sure correct repeat mode is checked
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				int id;
				
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				menuItem = submenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The sound is set for the track stored in pendingTrackIndex, since the callback carries only
	 * the request code. Pending state is cleared afterwards in every case, including codes passed
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
			{
			    // An empty result array means the request was interrupted and is treated like a
			    // denial.
			    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_NOTIFICATION_SOUND:
			{
			    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_ALARM_SOUND:
			{
			    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Expandable playlists are refreshed on return from the background: an EXPANDED status expands
	 * again, SAVED reloads with a one-day age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists resume ads here.
		if (playlistExpandable)
		{
			AdManager.resume();
			
			PlaylistStatus status = Audio199276_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every field that onCreate reads back. The dialog's scroll offset is captured only
	 * while the info dialog is showing; otherwise the last stored scrollY is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
		
		if (pendingTrackItem != null)
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				scrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedState.putBoolean("StartProgressWhenActionReady", progressStarted);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putInt("PendingRequestCode", pendingRequestCode);
		savedState.putInt("PendingTrackIndex", pendingTrackIndex);
		
		savedState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the audio service with BIND_AUTO_CREATE so it is created if
	 * needed, registers the three receivers, and refreshes the seek bar. The bind completes later
	 * in playerConnection, so until then updateSeekBar finds no service and disables the bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceStarting blocks a second bind between this call and onServiceConnected.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			
			// Bind to audio service, and create it if necessary
			Intent intent = new Intent("com.obbebex.commonmoorhen.birdsong.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.PLAYER_TYPE", 0);
		    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for AudioService broadcasts
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obbebex.commonmoorhen.birdsong.broadcast.STATE_CHANGED");
			filter.addAction("com.obbebex.commonmoorhen.birdsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obbebex.commonmoorhen.birdsong.broadcast.POSITION_CHANGED");
			filter.addAction("com.obbebex.commonmoorhen.birdsong.broadcast.TRACK_CHANGED");
			filter.addAction("com.obbebex.commonmoorhen.birdsong.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Each receiver is registered only when its field is null; onStop unregisters it and
			// nulls the field, so the pairs match.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		// Listen for SetRingtoneService broadcasts
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obbebex.commonmoorhen.birdsong.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obbebex.commonmoorhen.birdsong.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		
		// Listen for Audio199276_PlaylistManager broadcasts
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		
		// Runs before the service connects on a fresh start; onServiceConnected calls it again
		// once audioService is set.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters the receivers, drops cached views so they are looked up
	 * again, and clears the progress indicator.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Saving while a save or expansion runs is skipped, because expansion saves on its own
		// completion.
		if (playlistExpandable && !Audio199276_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// A null trackTitleView makes updateSeekBar set the title again the next time the activity
		// starts.
		trackTitleView = null;
		seekBar = null;
		hideProgressIndicator();
	}

	/**
	 * -1 means no dominant colour was found, in which case the controls background is left
	 * unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominantColor, int bodyTextColor)
	{
		if (dominantColor != -1)
		{
			toolbarColor = dominantColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * With -1 the active colour comes from the toolbar theme if one is set, otherwise it is
	 * bodyTextColor. The inactive colour is read from the same theme with activeColor as its
	 * second argument, and the two colours are then applied to the buttons, icons and text views.
	 */
	private void applyThemeColors(int bodyTextColor)
	{
		int resId = -1;
		
		// Get the foreground color from the toolbar theme, if one was specified
		if (bodyTextColor == -1)
		{
			resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0)
				activeColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeWrapper(this, resId));
		}
		else
			activeColor = bodyTextColor;
		
		// Starts equal to activeColor, so without a toolbar theme the mode icons match the other
		// controls.
		inactiveColor = activeColor;
		resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resId != 0)
			inactiveColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeWrapper(this, resId), activeColor);
		

		ImageView button;

		button = (ImageView) findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(activeColor, Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(activeColor, Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(activeColor, Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(activeColor, Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(inactiveColor, Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(inactiveColor, Mode.SRC_IN);
		
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}
	
	/**
	 * Needs mounted external storage, a valid index and a non-live track. A ringtone also needs
	 * telephony. The work is handed to SetRingtoneService with the item, the playlist folder and
	 * the type; each failure shows a toast naming the sound type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
		    	AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
		    	if (item != null)
		    	{
		    		// Live streams have no fixed file to use as a sound, so they are refused
		    		// first.
		    		if (item.streamInfo.isLiveStream())
		    		{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
		    		else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		    		{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
		    		else
		    		{
		    			// Otherwise set the ringtone from the track
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obbebex.commonmoorhen.birdsong.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.obbebex.commonmoorhen.birdsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.obbebex.commonmoorhen.birdsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
		    		}
				}
		    	else
		    	{
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}		
	}
	
	/**
	 * These view lookups are lazy and cached; a null result is simply skipped.
	 */
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * Moves the local playlist to the index and plays it through the service. The item is taken
	 * from the adapter's playlist to confirm the index exists; nothing is sent without an item and
	 * a service.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		// Play selected item
		AudioItem item = null;
		// The cast expects the adapter installed by updatePlaylistView.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		    item = (adapter.playlist != null ? adapter.playlist.getItem(index) : null);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setAutoStart(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    intent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar refresh the title from
			// the service.
			trackTitleView = null;
			// If the connection was lost, the same play intent is used to bind again.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Records the text in statusText before the view lookup, so the title survives recreation even
	 * when the view is not yet there.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}
	
	// Playlist updating
	private void expandPlaylist()
	{
		Intent expanderIntent = new Intent("com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199276_PlaylistManager.class);
		
		// Default values for the playlist expander
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio199276/playlist_673593_643747_199276";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist currentPlaylist = expander.build();
		// The playlist object is handed over through a static setter rather than through the
		// intent.
		Audio199276_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		// Set extras
		expanderIntent.putExtra("com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199276_track_files);
		expanderIntent.putExtra("com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199276_track_titles);
		expanderIntent.putExtra("com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199276_track_descriptions);
		expanderIntent.putExtra("com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199276_track_types);
		expanderIntent.putExtra("com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.FILENAME", "Audio199276_playlist.json");
		// The manager saves the result itself after expanding, which is why the PLAYLIST_EXPANDED
		// branch does not call savePlaylist.
		expanderIntent.putExtra("com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expanderIntent);
		showProgressIndicator();
	}

	/**
	 * Installs the adapter on the first call and swaps the playlist into it on later ones, then
	 * scrolls to the list position saved by savePlaylistState (0 if none).
	 */
	private void updatePlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			// Set scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// listIndex is the first fully visible row saved by savePlaylistState.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			
			// A pending refresh starts track 0 when the service is stopped, or paused on a
			// different list; it runs once and is then cleared.
			if (refreshOnResume && playlist != null && audioService != null)
			{
				boolean sameLists = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameLists))
					playTrack(0);
				refreshOnResume = false;
			}
		}
	}
	
	/**
	 * Preferences decide; when nothing is stored the default is OFF. The playlist and service
	 * fallbacks are reached only if the preferences object is null.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			String name = settings.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			repeatMode = RepeatMode.valueOf(name);
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();	
			else
				repeatMode = RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode, stored under PREF_PLAYLIST_MODE with SEQUENTIAL as the
	 * default.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			String name = settings.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(name);
		}
		
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Stores the list position, player state and current track in the activity's private
	 * preferences, separate from the mode preferences file.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True whenever the service holds a playlist that isSameAs the activity's, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Before API 23 no special permission was needed, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings_API23());
	}
	
	private boolean canWriteSettings_API23()
	{
		return Settings.System.canWrite(this);
	}
	
	/**
	 * A null TelephonyManager is counted as having telephony; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean hasTelephony()
	{
	    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * The scheduled flag stops a second post when already pending.
	 */
	private void startBlinking()
	{
		if (blinker != null)
		{
			if (!blinker.scheduled)
			{
				blinker.handler.postDelayed(blinker.blinkRunnable, blinker.delayMillis);
				blinker.scheduled = true;
			}
		}
	}
	
	/**
	 * Does nothing when the current-time view has not been looked up yet, so the flag can stay
	 * set.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.handler.removeCallbacks(blinker.blinkRunnable);
			blinker.scheduled = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns the bar to 0 and the time label to 0:00 after a stop.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
    /**
     * On connect it refreshes the seek bar, starts blinking if the service is paused, and
     * reconciles playlists: an empty service gets the activity's list, and a matching service list
     * replaces the activity's own object so both share one instance. Mode icons are refreshed
     * last.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service object is taken from the binder's serviceRef.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			updateSeekBar();
			isMiniPlayerEnabled();
			
			// Blink while paused
			if (audioService.getState() == AudioService.State.Paused)
				startBlinking();
			
			// If we have a playlist saved in this activity, we need to load it
			// into the service
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// A service list that isSameAs ours becomes the activity's playlist and the
				// adapter's, so changes made by the service show directly in the list.
				if (serviceList == null || serviceList.size() == 0)
				{
					// If the service doesn't have a playlist yet, tell it to load ours
					// and queue up the first track
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoStart(isCachingEnabled());
				}
				else if (playlist.isSameAs(serviceList))
				{
					// If the service has the same playlist as us, use that object
					// and queue up the first track
					playlist = serviceList;
					audioService.queueIndex = 0;
					audioService.setAutoStart(isCachingEnabled());
					isCachingEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}
				isCachingEnabled();
				if (refreshOnResume)
				{
					playTrack(0);
					refreshOnResume = false;
				}
			}
			
			// Make sure icons are in the correct state depending on what the media player's
			// state is and what playlist we're displaying
			updateModeIcons();
		}
 
		// Only the flag is cleared; audioService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};
	
    /**
     * Binds to the cache service's state. On connect the service loads this activity's cache file
     * when none is loaded; when another file is loaded it records this file as pending and saves
     * the loaded one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			String fileName = "Audio199276_cache.dat";
			AudioCacheService service = cacheService;
			if (fileName.length() > 0)
			{
				// An empty or null loadedFileName means nothing is loaded yet.
				if (service.loadedFileName == null || service.loadedFileName.length() == 0)
					service.loadCache(fileName);
				else if (!fileName.equals(service.loadedFileName))
				{
					service.pendingFileName = fileName;
					service.saveCache(service.loadedFileName);
				}
				else
				{
					service.pendingFileName = "";
				}
			}

			isCachingEnabled();
		}
 
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			pendingTask = null;
			isCachingEnabled();
		}
	};
	
	/**
	 * Shows a spinner in the refresh item when it exists; otherwise sets progressStarted so
	 * onCreateOptionsMenu shows it later.
	 */
	private void showProgressIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressStarted = false;
		}
		else
		{
			// Delay starting progress indicator until action is ready
			progressStarted = true;
		}
	}
	
	/**
	 * Also cancels a deferred request, since progressStarted is cleared even without a menu item.
	 */
	private void hideProgressIndicator()
	{
		// Remove progress indicator
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		progressStarted = false;
	}
	
	/**
	 * Looks the bar up again on each call because onStop nulls it. It is enabled only while the
	 * service holds this playlist: max is the duration, progress and labels reflect the position,
	 * the one-second updater starts while playing, and a listener is attached that seeks only on
	 * user drags.
	 */
	private void updateSeekBar()
	{
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
	    if (seekBar != null)
	    {
	    	// For another playlist, or no service, the bar is disabled and keeps whatever it
	    	// showed.
	    	if (audioService != null && isPlayingCurrentPlaylist())
	    	{
				seekBar.setEnabled(true);
		    	if (audioService.hasTrack())
		    	{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getTitle());
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
					
					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
		    	}
		    	else
		    		seekBar.setProgress(0);
		
				// Only user drags are acted on; progress set from code passes fromUser false and
				// is ignored. The label follows the drag even when the service holds another
				// playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
		        	@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		        	{
		        		if (fromUser && audioService != null)
		        		{
		            		if (isPlayingCurrentPlaylist())
		            			audioService.seekTo(progress);
		        			setCurrentTime(TimeFormatter.format(progress));
		        		}
					}
							
		        	@Override
					public void onStartTrackingTouch(SeekBar seekBar)
		        	{
					}
		
		        	@Override
					public void onStopTrackingTouch(SeekBar seekBar)
		        	{
					}
		        });
				
				updatePlayPauseButtons(audioService.isPlaying());
	    	}
	    	else
	    		seekBar.setEnabled(false);
		}
	}
	
	/**
	 * Passes the activity's playlist to the manager through its static setter, then asks it to
	 * save under the shared JSON file name; PLAYLIST_SAVED reports completion.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.action.SAVE", null, this, Audio199276_PlaylistManager.class);
		saveIntent.putExtra("com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.FILENAME", "Audio199276_playlist.json");
		Audio199276_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
    /**
     * Not registered in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		isCachingEnabled();
    	}
    }
    
	/**
	 * Ignores every broadcast unless the service holds this activity's playlist. STATE_CHANGED
	 * updates the buttons, seek bar and blinking and redraws the list; POSITION_CHANGED moves the
	 * bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
    {
    	public AudioServiceReceiver()
    	{
    	}
    	
    	@Override
		public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		// Checked once per broadcast, before the action is examined.
    		boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
    		if (isCurrentPlaylist)
    		{
				if ("com.obbebex.commonmoorhen.birdsong.broadcast.STATE_CHANGED".equals(action))
				{
					// The state of the player service changed
					String text = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.STATE");
					intent.getIntExtra("com.obbebex.commonmoorhen.birdsong.extra.PLAYER_TYPE", 0);
					switch (AudioService.State.valueOf(text))
					{
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getTitle());
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
							
						// A stop clears the title unless it already shows the no_track text.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
							
						case Playing:
							isSeekBarEnabled();
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
							
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
							
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.obbebex.commonmoorhen.birdsong.broadcast.POSITION_CHANGED".equals(action))
				{
		    		if (seekBar != null)
		    		{
		    			int position = intent.getIntExtra("com.obbebex.commonmoorhen.birdsong.extra.SEEK_POSITION", 0);
		    		    seekBar.setProgress(position);
		    			setCurrentTime(TimeFormatter.format(position));
		    		}
		    		else
		    			isMiniPlayerEnabled();
				}
				else if ("com.obbebex.commonmoorhen.birdsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					isNowPlayingTextEnabled();
					String title = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string; text arriving after a stop is
					// blanked unless the title already shows no_track.
					if (title == null || title.length() == 0)
						title = getString(R.string.no_track);
					else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
					{
		    			if (statusText != null && !statusText.equals(getString(R.string.no_track)))
		    					title = "";
					}
					setTrackTitle(title);
				}
				else if ("com.obbebex.commonmoorhen.birdsong.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.obbebex.commonmoorhen.birdsong.broadcast.ERROR".equals(action))
				{
					String title = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.ERROR_MESSAGE");
					if (title != null)
						setTrackTitle(title);
				}
			}
        }
    }
	
    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist with the stored modes, sync it to the service and refresh the view; LOADED also
     * saves it back. NOT_LOADED starts an expansion. ERROR hides the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    	public PlaylistManagerReceiver()
    	{
    	}
    	
    	@Override
		public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		if ("com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    		{
    			// isSynced is computed before playlist is replaced, so it reflects whether the
    			// service held no list or the one being replaced.
    			boolean isSynced = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
    			RepeatMode repeatMode = getRepeatMode();
    			ShuffleMode shuffleMode = getShuffleMode();
 				Playlist currentPlaylist = Audio199276_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					// Modes from preferences override whatever the loaded file contained.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					updatePlaylistView();
					updateModeIcons();
					savePlaylist();
	    			
					// When the service had no list or the previous one, it takes the new object
					// directly.
					if (isSynced)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
	    			
					isSeekBarEnabled();
					updateSeekBar();
					isMiniPlayerEnabled();
			    	if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
			    		startBlinking();
			    	isCachingEnabled();
				}
    		}
    		else if ("com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    		{
    			// No saved copy could be used, so the playlist is rebuilt from resources.
    			expandPlaylist();
    		}
    		else if ("com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    		{
    			// Same adoption as the loaded case, without savePlaylist, because the expansion
    			// was started with SAVE_AFTER_EXPANDING.
    			boolean isSynced = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
    			RepeatMode repeatMode = getRepeatMode();
    			ShuffleMode shuffleMode = getShuffleMode();
 				Playlist currentPlaylist = Audio199276_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					updatePlaylistView();
					updateModeIcons();
					
					if (isSynced)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					isCachingEnabled();
				}
				
				hideProgressIndicator();
    		}
    		else if ("com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
    		{
    			// Playlist was saved
    		}
    		else if ("com.obbebex.commonmoorhen.birdsong.Audio199276.PlaylistManager.broadcast.ERROR".equals(action))
    		{
    			String text = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.PlaylistManager.extra.STATUS");
    			if (text != null)
    			{
    				// valueOf throws IllegalArgumentException for a status name that is not a
    				// PlaylistStatus constant.
    				PlaylistStatus status = PlaylistStatus.valueOf(text);
    				switch (status)
    				{
	    				case ERROR_EXPANDING:
	    				{
	    					hideProgressIndicator();
	    					break;
	    				}
	    				default:
	    					break;
    				}
    			}
    		}
    	}
    }
	
    /**
     * Receives both ringtone service results; neither action changes any activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    	public SetRingtoneReceiver()
    	{
    	}
    	
    	@Override
		public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		if ("com.obbebex.commonmoorhen.birdsong.SetRingtoneService.RINGTONE_SET".equals(action))
    		{
    			// Ringtone was successfully set
    		}
    		else if ("com.obbebex.commonmoorhen.birdsong.SetRingtoneService.ERROR".equals(action))
    		{
    		}
    	}

    }
    
	/**
	 * Reconciles cache entries with the playlist off the main thread, reading fields through the
	 * activity reference. Ready entries whose file is missing or whose storage is unreadable are
	 * marked not ready. With a service connected, queued items may start downloading, stale
	 * playing entries become STOPPED, and the current item is marked STREAMING, PLAYING or PAUSED.
	 * The returned flag tells onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio199276 activity;
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			
			// Scan through all of the cacheable playlist items and clear old READY indicators
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Read-only storage still counts as readable, since only file existence is
				// checked.
				String state = Environment.getExternalStorageState();
				boolean cardReadable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean autoDownload = ConnectivityChecker.isAutoDownloadAllowed(); 
				if (activity.audioService != null)
				{
					// Without a matching service list, AudioItem.empty() stands in as the current
					// item, and isSyncedWithService being false keeps it from being marked
					// playing.
					boolean isSyncedWithService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isSyncedWithService)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String itemId = track.url;
				    		// URLs are normalized and compared case-insensitively, so differently
				    		// written forms of the same URL still match.
				    		boolean isCurrentItem = (currentItem != null && track.url != null && currentItem.url != null && AudioItem.normalize(track.url).equalsIgnoreCase(AudioItem.normalize(currentItem.url)));
							
							// If the track has a cached item and it's in the READY state,
							// check if the file still exists on the SD card.  If the card was removed,
							// update the item to indicate it is no longer READY
							if (activity.cacheService.contains(itemId))
							{
								CacheItem cacheItem = activity.cacheService.getItem(itemId);
								boolean isReady = false;
								if (cacheItem.ready)
								{
									// An entry stays ready only when storage is readable, the id
									// is non-empty and the cached file exists at the service's
									// path.
									isReady = cardReadable && (activity.cacheService != null && itemId != null && itemId.length() > 0 && new File(activity.cacheService.getPath(itemId)).exists());
									if (!isReady)
									{
										activity.cacheService.setReady(itemId, false);
										changed = true;
									}
								}
								
								// If auto download is allowed, start downloading queued items
								CacheItem.Status status = cacheItem.status;
								// Queued entries download only when auto download is allowed and
								// the track is cacheable and not a live stream.
								if (autoDownload && status == CacheItem.Status.QUEUED)
								{
									if (track.isCacheable() && !track.streamInfo.isLiveStream())
										activity.cacheService.download(track.url, false, false);
								}
								else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
								{
									// If a cache item isn't the one that's playing, then set it to STOPPED
									if (!(isSyncedWithService && isCurrentItem))
									{
										// Any entry still marked PLAYING or STREAMING that is not
										// the service's current item becomes STOPPED.
										changed = true;
										activity.cacheService.setStatus(itemId, CacheItem.Status.STOPPED);
									}
								}
							}

							// Mark the current item as streaming, playing or paused
							if (isSyncedWithService && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										changed = true;
										activity.cacheService.setStatus(itemId, CacheItem.Status.STREAMING);
									}
									else
									{
										changed = true;
										activity.cacheService.setStatus(itemId, CacheItem.Status.PLAYING);
									}
								}
								else if (activity.audioService.isPaused())
								{
									changed = true;
									activity.cacheService.setStatus(itemId, CacheItem.Status.PAUSED);
								}
							}
						}
					}
				}
				else
				{
					// With no service, only the ready-file check runs; statuses are left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String itemId = track.url;
							
							// If the track has a cached item and it's in the READY state,
							// check if the file still exists on the SD card.  If the card was removed,
							// update the item to indicate it is no longer READY
							if (activity.cacheService.contains(itemId) && activity.cacheService.getItem(itemId).ready)
							{
								boolean isReady = cardReadable && (activity.cacheService != null && itemId != null && itemId.length() > 0 && new File(activity.cacheService.getPath(itemId)).exists());
								if (!isReady)
								{
									activity.cacheService.setReady(itemId, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			
			// The Boolean is the Object result handed to onPostExecute.
			return new Boolean(changed);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// Redraw the list if any cache item changed
			Boolean changed = (Boolean) result;
			// A cancelled task does not redraw, and the redraw runs on the main thread.
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Supplies the audio_main layout, which contains the controls stub and the recycler.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
