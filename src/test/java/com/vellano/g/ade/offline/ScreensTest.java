/*
 * Opens every screen in TestHost.SCREENS in turn and checks three things against that screen's
 * resources: the toolbar title, the title and description of the first three rows, and the player
 * bar with its play button, seek bar and zero total time. Each screen is destroyed, and the main
 * looper drained, before the next one opens. RESOURCES is indexed by the same position as
 * TestHost.SCREENS, so the two lists must stay in the same order and length.
 */
package com.vellano.g.ade.offline;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each playlist screen opens with its toolbar title, the rows of its playlist and the player bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** Per screen: title, track titles, track descriptions. */
    private static final int[][] RESOURCES = {
            {R.string.Audio480385_activity_title, R.array.Audio480385_track_titles, R.array.Audio480385_track_descriptions},
            {R.string.Audio489992_activity_title, R.array.Audio489992_track_titles, R.array.Audio489992_track_descriptions},
            {R.string.Audio489994_activity_title, R.array.Audio489994_track_titles, R.array.Audio489994_track_descriptions},
    };

    @Test
    public void everyScreenOpensWithItsTitleRowsAndPlayerBar() {
        TestHost.start();
        // s selects both the screen and its RESOURCES row; a screen added to SCREENS without a row
        // here fails with ArrayIndexOutOfBoundsException.
        for (int s = 0; s < TestHost.SCREENS.size(); s++) {
            final String name = TestHost.SCREENS.get(s).getSimpleName();
            final ActivityController<? extends Activity> controller = TestHost.open(TestHost.SCREENS.get(s), null);
            final Activity activity = controller.get();
            final Toolbar toolbar = activity.findViewById(R.id.toolbar);
            assertEquals(name, activity.getString(RESOURCES[s][0]), toolbar.getTitle().toString());

            final String[] titles = activity.getResources().getStringArray(RESOURCES[s][1]);
            final String[] descriptions = activity.getResources().getStringArray(RESOURCES[s][2]);
            final RecyclerView list = activity.findViewById(R.id.recycler);
            // Exactly three rows must be attached; each row's title and description views must
            // then match the arrays entry for entry.
            assertEquals(name, 3, list.getChildCount());
            for (int i = 0; i < 3; i++) {
                final View row = list.getChildAt(i);
                assertEquals(name, titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
                assertEquals(name, descriptions[i], ((TextView) row.findViewById(R.id.description)).getText().toString());
            }

            final View bar = activity.findViewById(R.id.music_controls);
            assertNotNull(name, bar);
            assertEquals(name, View.VISIBLE, bar.getVisibility());
            assertEquals(name, View.VISIBLE, bar.findViewById(R.id.play).getVisibility());
            assertNotNull(name, bar.findViewById(R.id.seekbar));
            // Nothing has played yet, so the total time reads "0:00".
            assertEquals(name, "0:00", ((TextView) bar.findViewById(R.id.time_total)).getText().toString());
            // Tearing the screen down and idling runs its pending work before the next screen
            // opens in the same test.
            controller.pause().stop().destroy();
            shadowOf(getMainLooper()).idle();
        }
    }
}
