/*
 * Image view that sizes itself to its drawable's aspect ratio. Layout attributes choose whether
 * width, height or both are fitted. They can also name an ancestor whose size, scaled by width and
 * height ratios, caps the available space. onMeasure takes the spec sizes minus padding and
 * optionally shrinks them to that ancestor cap. It then turns the drawable's intrinsic proportions
 * into EXACTLY specs for the fitted dimensions and hands them to ImageView.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context ctx, final AttributeSet attrs)
    {
        this(ctx, attrs, 0);
    }

    public AspectRatioImageView(final Context ctx, final AttributeSet attrs, final int defStyle)
    {
        super(ctx, attrs, defStyle);

        final TypedArray attributes = ctx.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectFit is a bit flag: 1 fits width, 2 fits height, 3 fits both; missing means 0,
        // plain ImageView measuring.
        matchWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1);
        matchHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2);
        // A value of -1 means no ratio ancestor; with both ratios at their 1.0 defaults the
        // ancestor cap is skipped even when an id is set.
        ratioParentId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParent, -1);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
        // The TypedArray must be recycled once the values are read.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Available content size; the spec size is used whatever its mode.
        double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if ((ratioParentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
        {
            View parent = (getParent() instanceof View) ? (View)getParent() : null;
            // Walks up through View parents until one has the given id; if none matches, the sizes
            // stay uncapped.
            while (parent != null)
            {
                if (parent.getId() == ratioParentId)
                {
                    ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
                    if (parentParams != null)
                    {
                        double parentMaxWidth;
                        double parentMaxHeight;

                        // A fixed layout size (>0) is preferred; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the ancestor's last measured size is used instead. Example:
                        // width 400, widthRatio 0.5 and padding 20 give a cap of 180.
                        if (parentParams.width > 0)
                            parentMaxWidth = (parentParams.width * widthRatio) - horizontalPadding;
                        else
                            parentMaxWidth = (parent.getMeasuredWidth() * widthRatio) - horizontalPadding;

                        if (parentParams.height > 0)
                            parentMaxHeight = (parentParams.height * heightRatio) - verticalPadding;
                        else
                            parentMaxHeight = (parent.getMeasuredHeight() * heightRatio) - verticalPadding;

                        // A cap only shrinks a size and is ignored unless positive; with a cap of
                        // 180, an available width of 300 becomes 180.
                        measuredHeight = ((parentMaxHeight > 0) && (measuredHeight > parentMaxHeight)) ? parentMaxHeight : measuredHeight;
                        measuredWidth = ((parentMaxWidth > 0) && (measuredWidth > parentMaxWidth)) ? parentMaxWidth : measuredWidth;
                    }

                    // Only the nearest ancestor with the id is used.
                    break;
                }

                parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
            }
        }

        final Drawable d = getDrawable();

        // With no drawable, or with neither fit flag set, the specs pass through to ImageView
        // unchanged.
        if (d != null)
        {
            if (matchWidth && matchHeight)
            {
                final double desiredWidth = d.getIntrinsicWidth();
                final double desiredHeight = d.getIntrinsicHeight();

                // Drawables without a positive intrinsic size fall back to the normal ImageView
                // measure.
                if ((desiredWidth > 0.0) && (desiredHeight > 0.0))
                {
                    final double wr = Math.abs(measuredWidth / desiredWidth);
                    final double hr = Math.abs(measuredHeight / desiredHeight);
                    // The smaller scale keeps the whole drawable inside both limits. Example:
                    // space 300x400 and drawable 100x50 give wr 3, hr 8 and scale 3, so the view
                    // is 300x150 plus padding.
                    final double ratio = Math.min(wr, hr);
                    int width, height;

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    width = (int)((ratio * desiredWidth) + 0.5);
                    width += horizontalPadding;

                    height = (int)((ratio * desiredHeight) + 0.5);
                    height += verticalPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (matchWidth)
            {
                final double desiredWidth = d.getIntrinsicWidth();

                if (desiredWidth > 0.0)
                {
                    final double desiredHeight = d.getIntrinsicHeight();
                    int height;

                    // Height follows the available width at the drawable's proportions: width 300
                    // with a 100x50 drawable gives 150, plus vertical padding. The width spec is
                    // passed on unchanged.
                    height = (int)((measuredWidth * desiredHeight / desiredWidth) + 0.5);
                    height += verticalPadding;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (matchHeight)
            {
                final double desiredHeight = d.getIntrinsicHeight();

                if (desiredHeight > 0.0)
                {
                    final double desiredWidth = d.getIntrinsicWidth();
                    int width;

                    // Mirror of the width case: height 200 with a 100x50 drawable gives width 400,
                    // plus horizontal padding.
                    width = (int)((measuredHeight * desiredWidth / desiredHeight) + 0.5);
                    width += horizontalPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
