package com.obbebex.commonmoorhen.birdsong;

/**
 * Resource tables that views read by index.
 */
final class AppResources
{
	static final class Styleable
	{
		/**
		 * 0 fit flags (1 width, 2 height, 3 both), 1 ratio parent id, 2 width ratio, 3 height
		 * ratio: attrs.xml declares them in this order, so their ids sort the same way.
		 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
