/*
 * Loads nothing; showContentAd only hides a non-null slot.
 */
package com.ixlerel.dev5967.app614126;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here. It serves no ads: the content ad slot
 * is hidden, and a refresh has nothing to reload.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Reloads the ads on show; without an ad service there are none. */
    public static void refresh() {
    }

    /** Shows no ad: the slot reserved for it is hidden so it takes no space. */
    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}
