package com.vellano.g.ade.offline;

import android.content.Context;

/**
 * Names what is being listened to when no track can be named: the app's label.
 */
public final class AudioTypes {

    private AudioTypes() {
    }

    /**
     * The string resource of the app's label (the manifest's android:label).
     */
    public static int defaultId(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String nameOf(final Context context, final int id) {
        return context.getString(id);
    }
}
