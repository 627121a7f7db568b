package com.vellano.g.ade.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network SDK. No ads are fetched or shown: every ad layout stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * One-time SDK setup at app start; nothing to set up here.
     */
    public static void initialize() {
    }

    /**
     * Would load a banner into the layout (which may be null); the layout is left empty.
     */
    public static void loadInto(final Activity activity, final LinearLayout layout) {
    }

    /**
     * Would drop cached ads so the next load fetches new ones; there are none.
     */
    public static void reset() {
    }
}
