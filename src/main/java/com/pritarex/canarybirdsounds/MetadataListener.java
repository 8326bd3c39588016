package com.pritarex.canarybirdsounds;

/**
 * Receives a track's tags on the main thread; null when they could not be read.
 */
interface MetadataListener
{
    void onMetadataLoaded(AudioMetadata audioMetadata);
}
