package com.pritarex.canarybirdsounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's artist, album and year tags; "" where the file has none.
 */
class AudioMetadata
{
    String artist;
    String album;
    String year;

    /**
     * Reads the tags of the retriever's data source and releases it.
     */
    static AudioMetadata read(MediaMetadataRetriever retriever) throws IOException
    {
        AudioMetadata metadata = new AudioMetadata();
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        retriever.release();
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
