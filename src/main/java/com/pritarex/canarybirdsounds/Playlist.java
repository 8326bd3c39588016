package com.pritarex.canarybirdsounds;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A list of tracks with its play position and modes. Its folder is the assets folder that local
 * tracks are read from, named after the playlist id.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is the user's next; AUTOMATIC is the end of a track, which follows the repeat mode.
     */
    public enum Advance { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String activityClassName;
    public String folder;
    public String description = "";
    public Builder.Source source = Builder.Source.RESOURCE;
    public String category = "";
    public int version;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
        folder = id;
    }

    /**
     * A playlist read back from its file; a field the file lacks keeps its default.
     */
    Playlist(PlaylistFile file, Context context)
    {
        this(file.json.optString("id"), file.json.optString("name"));
        JSONObject json = file.json;
        activityClassName = json.optString("activityClassName", null);
        description = json.optString("description");
        source = Builder.Source.valueOf(json.optString("source", source.name()));
        category = json.optString("category");
        version = json.optInt("version");
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        expandMode = ExpandMode.valueOf(json.optString("expandMode", expandMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++)
        {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("title"), o.optString("url"), o.optString("description"),
                    AudioItem.Source.valueOf(o.optString("source", AudioItem.Source.LOCAL.name())));
            item.artist = o.optString("artist");
            item.album = o.optString("album");
            item.year = o.optString("year");
            items.add(item);
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null)
        {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++)
            {
                shuffleOrder.add(order.optInt(i));
            }
        }
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * Playlists keep no track state outside their instances, so there is nothing to clear; the
     * screen calls this before it maps the playing track into a new playlist.
     */
    static void resetTrackState()
    {
    }

    /**
     * Whether the screen has saved its playlist: the file is named after the screen's class.
     */
    static boolean isSaved(Context context)
    {
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index)
    {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public boolean isPlayable(int index)
    {
        String url = getItemUrl(index);
        return url != null && url.length() > 0;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * The same playlist, whatever its tracks and modes now: the ids match.
     */
    public boolean matches(Playlist other)
    {
        return other != null && Compare.areEqual(id, other.id);
    }

    /**
     * Makes a new random play order of all the tracks.
     */
    public void shuffle()
    {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of the order a
     * manual advance, or repeat all, starts over; an automatic one with repeat off returns -1 and
     * leaves the index. With repeat one track an automatic advance stays on the track.
     */
    public int next(Advance advance)
    {
        if (items.isEmpty())
        {
            return -1;
        }
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
        {
            return currentIndex;
        }
        int position = orderPosition() + 1;
        if (position >= items.size())
        {
            if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF)
            {
                return -1;
            }
            position = 0;
        }
        currentIndex = orderedIndex(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public int previous()
    {
        if (items.isEmpty())
        {
            return -1;
        }
        int position = orderPosition() - 1;
        currentIndex = orderedIndex(position < 0 ? items.size() - 1 : position);
        return currentIndex;
    }

    private boolean isShuffled()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != items.size()))
        {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    // The current track's place in play order; -1 when there is none.
    private int orderPosition()
    {
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int orderedIndex(int position)
    {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the four resource arrays of a screen.
     */
    public static class Builder
    {
        public enum Source { RESOURCE }

        private final Context context;
        public String playlistId;
        public Source source = Source.RESOURCE;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(Context context)
        {
            this.context = context;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            items = PlaylistExpander.toItems(files, titles, descriptions, trackTypes, null);
        }

        /**
         * The playlist is named after the screen that builds it.
         */
        public Playlist build()
        {
            Playlist playlist = new Playlist(playlistId,
                    context instanceof Activity ? String.valueOf(((Activity)context).getTitle()) : playlistId);
            playlist.source = source;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.items = items;
            return playlist;
        }
    }

    /**
     * Fills a playlist from track arrays on the playlist manager's thread; cancel() stops it
     * between tracks.
     */
    public static class PlaylistExpander
    {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String name;
        public String description;
        public Builder.Source source;
        public String category;
        public int version;
        public volatile ExpanderState state = ExpanderState.PENDING;
        private ArrayList<AudioItem> items;

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * A missing title, description or type (a shorter array) is "" or LOCAL.
         */
        static ArrayList<AudioItem> toItems(String[] files, String[] titles, String[] descriptions,
                                            String[] trackTypes, PlaylistExpander expander)
        {
            ArrayList<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < files.length; i++)
            {
                if (expander != null && expander.isCancelled())
                {
                    break;
                }
                items.add(new AudioItem(i < titles.length ? titles[i] : "", files[i],
                        i < descriptions.length ? descriptions[i] : "",
                        i < trackTypes.length ? AudioItem.Source.valueOf(trackTypes[i]) : AudioItem.Source.LOCAL));
            }
            return items;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            if (state == ExpanderState.PENDING)
            {
                state = ExpanderState.RUNNING;
                items = toItems(files, titles, descriptions, trackTypes, this);
                if (state == ExpanderState.RUNNING)
                {
                    state = ExpanderState.DONE;
                }
            }
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion did not finish.
         */
        public Playlist toPlaylist()
        {
            if (state != ExpanderState.DONE)
            {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.source = source;
            playlist.category = category;
            playlist.version = version;
            playlist.items = items;
            return playlist;
        }

        public void cancel()
        {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's files, with the time it was written.
     */
    public static class PlaylistFile
    {
        public enum FileState { READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile FileState state;
        public long timestamp;
        JSONObject json;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            try
            {
                json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("activityClassName", playlist.activityClassName).put("description", playlist.description)
                        .put("source", playlist.source.name()).put("category", playlist.category)
                        .put("version", playlist.version).put("shuffleMode", playlist.shuffleMode.name())
                        .put("expandMode", playlist.expandMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    array.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("url", item.url)
                            .put("description", item.description).put("source", item.source.name()));
                }
                json.put("items", array);
                if (playlist.shuffleOrder != null)
                {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
            }
            catch (JSONException e)
            {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file from the app's files; FileNotFoundException when there is none. A
         * cancel during the read leaves the state CANCELLED.
         */
        public void read(Context context, String filename) throws IOException
        {
            state = FileState.READING;
            String text;
            try (FileInputStream in = context.openFileInput(filename))
            {
                text = new String(readAll(in), "UTF-8");
            }
            if (isCancelled())
            {
                return;
            }
            try
            {
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                state = FileState.DONE;
            }
            catch (JSONException e)
            {
                state = FileState.FAILED;
                throw new IOException(e);
            }
        }

        private static byte[] readAll(FileInputStream in) throws IOException
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
            {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        public void write(DataOutputStream out) throws IOException
        {
            try
            {
                timestamp = System.currentTimeMillis();
                out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        }
    }
}
