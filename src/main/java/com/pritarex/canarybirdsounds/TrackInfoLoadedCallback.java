/*
 * Receives loaded metadata for an item, closes progress, copies the title and description from the
 * item and artist, album and year from the metadata, then shows the track-info dialog.
 */
package com.pritarex.canarybirdsounds;

final class TrackInfoLoadedCallback implements MetadataListener
{
    final Audio164848 activity;
    final AudioItem audioItem;

    TrackInfoLoadedCallback(Audio164848 audio, AudioItem item)
    {
        activity = audio;
        audioItem = item;
    }

    @Override
    public final void onMetadataLoaded(AudioMetadata audioMetadata)
    {
        activity.removeDialog(Audio164848.DIALOG_GETTING_TRACK_INFO);
        activity.hideTrackInfoProgress();
        activity.trackInfoTitle = audioItem.title;

        // Null metadata is treated as a load with no details, so those three fields become empty
        // rather than null.
        if (audioMetadata != null)
        {
            activity.trackInfoArtist = audioMetadata.artist;
            activity.trackInfoAlbum = audioMetadata.album;
            activity.trackInfoYear = audioMetadata.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // The stream field is always cleared here, so a value from an earlier stream does not
        // carry over.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // Views are updated only after every field is set, and the dialog is shown last.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoDialog();
        activity.showDialog(Audio164848.DIALOG_TRACK_INFO);
    }
}
