/*
 * Tests the playlist manager service in two ways: through the sounds screen, and by handing
 * intents straight to its handler. savePlaylist writes a playlist file into the app's private
 * files. The tests then either open the sounds screen and run the services it started, or build
 * load, save, expand and cancel intents by hand. They check the listed rows, the manager's static
 * status and current playlist, the file read back and the last broadcast. Status and current
 * playlist are read through static methods, so each test writes its own file before it checks
 * them.
 */
package com.pritarex.canarybirdsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.DataOutputStream;
import java.util.List;

public class PlaylistManagerTest extends AppTest
{
    /**
     * Id given to every saved playlist and the file name it is written under; the helpers below
     * read and write only this name.
     */
    static final String ID = "Audio164848/playlist_636791_548695_164848";
    static final String FILE = "Audio164848_playlist.json";

    /**
     * Saves a playlist of the sounds screen with the given track titles, all assets.
     */
    void savePlaylist(String... titles) throws Exception
    {
        Playlist playlist = new Playlist(ID, "Saved");
        for (String title : titles)
        {
            // Each title becomes a LOCAL item whose file name is the lowercased title with spaces
            // turned to underscores, so "Canary Chirp" gives "canary_chirp.wav".
            playlist.items.add(new AudioItem(title, title.toLowerCase().replace(' ', '_') + ".wav", "", AudioItem.Source.LOCAL));
        }
        // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file of this name, so each
        // call leaves only the playlist just built.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0)))
        {
            new Playlist.PlaylistFile(playlist).write(out);
        }
    }

    static String rowTitle(Audio164848 activity, int position)
    {
        return ((TextView)PlayerTest.row(activity, position).findViewById(R.id.title)).getText().toString();
    }

    static int rows(Audio164848 activity)
    {
        // Counts items through the adapter, not child views, so rows not yet laid out still count.
        return ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    Playlist.PlaylistFile savedFile() throws Exception
    {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Parses the file as the manager would, so the tests check what was really written, not
        // what is in memory.
        file.read(app, FILE);
        return file;
    }

    String lastBroadcast()
    {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The greedy pattern drops everything up to the last dot, so "...PLAYLIST_LOADED" becomes
        // "PLAYLIST_LOADED"; with no broadcast at all the get throws IndexOutOfBoundsException.
        return broadcasts.get(broadcasts.size() - 1).getAction().replaceAll(".*\\.", "");
    }

    Audio164848_PlaylistManager manager()
    {
        return service(Audio164848_PlaylistManager.class.getName());
    }

    static Intent load(String filename, long maxAge)
    {
        // A load is fresh only while the file is younger than the max age in milliseconds;
        // loadRules uses 60000 to load and 1 after a short sleep to reject.
        return new Intent(Audio164848_PlaylistManager.ACTION_LOAD)
                .putExtra(Audio164848_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Audio164848_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    @Test
    public void savedPlaylistIsLoadedAndListed() throws Exception
    {
        savePlaylist("Canary Chirp", "Canary Song");
        Audio164848 activity = openSounds();
        // Runs the load the screen started; until then the list and status are not yet filled.
        runStartedServices();
        assertEquals(2, rows(activity));
        assertEquals("Canary Chirp", rowTitle(activity, 0));
        assertEquals(PlaylistStatus.SAVED, Audio164848_PlaylistManager.getStatus(app));
        PlayerTest.row(activity, 0).performClick();
        runStartedServices();
        assertEquals("Canary Chirp", audioService().getTrackTitle());
    }

    @Test
    public void refreshExpandsTheArraysAgainAndSaves() throws Exception
    {
        savePlaylist("Canary Chirp");
        Audio164848 activity = openSounds();
        runStartedServices();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runStartedServices();
        // One saved track becomes three rows headed by "Canary Song", so a refresh rebuilds the
        // list rather than keeping the saved one.
        assertEquals(3, rows(activity));
        assertEquals("Canary Song", rowTitle(activity, 0));
        assertEquals(PlaylistStatus.SAVED, Audio164848_PlaylistManager.getStatus(app));
        // Reads the file back to prove the refreshed three-item list was saved, not just shown.
        assertEquals(3, new Playlist(savedFile(), app).size());
    }

    @Test
    public void stalePlaylistIsExpandedFromTheArraysAndSaved() throws Exception
    {
        savePlaylist("Canary Chirp");
        // Rewrites the stored timestamp to 1 so the file looks far older than any max age the
        // screen uses.
        String json = new String(app.openFileInput(FILE).readAllBytes(), "UTF-8")
                .replaceAll("\"timestamp\":\\d+", "\"timestamp\":1");
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0)))
        {
            out.write(json.getBytes("UTF-8"));
        }
        Audio164848 activity = openSounds();
        runStartedServices();
        assertEquals(3, rows(activity));
        // The expanded list was saved again with a current timestamp, so it is greater than the
        // forced 1.
        assertTrue(savedFile().timestamp > 1);
    }

