/*
 * Tests AspectRatioImageView and TintableImageView by building them with attribute sets from
 * Robolectric and reading their measured size or their color filter. measure always gives an exact
 * width and an at-most height, so only the height is left for the aspect mode to decide. The image
 * is a ShapeDrawable whose intrinsic size alone gives the ratio, for example 200×100 is 2:1.
 */
package com.mivorio.dev546104.app1025535;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    /**
     * EXACTLY fixes the width. AT_MOST lets the view choose any height up to the limit.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void heightFollowsWidthByTheDrawablesRatio() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "widthBasedHeight").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(drawable(200, 100));
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        // A 2:1 image fixed at 300 wide gives 300 / 2 = 150 high.
        assertEquals(150, view.getMeasuredHeight());
    }

    /** A 200x100 image fitted inside half the width of the target ancestor. */
    private AspectRatioImageView fitInside(String target) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "widthBasedHeight|heightBasedWidth")
                .addAttribute(R.attr.targetView, target)
                .addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(drawable(200, 100));
        return view;
    }

    @Test
    public void bothModesFitInsideTheTargetAncestorsShare() {
        AspectRatioImageView view = fitInside("@android:id/content");
        FrameLayout target = new FrameLayout(activity);
        target.setId(android.R.id.content);
        // The target is 400 wide, so half of it gives 200. At 2:1 that means a height of 100,
        // which fits the 300 limit in both modes.
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        target.addView(view);
        measure(view, 300, 300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aTargetThatNoAncestorHasLeavesTheSpecAlone() {
        // No ancestor has the recycler id, so the exact width of 300 stands and the height follows
        // from it: 150.
        AspectRatioImageView view = fitInside("@id/recycler");
        activity.setContentView(view);
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void tintComesFromAColorAttribute() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        // #ff0000 parses to the opaque ARGB value 0xffff0000 on the view's PorterDuffColorFilter.
        assertEquals(0xffff0000, ((PorterDuffColorFilter) view.getColorFilter()).getColor());
    }

    @Test
    public void aStatefulTintListFollowsTheViewsState() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_primary_text_material_light").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        view.setImageDrawable(drawable(10, 10));
        // The filter color is read before and after disabling the view, and the asserts expect the
        // state list's enabled and disabled colors in turn.
        int enabled = ((PorterDuffColorFilter) view.getColorFilter()).getColor();
        view.setEnabled(false);
        int disabled = ((PorterDuffColorFilter) view.getColorFilter()).getColor();
        assertEquals(activity.getColor(R.color.primary_text_default_material_light), enabled);
        assertEquals(activity.getColor(R.color.primary_text_disabled_material_light), disabled);
    }
}
