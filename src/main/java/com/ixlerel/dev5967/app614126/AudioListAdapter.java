/*
 * RecyclerView adapter over a Playlist: the item count and row contents come straight from the
 * playlist. Each row's holder forwards taps and context-menu creation to the two listeners, with
 * the row's adapter position. The current track's row is activated and bold, and shows a pause or
 * play icon chosen from playlist.state, which AudioService keeps updated; other rows hide the
 * icon.
 */
package com.ixlerel.dev5967.app614126;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist. A tap plays the track; a long press opens the context
 * menu that the listener fills. The current track's row shows the player's state.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface OnTrackSelectedListener {
        void playTrackAt(int position);
    }

    public interface OnContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener trackSelectedListener;
    private final OnContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the adapter shows no rows. Replace it through setPlaylist so the
     * rows are rebound.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                            OnContextMenuListener contextMenuListener, Playlist playlist,
                            int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getTrackCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent still
        // supplies the layout params.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Every attribute is set in both branches because holders are recycled; otherwise a row
        // could keep the bold title or icon of the track it showed before.
        holder.description.setVisibility(
                item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        final boolean current = playlist.isCurrentTrack(position);
        holder.itemView.setActivated(current);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current) {
            // Only Paused shows the pause icon; Playing, Preparing and Stopped all show play.
            holder.indicator.setImageResource(playlist.state == AudioService.State.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so titles line up with the current row's; the
            // description uses GONE and gives up its space.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.audio_row_title);
            description = (TextView) itemView.findViewById(R.id.audio_row_description);
            indicator = (ImageView) itemView.findViewById(R.id.audio_row_indicator);
            itemView.setOnClickListener(this);
            // A view with this listener opens its context menu on a long press; the menu's
            // choices go to the activity's onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (trackSelectedListener != null) {
                // getAdapterPosition() is RecyclerView.NO_POSITION (-1) while the row is being
                // removed or an update is pending; listeners receive it as is.
                trackSelectedListener.playTrackAt(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.populateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
