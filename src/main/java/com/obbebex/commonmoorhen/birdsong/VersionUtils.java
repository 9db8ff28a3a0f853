package com.obbebex.commonmoorhen.birdsong;

import android.content.Context;
import android.content.pm.PackageManager;

final class VersionUtils
{
	/**
	 * The installed version name, or "" when the package can't be read.
	 */
	static String getAppVersion(Context context)
	{
		try
		{
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return versionName == null ? "" : versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
}