    @Test
    public void reloadedPlaylistKeepsThePlayingTrack() throws Exception
    {
        savePlaylist("Canary Trill", "Canary Song");
        Audio164848 activity = openSounds();
        runStartedServices();
        PlayerTest.row(activity, 0).performClick();
        runStartedServices();
        // The service's own index no longer points at what it plays: the track is found by its
        // URL in the new list.
        audioService().getCurrentPlaylist().setCurrentIndex(1);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runStartedServices();
        Playlist playing = audioService().getCurrentPlaylist();
        assertEquals(3, playing.size());
        // Index 1 is where "Canary Trill" sits in the refreshed three-row list; getting it right
        // shows the track was found by its URL.
        assertEquals(1, playing.getCurrentIndex());
        assertEquals("Canary Trill", playing.getCurrentItem().title);
    }

    @Test
    public void loadRules() throws Exception
    {
        savePlaylist("Canary Song");
        // onHandleIntent runs on the test thread, so status and broadcast are set as soon as it
        // returns.
        manager().onHandleIntent(load(FILE, 60000));
        assertEquals(PlaylistStatus.FRESH, Audio164848_PlaylistManager.getStatus(app));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals("Canary Song", Audio164848_PlaylistManager.getCurrentPlaylist().getItem(0).title);

        // Waits 5 ms so the file is older than the 1 ms max age of the next load.
        Thread.sleep(5);
        manager().onHandleIntent(load(FILE, 1));
        assertEquals(PlaylistStatus.STALE, Audio164848_PlaylistManager.getStatus(app));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        // A name with no file behind it gives NOT_FOUND rather than an error.
        manager().onHandleIntent(load("none.json", 0));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio164848_PlaylistManager.getStatus(app));

        // Content that is not JSON makes the load fail with ERROR_LOADING instead of NOT_FOUND.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("bad.json", 0)))
        {
            out.write("not json".getBytes("UTF-8"));
        }
        manager().onHandleIntent(load("bad.json", 0));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio164848_PlaylistManager.getStatus(app));
    }

    @Test
    public void saveAndExpandErrorsAndCancel() throws Exception
    {
        // With no current playlist there is nothing to save, so the save reports ERROR_SAVING and
        // broadcasts "ERROR"; the expand that follows reports ERROR_EXPANDING.
        Audio164848_PlaylistManager.setCurrentPlaylist(null);
        manager().onHandleIntent(new Intent(Audio164848_PlaylistManager.ACTION_SAVE)
                .putExtra(Audio164848_PlaylistManager.EXTRA_FILENAME, FILE));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio164848_PlaylistManager.getStatus(app));
        assertEquals("ERROR", lastBroadcast());
        manager().onHandleIntent(new Intent(Audio164848_PlaylistManager.ACTION_EXPAND));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio164848_PlaylistManager.getStatus(app));

        savePlaylist("Canary Song");
        // The cancel reaches the service through onStartCommand, as a started service receives it,
        // before the load is handled; so even a load with max age 0 ends as CANCELLED_LOADING.
        Audio164848_PlaylistManager cancelled = Robolectric.buildService(Audio164848_PlaylistManager.class).create().get();
        cancelled.onStartCommand(new Intent(Audio164848_PlaylistManager.ACTION_CANCEL), 0, 1);
        cancelled.onHandleIntent(load(FILE, 0));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio164848_PlaylistManager.getStatus(app));
    }
}
