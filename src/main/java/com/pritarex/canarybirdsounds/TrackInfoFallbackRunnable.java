/*
 * Used when no track metadata is available: it closes progress, fills the track-info fields from
 * the item alone, with artist, album, year and stream fields blank, then shows the track-info
 * dialog.
 */
package com.pritarex.canarybirdsounds;

final class TrackInfoFallbackRunnable implements Runnable
{
    final Audio164848 activity;
    final AudioItem audioItem;

    TrackInfoFallbackRunnable(Audio164848 audio, AudioItem item)
    {
        activity = audio;
        audioItem = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio164848.DIALOG_GETTING_TRACK_INFO);
        activity.hideTrackInfoProgress();
        activity.refreshTrackInfoDialog();
        // Fields are assigned before updateTrackInfoViews and showDialog so both read the new
        // values.
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio164848.DIALOG_TRACK_INFO);
    }
}
