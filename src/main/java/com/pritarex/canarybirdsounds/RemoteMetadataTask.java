package com.pritarex.canarybirdsounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a web track from its URL.
 */
class RemoteMetadataTask extends TrackInfoTask<String, AudioMetadata>
{
    private final MetadataListener listener;

    RemoteMetadataTask(MetadataListener listener)
    {
        this.listener = listener;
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
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata)
    {
        listener.onMetadataLoaded(metadata);
    }
}
