package com.pritarex.canarybirdsounds;

/**
 * The cache's record of one source URI.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    public boolean downloaded;
    public String path = "";
    public int bytesDownloaded;

    /**
     * A record for a URI the cache doesn't hold.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
