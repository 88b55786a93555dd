/*
 * Binds each row to the track at its position in the current playlist and passes taps and
 * context-menu requests, with the row's position, to the two listeners given at construction.
 * setPlaylist swaps the list and redraws every row, and the row count is 0 while no playlist is
 * set. Only the current track's row shows a state icon, and that icon comes from the playlist's
 * playerState.
 */
package com.Selbetor.Selbetor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a row layout with row_title, row_description and row_state. A tap
 * plays the row; a long press opens the context menu that the screen fills. The state icon shows
 * whether the row is the current track, playing or paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			title = (TextView)row.findViewById(R.id.row_title);
			description = (TextView)row.findViewById(R.id.row_description);
			state = (ImageView)row.findViewById(R.id.row_state);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read when the event happens, so a recycled row reports the
					// item it shows now; it can be RecyclerView.NO_POSITION while the adapter's
					// data is changing.
					clickListener.onItemClick(getAdapterPosition());
				}
			});
			row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
					menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
				}
			});
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int layoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int layoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.layoutRes = layoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(layoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Only the current row takes the player state, so every other row falls through to no
		// icon; Preparing shows the same icon as Playing.
		AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
		if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
			holder.state.setImageResource(R.drawable.ic_play);
		} else if (state == AudioService.PlaybackState.Paused) {
			holder.state.setImageResource(R.drawable.ic_pause);
		} else {
			// Clears the icon explicitly because holders are reused and would otherwise keep the
			// icon of the row they showed before.
			holder.state.setImageDrawable(null);
		}
	}
}
