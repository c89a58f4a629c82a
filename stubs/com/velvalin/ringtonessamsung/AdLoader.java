package com.velvalin.ringtonessamsung;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: the screens show no ads, so it leaves the ad
 * container as it is.
 */
public class AdLoader {
    public static void loadAd(final Activity activity, final LinearLayout container) {
    }

    public static void refresh() {
    }
}
