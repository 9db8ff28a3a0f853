/*
 * Application entry point that keeps the app resources and context in static fields and switches
 * LeakCanary watching off. It then forces the startup singletons and tasks to run in order:
 * StartupService, StartupTasks, then StartupHelper.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication
{
    private RefWatcher refWatcher;
    private static Resources resources;
    private static Context appContext;

    @Override
    public void onCreate()
    {
        super.onCreate();

        refWatcher = RefWatcher.DISABLED;
        resources = getResources();
        appContext = getApplicationContext();

        // Touch the singletons so they are created during application startup
        StartupService service = StartupService.Holder.INSTANCE;
        
        StartupTasks.run();

        StartupHelper helper = StartupHelper.Holder.INSTANCE;
    }

    /**
     * Returns null until onCreate has stored the context.
     */
    static Context getAppContext()
    {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load.
        android.support.multidex.MultiDex.install(this);
    }
}
