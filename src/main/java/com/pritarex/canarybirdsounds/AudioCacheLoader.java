/*
 * Runs on the IntentService worker thread, one intent at a time. It reads back the bytes that
 * AudioCacheSaver marshalled, unmarshalls them into a Parcel, and rebuilds the map through
 * AudioCacheMap.CREATOR. The reply carries the default category and echoes FILENAME, so a receiver
 * can match the result to the file it asked for.
 */
package com.pritarex.canarybirdsounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in FILENAME and broadcasts it as LOADED, or ERROR. A file that was
 * never saved loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.FILENAME");
        Intent done = new Intent("com.pritarex.canarybirdsounds.AudioCacheLoader.broadcast.LOADED");
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(filename))
        {
            // The whole file is read into one array sized from the channel.
            byte[] bytes = new byte[(int)in.getChannel().size()];
            new DataInputStream(in).readFully(bytes);
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it is rewound here.
            // Without that, createFromParcel would read nothing valid.
            parcel.setDataPosition(0);
            done.putExtra("com.pritarex.canarybirdsounds.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        }
        catch (FileNotFoundException e)
        {
            done.putExtra("com.pritarex.canarybirdsounds.extra.AUDIO_CACHE", new AudioCacheMap());
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            // On failure the broadcast has no AUDIO_CACHE extra, only the changed action and the
            // filename.
            done.setAction("com.pritarex.canarybirdsounds.AudioCacheLoader.broadcast.ERROR");
        }
        finally
        {
            // The parcel goes back to the pool on every path, including errors.
            parcel.recycle();
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.pritarex.canarybirdsounds.extra.FILENAME", filename);
        sendBroadcast(done);
    }
}
