package com.obbebex.commonmoorhen.birdsong;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass sets its layout, whose toolbar becomes the action bar,
 * and the options menu ends with the About item.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	private static final int MENU_ABOUT = Menu.FIRST + 1000;

	protected Toolbar toolbar;

	/**
	 * Finds whether a screen's parent screens can be reached from it.
	 */
	static class NavigationHelper
	{
		/**
		 * True when the screen lists a parent other than itself.
		 */
		boolean isReachable(Context context, String theme)
		{
			if (context instanceof AndromoActivity)
			{
				for (String name : ((AndromoActivity) context).getParentClassNamesArray())
					if (!context.getClass().getName().equals(context.getPackageName() + "." + name))
						return true;
			}
			return false;
		}
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	/**
	 * The toolbar's colour and the text colour on it; -1 for either when there is none.
	 */
	protected void onToolbarSwatchReady(int dominantColor, int bodyTextColor)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
		if (getHandleCustomWindowColor())
			getWindow().setStatusBarColor(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
	}

	/**
	 * The screen has built its views by now, so it can colour them after the toolbar.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (toolbar != null)
			onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleResId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(getString(titleResId));
		else
			setTitle(titleResId);
	}

	/**
	 * Adds the About item after the screen's own items; showAsAction puts it on the action bar
	 * rather than in the overflow.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction)
	{
		MenuItem about = menu.add(Menu.NONE, MENU_ABOUT, Menu.CATEGORY_SECONDARY, getString(R.string.about_dialog_title, getString(R.string.app_name)));
		about.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_ABOUT)
		{
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
