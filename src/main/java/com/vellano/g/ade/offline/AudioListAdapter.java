package com.vellano.g.ade.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows (title and description). A tap goes to the screen's
 * onTrackClick; a long press opens the row's context menu, which the screen fills and this adapter
 * completes with the offline-cache and playback entries. Each entry carries its action as the
 * group id and the row as the item id.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public interface ItemClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int row);
    }

    public AudioListAdapter(final Context context, final ItemClickListener clickListener,
            final ContextMenuListener menuListener, final Playlist playlist, final int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the row, or null when there is no playlist or no such row.
     */
    public Object getItem(final int position) {
        return (this.playlist != null) ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (this.playlist != null) ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new RowHolder(LayoutInflater.from(this.context).inflate(this.rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }

    /**
     * Groups 11 Download and play, 12 Download, 13 Cancel download, 19 Delete download and
     * 18 Mark as played are offered only for tracks that can be cached; 14 Play, 16 Pause and
     * 17 Stop for every track.
     */
    private void addPlayerItems(final ContextMenu menu, final int row) {
        final AudioItem item = (AudioItem) getItem(row);
        if (item == null) {
            return;
        }
        if (item.canCache()) {
            menu.add(11, row, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, row, 0, R.string.audio_context_menu_download);
            menu.add(13, row, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, row, 0, R.string.audio_context_menu_delete_download);
            menu.add(18, row, 0, R.string.audio_context_menu_mark_played);
        }
        menu.add(14, row, 0, R.string.audio_context_menu_play);
        menu.add(16, row, 0, R.string.audio_context_menu_pause);
        menu.add(17, row, 0, R.string.audio_context_menu_stop);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(final View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.title);
            this.description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            AudioListAdapter.this.clickListener.onTrackClick(getAdapterPosition());
        }

        /**
         * The selected entry reaches the activity's onContextItemSelected.
         */
        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                final ContextMenu.ContextMenuInfo menuInfo) {
            final int row = getAdapterPosition();
            AudioListAdapter.this.menuListener.onCreateTrackContextMenu(menu, row);
            addPlayerItems(menu, row);
        }
    }
}
