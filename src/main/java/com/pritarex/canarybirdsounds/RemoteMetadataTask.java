package com.pritarex.canarybirdsounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a web track from its URL. Where the URL can't be read, the failure is run
 * instead of the listener.
 */
class RemoteMetadataTask extends TrackInfoTask<String, AudioMetadata>
{
    private final MetadataListener listener;
    private final Runnable failure;
    private boolean failed;

    RemoteMetadataTask(MetadataListener listener, Runnable failure)
    {
        this.listener = listener;
        this.failure = failure;
    }

    @Override
    protected AudioMetadata doInBackground(String... urls)
    {
        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AudioMetadata.read(retriever);
        }
        catch (Exception e)
        {
            failed = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata)
    {
        if (failed)
        {
            failure.run();
        }
        else
        {
            listener.onMetadataLoaded(metadata);
        }
    }
}
