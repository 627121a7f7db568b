package com.vellano.g.ade.offline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Status Bar color
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();
            // setStatusBarColor only takes effect when the window draws the system bar
            // backgrounds, so the flag is added first; the color comes from the theme's
            // colorPrimaryDark attribute.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }

        // The content view must be set before the findViewById calls below; looked up earlier,
        // every view would be null and each block would be skipped.
        setContentView(R.layout.about_layout);

        // Setup toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        else
        {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // Reached whether or not the toolbar was found; getSupportActionBar() can still return
        // null, for instance under a theme with no action bar, so the configuration is guarded.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView tv;

        // Set app version
        tv = (TextView) findViewById(R.id.app_version);
        if (tv != null)
        {
            String appVersion = AppInfo.getVersionName(this);
            // Html.fromHtml renders any markup in the formatted string instead of showing the tags
            // literally.
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, appVersion)));
        }

        // Set developer text
        tv = (TextView) findViewById(R.id.app_developer);
        if (tv != null)
        {
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Developer</b>")));
            // Made visible explicitly, so the view may start out hidden in the layout.
            tv.setVisibility(View.VISIBLE);
        }

        // Set build version
        tv = (TextView) findViewById(R.id.build_version);
        if (tv != null)
        {
            tv.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        // Set copyright text
        tv = (TextView) findViewById(R.id.copyright);
        if (tv != null)
        {
            tv.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        // Set analytics notice
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null)
        {
            // GONE, rather than INVISIBLE, also frees the space the notice would take.
            analyticsNotice.setVisibility(AnalyticsHelper.isEnabled() ? View.VISIBLE : View.GONE);
        }

        View v;

        // Show the separator
        v = findViewById(R.id.about_separator);
        if (v != null)
        {
            v.setVisibility(View.VISIBLE);
        }

        // Hide the "About Andromo" text
        v = findViewById(R.id.about_andromo);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }

        // Hide the Andromo logo
        v = findViewById(R.id.andromo_logo);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }

        // Hide the Andromo banner
        v = findViewById(R.id.andromo_banner);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }

        // Hide the custom text
        tv = (TextView) findViewById(R.id.custom_text);
        if (tv != null)
        {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Respond to the action bar's Up/Home button
        if ((item.getItemId() == android.R.id.home))
        {
            // After finishing, the item still goes to super and its result is returned, so this
            // method does not itself report the Up item as handled.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
