/*
 * Binds a shared Playlist to a RecyclerView: one row per track, with only the current row in bold
 * and showing the playlist's playbackState. Rows pass taps and context-menu requests to the two
 * listeners by adapter position. setPlaylist() swaps the list and redraws every row, and the
 * shared addCacheActions() helper fills a row's menu from its offline-cache state. The adapter
 * only reads the playlist; anything that changes the current index or state must trigger a redraw
 * for it to show.
 */
package com.mivorio.dev546104.app1025535;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title and description, the current track marked with
 * its playback state. A tap goes to the ItemClickListener, a long press opens the row's context
 * menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Adds the offline cache's actions (the groups 11-19 that the screens handle) to a row's
     * context menu, for a track that can be cached while caching is on, by its cache state:
     * play or delete the cached copy, cancel a download under way, or download (and play).
     */
    public static void addCacheActions(ContextMenu menu, int position, AudioItem item, AudioCacheService cacheService) {
        // No cache actions for a null item, a track that cannot be cached, or while caching is
        // off.
        if (item == null || !item.isCacheable() || !CachePrefs.isCacheEnabled()) {
            return;
        }
        // With no cache service bound, the menu is built from CacheItem.empty() instead of a real
        // lookup.
        CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.url) : CacheItem.empty();
        if (cacheItem.cached) {
            // The row position is the menu item id, so the screen handling the selection can find
            // the track again.
            menu.add(15, position, 0, R.string.audio_context_menu_play_cached);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
        } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    /**
     * Redraws every row, because old and new lists cannot be compared row by row here.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Reports 0 rows for a null playlist, so onBindViewHolder is never called without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Rows are recycled, so each bind sets the typeface and the state view for both cases
        // rather than only for the current row.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.state.setText(current ? playlist.playbackState.name() : "");
        // GONE rather than INVISIBLE, so other rows take no space for the state text.
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // A row being removed or not yet laid out reports NO_POSITION and is ignored. The
            // click listener must not be null.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // Same check as onClick; the menu listener must not be null.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                menuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
