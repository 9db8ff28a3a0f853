/*
 * Tests two library components away from the app's own screens. AspectRatioImageView must size
 * itself from its aspectFit attribute and the drawable's proportions, optionally capped by a
 * fraction of a named ancestor. AndromoPreferencesFragment, added to a bare FragmentActivity, must
 * resume with a visible but empty list.
 */
package com.obbebex.commonmoorhen.birdsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest
{
	/**
	 * An AspectRatioImageView as a layout declares it, showing a width x height drawable; a capped
	 * one takes half of its ancestor ratioParent each way.
	 */
	private static AspectRatioImageView view(String fit, int width, int height, String ratioParent)
	{
		// Attributes are built as a layout would pass them, so the view reads them through its own
		// constructor.
		org.robolectric.android.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, fit);
		// The cap is only declared when a ratio parent is given, with both ratios at 0.5.
		if (ratioParent != null)
			attributes.addAttribute(R.attr.aspectRatioParent, ratioParent).addAttribute(R.attr.aspectWidthRatio, "0.5")
					.addAttribute(R.attr.aspectHeightRatio, "0.5");
		// A ShapeDrawable given an intrinsic size supplies the proportions the view fits to.
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		view.setImageDrawable(drawable);
		return view;
	}

	/**
	 * Returns the view so a measure call can feed straight into an assertion.
	 */
	private static View measured(View view, int widthSpec, int heightSpec)
	{
		view.measure(widthSpec, heightSpec);
		return view;
	}

	@Test
	public void aspectRatioImageViewSizesItselfByItsAttributes()
	{
		int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		int upTo1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
		// Fit by width: an exact width of 300 and a 200 x 100 drawable give a height of 300 * 100
		// / 200 = 150.
		assertEquals(150, measured(view("width", 200, 100, null), exactly300, upTo1000).getMeasuredHeight());
		// Fit by height: an exact height of 300 gives a width of 300 * 200 / 100 = 600, which is
		// within the 1000 allowed.
		assertEquals(600, measured(view("height", 200, 100, null), upTo1000, exactly300).getMeasuredWidth());
		// Fit both ways on a square drawable in a 300 x 400 box: the narrower side decides, so the
		// result is 300 x 300.
		View both = measured(view("width|height", 100, 100, null), exactly300, MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(300, both.getMeasuredHeight());

		// A ratio parent caps the size at half of that ancestor's 400 x 400.
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// The parent's id matches "@android:id/content", and its layout params supply the 400 x
		// 400 the cap is taken from.
		parent.setId(android.R.id.content);
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView capped = view("width|height", 100, 100, "@android:id/content");
		parent.addView(capped);
		measured(capped, exactly300, MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		// Half of 400 is 200, below the 300 the view would take uncapped.
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(200, capped.getMeasuredHeight());

		// With no ancestor of that id on screen the walk ends at the window and nothing caps it.
		AspectRatioImageView uncapped = view("width|height", 100, 100, "@android:id/list");
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(uncapped);
		measured(uncapped, exactly300, MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		// The width is the same 300 as the uncapped square case above.
		assertEquals(300, uncapped.getMeasuredWidth());
	}

	@Test
	public void thePreferencesFragmentShowsItsList()
	{
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
		// commitNow runs the transaction at once, so the fragment is resumed before the asserts.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertTrue(fragment.isResumed());
		RecyclerView list = fragment.getListView();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(0, list.getChildCount());
	}
}
