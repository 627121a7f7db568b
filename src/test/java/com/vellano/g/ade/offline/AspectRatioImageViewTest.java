/*
 * Measures AspectRatioImageView with the 32x8 about_banner drawable, both in the real About layout
 * and in hand-built hierarchies. The first test checks that the banner fills its column's inner
 * width at a quarter of that width in height. The second builds the view from an attribute set,
 * places it under a 400x40 ancestor with the id recycler, and measures it with given specs. This
 * checks how referenceView, the width and height ratios and adjust bound the size.
 */
package com.vellano.g.ade.offline;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * AspectRatioImageView takes its drawable's aspect ratio (the 4:1 about_banner), within
 * bounds that a referenced ancestor may narrow, set from layout attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void aboutBannerFillsTheWidthWithTheImagesHeight() {
        final Activity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        final View banner = about.findViewById(R.id.about_banner);
        final View column = (View) banner.getParent();
        // Inner width is the column width minus its horizontal padding; for example, a 360 column
        // with 16 padding on each side gives a 328 banner.
        assertEquals(column.getWidth() - column.getPaddingLeft() - column.getPaddingRight(), banner.getWidth());
        // Integer division: a 328 width gives an 82 height.
        assertEquals(banner.getWidth() / 4, banner.getHeight());
    }

    @Test
    public void referencedAncestorLimitsTheBoundsAndAdjustHeightSetsTheWidth() {
        // width|height within half of a 400x40 ancestor: 200x20 bounds, so 80x20 for the 32x8 image.
        final AspectRatioImageView limited = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5"));
        // The ancestor is never measured or laid out, so its 400x40 size exists only in these
        // layout params.
        final FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // This id must match @id/recycler in referenceView, so the view can find this ancestor
        // above it.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 40));
        final LinearLayout parent = new LinearLayout(RuntimeEnvironment.getApplication());
        // The view sits one level below the ancestor, so the reference lookup has to pass up
        // through the LinearLayout.
        ancestor.addView(parent);
        parent.addView(limited);
        // Bounds are 0.5*400 = 200 by 0.5*40 = 20; at 4:1 a 200 width needs a 50 height, over 20,
        // so the height of 20 sets the width to 20*4 = 80.
        limited.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(80, limited.getMeasuredWidth());
        assertEquals(20, limited.getMeasuredHeight());

        // The same view outside the ancestor fills the 1000 width: 1000x250.
        parent.removeView(limited);
        limited.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // Without the ancestor only the 1000 AT_MOST width bounds it: 1000/4 = 250, within the
        // 1000 height.
        assertEquals(1000, limited.getMeasuredWidth());
        assertEquals(250, limited.getMeasuredHeight());
        // In a vertical scroll the height is unspecified, with size 0: the same 1000x250.
        limited.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(1000, limited.getMeasuredWidth());
        // The UNSPECIFIED height of size 0 must not be taken as a zero limit.
        assertEquals(250, limited.getMeasuredHeight());

        // adjust="height": the height is given, the width follows it.
        final AspectRatioImageView byHeight = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height"));
        // With a height of exactly 50 at 4:1 the width is 50*4 = 200, within the 1000 AT_MOST
        // width.
        byHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(200, byHeight.getMeasuredWidth());
        assertEquals(50, byHeight.getMeasuredHeight());
    }

    /**
     * Each view gets about_banner as android:src, so every case measures against the same 4:1
     * ratio.
     */
    private static AspectRatioImageView view(final org.robolectric.android.AttributeSetBuilder attributes) {
        // Built without a parent; a test adds it to a hierarchy when it needs an ancestor.
        return new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                attributes.addAttribute(android.R.attr.src, "@drawable/about_banner").build());
    }
}
