/*
 * Application subclass that installs MultiDex before anything else runs, then on creation caches
 * the resources and application context in static fields, initializes ads, configures the rating
 * prompt and updates the prompt's stored install date and launch count. configureAnalytics relies
 * on the cached context, so it should only be called after onCreate has run.
 */
package com.vellano.g.ade.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import java.util.Date;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context context;

    public static Context getContext() {
        return context;
    }

    static void configureAnalytics(boolean optOut) {
        if (optOut) {
            AnalyticsHelper.disable();
        } else {
            // Passes the static context, which stays null until onCreate stores it.
            AnalyticsHelper.enable(context);
        }
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Installing in attachBaseContext lets classes from secondary dex files load before
        // onCreate needs them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        context = getApplicationContext();

        AdHelper.initialize();

        hotchemi.android.rate.AppRate rateHelper = hotchemi.android.rate.AppRate.with(this);
        // Prompt thresholds: one day after install, no minimum launch count, and a one-day
        // reminder interval.
        rateHelper.setInstallDays(1);
        rateHelper.setLaunchTimes(0);
        rateHelper.setRemindInterval(1);
        rateHelper.setMessage(R.string.rate_popup_text);

        // Record the install date on first launch and count this launch for the rating prompt
        if (context.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = context.getSharedPreferences("android_rate_pref_file", 0).edit();
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        // Counts the current launch: a stored 3 becomes 4, and a missing key reads as 0 and is
        // stored as 1.
        int launchTimes = context.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0) + 1;
        SharedPreferences.Editor editor = context.getSharedPreferences("android_rate_pref_file", 0).edit();
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }
}
