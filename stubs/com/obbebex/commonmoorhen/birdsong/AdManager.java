/*
 * Stand-in for the ad service. Ads are not rebuilt: the ad layout stays empty.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager
{
	static void attach(Activity activity, LinearLayout layout)
	{
	}

	static void resume()
	{
	}
}
