package com.pritarex.canarybirdsounds;

import android.os.Environment;

public final class CacheSettings
{
    public static boolean isStorageWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads start only when asked for: this build has no automatic downloading.
     */
    public static boolean isAutoDownloadEnabled()
    {
        return false;
    }
}
