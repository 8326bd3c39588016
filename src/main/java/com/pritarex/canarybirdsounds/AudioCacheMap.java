/*
 * Keeps one CacheItem per key in a HashMap. Items are created lazily through item(), so each
 * setter except setProgress adds a missing key, while the getters never add one. Only setStatus
 * notifies the StoreListener, and only when the status really changes. writeToParcel and CREATOR
 * must keep the same field order: key, status name, downloaded flag as an int, path, byte count.
 * The listener is not parcelled, so a map that has passed through an intent or a file has none
 * until setListener is called.
 */
package com.pritarex.canarybirdsounds;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache kept in memory, keyed by source URI; it travels in intents to be saved and
 * loaded. Downloads go to the app's folder on external storage.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private StoreListener listener;

    @Override public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override public boolean isCached(String key) {
        // A key counts as cached only when it has an item and that item's downloaded flag is set.
        return hasItem(key) && items.get(key).downloaded;
    }

    @Override public CacheItem getItem(String key) {
        // An unknown key yields CacheItem.empty() and is not added to the map.
        return hasItem(key) ? items.get(key) : CacheItem.empty();
    }

    @Override public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    @Override public String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * The file a download of the URI is written to: a name made from the URI's hash and its last
     * path segment, in the cache folder.
     */
    @Override public String getTempPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getCachePath(), Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "")).getPath();
    }

    @Override public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.pritarex.canarybirdsounds/files/audio").getPath();
    }

    @Override public String createTempPath(String key) {
        // Unlike getTempPath, this registers the key first, so the item exists before the download
        // writes to the path.
        item(key);
        return getTempPath(key);
    }

    @Override public void setListener(StoreListener listener) {
        this.listener = listener;
    }

    @Override public void setProgress(String key, int bytesDownloaded) {
        // Unknown keys are ignored here, so progress can't create an item.
        if (hasItem(key))
            items.get(key).bytesDownloaded = bytesDownloaded;
    }

    @Override public void updateItem(String key, int bytesDownloaded, CacheItem.Status status) {
        item(key).bytesDownloaded = bytesDownloaded;
        // The byte count is stored before the status changes, so a listener that reacts to the
        // status already sees the new count.
        setStatus(key, status);
    }

    /**
     * The listener hears of each change of an item's status.
     */
    @Override public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        // Setting the same status again is silent, which keeps repeated updates from notifying the
        // listener each time.
        if (item.status != status) {
            item.status = status;
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    }

    @Override public void setPath(String key, String path) {
        item(key).path = path;
    }

    @Override public void setDownloaded(String key, boolean isDownloaded) {
        item(key).downloaded = isDownloaded;
    }

    private CacheItem item(String key) {
        if (!items.containsKey(key))
            items.put(key, new CacheItem());
        return items.get(key);
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.bytesDownloaded);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The leading count drives the loop. A duplicate key would reuse the same item through
            // item(), so the later record's fields win. An unknown status name makes valueOf
            // throw.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readString());
                item.status = CacheItem.Status.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.path = in.readString();
                item.bytesDownloaded = in.readInt();
            }
            return map;
        }

        @Override public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
