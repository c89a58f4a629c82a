/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the playlist, and treat a null
 * playlist as empty. onBindViewHolder fills one row from its track. Each RowHolder forwards its
 * row's click and context-menu creation to the two listeners, passing its current adapter
 * position.
 */
package com.velvalin.ringtonessamsung;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's list: a row per track of its playlist, in the screen's row layout, with the track's
 * title and description, the current track's title in bold. A tap on a row and its context menu
 * go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final: setPlaylist replaces it, and a null playlist shows an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener itemClickListener,
            final ContextMenuListener contextMenuListener, final Playlist playlist, final int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the adapter is not told which tracks changed or whether the
        // current index moved.
        this.notifyDataSetChanged();
    }

    public AudioItem getItem(final int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent still
        // supplies the layout params.
        return new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = this.getItem(position);
        holder.title.setText(item.title);
        // NORMAL is set explicitly because holders are reused, and a row that was once bold would
        // otherwise stay bold.
        holder.title.setTypeface(null, this.playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(final View row) {
            super(row);
            // Looked up once per holder, so each bind only sets text and style.
            this.title = row.findViewById(R.id.title);
            this.description = row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // getAdapterPosition may be RecyclerView.NO_POSITION, -1, while the list is being
            // updated; the listener receives it as it is.
            PlaylistAdapter.this.itemClickListener.onItemClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same position lookup as a tap, so the menu refers to the row's current
            // place in the playlist.
            PlaylistAdapter.this.contextMenuListener.onCreateItemContextMenu(contextMenu, this.getAdapterPosition());
        }
    }
}
