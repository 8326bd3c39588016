package com.pritarex.canarybirdsounds;

import android.widget.Toast;

/**
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * loaded.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio164848 activity;

    TrackInfoErrorRunnable(Audio164848 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio164848.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
