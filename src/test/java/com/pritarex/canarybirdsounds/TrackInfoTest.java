/*
 * Tests the Track info dialog of the sounds screen for asset, web and live tracks. Tags for asset
 * and web tracks come from Robolectric's MediaMetadataRetriever shadow, keyed by data source. Live
 * tracks point at a local HttpServer whose /7.html page supplies the status line; statusRequests
 * counts each fetch of it. trackInfo picks the menu entry and waits until the result dialog, not
 * the progress dialog, is showing. stopServer shuts the server down after each test.
 */
package com.pritarex.canarybirdsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class TrackInfoTest extends AppTest
{
    /**
     * Set by stream; stays null in tests that start no server, which stopServer checks for.
     */
    private HttpServer server;
    /**
     * Atomic because the handler runs on the server's own threads while the test reads it.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @After
    public void stopServer()
    {
        if (server != null)
        {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * A Shoutcast server on this machine whose status page is the given body.
     */
    String stream(String page, long delayMillis) throws Exception
    {
        // Port 0 lets the system pick a free port, read back below for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            try
            {
                // The delay keeps the response pending, so a test can cancel the fetch while it
                // waits.
                Thread.sleep(delayMillis);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            // ISO-8859-1 gives one byte per char, and the exact length goes in the header before
            // the body is written.
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only /7.html is served; the /stream path given to the item is never answered.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * Makes the first row a live stream from a Shoutcast server on this machine.
     */
    AudioItem liveTrack(Audio164848 activity, String page, long delayMillis) throws Exception
    {
        AudioItem item = item(activity, 0);
        item.source = AudioItem.Source.LIVE;
        item.url = stream(page, delayMillis);
        return item;
    }

    static AudioItem item(Audio164848 activity, int position)
    {
        // Returns the adapter's own item, so tests change source and url in place.
        return ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(position);
    }

    /**
     * Picks Track info from the row's menu and waits for the info dialog.
     */
    static Dialog trackInfo(Audio164848 activity, int position) throws Exception
    {
        PlayerTest.pickFromRowMenu(activity, position, "Track info");
        // The progress dialog shows first while the info is fetched, so waiting only for a showing
        // dialog would stop too early.
        waitFor(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    static String shown(Dialog dialog, int id)
    {
        TextView view = (TextView)dialog.findViewById(id);
        // Null stands for a hidden field, so assertNull checks that the dialog left it out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTagsAndDescription() throws Exception
    {
        DataSource song;
        // The metadata is keyed by a data source built from the asset's start offset, so it
        // applies when the screen opens this asset.
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio164848/playlist_636791_548695_164848/canary_song.wav"))
        {
            song = DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Canary Choir");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        Audio164848 activity = openSounds();
        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Canary Song", shown(dialog, R.id.title_text));
        assertEquals("Canary Choir", shown(dialog, R.id.artist_text));
        assertEquals("Garden", shown(dialog, R.id.album_text));
        assertEquals("2017", shown(dialog, R.id.year_text));
        assertEquals("A canary singing.", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.shoutcast_text));

        // Rotated, the screen shows the same dialog again.
        soundsController.recreate();
        idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals("Canary Choir", shown(again, R.id.artist_text));
    }

    @Test
    public void untaggedOrUnopenableAssetShowsTitleAndDescriptionAlone() throws Exception
    {
        Audio164848 activity = openSounds();
        Dialog dialog = trackInfo(activity, 1);
        assertEquals("Canary Trill", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertEquals("A canary trilling.", shown(dialog, R.id.description_text));
        dialog.dismiss();

        // A file name that does not open still leaves title and description from the playlist.
        item(activity, 2).url = "missing.wav";
        dialog = trackInfo(activity, 2);
        assertEquals("Canary Chirp", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.year_text));
        assertEquals("A canary chirping.", shown(dialog, R.id.description_text));
    }

    @Test
    public void webTrackShowsTheTagsReadFromItsUrl() throws Exception
    {
        // Web tags are keyed by the URL string itself.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:9/song.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Canary");
        Audio164848 activity = openSounds();
        AudioItem item = item(activity, 0);
        item.source = AudioItem.Source.REMOTE;
        item.url = "http://127.0.0.1:9/song.mp3";
        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Web Canary", shown(dialog, R.id.artist_text));
        assertEquals("A canary singing.", shown(dialog, R.id.description_text));
        dialog.dismiss();

        // A URL that can't be read shows a message instead of the dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:9/gone.mp3"),
                new IllegalArgumentException("unreachable"));
        activity.showingTrackInfo = false;
        item.url = "http://127.0.0.1:9/gone.mp3";
        PlayerTest.pickFromRowMenu(activity, 0, "Track info");
        waitFor(() -> "Unable to get the track info.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.showingTrackInfo);
    }

    @Test
    public void liveStreamShowsTheServersStats() throws Exception
    {
        Audio164848 activity = openSounds();
        // Comma-separated fields after the body tag: current listeners, online, peak, max, unique,
        // bitrate, then the now-playing text, which keeps its own comma.
        AudioItem item = liveTrack(activity, "<html><body>5,1,10,100,4,128,Canary Live, Morning</body></html>", 0);
        Dialog dialog = trackInfo(activity, 0);
        String line = System.getProperty("line.separator");
        // The title shows the item's title, a blank line, then the stream's now-playing text.
        assertEquals("Canary Song" + line + line + "Canary Live, Morning", shown(dialog, R.id.title_text));
        assertEquals("Stream is online" + line + "Listeners: 5 (4 unique)" + line + "Peak listeners: 10" + line
                + "Max listeners: 100" + line + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void serverThatIsNotShoutcastIsNotAskedAgain() throws Exception
    {
        Audio164848 activity = openSounds();
        AudioItem item = liveTrack(activity, "<html><body>Not here</body></html>", 0);
        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Canary Song", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        // The URL of a server with no stats line is remembered, so the next pick skips the fetch
        // and the count stays at 1.
        assertEquals(item.url, activity.lastTrackInfoHtml);
        dialog.dismiss();
        trackInfo(activity, 0);
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception
    {
        Audio164848 activity = openSounds();
        // A 500 ms delay keeps the fetch running while the progress dialog is cancelled.
        AudioItem item = liveTrack(activity, "<html><body>5,1,10,100,4,128,Song</body></html>", 500);
        PlayerTest.pickFromRowMenu(activity, 0, "Track info");
        TrackInfoTask task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTrackItem);
        // Waits past the delayed response so a late result would have shown a dialog if the cancel
        // had not held.
        Thread.sleep(700);
        idle();
        assertTrue(!activity.showingTrackInfo);
    }

    @Test
    public void statusLineParsing()
    {
        // Six numbers, then the rest as now-playing, commas included, so "A, B" survives.
        StreamStats stats = StreamStats.parse("12,0,30,50,9,64,A, B");
        assertEquals(12, stats.currentListeners);
        assertEquals(0, stats.online);
        assertEquals(30, stats.peakListeners);
        assertEquals(50, stats.maxListeners);
        assertEquals(9, stats.uniqueListeners);
        assertEquals(64, stats.bitrate);
        assertEquals("A, B", stats.getNowPlaying());
        // Fewer than six numbers gives null, as does a field that is not a number.
        assertNull(StreamStats.parse("<html><body>1,1,1,1</body></html>"));
        assertNull(StreamStats.parse("1,one,1,1,1,1,Song"));
    }
}
