package com.lorralio.chebhossam;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and leaves the ad area
 * empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void setupAds(final Activity activity, final LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void refresh() {
    }
}
