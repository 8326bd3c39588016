package com.pritarex.canarybirdsounds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the start screen. Its entries are simple class names in this package: an activity is
 * started, any other class is a store link whose runIntent opens it.
 */
public abstract class DashboardActivity extends AndromoActivity
{
    protected void openEntry(String className) throws ReflectiveOperationException
    {
        Class<?> entry = Class.forName(getPackageName() + "." + className);
        if (Activity.class.isAssignableFrom(entry))
        {
            startActivity(new Intent(this, entry));
        }
        else
        {
            entry.getMethod("runIntent", Context.class).invoke(entry.getDeclaredConstructor().newInstance(), this);
        }
    }
}
