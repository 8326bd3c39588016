/*
 * Process-wide setup that installs multidex early, then caches static resources and the
 * application context and creates shared singletons and the ad manager.
 */
package com.pritarex.canarybirdsounds;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication
{
    private static Resources resources;
    private static Context appContext;
    private a busHolder;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        // Multidex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        busHolder = a.a;
        // Static copies outlive any activity and stay valid for the whole process.
        resources = this.getResources();
        appContext = this.getApplicationContext();

        // Touch the singletons so they are created at startup
        AppState appState = AppState.Holder.INSTANCE;

        AdManager.init();
        AppRegistry appRegistry = AppRegistry.Holder.INSTANCE;
    }
}
