package com.pritarex.canarybirdsounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of the Shoutcast server a live stream comes from. A page that
 * is not a status line, or an HTTP error, is reported with the stream URL, so the screen doesn't
 * ask that server again; the dialog is shown without stream stats then.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, StreamStats>
{
    /**
     * The server answered with something other than a status line.
     */
    static final int NOT_SHOUTCAST = -1;
    /**
     * The server could not be reached or read.
     */
    static final int UNREACHABLE = -2;
    /**
     * The server answered with an HTTP error status.
     */
    static final int HTTP_ERROR = -3;

    interface Listener
    {
        void onInfoLoaded(StreamStats info);

        void onMessage(String url, int statusCode);
    }

    private final Listener listener;
    private String url;
    private int statusCode;

    ShoutcastInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... urls)
    {
        url = urls[0];
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast servers send the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try
            {
                statusCode = connection.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK)
                {
                    statusCode = HTTP_ERROR;
                    return StreamStats.empty();
                }
                StreamStats stats = StreamStats.parse(readPage(connection.getInputStream()));
                if (stats == null)
                {
                    statusCode = NOT_SHOUTCAST;
                    return StreamStats.empty();
                }
                return stats;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            statusCode = UNREACHABLE;
            return StreamStats.empty();
        }
    }

    // A status page is one short line; more than 8 KB is not one.
    private static String readPage(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; out.size() < 8192 && (n = in.read(buffer)) != -1; )
        {
            out.write(buffer, 0, n);
        }
        return out.toString("ISO-8859-1");
    }

    @Override
    protected void onPostExecute(StreamStats stats)
    {
        if (statusCode < 0)
        {
            listener.onMessage(url, statusCode);
        }
        listener.onInfoLoaded(stats);
    }
}
