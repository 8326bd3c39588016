package com.pritarex.canarybirdsounds;

final class TrackInfoShoutcastCallback implements ShoutcastInfoTask.Listener
{
    final Audio164848 activity;
    final AudioItem audioItem;

    TrackInfoShoutcastCallback(Audio164848 audio, AudioItem item)
    {
        activity = audio;
        audioItem = item;
    }

    @Override
    public final void onInfoLoaded(StreamStats info)
    {
        activity.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onMessage(String html, int statusCode)
    {
        // Only status codes -3 and -1 store the HTML for later use; every other code is dropped.
        switch (statusCode)
        {
            case -3:
            case -1:
            {
                activity.lastTrackInfoHtml = html;
                break;
            }
            default:
                break;
        }
    }
}
