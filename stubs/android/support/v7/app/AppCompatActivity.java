/*
 * Stand-in for the support library's AppCompatActivity, under the member names this app calls.
 * The platform's own action bar does the work: setSupportActionBar hands the toolbar to
 * Activity.setActionBar, and getSupportActionBar wraps the platform action bar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity
{
	public ActionBar getSupportActionBar()
	{
		android.app.ActionBar actionBar = getActionBar();
		return actionBar == null ? null : new ActionBar(actionBar);
	}

	public void setSupportActionBar(Toolbar toolbar)
	{
		setActionBar(toolbar);
	}
}
