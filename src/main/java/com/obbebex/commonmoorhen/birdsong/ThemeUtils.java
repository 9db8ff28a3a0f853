package com.obbebex.commonmoorhen.birdsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils
{
	/**
	 * The colour a theme attribute holds, or 0 when the theme has none.
	 */
	static int getColorAttr(Context context, int attr)
	{
		return getColor(context, attr, 0);
	}

	/**
	 * The resource id a theme attribute points at, or 0 when it is not set.
	 */
	static int resolveThemeAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	static Context getThemeWrapper(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour: the colour of active controls.
	 */
	static int getThemeColor(Context context)
	{
		return getColor(context, android.R.attr.textColorPrimary, 0xFFFFFFFF);
	}

	/**
	 * The theme's secondary text colour, for inactive controls; fallback when it has none.
	 */
	static int getThemeColor(Context context, int fallback)
	{
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Context context, int attr, int fallback)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
