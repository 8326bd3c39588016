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
    public final void onMessage(String url, int statusCode)
    {
        // Only HTTP_ERROR and NOT_SHOUTCAST keep the URL, so that server is not asked again; every
        // other code is dropped.
        switch (statusCode)
        {
            case ShoutcastInfoTask.HTTP_ERROR:
            case ShoutcastInfoTask.NOT_SHOUTCAST:
            {
                activity.lastTrackInfoHtml = url;
                break;
            }
            default:
                break;
        }
    }
}
