package com.pritarex.canarybirdsounds;

/**
 * When an interstitial's pending action runs, relative to showing the ad.
 */
public final class LoadState
{
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_FINISH = 2;
    public static final int RUN_ON_FINISH_OR_CLOSE = 3;
}
