/*
 * Sizes an image view from its drawable's intrinsic proportions. The constructor reads an adjust
 * bit set, an optional reference ancestor id, and width and height ratios from XML attributes.
 * onMeasure first takes the available content size from the incoming specs minus padding and may
 * cap it by a fraction of the reference ancestor's size. Then, depending on the adjust bits, it
 * replaces one or both specs with EXACTLY sizes that keep the drawable's ratio. Without a
 * drawable, or with no bits set, measurement passes to ImageView unchanged.
 */
package com.vellano.g.ade.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that adjusts to maintain the aspect ratio of the underlying image.
 */
public class AspectRatioImageView extends ImageView
{
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set: 1 adjusts width, 2 adjusts height, 3 adjusts both.
        adjustWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // -1 marks no reference view, and onMeasure then skips the ancestor search.
        referenceViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        // Both ratios default to 1, and when both stay at 1 the reference view is ignored even if
        // one is named.
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();
        // Content space available inside the padding; the reference view can only lower these
        // bounds, never raise them.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        if ((referenceViewId != -1) && (widthRatio != 1d || heightRatio != 1d))
        {
            // Find reference view
            for (View parent = (View) getParent(); parent != null; parent = (View) parent.getParent())
            {
                if (parent.getId() == referenceViewId)
                {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null)
                    {
                        int w = layoutParams.width;
                        // Non-positive layout widths are the MATCH_PARENT and WRAP_CONTENT
                        // constants, so the measured width is used instead. For example, a
                        // measured width of 400, widthRatio 0.5 and 20 px of padding give a limit
                        // of 180.
                        if (w <= 0) w = parent.getMeasuredWidth();
                        double refWidthLimit = (w * widthRatio) - widthPadding;

                        double refHeightLimit;
                        if (layoutParams.height > 0)
                        {
                            refHeightLimit = (layoutParams.height * heightRatio) - heightPadding;
                        }
                        else
                        {
                            refHeightLimit = (parent.getMeasuredHeight() * heightRatio) - heightPadding;
                        }

                        // A non-positive limit is ignored, which leaves the bound taken from the
                        // spec.
                        if (refWidthLimit > 0 && maxWidth > refWidthLimit) maxWidth = refWidthLimit;
                        if (refHeightLimit > 0 && maxHeight > refHeightLimit) maxHeight = refHeightLimit;
                    }
                    // The search stops at the first ancestor with the id, whether or not that
                    // ancestor had layout params.
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null)
        {
            if (adjustWidth && adjustHeight)
            {
                double w = drawable.getIntrinsicWidth();
                double h = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size can report non-positive dimensions; the
                // specs are then passed on unchanged.
                if (w > 0 && h > 0)
                {
                    // The smaller scale keeps the image inside both bounds. For example, 280×280
                    // bounds and a 100×50 drawable give scales 2.8 and 5.6, so the result is
                    // 280×140. Adding 0.5 rounds to nearest. An unspecified height (as in a
                    // vertical scroll container) does not bound it.
                    double width_scale = maxWidth / w;
                    double height_scale = (heightMode == MeasureSpec.UNSPECIFIED) ? width_scale : maxHeight / h;
                    double scale = Math.min (Math.abs (width_scale), Math.abs(height_scale));
                    int newWidth = (int) (w * scale + 0.5);
                    int newHeight = (int) (h * scale + 0.5);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth+widthPadding, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight + heightPadding, MeasureSpec.EXACTLY);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            else if (adjustWidth)
            {
                double w = drawable.getIntrinsicWidth();
                double h = drawable.getIntrinsicHeight();
                if (w > 0)
                {
                    // Only bit 1: the width spec is kept and the height follows from the available
                    // width. For example, maxWidth 300 with a 200×100 drawable gives a height of
                    // 150 plus vertical padding.
                    double newHeight = maxWidth * h / w;
                    int newHeightSpec = MeasureSpec.makeMeasureSpec(heightPadding + (int) (newHeight + 0.5), MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, newHeightSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            else if (adjustHeight)
            {
                double w = drawable.getIntrinsicWidth();
                double h = drawable.getIntrinsicHeight();
                if (h > 0)
                {
                    // Only bit 2: the height spec is kept and the width follows from the available
                    // height, so maxHeight 150 with a 200×100 drawable gives 300 plus horizontal
                    // padding.
                    double newWidth = maxHeight * w / h;
                    int newWidthSpec = MeasureSpec.makeMeasureSpec(widthPadding + (int) (newWidth + 0.5), MeasureSpec.EXACTLY);
                    super.onMeasure(newWidthSpec, heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
