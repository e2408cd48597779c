/*
 * Binds a Playlist's items to RecyclerView rows inflated from a layout chosen by the caller. The
 * playlist's current index gets a bold title and a play or pause icon taken from the playlist's
 * playback state. Each ViewHolder passes a row tap or a context-menu build to the two listeners,
 * along with the row's adapter position. A null playlist reads as zero rows. Rows only redraw when
 * the adapter is notified, as setPlaylist does after swapping the playlist.
 */
package fr.norvivan.andalous;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** Shows a playlist's tracks; a tap plays a row, a long press opens the screen's context menu for it. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /** A row was tapped. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** The context menu of a row is being built. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Built once from the constructor's context and used by onCreateViewHolder for every row.
     */
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * The row layout must hold views with ids row_title, row_description and row_state, which
     * ViewHolder looks up and casts to TextView, TextView and ImageView.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context c, ItemClickListener click, ContextMenuListener menu, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(c);
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // Redraws all rows, since the new playlist may differ in size and in its current index.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when there is no playlist, in which case onBindViewHolder returns without touching
        // the row.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Only the current row gets a bold title, and only it can show a state icon.
        boolean current = playlist.isCurrentIndex(position);
        // Falls back to the track's uri when the title is empty.
        holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // An empty description collapses its line instead of leaving a blank gap.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // 0 means no icon: a current row whose state is Playing or Preparing gets the play arrow,
        // Paused gets the pause icon, and any other state or any non-current row gets none.
        int icon = 0;
        if (current) {
            switch (playlist.playbackState) {
                case Playing:
                case Preparing:
                    icon = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    icon = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        if (icon != 0) {
            holder.state.setImageResource(icon);
        }
        // The view is hidden rather than cleared, so a recycled holder's old icon never shows on a
        // row without one.
        holder.state.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
    }

    /** One row: the tap and the long press go to the screen with the row's position. */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the position at the time of the tap, so it follows moves
            // and removals made since binding.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
