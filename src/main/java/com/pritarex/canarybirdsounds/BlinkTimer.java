package com.pritarex.canarybirdsounds;

import android.os.Handler;

/**
 * Runs a task every delayMillis while running is set; the owner posts runnable once and clears
 * running (and the handler's callbacks) to stop.
 */
public class BlinkTimer
{
    final Handler handler = new Handler();
    final long delayMillis = 500;
    boolean running;
    final Runnable runnable;

    public BlinkTimer(final Runnable task)
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                if (running)
                {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
