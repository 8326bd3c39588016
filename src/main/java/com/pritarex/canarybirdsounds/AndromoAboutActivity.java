package com.pritarex.canarybirdsounds;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        
        // The toolbar is optional; without it the action bar comes from the theme, or is null and
        // then skipped below.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            
            // The title resource is a format string whose argument is the app name, so the title
            // reads as about this app.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView txtAppVersion = (TextView)findViewById(R.id.app_version);
        if (txtAppVersion != null)
        {
            // The version text is parsed as HTML, so markup in the resource string, such as bold,
            // is rendered.
            txtAppVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getVersionName(this))));
        }

        TextView txtAppDeveloper = (TextView)findViewById(R.id.app_developer);
        if (txtAppDeveloper != null)
        {
            // The link movement method is what makes the anchor in the HTML below respond to taps;
            // without it the link only shows as styled text.
            txtAppDeveloper.setMovementMethod(LinkMovementMethod.getInstance());
            txtAppDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b><a href=\"http://www.developer.example\">Sample Developer</a></b>")));
            txtAppDeveloper.setVisibility(View.VISIBLE);
        }

        TextView txtBuildVersion = (TextView)findViewById(R.id.build_version);
        if (txtBuildVersion != null)
        {
            // The build text joins two fixed parts with a slash and passes them as one format
            // argument.
            txtBuildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.6" + "/" + "411"));
        }

        TextView txtCopyright = (TextView)findViewById(R.id.copyright);
        if (txtCopyright != null)
        {
            txtCopyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // The analytics notice and the three branding views below are hidden, while the separator
        // is forced visible.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null)
        {
            analyticsNotice.setVisibility(View.GONE);
        }

        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null)
        {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null)
        {
            aboutAndromo.setVisibility(View.GONE);
        }

        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null)
        {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null)
        {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView customText = (TextView)findViewById(R.id.custom_text);
        if (customText != null)
        {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home is the up arrow set above; finishing returns to the previous screen.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }

        // Super is still called for every item, including home, and its result is returned.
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
