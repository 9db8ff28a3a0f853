package com.obbebex.commonmoorhen.birdsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void startsToTheShippedTrackList()
	{
		AppHost host = new AppHost();
		Audio199276 activity = host.startApp();

		assertEquals("Bird Songs", activity.getSupportActionBar().getTitle().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(3, AppHost.rows(activity));
		assertEquals("Common Moorhen", AppHost.text(activity, R.id.row_title));
		// The saved status and the playlist file are checked only after settle(), so the work
		// begun by the launch has had its chance to finish.
		host.settle();
		assertEquals(PlaylistStatus.SAVED, Audio199276_PlaylistManager.readStatus(activity));
		assertTrue(activity.getFileStreamPath("Audio199276_playlist.json").exists());
	}

	@Test
	public void aboutOpensFromTheMenuWithItsLinesFilled()
	{
		Audio199276 activity = new AppHost().startApp();
		Menu menu = shadowOf(activity).getOptionsMenu();
		MenuItem about = null;
		// The item is matched by its shown title rather than by id, and the last match wins.
		for (int i = 0; i < menu.size(); i++)
			if ("About Bird Song".equals(menu.getItem(i).getTitle().toString()))
				about = menu.getItem(i);
		assertTrue(activity.onOptionsItemSelected(about));

		// The intent the menu asked to start is read back from the shadow, not resolved by the
		// system.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The About screen is built from that very intent through a second AppHost, which hands
		// back the started activity to inspect.
		AndromoAboutActivity aboutScreen = (AndromoAboutActivity) new AppHost().startActivity(intent).get();
		assertEquals("About Bird Song", aboutScreen.getSupportActionBar().getTitle().toString());
		assertEquals("Version 1.0", AppHost.text(aboutScreen, R.id.app_version));
		assertEquals("Developed by Example Apps", AppHost.text(aboutScreen, R.id.app_developer));
		assertEquals("Build 5.0.8/428", AppHost.text(aboutScreen, R.id.build_version));
		assertEquals("Copyright © 2017", AppHost.text(aboutScreen, R.id.copyright));
	}
}
