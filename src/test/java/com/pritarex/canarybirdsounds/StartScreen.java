package com.pritarex.canarybirdsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: the Application from the manifest, then the launcher activity.
 * Run alone, it prints what the start screen shows: mvn -B test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen
{
    /**
     * The manifest's launcher, as the home screen finds it.
     */
    static Class<? extends Activity> launcher() throws ClassNotFoundException
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.pritarex.canarybirdsounds");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        return Class.forName(info.activityInfo.name).asSubclass(Activity.class);
    }

    static MainActivity start() throws ClassNotFoundException
    {
        return (MainActivity)Robolectric.buildActivity(launcher()).setup().get();
    }

    @Test
    public void showsTheEntriesUnderTheirTitles() throws Exception
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        MainActivity activity = start();
        ListView list = (ListView)activity.findViewById(android.R.id.list);
        System.out.println("Start screen: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getCount(); i++)
        {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        assertEquals(20, list.getCount());
        assertEquals("Canary Bird Sounds", list.getItemAtPosition(0));
    }
}
