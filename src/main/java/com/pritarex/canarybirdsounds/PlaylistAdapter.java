/*
 * Binds each track of a Playlist to a playlist_item row and passes taps and long presses back to
 * the screen by adapter position. The playlist is shared with its owner: each bind reads the
 * current index and playback state from it, so rows change only after setPlaylist or another
 * notify call from the owner.
 */
package com.pritarex.canarybirdsounds;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track in bold while it plays or is
 * paused. A tap plays the row's track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
    public interface TrackClickListener
    {
        void onTrackPlay(int position);
    }

    public interface TrackMenuListener
    {
        void populateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * May be null, which shows an empty list.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist)
    {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Any row may differ in a new playlist, so all are rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        // Positions stay below getItemCount, so the item is not null while the playlist is
        // unchanged.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = position == playlist.getCurrentIndex()
                && playlist.playbackState != AudioService.PlaybackState.Stopped;
        // Set in both cases because holders are reused: a row once bound to the playing track
        // would otherwise keep its bold title.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        TrackHolder(View view)
        {
            super(view);
            title = (TextView)view.findViewById(R.id.title);
            description = (TextView)view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed; the listener receives it unchanged.
            clickListener.onTrackPlay(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // The menu uses the row's position at the time of the long press, not the position it
            // was bound with.
            menuListener.populateTrackMenu(menu, getAdapterPosition());
        }
    }
}
