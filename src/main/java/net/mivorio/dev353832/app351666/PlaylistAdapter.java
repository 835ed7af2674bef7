/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller chooses, so several
 * screens can share it with their own row design. The playlist may be null, which reads as an
 * empty list, and setPlaylist swaps it and redraws every row. Taps and context menus go through
 * listeners set up once per holder. Each row's icon comes from the playlist's current index and
 * player state.
 */
package net.mivorio.dev353832.app351666;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows the track's title and description, and the current
 * track shows whether it plays or is paused. A tap and a row's context menu go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the row's three views once, so binding only sets their content; the row layout must
     * contain all three ids.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView playState;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            playState = row.findViewById(R.id.row_play_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; null means no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null when no playlist is set, so callers must allow for null.
     */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not captured at creation, because the
                // holder is reused for other rows as the list scrolls.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // A long press opens this menu; the screen fills it for the row's position.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // A null item clears both texts, so a recycled row shows none of its former track.
        AudioItem item = playlist.getItem(position);
        holder.title.setText((item != null) ? item.title : null);
        holder.description.setText((item != null) ? item.description : null);
        // Only the current track shows a state: the play sign while it plays, the pause sign while
        // it is paused.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlaybackState.Stopped;
        // Preparing also shows the play sign, so the row shows it before buffering ends.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.playState.setImageResource(R.drawable.ic_play_black_24dp);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.playState.setImageResource(R.drawable.ic_pause_black_24dp);
        } else {
            // Clearing the image matters for recycled rows, which would otherwise keep the sign of
            // the track they showed before.
            holder.playState.setImageDrawable(null);
        }
    }
}
