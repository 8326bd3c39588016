/*
 * Builds one list row per entry of activity_000_classes and, on a tap, opens the entry at that row
 * through openEntry.
 */
package com.pritarex.canarybirdsounds;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the entries of activity_000_classes under their titles.
 */
public class MainActivity extends ActionBarListDashboardActivity
{
    @Override
    protected void setContentView()
    {
        // The dashboard_list layout must hold a ListView with id android.R.id.list, which onCreate
        // looks up.
        setContentView(R.layout.dashboard_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Titles are built by index up to the class array's length, so row i always matches entry
        // i.
        int count = getResources().getStringArray(R.array.activity_000_classes).length;
        String[] titles = new String[count];
        for (int i = 0; i < count; i++)
        {
            titles[i] = ActivityTitles.getTitle(this, i);
        }
        ListView list = (ListView)findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            // The position indexes this array exactly as it indexed the titles built in onCreate.
            openEntry(getResources().getStringArray(R.array.activity_000_classes)[position]);
        }
        catch (ReflectiveOperationException e)
        {
            // Rethrown unchecked, so a bad entry name or a missing runIntent method crashes on tap
            // instead of doing nothing.
            throw new IllegalStateException(e);
        }
    }
}
