/*
 * Runs queued download requests in order on the IntentService worker thread, while cancel requests
 * are recorded on the main thread before they join the queue. The shared cancelled set links the
 * two: onStartCommand adds a URI, the copy loop polls it between chunks, and the end of
 * onHandleIntent or broadcastError removes it. DOWNLOADING is sent only after the status and
 * content-type checks pass, so a refused request yields ERROR alone.
 */
package com.pritarex.canarybirdsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The CANCEL action, handled at once in onStartCommand, stops the
 * running or queued download of its FROM_URI.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL = "com.pritarex.canarybirdsounds.FileDownloader.action.CANCEL";
    static final String EXTRA_FROM_URI = "com.pritarex.canarybirdsounds.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.pritarex.canarybirdsounds.extra.TO_PATH";
    static final String EXTRA_AUTOPLAY = "com.pritarex.canarybirdsounds.extra.AUTOPLAY";

    /**
     * Synchronized because onStartCommand writes it on the main thread while onHandleIntent reads
     * it on the worker thread.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Marking here is what lets a cancel reach a download already running, since the
            // queued cancel intent itself runs only after that download ends.
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The cancel intent also reaches the queue through super.onStartCommand; its work is
        // already done, so it is skipped.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File file = new File(toPath);
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.pritarex.canarybirdsounds.extra.ACCEPT_HEADER"));
            try
            {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                {
                    broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(
                        "com.pritarex.canarybirdsounds.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, trimmed and lowercased: "audio/mpeg; charset=x"
                // is checked as "audio/mpeg", so the refused list must hold lowercase types.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
                {
                    broadcastError(fromUri, "Unacceptable content type " + type);
                    return;
                }
                broadcast("DOWNLOADING", fromUri, toPath, intent);
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
                {
                    byte[] buffer = new byte[8192];
                    // The mark is checked after each read of up to 8192 bytes, so a cancel drops
                    // the chunk just read; a URI cancelled while queued writes nothing.
                    for (int n; (n = in.read(buffer)) != -1 && !cancelled.contains(fromUri); )
                    {
                        out.write(buffer, 0, n);
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
            // remove both tests and clears the mark, so it cannot cancel a later request for the
            // same URI.
            if (cancelled.remove(fromUri))
            {
                file.delete();
                broadcast("CANCELLED", fromUri, toPath, intent);
            }
            else
            {
                broadcast("DOWNLOADED", fromUri, toPath, intent);
            }
        }
        catch (IOException e)
        {
            // A failure while connecting or copying leaves no partial file at toPath.
            file.delete();
            broadcastError(fromUri, e.toString());
        }
    }

    private void broadcast(String name, String fromUri, String toPath, Intent request)
    {
        Intent intent = new Intent("com.pritarex.canarybirdsounds.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        // The request's AUTOPLAY flag, false when absent, is echoed so the receiver knows whether
        // to play the finished file.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message)
    {
        // Clears any pending cancel so it cannot stop a later request for this URI.
        cancelled.remove(fromUri);
        Intent intent = new Intent("com.pritarex.canarybirdsounds.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.pritarex.canarybirdsounds.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
