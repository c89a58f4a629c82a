/*
 * Robolectric tests that inflate a layout of AspectRatioImageViews into a bare activity. Each test
 * gives one view a 200 x 100 drawable, a 2:1 ratio, and checks the size it measures to under the
 * given specs. Each view id sets up one case, as the test names say: keeping the width, keeping
 * the height, a cap from an ancestor, and an id that no ancestor has.
 */
package com.velvalin.ringtonessamsung;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private Activity activity;

    @Before
    public void inflate() {
        // setup() drives the activity through create, start and resume before the layout is set as
        // its content.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.aspect_ratio_views);
    }

    /** The view with the given id, showing a 200 x 100 drawable, measured in the given specs. */
    private AspectRatioImageView measure(int id, int widthSpec, int heightSpec) {
        AspectRatioImageView view = activity.findViewById(id);
        GradientDrawable drawable = new GradientDrawable();
        // The drawable's intrinsic size, 200 x 100, gives the 2:1 ratio that every expected size
        // uses.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void keepsTheWidthAndDerivesTheHeight() {
        AspectRatioImageView view = measure(R.id.keep_width, makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, AT_MOST));
        // 300 wide at 2:1 gives 150 high, which is within the 1000 AT_MOST limit.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void keepsTheHeightAndDerivesTheWidth() {
        AspectRatioImageView view = measure(R.id.keep_height, makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(120, EXACTLY));
        // 120 high at 2:1 gives 240 wide, within its 1000 AT_MOST limit.
        assertEquals(240, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }

    @Test
    public void capsToTheAncestorsShare() {
        // Half of the 400px box leaves 200 of width, so the view is 200 x 100.
        AspectRatioImageView view = measure(R.id.capped, makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void anIdNoAncestorHasLeavesTheSpecsAlone() {
        AspectRatioImageView view = measure(R.id.lost, makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, AT_MOST));
        // These are the same specs as the capped case, yet the height is 300 / 2 = 150, so no cap
        // shrank the view.
        assertEquals(150, view.getMeasuredHeight());
    }
}
