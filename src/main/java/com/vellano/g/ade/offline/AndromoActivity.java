package com.vellano.g.ade.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens: builds the layout through the setContentView() hook, sets the
 * layout's Toolbar as the action bar, shows the rate prompt when its conditions hold, and adds the
 * app-wide About item and Up navigation to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final int MENU_ABOUT = Menu.FIRST;

    /**
     * Tells whether a screen's parent (the first name in its parent class names array) exists in
     * this app, so that Up can go there.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        public boolean isReachable(final Activity activity, final String themeName) {
            final String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return (parents.length > 0) && (activity.getPackageManager()
                    .resolveActivity(new Intent().setClassName(activity, parents[0]), 0) != null);
        }
    }

    /**
     * Subclasses look up their views right after super.onCreate, so the layout and the toolbar are
     * in place when this returns.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        // There is no header image to take a palette from, so there is no swatch.
        onToolbarSwatchReady(-1, -1);
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * -1 for either colour means none is known; the subclass then takes its colours from the theme.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /**
     * Called by subclasses that reload their ad; the base has no ad of its own.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(final int resId) {
        setTitle(resId);
    }

    /**
     * Completes a menu the subclass has inflated with the app-wide About item. The flag is not used
     * by this base.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean isDetail) {
        menu.add(Menu.NONE, MENU_ABOUT, Menu.CATEGORY_SECONDARY,
                getString(R.string.about_dialog_title, getString(R.string.app_name)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == MENU_ABOUT) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            final Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
