package com.pritarex.canarybirdsounds;

/**
 * A Shoutcast server's status line (its 7.html page): current listeners, online status, peak
 * listeners, max listeners, unique listeners, bitrate and the song now playing.
 */
public class StreamStats
{
    private static final StreamStats EMPTY = new StreamStats();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String nowPlaying = "";

    /**
     * The one instance that stands for no stats.
     */
    public static StreamStats empty()
    {
        return EMPTY;
    }

    /**
     * Parses the comma-separated line inside the page's body. The song title is the rest of the
     * line, so it may hold commas itself. Null when the page holds no such line.
     */
    public static StreamStats parse(String html)
    {
        String body = html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        StreamStats stats = new StreamStats();
        try
        {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.online = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        stats.nowPlaying = fields[6].trim();
        return stats;
    }

    public String getNowPlaying()
    {
        return nowPlaying;
    }
}
