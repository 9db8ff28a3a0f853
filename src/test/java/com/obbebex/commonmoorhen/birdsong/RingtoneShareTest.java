/*
 * Exercises the row context menu's "Set as … sound" and "Share" entries under controlled rights
 * and device state. The write-settings app-op, the storage permission, the storage mount state and
 * the phone type are all set through Robolectric shadows. Outcomes are read from dialogs, started
 * activities, intents sent to SetRingtoneService, toasts, media-store inserts, the default
 * notification sound and share texts. Storage is marked mounted before the app starts in every
 * test.
 */
package com.obbebex.commonmoorhen.birdsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest
{
	private static final String SET_RINGTONE = "com.obbebex.commonmoorhen.birdsong.SetRingtoneService.";

	private final AppHost host = new AppHost();
	private Audio199276 activity;

	@Before
	public void startApp()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = host.startApp();
	}

	private void allowWriteSettings(boolean allowed)
	{
		// The write-settings right is an app-op for this uid and package; MODE_ERRORED makes it
		// count as not allowed.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Picks an entry of a row's context menu, as a long press on the row offers it. */
	private void pick(int index, String title)
	{
		View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
		// A fresh menu is filled by the row's own listener, and every item with the given title is
		// selected.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				activity.onContextItemSelected(menu.getItem(i));
	}

	private void answer(int button)
	{
		// The newest dialog is taken to be the one the last step opened.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		host.run(() -> true);
	}

	/** Answers the last permission request the way the system does. */
	private void answerStorageRequest(int result)
	{
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
		// The answer is delivered as the permission result, using the request code of the last
		// permission request so the activity matches it.
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", shadowOf(activity).getLastRequestedPermission().requestCode, Activity.RESULT_OK, answer);
	}

	/** The SetRingtoneService intent the activity started, if any. */
	private Intent ringtoneRequest()
	{
		// Drains the started-service queue, so any other services started before are consumed too;
		// null once the queue is empty.
		for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; )
			if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()))
				return intent;
		return null;
	}

	@Test
	public void aNotificationSoundIsSetWhenBothRightsAreGranted()
	{
		allowWriteSettings(true);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The media store is the host's: it takes the copy at the address it gives the new entry.
		ShadowContentResolver media = shadowOf(host.service(SetRingtoneService.class).getContentResolver());
		Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// Whatever the service writes to the new entry is captured here.
		media.registerOutputStream(entry, copy);
		pick(2, "Set as notification sound");
		assertTrue(host.run(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null));

		assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
		// The copy's size is tied to the clip's length, so a truncated or padded copy fails.
		assertEquals(host.clipMillis("wren.wav") * 8 + 44, copy.size());
		ContentValues values = media.getInsertStatements().get(0).getContentValues();
		// The insert files the copy under the notifications directory and flags it as a
		// notification sound.
		assertEquals(Environment.DIRECTORY_NOTIFICATIONS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
		boolean set = false;
		for (Intent broadcast : shadowOf(host.app).getBroadcastIntents())
			set |= (SET_RINGTONE + "RINGTONE_SET").equals(broadcast.getAction());
		assertTrue(set);
	}

	@Test
	public void theSettingsRightCarriesOnOrDropsTheRequest()
	{
		allowWriteSettings(false);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pick(1, "Set as alarm sound");
		// Without the settings right a dialog asks first; yes opens the system page that grants it
		// to this package.
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.obbebex.commonmoorhen.birdsong", settings.getDataString());
		// The right is granted before the result comes back, so the held request goes on to the
		// service with the type, the item and its folder.
		allowWriteSettings(true);
		shadowOf(activity).receiveResult(settings, 0, null);
		Intent request = ringtoneRequest();
		assertEquals(RingtoneManager.TYPE_ALARM, request.getIntExtra(SET_RINGTONE + "RINGTONE_TYPE", -1));
		assertEquals("Song Thrush", ((AudioItem) request.getParcelableExtra(SET_RINGTONE + "AUDIO_ITEM")).title);
		assertEquals("Audio199276", request.getStringExtra(SET_RINGTONE + "AUDIO_FOLDER"));

		allowWriteSettings(false);
		pick(1, "Set as alarm sound");
		// With no, the request is dropped, and a later activity result starts no service even with
		// the right now granted.
		answer(DialogInterface.BUTTON_NEGATIVE);
		allowWriteSettings(true);
		activity.onActivityResult(50, 0, null);
		assertNull(ringtoneRequest());
	}

	@Test
	public void theStorageRightCarriesOnOrDropsTheRequest()
	{
		allowWriteSettings(true);
		pick(0, "Set as notification sound");
		// Without the storage right nothing starts until the permission request is answered.
		assertNull(ringtoneRequest());
		answerStorageRequest(PackageManager.PERMISSION_GRANTED);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtoneRequest().getIntExtra(SET_RINGTONE + "RINGTONE_TYPE", -1));

		pick(0, "Set as notification sound");
		answerStorageRequest(PackageManager.PERMISSION_DENIED);
		assertNull(ringtoneRequest());

		// When a rationale is due, a dialog comes before the request, and yes leads on to it.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		pick(0, "Set as notification sound");
		answer(DialogInterface.BUTTON_POSITIVE);
		answerStorageRequest(PackageManager.PERMISSION_GRANTED);
		assertNotNull(ringtoneRequest());
	}

	@Test
	public void setRingtoneRefusesWithoutStorageOrTelephony()
	{
		allowWriteSettings(true);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Changing the shared current playlist's item to a live stream makes the alarm request
		// fail with a toast.
		Audio199276_PlaylistManager.getCurrentPlaylist().getItem(1).type = AudioItem.TYPE_LIVE;
		pick(1, "Set as alarm sound");
		assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		// With storage removed, a request for an asset track also fails with a toast, and no
		// service is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pick(0, "Set as alarm sound");
		assertEquals("No storage is mounted to save the alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(ringtoneRequest());

		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The second menu entry depends on the phone type: a phone offers "Set as ringtone", and
		// PHONE_TYPE_NONE offers the notification sound in its place.
		activity.onCreateItemContextMenu(menu, 0);
		assertEquals("Set as ringtone", menu.getItem(1).getTitle().toString());
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		menu = new ContextMenuBuilder(activity);
		activity.onCreateItemContextMenu(menu, 0);
		assertEquals("Set as notification sound", menu.getItem(1).getTitle().toString());
	}

	@Test
	public void shareSendsTheTrackOrTheScreen()
	{
		pick(2, "Share");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// An asset track is shared as "Listening to" followed by its title.
		assertEquals("Listening to Wren", share.getStringExtra(Intent.EXTRA_TEXT));

		// The item is changed in place in the shared playlist, so the next share reads the new
		// fields.
		AudioItem remote = Audio199276_PlaylistManager.getCurrentPlaylist().getItem(2);
		remote.artist = "Field Recordist";
		remote.year = "2017";
		remote.type = AudioItem.TYPE_URL;
		remote.url = "http://127.0.0.1/wren.mp3";
		pick(2, "Share");
		// An artist and year add "(artist, year)", and a URL track adds its address.
		assertEquals("Listening to Wren (Field Recordist, 2017) http://127.0.0.1/wren.mp3",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.next).performClick();
		host.run(() -> true);
		// The menu share with nothing playing shares the row under the cursor, here row 1.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Song Thrush", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.next).performClick();
		host.run(() -> true);
		AudioService service = host.service(AudioService.class);
		// The remote address is given a 1000 ms entry so the fake player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote.url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		activity.findViewById(R.id.play).performClick();
		host.run(service::isPlaying);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// Sharing the playing track gives its title and address without the artist and year.
		assertEquals("Listening to Wren http://127.0.0.1/wren.mp3", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
