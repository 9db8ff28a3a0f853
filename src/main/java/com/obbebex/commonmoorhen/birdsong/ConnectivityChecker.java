package com.obbebex.commonmoorhen.birdsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The application's view of the network.
 */
final class ConnectivityChecker
{
	private static ConnectivityManager manager()
	{
		return (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	static boolean isConnected()
	{
		NetworkInfo info = manager().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Downloads start by themselves only on a network that is not metered.
	 */
	static boolean isAutoDownloadAllowed()
	{
		return isConnected() && !manager().isActiveNetworkMetered();
	}
}
