package com.pritarex.canarybirdsounds;

import android.content.Context;

/**
 * Titles of the start screen's entries, in the order of activity_000_classes.
 */
public final class ActivityTitles
{
    /**
     * An index outside the list, such as -1 for a class that is not an entry, gives the app name.
     */
    public static String getTitle(Context context, int index)
    {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
