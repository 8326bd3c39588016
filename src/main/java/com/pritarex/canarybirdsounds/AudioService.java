/*
 * Holds at most one MediaPlayer at a time, plus the Playlist handed in through setPlaylist, whose
 * current index picks the track. onStartCommand turns each action into playlist moves and a call
 * to playCurrent. playCurrent releases the old player, builds a new one and prepares it
 * asynchronously; onPrepared starts it, onCompletion advances, and onError or a failed load stops
 * and reports. Every state change goes through setState, which mirrors the state into the playlist
 * and broadcasts STATE_CHANGED. Play, next and previous do nothing until a playlist is set.
 */
package com.pritarex.canarybirdsounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer. Screens bind it to hand it their playlist and start
 * it with the play, pause, stop, next and previous actions; it broadcasts each change of state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing is set while a track loads. Only Playing and Paused count as prepared for
     * duration, position and seeking.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.pritarex.canarybirdsounds.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.pritarex.canarybirdsounds.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.pritarex.canarybirdsounds.audio.action.STOP";
    private static final String ACTION_NEXT = "com.pritarex.canarybirdsounds.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.pritarex.canarybirdsounds.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "com.pritarex.canarybirdsounds.extra.TRACK_INDEX";

    /**
     * The track a play action without a TRACK_INDEX starts.
     */
    public int startIndex;
    /**
     * The same Playlist object is shared with whoever set it. setState writes its playbackState
     * and setRepeatMode writes its repeatMode, so their holders see those changes.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean forceReload;

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public Playlist getCurrentPlaylist()
    {
        return playlist;
    }

    /**
     * With force reload, playing the paused track loads it again instead of resuming it.
     */
    public void setForceReload(boolean forceReload)
    {
        this.forceReload = forceReload;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming()
    {
        // Remote and live tracks both count as streaming; only assets do not.
        return currentItem != null && !currentItem.isLocal();
    }

    public boolean hasTrack()
    {
        return currentItem != null;
    }

    public String getTrackTitle()
    {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    // Duration and position are known once the track is prepared; -1 before.
    private boolean isPrepared()
    {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis)
    {
        if (isPrepared())
        {
            player.seekTo(millis);
            // Seeks are ignored while preparing or stopped, so no POSITION_CHANGED is sent for
            // them.
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra("com.pritarex.canarybirdsounds.extra.SEEK_POSITION", millis);
            sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // With no playlist set, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode
        // has nothing to store into.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder around this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action falls through every branch and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action) && playlist != null)
        {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
            // Resuming needs three things: the paused state, no forced reload, and the same index
            // as the paused track. For example, if track 2 is paused, playing index 2 resumes it,
            // while playing index 3 loads a fresh player.
            if (state == PlaybackState.Paused && !forceReload && index == playlist.getCurrentIndex())
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            else if (playlist.isValidIndex(index))
            {
                playlist.setCurrentIndex(index);
                playCurrent();
            }
        }
        else if (ACTION_PAUSE.equals(action) && state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_NEXT.equals(action) && playlist != null && playlist.next(Playlist.Advance.MANUAL) != -1)
        {
            playCurrent();
        }
        else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.previous() != -1)
        {
            playCurrent();
        }
        // START_NOT_STICKY keeps the system from restarting the service on its own after it is
        // killed.
        return START_NOT_STICKY;
    }

    /**
     * Loads the playlist's current track: an asset under the playlist folder, or a URL.
     */
    private void playCurrent()
    {
        // The previous player is released first, so two tracks never play at once.
        release();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (currentItem.isLocal())
            {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + currentItem.url : currentItem.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                player.setDataSource(currentItem.url);
            }
            // Preparation is asynchronous so that a network stream doesn't block the thread.
            // Playback starts in onPrepared.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A load failure skips the TRACK_CHANGED and now-playing broadcasts and reports ERROR
            // instead.
            fail();
            return;
        }
        sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        Intent text = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.pritarex.canarybirdsounds.extra.NOW_PLAYING_TEXT", currentItem.title);
        sendBroadcast(text);
        setState(PlaybackState.Preparing);
    }

    private void fail()
    {
        // The title is read before stop() clears currentItem, because the error message still
        // needs it.
        String title = currentItem.title;
        stop();
        Intent error = broadcastIntent("ERROR");
        error.putExtra("com.pritarex.canarybirdsounds.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        sendBroadcast(error);
    }

    private void stop()
    {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void release()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The next track follows the repeat and shuffle modes; with none left, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // When the playlist has a next track under its modes, that track loads. Otherwise playback
        // stops and the player is released.
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC) != -1)
        {
            playCurrent();
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Only the player is released here; no state broadcast is sent on destroy.
        release();
        super.onDestroy();
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.playbackState = newState;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra("com.pritarex.canarybirdsounds.extra.STATE", newState.name());
        intent.putExtra("com.pritarex.canarybirdsounds.extra.PLAYER_TYPE", 0);
        // After stop() the item is null, so receivers must allow a missing CURRENT_ITEM.
        intent.putExtra("com.pritarex.canarybirdsounds.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name)
    {
        Intent intent = new Intent("com.pritarex.canarybirdsounds.broadcast." + name);
        // Each broadcast carries the default category, so receivers filtering on it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
