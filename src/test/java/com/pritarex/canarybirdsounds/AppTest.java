package com.pritarex.canarybirdsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the app as Android would here: the sounds screen opened from the start screen, the
 * services it binds and starts created and driven by Robolectric, every sound 3 seconds long.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    Application app;
    final Map<Class<?>, Service> services = new HashMap<>();
    ActivityController<Audio164848> soundsController;

    @Before
    public void setUpApp()
    {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // An asset's descriptor is named by its offset in the package, the same for every opening.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        bindable(new Intent("com.pritarex.canarybirdsounds.audio.action.START", null, app, AudioService.class));
        bindable(new Intent("com.pritarex.canarybirdsounds.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    private void bindable(Intent intent)
    {
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * The one running instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className)
    {
        try
        {
            Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
            if (!services.containsKey(type))
            {
                services.put(type, Robolectric.buildService(type).create().get());
            }
            return (T)services.get(type);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    AudioService audioService()
    {
        return service(AudioService.class.getName());
    }

    /**
     * Opens the sounds screen by tapping its entry on the start screen.
     */
    Audio164848 openSounds() throws Exception
    {
        MainActivity main = StartScreen.start();
        ((ListView)main.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        soundsController = Robolectric.buildActivity(Audio164848.class, intent).setup();
        idle();
        return soundsController.get();
    }

    /**
     * Hands every started intent to its service: onStartCommand, or for an IntentService its
     * onHandleIntent, which here runs on the test's thread instead of the service's worker.
     */
    void runStartedServices() throws Exception
    {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService)
            {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            else
            {
                service.onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets background tasks finish and their results reach the main thread.
     */
    static void waitFor(Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 500 && !done.call(); i++)
        {
            Thread.sleep(10);
            idle();
        }
    }
}
