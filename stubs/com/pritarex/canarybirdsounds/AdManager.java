// Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads, and each
// call the app makes does nothing.
package com.pritarex.canarybirdsounds;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager
{
    public static void init()
    {
    }

    public static void loadBanner(Activity activity, LinearLayout container)
    {
    }

    public static void update()
    {
    }

    public static void resume()
    {
    }

    public static void unregister(Activity activity)
    {
    }
}
