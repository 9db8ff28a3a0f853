package com.obbebex.commonmoorhen.birdsong;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
    /**
     * The Toolbar instance
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        // Get a handle to the toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The layout may lack a toolbar; the theme's own action bar, if any, is then the one
        // configured below.
        if (toolbar != null)
            setSupportActionBar(toolbar);

        // Get a handle to the ActionBar and set some properties
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

		// Each view lookup here is null-checked, so a layout without that view is skipped instead
		// of crashing.
		TextView textAppVersion = (TextView)findViewById(R.id.app_version);
		if (textAppVersion != null)
            textAppVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionUtils.getAppVersion(this))));
		
		// The version and developer strings go through Html.fromHtml, so markup in the formatted
		// text, such as the bold developer name, renders as styling.
		TextView textAppDeveloper = (TextView)findViewById(R.id.app_developer);
		if (textAppDeveloper != null)
		{
			textAppDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Apps</b>")));
			textAppDeveloper.setVisibility(View.VISIBLE);
		}

		TextView textBuildVersion = (TextView)findViewById(R.id.build_version);
		if (textBuildVersion != null)
			textBuildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));

		TextView textCopyright = (TextView)findViewById(R.id.copyright);
		if (textCopyright != null)
			textCopyright.setText(getString(R.string.about_dialog_copyright, "2017"));

		// The analytics notice and Andromo branding are hidden, while the separator is forced
		// visible.
		View analyticsNotice = findViewById(R.id.analytics_notice);
		if (analyticsNotice != null)
			analyticsNotice.setVisibility(View.GONE);

		View aboutSeparator = findViewById(R.id.about_separator);
		if (aboutSeparator != null)
			aboutSeparator.setVisibility(View.VISIBLE);

		View aboutAndromo = findViewById(R.id.about_andromo);
		if (aboutAndromo != null)
			aboutAndromo.setVisibility(View.GONE);

		View andromoLogo = findViewById(R.id.andromo_logo);
		if (andromoLogo != null)
			andromoLogo.setVisibility(View.GONE);

		View andromoBanner = findViewById(R.id.andromo_banner);
		if (andromoBanner != null)
			andromoBanner.setVisibility(View.GONE);

		TextView customText = (TextView)findViewById(R.id.custom_text);
		if (customText != null)
			customText.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home (up) closes the activity, and the event is still passed to the superclass, whose
        // result is returned.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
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
