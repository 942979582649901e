/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates a row, and its ViewHolder
 * registers itself as that row's click and context-menu listener. onBindViewHolder reads the item
 * at the row's position and asks the playlist whether that position is the current one. Taps and
 * long presses go to the two listener interfaces with the row's adapter position, so the owner
 * decides what playing a track or building a menu means. setPlaylist swaps the data and redraws
 * every row.
 */
package com.mellatia.khoirumam;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: each track's title and description, the current track in bold. A tap plays
 * the track; a long press opens the row's context menu, which the context menu listener builds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	/**
	 * Called with the adapter position of the row that was tapped.
	 */
	public interface PlaylistItemListener {
		void playItem(int index);
	}

	/**
	 * Fills the menu the platform is about to show for a long-pressed row, given that row's
	 * adapter position.
	 */
	public interface PlaylistContextMenuListener {
		void buildContextMenu(ContextMenu contextMenu, int index);
	}

	/**
	 * May be null; getItemCount then reports zero rows, so RecyclerView never asks
	 * onBindViewHolder for a row from a null playlist.
	 */
	Playlist playlist;
	private final LayoutInflater inflater;
	private final PlaylistItemListener itemListener;
	private final PlaylistContextMenuListener contextMenuListener;

	public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
			PlaylistContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.itemListener = itemListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full refresh, because the new list may differ in length, in its items and in its
		// current index.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist shows as an empty list rather than failing.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself; passing the parent
		// still lets the row's layout parameters apply.
		return new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);

		holder.title.setText(item.title);
		// A null typeface keeps the view's font family and changes only the style, so exactly one
		// row, the current one, is bold.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// The activated state lets state-list drawables on the row mark the current track as well
		// as the bold title.
		holder.itemView.setActivated(current);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;

		ViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.title);
			description = itemView.findViewById(R.id.description);
			// Registered once per inflated view; a recycled row keeps this holder as its listener
			// and is only rebound, not rewired.
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition reflects pending adapter updates, and it is
			// RecyclerView.NO_POSITION (-1) while a row is being removed; the value is passed on
			// as it is.
			itemListener.playItem(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.buildContextMenu(menu, getAdapterPosition());
		}
	}
}
