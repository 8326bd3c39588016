package com.pritarex.canarybirdsounds;

/**
 * The audio cache: an item per source URI, with its download status and file path.
 */
public interface AudioCacheStore
{
    boolean hasItem(String key);

    boolean isCached(String key);

    CacheItem getItem(String key);

    CacheItem.Status getStatus(String key);

    String getPath(String key);

    String getTempPath(String key);

    String getCachePath();

    String createTempPath(String key);

    void setListener(StoreListener listener);

    void setProgress(String key, int bytesDownloaded);

    void updateItem(String key, int bytesDownloaded, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setPath(String key, String path);

    void setDownloaded(String key, boolean isDownloaded);
}
