package com.pritarex.canarybirdsounds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: each supplies its layout through setContentView(), gets the toolbar
 * as its action bar, and shares the About and Preferences menu items.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Tells whether the start screen, which lists the activity's class among its entries, can be
     * reached with the Up arrow. Only the material toolbar style shows that arrow.
     */
    public static class ParentChecker
    {
        public boolean check(AndromoActivity activity, String style)
        {
            return "material".equals(style)
                    && Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
        }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // Analytics is not part of this build; the type only names the screen.
    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    // A swatch of -1 means none; subclasses recolour their own views.
    protected void onToolbarSwatchReady(int swatch, int titleColor)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable())
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(resId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences)
    {
        inflater.inflate(R.menu.shared_options_menu, menu);
        if (!showPreferences)
        {
            menu.removeItem(R.id.preferences);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home && isParentReachable())
        {
            // The start screen opened this one, so finishing returns to it.
            finish();
            return true;
        }
        else if (id == R.id.about)
        {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        else if (id == R.id.preferences)
        {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
