/*
 * Shows a Playlist in a RecyclerView, one row per item with its title and description, and marks
 * the current index with a play sign and the activated state. Taps and long presses are passed on
 * as the row's adapter position to the listeners given at construction.
 */
package com.pridetia.germanyradio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items as rows, the current one marked; a tap plays a row, a long press opens its
 * context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final TrackMenuListener trackMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, TrackMenuListener trackMenuListener,
			Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.trackMenuListener = trackMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * Every row is redrawn, since the old and new lists are not compared.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		// A null playlist counts as empty, so no rows are shown.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// isCurrentIndex is false for -1, so a playlist with nothing selected marks no row.
		boolean current = playlist.isCurrentIndex(position);
		// The current row gets a play sign before its title, so the title "News" is shown as "▶
		// News".
		holder.title.setText(current ? "\u25B6 " + item.title : item.title);
		holder.description.setText(item.description);
		// The state is set on every bind, so a recycled row never keeps an old row's mark.
		holder.itemView.setActivated(current);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be -1 while the list is changing, and it is passed on
			// unchecked, so listeners must reject negative positions.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The position is taken when the menu opens, so it belongs to the row that was
			// long-pressed.
			trackMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
