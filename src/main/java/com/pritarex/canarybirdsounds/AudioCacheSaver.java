/*
 * Runs on the IntentService worker thread. It marshals the AudioCacheMap carried by the intent
 * into a Parcel and writes those bytes to a private app file, the exact form AudioCacheLoader
 * reads back. The reply action is built by appending SAVED or ERROR to a shared prefix, with
 * FILENAME echoed.
 */
package com.pritarex.canarybirdsounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.FILENAME");
        // A missing extra gives null, and the writeToParcel call below then throws; that is caught
        // and reported as ERROR.
        AudioCacheMap cache = intent.getParcelableExtra("com.pritarex.canarybirdsounds.extra.AUDIO_CACHE");
        String result = "ERROR";
        Parcel parcel = Parcel.obtain();
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
        {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
            // The result becomes SAVED only after the write returns, so any exception leaves
            // ERROR.
            result = "SAVED";
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
        }
        finally
        {
            parcel.recycle();
        }
        Intent done = new Intent("com.pritarex.canarybirdsounds.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.pritarex.canarybirdsounds.extra.FILENAME", filename);
        sendBroadcast(done);
    }
}
