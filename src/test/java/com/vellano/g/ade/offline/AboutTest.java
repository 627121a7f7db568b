/*
 * Drives each screen in TestHost.SCREENS through its toolbar menu to the About screen and checks
 * what About shows, then toggles the analytics notice. Each loop pass opens a screen, finds the
 * About item by its title, fires it, builds the started activity from the captured intent with
 * openAbout, checks the action bar and text views, presses Up, then tears the screen down and
 * idles the main looper before the next screen.
 */
package com.vellano.g.ade.offline;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * About from every screen's options menu; configureAnalytics switches the analytics
 * notice that About shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * The About item is found by this title; its id is read from the found item, not assumed.
     */
    private static final String ABOUT = "About Offline Audio";

    @Test
    public void aboutOpensFromEveryScreensOptionsMenu() {
        TestHost.start();
        for (final Class<? extends Activity> screen : TestHost.SCREENS) {
            final ActivityController<? extends Activity> controller = TestHost.open(screen, null);
            final Activity activity = controller.get();
            final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            MenuItem about = null;
            // The loop has no break, so if two items carry the title the last one is used; about
            // stays null when none matches, and the assertNotNull below names the screen.
            for (int i = 0; i < menu.size(); i++) {
                if (ABOUT.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                    about = menu.getItem(i);
                }
            }
            assertNotNull(screen.getSimpleName(), about);
            // performIdentifierAction returns true only when the item was handled.
            assertTrue(menu.performIdentifierAction(about.getItemId(), 0));
            // Robolectric records the started activity instead of launching it, so the intent is
            // taken from the shadow and the activity is built by hand below.
            final Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen.getSimpleName(), AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

            final AppCompatActivity shown = openAbout(intent);
            final ActionBar bar = shown.getSupportActionBar();
            assertEquals(ABOUT, String.valueOf(bar.getTitle()));
            // Bitwise test: the Up flag must be set whatever other display options are on.
            assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            assertEquals("Version 1.0", text(shown, R.id.app_version));
            assertEquals("Developed by Sample Developer", text(shown, R.id.app_developer));
            assertEquals(View.VISIBLE, shown.findViewById(R.id.app_developer).getVisibility());
            assertEquals("Build 5.1.2/476", text(shown, R.id.build_version));
            assertEquals("Copyright © 2019", text(shown, R.id.copyright));
            shadowOf(shown).clickMenuItem(android.R.id.home);
            assertTrue(shown.isFinishing());
            controller.pause().stop().destroy();
            // Runs work posted during destroy before the next screen opens.
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void configureAnalyticsSwitchesTheNoticeOnAbout() {
        // A new About is built after each switch, so each assertion sees the setting made just
        // before it.
        AndromoApplication.configureAnalytics(false);
        assertEquals(View.VISIBLE, openAbout(null).findViewById(R.id.analytics_notice).getVisibility());
        AndromoApplication.configureAnalytics(true);
        assertEquals(View.GONE, openAbout(null).findViewById(R.id.analytics_notice).getVisibility());
    }

    private static AppCompatActivity openAbout(final Intent intent) {
        final AppCompatActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        // Runs queued main-thread work so posted view updates are done before the checks.
        shadowOf(getMainLooper()).idle();
        return about;
    }

    private static String text(final Activity activity, final int id) {
        // Casts to TextView; an id naming another view type fails here with ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
