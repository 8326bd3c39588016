/*
 * Opens a MediaMetadataRetriever on the asset's byte range in the background and hands the parsed
 * tags to the listener on the main thread.
 */
package com.pritarex.canarybirdsounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track from its opened file descriptor.
 */
class LocalMetadataTask extends TrackInfoTask<AssetFileDescriptor, AudioMetadata>
{
    private final MetadataListener listener;

    LocalMetadataTask(MetadataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected AudioMetadata doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is read, and try-with-resources closes it whether reading
        // succeeds or fails.
        try (AssetFileDescriptor afd = files[0])
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return AudioMetadata.read(retriever);
        }
        catch (Exception e)
        {
            // Any failure, including an empty argument or a null descriptor, becomes null for the
            // listener.
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata)
    {
        listener.onMetadataLoaded(metadata);
    }
}
