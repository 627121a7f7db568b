package com.vellano.g.ade.offline;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part for a screen whose track arrays hold a feed: Robolectric cannot add string arrays
 * at run time, so a test puts the arrays it wants under a shipped array's id, and the screen and its
 * manager read them through Resources.getStringArray as they read the shipped ones.
 */
@Implements(Resources.class)
public class FeedArrays extends ShadowResources {
    static final Map<Integer, String[]> arrays = new HashMap<>();

    @RealObject
    private Resources resources;

    /** Puts the four arrays of a screen ("Audio480385", …) under its shipped arrays' ids. */
    static void put(final String screen, final String[] files, final String[] titles, final String[] descriptions, final String[] types) throws Exception {
        final String[][] values = {files, titles, descriptions, types};
        final String[] names = {"_track_files", "_track_titles", "_track_descriptions", "_track_types"};
        for (int i = 0; i < names.length; i++) {
            arrays.put(R.array.class.getField(screen + names[i]).getInt(null), values[i]);
        }
    }

    @Implementation
    protected String[] getStringArray(final int id) {
        final String[] array = arrays.get(id);
        return array != null ? array.clone() : reflector(ResourcesReflector.class, resources).getStringArray(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }
}
