/*
 * Binds one row per track of the current Playlist, showing its title and a playing, paused or
 * current label taken from the playlist's current index and playerState. Taps and long-presses go
 * to the two listeners with the row's position, and setPlaylist swaps the list and redraws every
 * row.
 */
package com.cyrevik.shuraim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: a row a track with its title and whether it is the current, playing or paused
 * track. A tap plays the track; a long-press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int index);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	/**
	 * Package-private and may be null, in which case getItemCount reports no rows.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
						   OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TrackViewHolder holder = new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_playlist_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time rather than captured at bind time, so it
				// stays right after rows move; it can be RecyclerView.NO_POSITION while a layout
				// change is pending.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// getItem returns null for an index outside the list, which leaves the title blank.
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText(item != null ? item.title : "");
		// 0 means no label; only the current row gets a string resource id.
		int state = 0;
		if (playlist.isCurrentIndex(position)) {
			switch (playlist.playerState) {
			case Playing:
			// Preparing shows the same label as Playing.
			case Preparing:
				state = R.string.track_state_playing;
				break;
			case Paused:
				state = R.string.track_state_paused;
				break;
			default:
				state = R.string.track_state_current;
				break;
			}
		}
		holder.stateView.setText(state != 0 ? context.getString(state) : "");
		// Marks the current row as activated so a state-aware background can set it apart.
		holder.itemView.setActivated(state != 0);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {

		final TextView titleView;
		final TextView stateView;

		TrackViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.row_title);
			stateView = itemView.findViewById(R.id.row_state);
		}
	}
}
