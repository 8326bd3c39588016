package com.pritarex.canarybirdsounds;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.pritarex.canarybirdsounds.Playlist.PlaylistExpander;
import com.pritarex.canarybirdsounds.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service for loading, expanding and saving Playlists.
 * <p/>
 * The following actions and extras are recognized:
 * <ul>
 *     <li>Action: {@link Audio164848_PlaylistManager#ACTION_LOAD ACTION_LOAD}</li>
 *     <li>
 *         Intent extras:
 *         <ul>
 *             <li>{@link Audio164848_PlaylistManager#EXTRA_FILENAME EXTRA_FILENAME} (String)</li>
 *             <li>{@link Audio164848_PlaylistManager#EXTRA_MAX_AGE_MILLISECS EXTRA_MAX_AGE_MILLISECS}
 *             (long - optional)</li>
 *         </ul>
 *     </li>
 *     <li>Action: {@link Audio164848_PlaylistManager#ACTION_EXPAND ACTION_EXPAND}</li>
 *     <li>
 *         Intent extras:
 *         <ul>
 *             <li>{@link Audio164848_PlaylistManager#EXTRA_FILES_RES_ID EXTRA_FILES_RES_ID} (int)</li>
 *             <li>{@link Audio164848_PlaylistManager#EXTRA_TITLES_RES_ID EXTRA_TITLES_RES_ID} (int)</li>
 *             <li>{@link Audio164848_PlaylistManager#EXTRA_TRACK_TYPES_RES_ID EXTRA_TRACK_TYPES_RES_ID} (int)</li>
 *             <li>{@link Audio164848_PlaylistManager#EXTRA_DESCRIPTIONS_RES_ID EXTRA_DESCRIPTIONS_RES_ID}
 *             (int)</li>
 *             <li>{@link Audio164848_PlaylistManager#EXTRA_FILENAME EXTRA_FILENAME} (optional)</li>
 *             <li>
 *                 {@link Audio164848_PlaylistManager#EXTRA_SAVE_AFTER_EXPANDING EXTRA_SAVE_AFTER_EXPANDING}
 *                 (boolean - optional)
 *             </li>
 *         </ul>
 *     </li>
 *     <li>Action: {@link Audio164848_PlaylistManager#ACTION_SAVE ACTION_SAVE}</li>
 *     <li>
 *         Intent extras:
 *         <ul>
 *             <li>{@link Audio164848_PlaylistManager#EXTRA_FILENAME EXTRA_FILENAME} (String)</li>
 *         </ul>
 *     </li>
 *     <li>Action: {@link Audio164848_PlaylistManager#ACTION_CANCEL ACTION_CANCEL}</li>
 *     <li>Intent extras: none. <strong>This is a special case!</strong> To cancel, do
 *     not call the intent service to handle the intent; instead, hit the intent service's
 *     onStartCommand override with a non-null Intent containing the cancel action. For
 *     example:
 * <pre>
 *     Intent i = new Intent(this, Audio164848_PlaylistManager.class);
 *     i.setAction(Audio164848_PlaylistManager.ACTION_CANCEL);
 *     this.startService(i);
 * </pre>
 *     </li>
 * </ul>
*/
public class Audio164848_PlaylistManager extends IntentService {
    /**
     * Memoization of the last playlist used..
     */
    private static Playlist currentPlaylist;
    /**
     * Playlist file persistence..
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Playlist expansion..
     */
    private volatile PlaylistExpander expander;
    /**
     * Persisted status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to <code>true</code> to signal to any running job to stop when
     * they can do so without losing valuable work..
     */
    private volatile boolean cancelled;
    /**
     * Actions this service supports.
     */
    public static final String
        /**
         * Load a playlist. Extras:
         *
         * <ul>
         *     <li>
         *         {@link Audio164848_PlaylistManager#EXTRA_FILENAME EXTRA_FILENAME} - the playlist file to load
         *     </li>
         *     <li>
         *         {@link Audio164848_PlaylistManager#EXTRA_MAX_AGE_MILLISECS EXTRA_MAX_AGE_MILLISECS} - the max age,
         *         in milliseconds, that the playlist will be accepted. Default is one day.
         *         A value of zero or less accepts a playlist of any age.
         *     </li>
         * </ul>
        */
        ACTION_LOAD = "com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.action.LOAD",
        /**
         * Expand or re-expand a playlist.
         */
        ACTION_EXPAND = "com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.action.EXPAND",
        /**
         * Save a playlist to a file.
         */
        ACTION_SAVE = "com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.action.SAVE",
        /**
         * Cancel any current playlist job, whether a file load or playlist
         * expansion.
         */
        ACTION_CANCEL = "com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.action.CANCEL",
        /**
         * Main extras for actions.
         */
        EXTRA_FILES_RES_ID = "com.pritarex.canarybirdsounds.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.pritarex.canarybirdsounds.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.pritarex.canarybirdsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.pritarex.canarybirdsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_FILENAME = "com.pritarex.canarybirdsounds.PlaylistManager.extra.FILENAME",
        EXTRA_MAX_AGE_MILLISECS = "com.pritarex.canarybirdsounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_SAVE_AFTER_EXPANDING = "com.pritarex.canarybirdsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_PLAYLIST_ID = "com.pritarex.canarybirdsounds.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_STATUS = "com.pritarex.canarybirdsounds.PlaylistManager.extra.STATUS";
    /**
     * Preferences keys.
     */
    private static final String
        PREFS_FILENAME = "com.pritarex.canarybirdsounds.Audio164848.PlaylistManager",
        PREF_STATUS = "STATUS";
    /**
     * Broadcasts we send.
     */
    public static final String
        PLAYLIST_LOADED         = "com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.broadcast.PLAYLIST_LOADED",
        PLAYLIST_NOT_LOADED     = "com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        PLAYLIST_EXPANDED       = "com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        PLAYLIST_SAVED          = "com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.broadcast.PLAYLIST_SAVED",
        ERROR                   = "com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.broadcast.ERROR";
    /**
     * Convenience getter.
     * @return the current playlist used, if any.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it is shared by all service instances and callers in the process. It is not
        // persisted, so it is null again in a new process.
        return currentPlaylist;
    }
    /**
     * Convenience setter.
     * @param playlist a playlist to memoize in case it is loaded by other code.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so getStatus called from another component sees the new
        // value as soon as this returns. The field is updated too, for broadcastError.
        SharedPreferences prefs= getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if(null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor) {
                // Stored by name, which getStatus parses back with valueOf.
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the field, so any context can query it and the value
     * outlives the service instance.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if(null != prefs && prefs.contains(PREF_STATUS)){
            // Enum.valueOf throws IllegalArgumentException for an unknown name, so renaming or
            // removing a PlaylistStatus constant breaks reading a previously stored status.
            status =
                PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public Audio164848_PlaylistManager() {
        super("Audio164848_PlaylistManager");
    }
    /**
     * Load a playlist file.
     * @param filename name of file.
     * @param maxAge the maximum age of the file in milliseconds. A file older
     *               than this, or with a timestamp in the future, is rejected;
     *               zero or less accepts a file of any age.
     * @return a loaded playlist, or <code>null</code>
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistFile playlistFile = new PlaylistFile();
        // Assigned to the field before reading so onStartCommand and onDestroy can mark this file
        // cancelled mid-read.
        this.playlistFile = playlistFile;
        try {
            // Taken before the read, so a slow read does not age the file.
            final long now = System.currentTimeMillis();
            playlistFile.read(this, filename);
            // A cancelled read returns null and leaves the status as the caller set it
            // (LOADING); a FAILED one reports ERROR_LOADING.
            if (!playlistFile.isCancelled() && (PlaylistFile.FileState.FAILED != playlistFile.state)) {
                final long fileAge = now - playlistFile.timestamp;
                //Expired playlist simply won't load. Otherwise, use it.
                if(maxAge <= 0 || ( fileAge >= 0 && fileAge <= maxAge )) {
                    playlist = new Playlist(this.playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    //Not loaded.
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (PlaylistFile.FileState.FAILED == playlistFile.state) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    /**
     * Save a playlist file if it is non-null. The playlistFile field will
     * be used to write the file and have its state managed.
     * @param playlist a loaded playlist.
     * @param filename the name of the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING; the broadcast
        // then carries no filename when it is null.
        if(null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a cancel can reach it. onDestroy leaves it alone while the
            // status is SAVING.
            this.playlistFile = new PlaylistFile(playlist);
            final PlaylistFile playlistFile = this.playlistFile;
            try {
                playlistFile.state = PlaylistFile.FileState.WRITING;
                DataOutputStream out = null;
                try {
                    out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(filename, MODE_PRIVATE)));
                    playlistFile.write(out);
                    // DONE only when write returns without throwing.
                    playlistFile.state = PlaylistFile.FileState.DONE;
                } catch (IOException e) {
                    playlistFile.state = PlaylistFile.FileState.FAILED;
                    throw e;
                } finally {
                    // A failure in flush or close still reaches the outer catch, so the save
                    // is reported as ERROR_SAVING even if the state was already DONE.
                    if (null != out) {
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }

                // Reached only after the stream is closed.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * Broadcast the current status and an optional filename and playlist id.
     * @param filename the name of the playlist file.
     * @param playlistId this should be the playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
    /**
     * Helper method. <code>true</code> just in case there is a current playlist being expanded or re-expanded.
     * @param contextWrapper wrapped context to use
     * @return <code>true</code> just in case there is a current playlist being expanded or re-expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Based on the persisted status, so a process that died mid-expansion leaves EXPANDING
        // stored and this keeps returning true.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * Helper method. <code>true</code> just in case there is a current playlist being loaded or expanded.
     * @param contextWrapper wrapped context to use
     * @return <code>true</code> just in case there is a current playlist being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }
    /**
     * Helper method. <code>true</code> just in case there is a current playlist being saved or expanded.
     * @param contextWrapper wrapped context to use
     * @return <code>true</code> just in case there is a current playlist being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the file is not marked cancelled, so an in-progress write runs to
        // completion.
        if(PlaylistStatus.SAVING != status) {
            if (null != playlistFile && (PlaylistFile.FileState.READING == playlistFile.state || PlaylistFile.FileState.WRITING == playlistFile.state)) {
                playlistFile.state = PlaylistFile.FileState.CANCELLED;
            }
        }
        // Only a pending or running expander is cancelled; a finished one keeps its state.
        if (null != expander && (PlaylistExpander.ExpanderState.PENDING == expander.state || PlaylistExpander.ExpanderState.RUNNING == expander.state)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three signals reports CANCELLED_LOADING even if a playlist was
                    // read; that playlist is then dropped and not memoized.
                    if(cancelled || ( null != playlistFile && playlistFile.isCancelled() || (null != expander && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null == playlist) {
                            Intent notLoaded = new Intent();
                            notLoaded.setAction(PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoaded);
                        } else {
                            Intent loaded = new Intent();
                            loaded.setAction(PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Memoized only when the load succeeded and was not cancelled.
                            currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loaded);
                        }
                    }
                } else {
                    // A null or empty filename is an error here, not a not-loaded result.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                String playlistId = null;
                String filename = null;
                // Local copy of the static playlist, so a concurrent setCurrentPlaylist does not
                // change the source mid-expansion.
                final Playlist currentPlaylist = Audio164848_PlaylistManager.currentPlaylist;
                if(null != currentPlaylist) {
                    playlistId = currentPlaylist.id;
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still passes this test.
                    // savePlaylist then rejects null with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING , false);
                    // Checked before any resources are read or an expander is built.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        final Resources resources = getResources();
                        if (null != resources) {
                            expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            final PlaylistExpander expander = this.expander;
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                            expander.description = currentPlaylist.description;
                            expander.source = currentPlaylist.source;
                            expander.category = currentPlaylist.category;
                            expander.version = currentPlaylist.version;
                            p = expander.expand(files, titles, descriptions, trackTypeNames).toPlaylist();
                        }
                    }
                    // Cancellation takes precedence over a null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING, not ERROR_EXPANDING, and a cancel seen before
                    // the work began has been reported once already.
                    if(PlaylistStatus.CANCELLED_EXPANDING == status) {
                        // Nothing more to report.
                    } else if(null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null == p) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent expanded = new Intent();
                        expanded.setAction(PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the one it was expanded from.
                        Audio164848_PlaylistManager.currentPlaylist = p;
                        expanded.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        sendBroadcast(expanded);
                        // Runs after PLAYLIST_EXPANDED is sent, so the status then moves on to
                        // SAVING and SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    }
                } else {
                    //bad call
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no memoized playlist to expand; load or set one first.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the memoized playlist. With none memoized, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                //stop stuff ASAP
                if(null != playlistFile) {
                    playlistFile.state = PlaylistFile.FileState.CANCELLED;
                }
                if(null != expander) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then cancels any reading or writing file and any
                // pending or running expander.
                stopSelf();
            }
        }
        // Cancellation is handled here rather than in onHandleIntent because IntentService runs
        // queued intents one at a time on its worker thread, so a queued cancel would only be seen
        // after the running job ends. The cancel intent is still passed on and reaches
        // onHandleIntent later, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
