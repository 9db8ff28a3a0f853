package com.obbebex.commonmoorhen.birdsong;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityLabels
{
	/**
	 * The label of the activity at activityIndex in R.array.activity_000_classes. An index that
	 * names none (-1 when the activity was not found) gives the application's name.
	 */
	static String getLabel(Context context, int activityIndex)
	{
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (activityIndex >= 0 && activityIndex < classes.length)
		{
			PackageManager pm = context.getPackageManager();
			try
			{
				ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[activityIndex]);
				return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Falls back to the application's name
			}
		}
		return context.getString(R.string.app_name);
	}
}
