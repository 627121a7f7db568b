/*
 * Checks android-rate's launch bookkeeping across two application starts, then the rate dialog
 * across two screen openings. The runner's own start of the application is the first launch, so
 * the install date is already set and the count is 1 when the test body begins. newProcess clears
 * the library's singleton, both before the second app.onCreate and after each test, so every start
 * configures the library afresh. Rewinding the stored install date by more than DAY is what makes
 * the second screen show the prompt.
 */
package com.vellano.g.ade.offline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import hotchemi.android.rate.AppRate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every start records the install date (once) and counts the launch in android-rate's
 * preferences; a screen shows the rate dialog once a day has passed since the install.
 */
@RunWith(RobolectricTestRunner.class)
public class RateTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @After
    public void endProcess() {
        newProcess();
    }

    /** The library keeps its settings in a static singleton, which lives as long as the process. */
    private static void newProcess() {
        // With the field null, the next app.onCreate configures the library again, as a new
        // process would.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
    }

    @Test
    public void startsAreRecordedAndTheRateDialogShowsOnceItsConditionsHold() {
        final AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        final SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        final long installed = prefs.getLong("android_rate_install_date", 0L);
        // The first start stored the current time, so the install date lies within the last 60
        // seconds and not in the future.
        assertTrue(installed > System.currentTimeMillis() - 60000L && installed <= System.currentTimeMillis());
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

        newProcess();
        // A second start must keep the first install date and raise the launch count from 1 to 2.
        app.onCreate();
        assertEquals(installed, prefs.getLong("android_rate_install_date", 0L));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));

        TestHost.start();
        TestHost.open(Audio480385.class, null);
        assertNull("no prompt on the day of the install", ShadowAlertDialog.getLatestAlertDialog());

        // Moving the install date back by DAY plus one second puts it more than a day in the past;
        // commit() writes synchronously, so the next screen reads the new value.
        prefs.edit().putLong("android_rate_install_date", installed - DAY - 1000L).commit();
        TestHost.open(Audio489994.class, null);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.rate_popup_text), String.valueOf(shadowOf(dialog).getMessage()));
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().length() > 0);
    }
}
