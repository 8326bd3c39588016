/*
 * Base for interstitial ad helpers: subclasses report a LoadState through getState and do the
 * actual showing, while show and the finish and close callbacks decide when the caller's deferred
 * action runs, calling AdManager.update each time. runPendingAction clears the action after
 * running it, so later triggers for the same action do nothing. A statically held broadcast
 * receiver listens for audio state changes and, on a pause while pendingItemUpdate is set, copies
 * the broadcast's current item into the shared static currentItem.
 */
package com.pritarex.canarybirdsounds;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    boolean interstitialEnabled = true;
    static Context appContext;
    static boolean ready;
    /**
     * Action passed to show, kept until the moment its LoadState calls for, then set back to null.
     */
    private Runnable pendingAction;
    static boolean pendingItemUpdate;
    private static AudioServiceReceiver audioServiceReceiver;
    static AudioItem currentItem;

    static void registerReceiver(Context context) {
        // The static field doubles as the registered flag, so a second call while a receiver is
        // held registers nothing.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pritarex.canarybirdsounds.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioServiceReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioServiceReceiver != null) {
            try {
                context.unregisterReceiver(audioServiceReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioServiceReceiver = null;
        }
    }

    protected abstract int getState();

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean canShowAd(Activity activity);

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        final int state = getState();
        // With RUN_BEFORE_SHOW the action runs before the ad appears; otherwise it waits for the
        // checks below or for onAdFinished or onAdClosed.
        if (state == LoadState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdManager.update();
        }
        boolean shown = showAd(activity);
        // State is read again because showAd may change it; a failed show runs the action whatever
        // the state, so the caller is not left waiting on an ad that never appeared.
        if (!shown || getState() == LoadState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdManager.update();
        }

        return shown;
    }

    protected abstract boolean showAd(Activity activity);

    protected final void onAdFinished() {
        final int state = getState();
        // Finishing runs the action for both finish states, while closing runs it only for
        // RUN_ON_FINISH_OR_CLOSE.
        if (state == LoadState.RUN_ON_FINISH || state == LoadState.RUN_ON_FINISH_OR_CLOSE) {
            runPendingAction();
        }
        AdManager.update();
    }

    protected final void onAdClosed() {
        if (getState() == LoadState.RUN_ON_FINISH_OR_CLOSE) {
            runPendingAction();
        }
        AdManager.update();
    }

    protected abstract boolean hasAd();

    protected void onDismissed(Activity activity) {

    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null || !"com.pritarex.canarybirdsounds.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            final String strPlaybackState = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.STATE");
            // Enum valueOf throws if the extra is absent or names no PlaybackState constant.
            final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(strPlaybackState);
            switch (playbackState) {
                case Paused:
                    // The flag is cleared after copying, so later pauses leave currentItem
                    // unchanged until a new update is requested.
                    if (pendingItemUpdate) {
                        currentItem = intent.getParcelableExtra("com.pritarex.canarybirdsounds.extra.CURRENT_ITEM");
                        pendingItemUpdate = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
