/*
 * Measures AspectRatioImageView instances built from XML-style attributes with a 600x400 drawable,
 * under exact width and height specs. The cases cover each adjust flag, drawables without a size,
 * and the limit taken from an ancestor whose id matches ratioViewId.
 */
package com.torbero.JustinBieber.SongMusic;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view built from XML attributes, showing a 600x400 drawable. */
    private static AspectRatioImageView view(String adjust, String widthRatio, String heightRatio) {
        // Every view names android:id/content as its ratioViewId. With no such ancestor, as in the
        // first two tests, no limit applies.
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio).addAttribute(R.attr.ratioViewId, "@android:id/content");
        // A null adjust leaves the attribute out entirely, which the last case of the first test
        // measures as no flag.
        if (adjust != null) {
            attrs.addAttribute(R.attr.adjust, adjust);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(View view, int width, int height) {
        // Both specs are EXACTLY, so any result that differs from the offered size comes from the
        // view's own ratio logic.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void measuresFromItsAttributes() {
        // Fit both: min(300/600, 300/400) = 0.5.
        assertEquals("300x200", measure(view("width|height", "1", "1"), 300, 300));
        // Width flag: the height follows the given width; height flag: the width follows the height.
        assertEquals("300x200", measure(view("width", "1", "1"), 300, 500));
        // Height flag: 200 / 400 = 0.5 gives width 600 × 0.5 = 300, not the offered 500. The width
        // case likewise gives 300 / 600 = 0.5 and height 200.
        assertEquals("300x200", measure(view("height", "1", "1"), 500, 200));
        // No flag: an ordinary ImageView.
        assertEquals("500x500", measure(view(null, "1", "1"), 500, 500));
    }

    @Test
    public void noDrawableSizeMeasuresAsAnImageView() {
        AspectRatioImageView view = view("width|height", "1", "1");
        // ColorDrawable has no intrinsic size (-1), so no ratio can be taken and the exact specs
        // pass through. A null drawable does the same.
        view.setImageDrawable(new ColorDrawable());
        assertEquals("300x300", measure(view, 300, 300));
        view.setImageDrawable(null);
        assertEquals("250x300", measure(view, 250, 300));
    }

    @Test
    public void ancestorWithTheIdLimitsTheSize() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        AspectRatioImageView view = view("width|height", "0.5", "0.5");
        // Padding of 10 on each side adds 20 to each measured dimension: 600 × 0.3 + 20 = 200 wide
        // and 400 × 0.3 + 20 = 140 high.
        view.setPadding(10, 10, 10, 10);
        parent.addView(view);
        // Limits 400 * 0.5 - 20 = 180 each way: scale min(180/600, 180/400) = 0.3, plus padding.
        assertEquals("200x140", measure(view, 300, 300));
        // Not measured and no fixed size: no limit.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Here the padding counts against the offered 300: scale min(280/600, 280/400) ≈ 0.467,
        // giving width 280 + 20 = 300 and height about 186.7 + 20, reported as 207.
        assertEquals("300x207", measure(view, 300, 300));
    }
}
