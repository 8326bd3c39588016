/*
 * Callback that receives a cache entry's key and its new status.
 */
package com.pritarex.canarybirdsounds;

public interface StoreListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
