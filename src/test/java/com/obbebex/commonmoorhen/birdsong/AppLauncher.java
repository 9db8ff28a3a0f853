/*
 * Launches the app once under Robolectric and prints a text picture of its main screen to standard
 * output. The picture has the action bar title, the now-playing line with current and total time,
 * and one line per row of the track list.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric and prints what its screen shows (see README: not one of the
 * tests, run by name).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	@Test
	public void start()
	{
		Audio199276 activity = new AppHost().startApp();
		StringBuilder screen = new StringBuilder("\n== " + activity.getSupportActionBar().getTitle() + " ==\n");
		screen.append("Now playing: ").append(AppHost.text(activity, R.id.track_title)).append("  ")
				.append(AppHost.text(activity, R.id.time_current)).append(" / ").append(AppHost.text(activity, R.id.time_total)).append('\n');
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Only rows the RecyclerView currently holds as child views are read, so a long list
		// prints just its laid-out part.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.row_title);
			TextView description = (TextView) list.getChildAt(i).findViewById(R.id.row_description);
			// An activated row, which the playback tests treat as the current track, gets "> " and
			// the others two spaces, so the titles line up.
			screen.append(list.getChildAt(i).isActivated() ? "> " : "  ").append(title.getText()).append(" - ").append(description.getText()).append('\n');
		}
		System.out.println(screen);
	}
}
