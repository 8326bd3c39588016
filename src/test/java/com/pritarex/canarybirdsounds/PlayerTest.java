/*
 * Exercises the sounds screen end to end: listing tracks, tapping rows, transport buttons and menu
 * items, the seek bar, the repeat and shuffle indicators, sharing, and a track that can't be
 * opened. A UI action queues intents for the audio service, runStartedServices delivers them, and
 * the assertions then read both the service's state and the views. Time moves forward by idling
 * the main looper for a span. Every sound is 3 seconds long, so advancing 3100 ms ends a track.
 * One test checks Playlist's next and previous rules directly, without the UI.
 */
package com.pritarex.canarybirdsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

public class PlayerTest extends AppTest
{
    /**
     * The list is laid out at a fixed 480 by 800 first, because a RecyclerView has no row views
     * before layout and findViewHolderForAdapterPosition would find nothing.
     */
    static View row(Audio164848 activity, int position)
    {
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Audio164848 activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    /**
     * Long-presses a row and picks the context menu item with the given title.
     */
    static void pickFromRowMenu(Audio164848 activity, int position, String title)
    {
        MenuItem item = rowMenuItem(activity, position, title);
        // Fails the test with the missing title instead of passing a null item on to the activity.
        if (item == null)
        {
            throw new AssertionError("no menu item " + title);
        }
        activity.onContextItemSelected(item);
    }

    /**
     * Builds the row's context menu as a long press would and returns the first item whose title
     * matches exactly, or null.
     */
    static MenuItem rowMenuItem(Audio164848 activity, int position, String title)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getTitle().toString().equals(title))
            {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static String sharedText(Audio164848 activity)
    {
        // Takes the next started activity, so each call uses up one share intent; another share
        // must be triggered before the next call.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Opens the screen and starts its first track, the starting point for most tests.
     */
    Audio164848 playFirstRow() throws Exception
    {
        Audio164848 activity = openSounds();
        // The click only queues a request; runStartedServices delivers it to the audio service,
        // which starts playback.
        row(activity, 0).performClick();
        runStartedServices();
        return activity;
    }

    static void advance(long millis)
    {
        // Moves the main looper's clock forward and runs any callbacks that fall due in that span,
        // such as the end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void listsTheSoundsOfTheResourceArrays() throws Exception
    {
        Audio164848 activity = openSounds();
        // The three rows come from the resource arrays, which also supply row 0's title and row
        // 2's description.
        assertEquals(3, ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Canary Song", ((TextView)row(activity, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("A canary chirping.", ((TextView)row(activity, 2).findViewById(R.id.description)).getText().toString());
        assertEquals("Canary Bird Sounds", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception
    {
        Audio164848 activity = playFirstRow();
        AudioService service = audioService();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Canary Song", text(activity, R.id.track_title));
        // The shadow player reports 3000 ms for every source, which TimeFormat shows as 0:03.
        assertEquals("0:03", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The playing row is marked by its bold title.
        assertEquals(Typeface.BOLD, ((TextView)row(activity, 0).findViewById(R.id.title)).getTypeface().getStyle());

        // Pausing swaps which of the pause and play buttons is visible.
        activity.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        activity.findViewById(R.id.play).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Canary Song", service.getTrackTitle());

        // Next and previous each move one place through the list.
        activity.findViewById(R.id.next).performClick();
        runStartedServices();
        assertEquals("Canary Trill", text(activity, R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        runStartedServices();
        assertEquals("Canary Song", service.getTrackTitle());

        // Stop is a menu item, not a button; after it the track title is cleared.
        shadowOf(activity).clickMenuItem(R.id.stop);
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(activity, R.id.track_title));
    }

    @Test
    public void theEndOfATrackMovesOnThenStopsAtTheEndOfTheList() throws Exception
    {
        playFirstRow();
        AudioService service = audioService();
        // At 3100 ms the 3000 ms first track has ended and the second has started. Two more ends
        // finish the third and last track, and with repeat off, playback stops instead of
        // wrapping.
        advance(3100);
        assertEquals("Canary Trill", service.getTrackTitle());
        advance(3100);
        advance(3100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void pausedTimeBlinks() throws Exception
    {
        Audio164848 activity = playFirstRow();
        activity.findViewById(R.id.pause).performClick();
        runStartedServices();
        View time = activity.findViewById(R.id.time_current);
        // The paused time is hidden after the first 500 ms and shown again after the next 500.
        advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception
    {
        Audio164848 activity = playFirstRow();
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        // Calls the listener as a user drag would, with fromUser set to true, at 2000 of 3000 ms;
        // the service seeks there and the current time reads 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, audioService().getPosition());
        assertEquals("0:02", text(activity, R.id.time_current));
    }

    @Test
    public void repeatIndicatorCyclesTheModeAndTheServiceFollows() throws Exception
    {
        Audio164848 activity = playFirstRow();
        ImageView repeat = (ImageView)activity.findViewById(R.id.indicator_repeat);
        // Each tap moves to the next mode: one track, then all tracks, then off. The choice is
        // stored by name in the screen's preferences.
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.pritarex.canarybirdsounds.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        // With ONE_TRACK, the end of the 3-second track replays Canary Song instead of moving on
        // to Canary Trill.
        advance(3100);
        assertEquals("Canary Song", audioService().getTrackTitle());

        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService().getRepeatMode());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The menu sets a mode directly instead of stepping through them.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService().getRepeatMode());
    }

    @Test
    public void shuffleIndicatorAndMenuSwitchShuffle() throws Exception
    {
        Audio164848 activity = playFirstRow();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The shuffle setting is applied to the playlist the service is playing, and its order
        // covers all 3 indexes.
        Playlist playing = audioService().getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(3, playing.shuffleOrder.size());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        // Choosing sequential from the menu stores SEQUENTIAL under PLAYLIST_MODE, and the service
        // follows.
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.pritarex.canarybirdsounds.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService().getShuffleMode());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheRowsTrack() throws Exception
    {
        Audio164848 activity = openSounds();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing, share names the app.
        assertEquals("Listening to Canary Bird Sounds", sharedText(activity));

        row(activity, 0).performClick();
        runStartedServices();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Canary Song", sharedText(activity));

        // A row's menu shares that row's track, not the one playing.
        pickFromRowMenu(activity, 1, "Share");
        assertEquals("Listening to Canary Trill", sharedText(activity));
    }

    @Test
    public void shareLabelNamesArtistAlbumYearAndAWebTracksUrl() throws Exception
    {
        Audio164848 activity = openSounds();
        Playlist playlist = ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        AudioItem item = playlist.getItem(0);
        // Artist and year are added in parentheses; when the artist is empty, the album takes its
        // place.
        item.artist = "A";
        item.year = "1999";
        pickFromRowMenu(activity, 0, "Share");
        assertEquals("Listening to Canary Song (A, 1999)", sharedText(activity));
        item.artist = "";
        item.album = "B";
        pickFromRowMenu(activity, 0, "Share");
        assertEquals("Listening to Canary Song (B, 1999)", sharedText(activity));
        // A web track with no title is shared by its URL.
        item.source = AudioItem.Source.REMOTE;
        item.url = "http://example.invalid/song.mp3";
        item.title = "";
        pickFromRowMenu(activity, 0, "Share");
        assertEquals("Listening to http://example.invalid/song.mp3", sharedText(activity));
    }

    @Test
    public void playlistOrderFollowsRepeatAndShuffleModes()
    {
        Playlist playlist = new Playlist("id", "name");
        for (String url : new String[] {"a", "b", "c"})
        {
            playlist.items.add(new AudioItem(url, url, "", AudioItem.Source.LOCAL));
        }
        // From the last of 3 items with repeat off, an automatic advance ends with -1, a manual
        // next wraps to 0, and previous from 0 wraps back to 2.
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.next(Playlist.Advance.MANUAL));
        assertEquals(2, playlist.previous());
        // ALL_TRACKS wraps an automatic advance from 2 to 0. ONE_TRACK then repeats index 0 on an
        // automatic advance, while a manual next still moves to 1.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.next(Playlist.Advance.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(1, playlist.next(Playlist.Advance.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Starting at the first shuffled index, automatic advance visits all 3 items once and ends
        // on the last one in the shuffle order.
        playlist.setCurrentIndex(playlist.shuffleOrder.get(0));
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        for (int index; (index = playlist.next(Playlist.Advance.AUTOMATIC)) != -1; )
        {
            played.add(index);
        }
        assertEquals(3, played.size());
        assertEquals(playlist.shuffleOrder.get(2), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() throws Exception
    {
        Audio164848 activity = openSounds();
        Playlist playlist = ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        // A url that can't be opened shows the error in the title line and leaves the service with
        // no current item.
        playlist.getItem(0).url = "missing.wav";
        row(activity, 0).performClick();
        runStartedServices();
        assertEquals("Unable to play Canary Song", text(activity, R.id.track_title));
        assertNull(audioService().getCurrentItem());
    }
}
