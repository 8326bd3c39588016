package com.pritarex.canarybirdsounds;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the music-control buttons wired in onCreate, and its
 * own track-click and track-menu listener for the PlaylistAdapter, so list rows call back into
 * playTrackAt and populateTrackMenu.
 */
public class Audio164848 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    // Ringtone permissions
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These request codes also say which kind of sound to set: setTrackWithPermission and
     * onRequestPermissionsResult map 1, 2 and 3 to the RingtoneManager ringtone, notification and
     * alarm types, and pendingRequestCode holds one of them while a dialog or the system prompt is
     * open.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    // Additional permission required to set ringtone
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialog identifiers
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * The ids of the two managed dialogs built in onCreateDialog and filled in prepareDialog;
     * preparing the "getting info" dialog is what starts the metadata fetch, and the fetch result
     * later swaps it for the info dialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group Ids
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * onContextItemSelected switches on a menu item's group id, and the item id carries the
     * track's list position, so one group id serves every row; an item id of -1 is treated as
     * having no track and passed to the superclass.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * For the download groups, the bound cache service is called directly when present; otherwise
     * the same request is sent to AudioCacheService as a started-service intent, so the choice
     * works before the cache connection has come up.
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_SEEK_TO_0 = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;

    // Index of this class in the list of activity classes
    int activityIndex = -1;

    private static boolean enabledFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Pending ringtone request
    private int pendingRequestCode = -1;
    /**
     * Both stay at -1 while no set-as-sound request is waiting. They carry the track across the
     * write-settings screen and the permission prompt, and the paths that finish or abandon a
     * request reset the two together.
     */
    private int pendingTrackIndex = -1;
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Created on first use by showToast and then reused, so repeated mode changes update the text
     * of a single toast object.
     */
    private Toast toast = null;

    // Control colors
    private int activeColor = 0xdfffffff;
    /**
     * Both colors are replaced by applyToolbarTheme, which onCreate calls; the active color tints
     * the play, pause, prev and next controls and the time texts, and the inactive color marks
     * shuffle and repeat as off.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * The toolbar swatch color from onToolbarSwatchReady, used as the background of the music
     * controls layout.
     */
    private int musicControlsColor;

    /**
     * Set when onStart issues a bind to the audio service and cleared when onStop unbinds, so a
     * second onStart does not bind again while the first connection is still pending.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;

    /**
     * These flags decide which entries populateTrackMenu adds and whether onContextItemSelected
     * acts on them; shareMenuEnabled instead controls the toolbar share action in
     * onCreateOptionsMenu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // The playlist
    private Playlist playlist;

    // The service which plays the audio track(s)
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop;
     * audioService itself is only nulled in onDestroy, so a non-null audioService does not prove
     * the binding is live.
     */
    private boolean serviceBound = false;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; the null checks in onStart keep each one registered once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Null until cacheConnection connects; the download and delete menu actions fall back to
     * started-service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so that a background pass does not outlive the visible
     * activity.
     */
    private CacheStateTask cacheStateTask;

    // The playlist list view
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is stored in the activity preferences as listIndex by
     * savePlaylistPosition and scrolled back to by refreshAdapter.
     */
    protected LinearLayoutManager layoutManager;

    // The status text (an empty string, explanatory text, now-playing text, etc.)
    private String statusText;

    // The seek bar
    private SeekBar seekBar;

    // Time text views
    private TextView timeCurrentView;
    /**
     * The time and title views are looked up lazily by their setters. trackTitleView is also set
     * back to null by playTrackAt and onStop, which makes the next updateSeekBarState fill the
     * title again from the service.
     */
    private TextView timeTotalView;

    // Track title view
    private TextView trackTitleView;

    // The play/pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Metadata AsyncTask support
    View trackInfoView;
    /**
     * trackInfoScrollY is the description scroll offset, kept across recreation; the trackInfo
     * strings are the content of the info dialog, filled by fillStreamTrackInfo, read by
     * prepareDialog and saved in onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info fetch is wanted or running. It is saved as a parcelable, so
     * after recreation onCreate treats it as a fetch that was interrupted and prepareDialog starts
     * the fetch again.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; prepareDialog fills the
     * views only while it is set, and onCreate passes a zero maxAge to the playlist load when it
     * is set.
     */
    boolean showingTrackInfo;
    /**
     * Compared by isNewHtml with a stream URL to decide whether stream statistics need fetching
     * again; volatile makes a write from a worker thread visible to the UI thread.
     */
    volatile String lastTrackInfoHtml;

    // Playlist expansion and saving state
    private boolean playlistExpandable;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when a saved playlist exists; only then does onCreateOptionsMenu keep the Refresh item,
     * and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean retainingConfig;

    private AudioCacheLoader pendingLoadTask;

    // Saved pointer to the Refresh menu item
    private MenuItem refreshMenuItem;

    // Screen rotation at creation time
    private int rotation = -1;

    /**
     * On connect, the activity and the service reconcile playlists: a service with no tracks takes
     * this activity's playlist, and a service already playing a matching playlist lends its object
     * to the activity and adapter so both work on one instance. A service playing some other
     * playlist is left alone, and only the indicators and seek bar are refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // The binder is expected to be a ServiceBinder holding a reference to the
            // AudioService; the cast fails for any other binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBarState();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A service already paused when the activity comes back starts the blinking of the
                // current-time text at once instead of waiting for the next STATE_CHANGED
                // broadcast.
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                // A missing or empty service playlist means nothing is queued, so this activity's
                // playlist is installed without a forced reload.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setForceReload(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setForceReload(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Enable/disable shuffle and repeat indicators
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };

    private boolean pendingPlaylistRefresh;

    /**
     * Makes the cache service hold this activity's cache file. If another file is loaded, that
     * file is saved first and ours is named as the pending load; if ours is already loaded, the
     * pending name is cleared; if nothing is loaded, ours is loaded directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // A null or empty loadedFilename both count as no cache file loaded, which takes the
            // direct loadCache branch.
            if (audioCacheService.loadedFilename != null && audioCacheService.loadedFilename.length() != 0) {
                if (!"Audio164848_cache.dat".equals(audioCacheService.loadedFilename)) {
                    // Another cache file is loaded: save it, then switch over
                    audioCacheService.pendingLoadFilename = "Audio164848_cache.dat";
                    audioCacheService.saveCache(audioCacheService.loadedFilename);
                } else {
                    audioCacheService.pendingLoadFilename = "";
                }
            } else {
                audioCacheService.loadCache("Audio164848_cache.dat");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheServiceBound = false;
            pendingLoadTask = null;
        }
    };

    /**
     * Each run of this runnable flips the current-time view between visible and invisible;
     * startBlinking posts it with the timer's delay and stopBlinking removes it and leaves the
     * view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );
    /**
     * Starts false, so the first run of the blink runnable hides the time text and the second
     * shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so runnables posted from worker callbacks in showTrackInfo and prepareDialog touch
     * views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while playing: each run copies the position to the seek bar
     * and the current-time text, then posts itself again on the seek bar only if the service still
     * reports playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position to report, so the text
                    // falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title, then artist, album and year in parentheses,
     * then the URL if the item shows it. For example, title "Song", artist "A" and year "2001"
     * give "Song (A, 2001)"; with no title the URL alone is used, or an empty label when that is
     * missing too.
     */
    private String buildTrackLabel(AudioItem item) {

        String label = "";
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Missing parts are skipped but the order stays artist, album, year: with no
                // artist, album "B" and year "1999" the suffix becomes " (B, 1999)"; with no
                // artist, album or year there are no parentheses at all.
                if (haveArtist || haveAlbum || haveYear) {
                    label += " (";
                    if (haveArtist) {
                        label += artist;
                        if (haveAlbum) {
                            label += ", " + album;
                        }
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (haveAlbum) {
                        label += album;
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (haveYear) {
                        label += year;
                    }
                    label += ")";
                }
                // The URL follows the rest after a single space, and only for items whose showsUrl
                // returns true.
                if (item.showsUrl()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.url;
                }
            } else {
                // With no title, the label is the bare URL, or an empty string when the URL is
                // null or empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    label = item.url;
                } else {
                    label = "";
                }
            }
        }
        // The label is passed into the listening_to format string, so callers receive the
        // formatted sentence, not the bare label; a null item gives that sentence with an empty
        // label.
        return getString(R.string.listening_to, label);
    }

    /**
     * Second step of setting a sound, reached once system settings may be written. The track and
     * code are stored first; without the external storage write permission it either shows a
     * rationale dialog or asks the system directly, and onRequestPermissionsResult finishes the
     * job. With the permission it dispatches at once and clears the pending request.
     */
    private void setTrackWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK asks the system using the stored pendingRequestCode;
            // Cancel, back or any other button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio164848.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Unknown request codes set nothing, but the pending request is still cleared below.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * Callers pass 0 when the info dialog is involved and one day, 86,400,000 ms, otherwise.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.action.LOAD", null, this,
                Audio164848_PlaylistManager.class);
        intent.putExtra("com.pritarex.canarybirdsounds.PlaylistManager.extra.FILENAME", "Audio164848_playlist.json");
        intent.putExtra("com.pritarex.canarybirdsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. With statistics, the title gets the
     * now-playing text after a blank line, so title "Radio" and now-playing "Song" give "Radio",
     * an empty line and "Song"; the stream section lists online state, listeners, peak, maximum
     * and bitrate on separate lines. Artist, album and year are cleared, and the description comes
     * from the item.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamStats stats) {
        // The comparison is by reference, so only the exact object returned by StreamStats.empty()
        // counts as no statistics, like null does.
        if (stats != null && stats != StreamStats.empty()) {
            String line = System.getProperty("line.separator");
            // With an empty now-playing text the title is left as the item's title, with no blank
            // lines added.
            if (stats.getNowPlaying().length() > 0) {
                trackInfoTitle = item.title + line + line + stats.getNowPlaying();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(stats.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(line)
                    .append(getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners)).append(line)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(line)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(line)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch for the info dialog finishes. The task fields are cleared at once, then
     * on the UI thread the progress dialog is removed, the fields are filled, the scroll offset is
     * reset to the top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever icon the button has and only applies the active tint; SEQUENTIAL and
     * any other mode set the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and, when it is a different object, to the
     * service's playlist, so both orders agree. The mode name is stored under PLAYLIST_MODE in the
     * shared preferences file that getShuffleMode reads, and the optional message is shown as a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getCurrentPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // For example, a local shuffle order of five entries is copied to a service playlist
            // of five items or an empty one, while a service playlist of seven items gets its own
            // new shuffle.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this playlist's shuffle order when it fits the service's playlist
                boolean copied = false;
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously; getShuffleMode reads this same file and key, so the mode
        // carries over to later playlists and later launches.
        SharedPreferences sharedPreferences = getSharedPreferences("com.pritarex.canarybirdsounds.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service through its setter and to the local playlist field,
     * updates the indicator and stores the mode name under REPEAT_MODE, where getRepeatMode reads
     * it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.pritarex.canarybirdsounds.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; the cancel listener covers dismissing the dialog without
     * a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only while playing and while this activity's playlist is the one in the
     * service; playback started from another playlist leaves the play button showing here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while the cache service is unbound or the URL is empty; otherwise it checks that the
     * file at the service's path for the URL exists.
     */
    private boolean isCachedFileAvailable(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * True for a non-null URL that differs from lastTrackInfoHtml; a null URL gives false, which
     * makes prepareDialog use the empty statistics instead of fetching.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastTrackInfoHtml);
    }

    /**
     * First step of setting a sound on devices that require write-settings access. OK opens the
     * system screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult resumes the
     * stored request when access has been granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI makes the settings screen open on this app's
                                // entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pritarex.canarybirdsounds"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Installs a freshly loaded playlist in the service while carrying over the track the service
     * is on. If the activity's previous playlist differs from the service's and the new one does
     * not match it either, the service is left untouched; otherwise the service's current item is
     * searched for in the new list, its position becomes the current index, and the playback state
     * is copied before the new playlist is installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetTrackState();
                Playlist current = playlist;
                boolean same;
                // same is true when the activity shares the service's object or every listed field
                // compares equal, and then no search is needed; a null local playlist fails the
                // instanceof test and counts as different.
                if (current == servicePlaylist) {
                    same = true;
                } else if (current instanceof Playlist) {
                    same = Compare.areEqual(servicePlaylist.id, current.id)
                            && Compare.areEqual(servicePlaylist.name, current.name)
                            && Compare.areEqual(servicePlaylist.activityClassName, current.activityClassName)
                            && Compare.areEqual(servicePlaylist.folder, current.folder)
                            && Compare.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            && Compare.areEqual(servicePlaylist.expandMode, current.expandMode)
                            && Compare.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && Compare.areEqual(servicePlaylist.version, current.version)
                            && Compare.areEqual(servicePlaylist.items, current.items)
                            && Compare.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    same = false;
                }
                // Only a differing playlist needs its current index recomputed, because its
                // positions may not line up with the service's.
                if (!same) {
                    // The new playlist is different from the one the service plays
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when the item at that index is the item
                    // the service reports as current; otherwise the search starts again from -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {

                            // Index comparison first
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // Fall back to URL string compare if necessary
                            if (index == -1) {
                                String currentPlayedUrl = currentItem.url;
                                if (newPlaylist.items != null && currentPlayedUrl != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentPlayedUrl.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // If we've got a good index, advance to it
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the list show the service's state on the new
                // playlist object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist at all, in which case the new playlist
            // is installed as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the controls from one color. An explicit color replaces the active color, while -1
     * takes the text color of the toolbar theme; the inactive color is the theme's disabled form
     * of the active color, and it equals the active color when the theme attribute is missing.
     */
    private void applyToolbarTheme(int color) {
        // With -1 and no toolbar theme, the previous active color is kept.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }
        // The inactive color starts equal to the active one so it has a value even when no toolbar
        // theme resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the inactive tint here regardless of their modes;
        // updateModeIndicators applies the mode-specific tint.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Hands the track to SetRingtoneService together with the playlist folder and the sound type,
     * after refusing the cases it cannot handle: no mounted external storage, no playlist, an
     * invalid index, a live stream, or a ringtone on a device without telephony. Each refusal
     * shows a long toast.
     */
    private void setTrackAsSound(int index, int type) {
        // Only MEDIA_MOUNTED passes; a read-only mount is refused like an absent one.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot become a sound file, and a ringtone on a device with no
                    // phone radio is refused with its own message.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service does the file work and reports back with RINGTONE_SET or
                        // ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pritarex.canarybirdsounds.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pritarex.canarybirdsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pritarex.canarybirdsounds.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Makes index the current track and asks the service to play it. The item is looked up through
     * the adapter's playlist; when it exists and a service reference is present, the local
     * playlist is installed in the service and a play intent carries TRACK_INDEX. With no service
     * reference only the local index moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, so this must not run before onCreate has created the
        // view.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setForceReload(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pritarex.canarybirdsounds.extra.TRACK_INDEX", index);
            startService(intent);
            // A null title view marks the title as stale, so the next updateSeekBarState fills it
            // from the service.
            trackTitleView = null;
            // audioService can outlive the binding after onStop or a disconnect, so the bind is
            // renewed here with the same play intent; otherwise the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist built
     * without tracks, carrying the id, the stored modes and this class name, is given to the
     * manager first; the intent names the four track arrays, asks for a save after expanding and
     * starts the refresh spinner. PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio164848_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Audio164848/playlist_636791_548695_164848";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The template is stored on the manager before the service is started.
        Audio164848_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pritarex.canarybirdsounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio164848_track_files);
        intent.putExtra("com.pritarex.canarybirdsounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio164848_track_titles);
        intent.putExtra("com.pritarex.canarybirdsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio164848_track_descriptions);
        intent.putExtra("com.pritarex.canarybirdsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio164848_track_types);
        intent.putExtra("com.pritarex.canarybirdsounds.PlaylistManager.extra.FILENAME", "Audio164848_playlist.json");
        // The expanded playlist is written to the same JSON file that loadPlaylistIfStale reads.
        intent.putExtra("com.pritarex.canarybirdsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressIndicator();
    }

    /**
     * statusText is updated even when the view cannot be found, because it is saved in
     * onSaveInstanceState and compared with the no_track placeholder by AudioServiceReceiver.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved listIndex, or 0 when none was saved. A deferred refresh plays the playlist from
     * the first track and is cleared whether or not it played.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean matches = playlist.matches(audioService.getCurrentPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on a playlist that does not match; a paused matching playlist and a
                // playing service are left alone.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE comes first, with OFF as the default name. valueOf never returns
     * null, so the fallbacks to the playlist, then the service, then OFF apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.pritarex.canarybirdsounds.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // When reached, a local playlist wins over the service's mode.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default: the stored PLAYLIST_MODE, then
     * only without preferences the playlist, the service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.pritarex.canarybirdsounds.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the list scroll position in the activity preferences, together with the playback
     * state name and current track index when a playlist exists; refreshAdapter reads listIndex
     * back. These preferences are separate from the shared file that holds the modes.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The common test for whether this activity owns playback: a service reference and a local
     * playlist must exist and match the service's playlist; if either is missing it returns false.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getCurrentPlaylist());
    }

    /**
     * The write-settings permission only exists from Android 6.0, API level 23; below that writing
     * is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a device reporting
     * PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The spinner lives in the Refresh menu item's action view; when that item has not been
     * inflated yet, the request is remembered for onCreateOptionsMenu.
     */
    private void startProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Needs the time view to exist; the view is left visible so a blink cycle stopped midway does
     * not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the spinner if the menu item exists and always clears the deferred request, so a
     * later menu creation does not start it again.
     */
    private void stopProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call because onStop drops it. While this playlist is active
     * the bar is enabled, sized to the track duration and set to the position, the time texts and
     * title are refreshed, the polling loop is started while playing and a seek listener is
     * attached; otherwise the bar is disabled.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only refilled when trackTitleView was cleared, so a title
                    // already set by a broadcast is not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    // A position of -1 resets the bar and text to zero, as does a duration of -1
                    // for the total time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second polling in progressUpdater, which keeps itself
                    // going while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call, so calling this often
                // does not stack listeners.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; changes made by code, from polling or
                        // POSITION_CHANGED broadcasts, arrive with fromUser false and are ignored.
                        // The seek itself also requires the playlist to still be active, while the
                        // time text follows the drag regardless.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // A disabled bar keeps its last progress and listener; it only stops taking input.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the bar and the current-time text back to zero, looking the bar up if onStop dropped
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Hands the current playlist to the manager and asks it to write the JSON file; the
     * PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.action.SAVE", null, this,
                Audio164848_PlaylistManager.class);
        intent.putExtra("com.pritarex.canarybirdsounds.PlaylistManager.extra.FILENAME", "Audio164848_playlist.json");
        // The manager takes the playlist from this static slot, so it is set before the save
        // request is sent.
        Audio164848_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag keeps repeated Paused broadcasts from posting the blink runnable more than
     * once.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.delayMillis);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Reads the stored modes rather than the playlist fields, so the indicators show what the
     * preferences hold.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // CONTEXT MENU HANDLING

    @Override
    public final void onTrackPlay(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Builds the long-press menu for one row: each item's id is the row position and its group id
     * is the action. An invalid position adds nothing, and the info entry and track title appear
     * only when the item exists.
     */
    @Override
    public final void populateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                // If we have a track, use it to add specific data
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

                } else {
                    // Generic context menu
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Assemble context menu
                if (ringtoneEnabled && hasTelephony()) {
                    // The ringtone entry also requires telephony, matching the refusal in
                    // setTrackAsSound.
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the row position. Each recognized group
     * reports handled even when its guard skipped the action, so only unknown groups and an item
     * id of -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;

        // The item id is the row position that populateTrackMenu gave the entry.
        int position = item.getItemId();
        if (position != -1) {

            switch (item.getGroupId()) {

                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first and storage permission second;
                        // both must be granted before the sound is set.
                        if (canWriteSettings()) {
                            setTrackWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setTrackWithPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setTrackWithPermission(PERMISSION_REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                // The share text uses the same label as the toolbar share action,
                                // falling back to the activity title when the label is empty.
                                String label = buildTrackLabel(shareItem);
                                if (label.length() == 0) {
                                    String title = ActivityTitles.getTitle(this, activityIndex);
                                    label = getString(R.string.listening_to, title);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            // Stored before showDialog because preparing that dialog reads
                            // pendingTrackItem to start the fetch.
                            pendingTrackItem = infoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        // Only downloadable, non-live items are fetched; without a bound cache
                        // service the same request goes as a DOWNLOAD intent with AUTOPLAY true.
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.pritarex.canarybirdsounds.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritarex.canarybirdsounds.extra.FROM_URI", downloadItem.url);
                                intent.putExtra("com.pritarex.canarybirdsounds.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.pritarex.canarybirdsounds.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritarex.canarybirdsounds.extra.FROM_URI", downloadItem.url);
                                intent.putExtra("com.pritarex.canarybirdsounds.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);
                        if (cancelItem != null) {
                            String url = cancelItem.url;
                            // A cancel is sent only for an item the cache reports as DOWNLOADING,
                            // and it goes to FileDownloader through the cache service's context.
                            if (audioCacheService.cache != null && url != null && url.length() > 0) {
                                CacheItem.Status status = audioCacheService.cache.getStatus(url);
                                if (status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.pritarex.canarybirdsounds.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.pritarex.canarybirdsounds.extra.FROM_URI", url);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_PLAY:
                    playTrackAt(position);
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_PLAY_TRACK:
                    playTrackAt(position);
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause is sent only when this playlist is the service's and the row is
                        // playable, so a long press on another screen's track list cannot pause
                        // unrelated playback.
                        if (playlist.matches(audioService.getCurrentPlaylist()) && playlist.isPlayable(position)) {
                            audioService.startIndex = 0;
                            audioService.setForceReload(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getCurrentPlaylist()) && playlist.isPlayable(position)) {
                            audioService.startIndex = 0;
                            audioService.setForceReload(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_SEEK_TO_0:
                    // Restarts a track from zero. When this playlist is playing, the service seeks
                    // and the cache's saved progress for the item is reset; otherwise only the
                    // saved progress is reset, which needs the cache service. The rows are redrawn
                    // when either happened.
                    boolean handledAction = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getCurrentPlaylist()) && playlist.isPlayable(position)) {
                            audioService.startIndex = 0;
                            audioService.setForceReload(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                            }
                            handledAction = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                            handledAction = true;
                        }
                        if (handledAction) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(deleteItem.url);
                            } else {
                                Intent intent = new Intent("com.pritarex.canarybirdsounds.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritarex.canarybirdsounds.extra.FROM_URI", deleteItem.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable when the shared checker approves this activity
        // with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives the playback service's broadcasts while the activity is started. Every broadcast is
     * ignored unless this playlist is the one in the service, so another screen's playback leaves
     * these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.pritarex.canarybirdsounds.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateString = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.STATE");
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);

                    switch (playerState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getTrackTitle());
                            }
                            // Preparing already counts as playing for the buttons, so the pause
                            // button appears before sound starts, and the bar and time restart
                            // from zero.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // After a stop the bar is reset and the title cleared, unless the
                            // title is the no_track placeholder, which stays.
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button and starts blinking the current-time text;
                        // Playing and Preparing stop the blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after each state change so they show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pritarex.canarybirdsounds.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // The position comes with the broadcast, defaulting to 0 when the extra is
                    // missing.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.pritarex.canarybirdsounds.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.pritarex.canarybirdsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String nowPlayingText = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. A non-empty text arriving
                    // while the service is stopped is blanked, unless the title already shows the
                    // placeholder, in which case the text is shown.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitleText(nowPlayingText);
                } else if ("com.pritarex.canarybirdsounds.broadcast.TRACK_CHANGED".equals(intentAction)) {
                    // Nothing to update
                } else if ("com.pritarex.canarybirdsounds.broadcast.ERROR".equals(intentAction)) {
                    // Get the error message and display it
                    String error = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.ERROR_MESSAGE");
                    // A null error message leaves the title as it is.
                    if (error != null) {
                        setTrackTitleText(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Returning from the write-settings screen: the permission state is checked directly, so the
     * result code is not needed. With access granted, the stored request moves on to the storage
     * permission step; without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must be set, because the request may already have been
                // cleared while the activity was away.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music controls. Play installs the playlist in the service and asks for the
     * current index, pause and stop go straight to the service, prev and next move the service
     * when this playlist is active or else only the local index, and shuffle and repeat cycle the
     * stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // This path neither binds nor checks serviceBound; it depends on the service
                    // reference set by onServiceConnected.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index defaults to 0 when there is no local playlist.
                    intent.putExtra("com.pritarex.canarybirdsounds.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pritarex.canarybirdsounds.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, with a toast saying which one is now on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up the screen: inflates the music controls, wires the buttons, finds this class's
     * activity index and restores saved state. It then gets the playlist one of three ways: wait
     * for a manager already loading or expanding, ask it to load the saved file, or build the
     * playlist from the resource arrays at once. Last come the volume stream, the banner ad, the
     * rotation and the control colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio164848_activity_title);

        // The controls are inflated from a stub; if inflation yields no view the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set listeners on the play/pause buttons
        if (playButton == null) {
            // The buttons are found here before any playback, so the lazy lookups in
            // updatePlayPauseButtons find them already set.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list view must exist from here on, because playTrackAt, the receivers and
        // refreshAdapter reach its adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Set layout manager
        layoutManager =  new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get activity index
        if (activityIndex == -1) {
            // Entries in the class array are relative to the package, so each is prefixed with the
            // package name and a dot before comparing; the index stays -1 when this class is
            // absent, and that value is passed to ActivityTitles for share texts.
            String[] activityClassFiles = getResources().getStringArray(R.array.activity_000_classes);
            String thisActivity = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < activityClassFiles.length; i++) {
                String name = prefix + activityClassFiles[i];
                if (thisActivity.equals(name)) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // A restored pending track item means a fetch was interrupted by recreation, which, like a
        // shown info dialog, makes the playlist load below use a zero maxAge.
        boolean startedTrackInfo = false;
        if (savedInstanceState != null) {
            // Saved instance state: restore pertinent variables
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the last stream URL used by isNewHtml, so an unchanged stream is not
            // queried again after recreation.
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                startedTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the status text shows it again before the service has connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // The spinner and refresh flags are restored here so onCreateOptionsMenu can act on
            // them.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check whether there's a saved playlist
        pendingPlaylistRefresh = false;
        // While the manager is already busy, no second load is started; the result arrives as a
        // broadcast to the receiver that onStart registers.
        if (!Audio164848_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isSaved(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist; reload right away if track info is being shown
                long maxAge = (showingTrackInfo || startedTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                // A zero maxAge is passed when the info dialog is shown or being fetched;
                // otherwise the limit is one day.
                loadPlaylistIfStale(maxAge);
            } else {
                // No saved playlist, so just display what we have (from a resource)
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Audio164848/playlist_636791_548695_164848";
                builder.source = Playlist.Builder.Source.RESOURCE;
                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio164848_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio164848_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio164848_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio164848_track_types);
                builder.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                // Modes come from preferences, so a playlist built from resources starts with the
                // stored shuffle and repeat choices.
                playlist = builder.build();

                // Create adapter
                refreshAdapter();
            }
        } else {
            // Playlist in progress
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the flags restored from the bundle are
                // kept.
                needRefreshAction = playlistExpandable = Playlist.isSaved(this);
            }
            // An expansion in progress gets the spinner, deferred until the menu exists if needed.
            if (Audio164848_PlaylistManager.isExpanding(this)) {
                startProgressIndicator();
            }
        }

        // When the user presses the hardware volume buttons, change the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Force view re-theming
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs: the info dialog around an inflated layout and an
     * indeterminate progress dialog for the fetch. Either way out of the info dialog clears
     * showingTrackInfo, and cancelling the progress dialog cancels a running fetch. Other ids go
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so prepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                String message = getString(R.string.getting_track_info);
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling interrupts the running task and removes the dialog, so the next
                // request builds it again; with no task, cancel leaves the fields alone.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu; the share item is forced into the action bar with its icon when
     * sharing is on and removed otherwise. The Refresh item is kept only when a saved playlist
     * exists, and it then starts a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {

            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the Refresh action only when the playlist can be refreshed
        if (needRefreshAction) {
            // The item is kept in refreshMenuItem because start and stop of the spinner replace
            // its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The superclass runs first; then any running metadata fetch is cancelled and the service
     * reference dropped, so later callbacks find no service to call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Handles toolbar items. Share builds its text from the service's track, the local current
     * item or the activity title, in that order; Refresh saves the scroll position and re-expands;
     * the mode items change the stored modes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // The service's title counts only when it is non-empty and not the no_track
                // placeholder; the URL of an item that shows it is appended after a space.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    // We have a track, so use its title
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a track in the service, the local current item gives the label,
                    // provided the playlist has a current index.
                    message = buildTrackLabel(playlist.getCurrentItem());
                }

                // Share the activity title if no track data is available
                if (message.length() == 0) {
                    // An empty message, for example with nothing playing and no current index,
                    // falls back to the activity's own title.
                    String title = ActivityTitles.getTitle(this, activityIndex);
                    message = getString(R.string.listening_to, title);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Update the playlist
                savePlaylistPosition();
                // The scroll position is saved first because the new playlist resets the list and
                // refreshAdapter scrolls back to it.
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false for the shuffle items, so the superclass also sees them
                // after the mode changes.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only when a local playlist exists; otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Return true to consume the event, false to allow it to continue to be processed
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position on each pause, so a recreated activity opens at the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The user may have scrolled the list, so save it in
        // the preferences so that it doesn't reset when the
        // Activity is recreated.

        savePlaylistPosition();

        retainingConfig = false;
    }

    /**
     * The managed-dialog machinery calls this before each show, which for the progress dialog
     * starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareDialog(id);
    }

    /**
     * Clears the running fetch once its result is in; the caller removes the progress dialog.
     */
    void hideTrackInfoProgress() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Drops the info dialog, so that the next show builds it afresh, scrolled to the top.
     */
    void refreshTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog's sections from the fields, where it is shown.
     */
    void updateTrackInfoViews() {
        // Calls prepareDialog outside the dialog machinery; it has no effect unless
        // showingTrackInfo is set and the view exists.
        prepareDialog(DIALOG_TRACK_INFO);
    }

    /**
     * For the info dialog, fills each section from its field, showing the heading, divider and
     * text only when the field is non-empty and hiding all three otherwise. For the progress
     * dialog, starts the fetch that suits the pending item, or removes the dialog when there is
     * none.
     */
    private void prepareDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {

            // A dialog created but not meant to be shown, or not yet inflated, is left as it is.
            if (showingTrackInfo && trackInfoView != null) {

                // Display title if available
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty title shows the track_has_no_title text instead of an empty line.
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Displayed Artist only if available
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // An empty artist hides its heading, divider and text together, so no empty
                // section shows.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Displayed Album only if available
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Displayed Year only if available
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Displayed Shoutcast data only if available
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Displayed Description only if available
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset only matters when there is a description, so the
                        // scroll is restored only on that branch.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling before layout would be limited to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Start the AsyncTask again
            final AudioItem item = pendingTrackItem;
            // A null pending item means no fetch is wanted, for example when a recreated activity
            // had no fetch running.
            if (item != null) {
                // Live streams get stream statistics; other items get file metadata, from the
                // app's assets for local items and over the network otherwise.
                if (item.source.isLive()) {
                    // Minimize churn on the server by checking new URL before fetching new data
                    if (isNewHtml(item.url)) {
                        // Statistics are fetched only for a URL that differs from the last one;
                        // the same URL shows the empty statistics at once, leaving the stream
                        // section blank.
                        pendingTrackItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoShoutcastCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        // Use cached data
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    // pendingTrackItem is set again so that onSaveInstanceState keeps the item
                    // while the task runs.
                    pendingTrackItem = item;
                    MetadataListener callback = new TrackInfoLoadedCallback(this, item);
                    if (item.isLocal()) {
                        LocalMetadataTask task = new LocalMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = item.url;
                            String pathName = playlist.folder;
                            // The asset path joins the playlist folder and the item URL: folder
                            // "sounds" and "a.mp3" give "sounds/a.mp3", and a null or empty folder
                            // uses the file name alone.
                            String path = pathName != null && !"".equals(pathName) ? pathName + "/" + fileName : fileName;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog is shown without file
                            // metadata instead of leaving the progress dialog up.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Just show the track without file metadata
                                handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        // Remote metadata gets an error runnable as well as the callback, so a
                        // failed request can still close the progress dialog.
                        RemoteMetadataTask task = new RemoteMetadataTask(callback, new TrackInfoErrorRunnable(this));
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // Remove the dialog
                if (handler != null) {
                    // Removal is posted so it runs after the current preparation has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the stored modes each time the menu is shown; an unknown
     * repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem activeItem = submenu.findItem(id);
                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem activeItem = submenu.findItem(id);
                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If the request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // An empty results array means the prompt was dismissed, and nothing is set; the
                // track comes from pendingTrackIndex because the result carries only the code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending request
        pendingRequestCode = -1;
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingTrackIndex = -1;
    }

    /**
     * Only a playlist backed by a saved file is refreshed on restart: an EXPANDED status expands
     * it again and a SAVED one asks for a load with a one-day limit. The ad manager also resumes
     * only on this path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio164848_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and playlist state for recreation. The scroll offset is read from the live
     * dialog and stored only while the info dialog is shown, so otherwise the restore falls back
     * to 0. The pending track item is stored only while a fetch is outstanding.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // If we are in this state, we have a pending async task, so save it
        if (pendingTrackItem != null) {
            // A restored item tells onCreate and prepareDialog that a fetch was interrupted.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Also save other bits of data
        if (showingTrackInfo && trackInfoView != null) {
            // The offset is read just before saving so it reflects the user's latest scrolling.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Preserve flag indicating if playlist should be refreshed
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // These flags let the recreated activity rebuild the Refresh item and spinner without
        // asking the manager again.
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Preserve status text
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers, then refreshes the seek bar. The
     * binds complete later, so this refresh usually works on an old or missing service reference
     * and onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the audio service here so that it can be unbound in onStop()
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound with a START action and player type 0, and BIND_AUTO_CREATE
        // creates it if needed.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.pritarex.canarybirdsounds.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pritarex.canarybirdsounds.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while unbound, and cacheConnection picks the
        // cache file once it connects.
        if (!cacheServiceBound) {
            bindService(new Intent("com.pritarex.canarybirdsounds.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set the activity's broadcast receivers
        if (audioServiceReceiver == null) {
            // The playback receiver listens for state, now-playing text, position, track change
            // and error broadcasts; AudioServiceReceiver handles each action.
            IntentFilter intentFilter = new IntentFilter("com.pritarex.canarybirdsounds.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pritarex.canarybirdsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pritarex.canarybirdsounds.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pritarex.canarybirdsounds.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pritarex.canarybirdsounds.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritarex.canarybirdsounds.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pritarex.canarybirdsounds.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Called before the binds have completed; onServiceConnected calls it again.
        updateSeekBarState();
    }

    /**
     * Reverses onStart: saves the playlist if the manager is not busy, cancels the cache pass,
     * unbinds both services, unregisters the receivers, drops the cached views and stops the
     * spinner. audioService itself is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if we need to
        // But don't save it while it may still be changing
        if (playlistExpandable && !Audio164848_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, because the playlist may still
            // change.
            savePlaylist();
        }

        // Cancelling lets the background loop stop at its next item check and makes onPostExecute
        // skip the redraw.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so they are looked up again on the next start; the null title view also makes
        // updateSeekBarState fill the title again.
        trackTitleView = null;
        seekBar = null;

        // A spinner still running has its view removed; a new expansion starts it again.
        stopProgressIndicator();
    }

    /**
     * Called with the toolbar's palette results. A swatch of -1 means none was found, so the
     * controls keep their background; the title color is then passed to applyToolbarTheme, where
     * -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        // The controls layout is looked up by the stub's id and expected to be a LinearLayout.
        if (swatch != -1) {
            musicControlsColor = swatch;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(musicControlsColor);
            }
        }

        // Reapply the control colors with the toolbar's title color
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other type
     * throws IllegalArgumentException, and the callers pass only these three.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name =  getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name =  getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, sync it with the service and refresh the list; LOADED also
     * saves it and updates the seek bar and blinking, while EXPANDED stops the spinner. NOT_LOADED
     * falls back to expanding, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A load means the saved file was read; the new playlist replaces the local one only
            // when the manager has one.
            if ("com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Should the service get the new playlist?
                boolean ourUpdate = true;
                // Decided before the local playlist is replaced, because the test compares against
                // the old one: the service takes the new playlist only when it has none or its
                // playlist matches the old local one. No service reference also counts as not
                // ours.
                if (audioService == null ||
                        audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().matches(playlist)) {
                    ourUpdate = false;
                }

                // Preserve playlist-specific settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read from preferences before the swap and written onto the loaded
                // playlist, so the stored choices win over whatever the file held.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio164848_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new playlist becomes the local one before syncServicePlaylist runs, so
                    // its comparison of the local and service playlists uses the new object.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // When the old local playlist neither matched the service nor the new list
                    // does, syncServicePlaylist leaves the service alone and only the list
                    // changes.
                    syncServicePlaylist(playlist);

                    // Create adapter
                    refreshAdapter();
                    updateModeIndicators();

                    // Save the playlist to disk for next time
                    savePlaylist();

                    // ourUpdate implies a non-null audioService, because a null one set it to
                    // false.
                    if (ourUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarState();

                    // Is the player currently paused? If so, start the blink timer
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // A paused service that plays this playlist starts the blinking right
                        // away.
                        startBlinking();
                    }
                }

            } else if ("com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist, so expand one
                expandPlaylist();
            } else if ("com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Should the service get the new playlist?
                boolean ourUpdate = true;
                // The same ownership test as for a load, taken before the local playlist is
                // replaced.
                if (audioService == null ||
                        audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().matches(playlist)) {
                    ourUpdate = false;
                }

                // Preserve playlist-specific settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio164848_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Create adapter
                    refreshAdapter();
                    updateModeIndicators();

                    if (ourUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to give.
                stopProgressIndicator();
            } else if ("com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.pritarex.canarybirdsounds.Audio164848.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop the progress indicator if expanding failed
                String statusName = intent.getStringExtra("com.pritarex.canarybirdsounds.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING stops the spinner; other statuses leave it running.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.pritarex.canarybirdsounds.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.pritarex.canarybirdsounds.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Background pass that brings the cache service's records for the playlist in line with the
     * disk and the player. It clears downloaded flags whose files are gone, starts queued
     * downloads when auto-download is on, and stamps the current item with the player's state. It
     * returns whether anything changed, and onPostExecute redraws the list only then.
     */
    final class CacheStateTask extends AsyncTask {
        Audio164848 activity;

        @Override
        protected Object doInBackground(Object[] objects) {

            boolean updated = false;
            // Without a playlist or a cache service nothing is checked and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                final AudioCacheService audioCacheService = activity.audioCacheService;

                String state = Environment.getExternalStorageState();
                // A read-only mount counts as ready, because the pass only checks whether files
                // exist.
                boolean mediaReady = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Read once per pass, so a change to the setting applies from the next pass.
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {

                    // When another playlist is playing, no item here can be the current one.
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getCurrentPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // isCancelled is checked before each item, so cancelling from onStop ends the
                    // loop early.
                    int numCacheItems = activity.playlist.size();
                    for (int i = 0; i < numCacheItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            // Is this cached item the current item?
                            boolean isCurrentItem = false;
                            // URLs are normalized and compared ignoring case; a missing URL on
                            // either side means the item is not current.
                            if (currentItem != null && item.url != null && currentItem.url != null) {
                                isCurrentItem = AudioItem.normalize(item.url).equalsIgnoreCase(AudioItem.normalize(currentItem.url));
                            }

                            // Items the cache has never seen are skipped for flag and status fixes
                            // but can still receive the player's state below.
                            if (audioCacheService.hasItem(uri)) {

                                // Clear the downloaded flag if the file is gone
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A downloaded flag is cleared when storage is unavailable or the
                                // cached file no longer exists.
                                if (cacheItem.downloaded && !(mediaReady && activity.isCachedFileAvailable(uri))) {
                                    audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Auto-download starts queued items that are downloadable and not
                                // live. Otherwise an item still marked PLAYING or STREAMING that
                                // is not the current track of the playing playlist is set to
                                // STOPPED.
                                if (autoDownload &&
                                    status == CacheItem.Status.QUEUED) {
                                    // Autodownload: Start queued downloads
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                            status == CacheItem.Status.STREAMING)
                                           &&
                                           (!playingThisPlaylist || !isCurrentItem)) {

                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }

                            // Reflect the player state on the current item
                            if (playingThisPlaylist && isCurrentItem) {
                                // The current item is marked STREAMING or PLAYING while the player
                                // runs, or PAUSED while it is paused; these writes count as
                                // changes even when the status was already the same.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a playback service only the downloaded flags are checked, since
                    // there is no player state to reflect.
                    int numCacheItems = activity.playlist.size();
                    for (int i = 0; i < numCacheItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            // Clear the downloaded flag if the file is gone
                            if (audioCacheService.hasItem(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(mediaReady && activity.isCachedFileAvailable(uri))) {
                                audioCacheService.setDownloaded(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            }

            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return updated;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The cast holds because doInBackground returns the boolean result, boxed.
            Boolean updated = (Boolean) o;
            if (!isCancelled() && updated.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
