/*
 * Shows a Playlist in a RecyclerView, one inflated row per track. Binding reads each row's title
 * and description by position and highlights the row at the playlist's current index. Taps and
 * long presses pass the row's current adapter position to the listeners given at construction.
 * setPlaylist swaps the list and rebinds every row, and a null playlist shows no rows.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track, its title and description, the current track marked. A tap plays the row, a
 * long press opens its context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	interface ItemClickListener
	{
		void onItemClick(int index);
	}

	interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int currentColor;
	Playlist playlist;

	PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist)
	{
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		// The highlight colour is read once, here, and reused for every bind.
		currentColor = context.getResources().getColor(R.color.current_row);
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The whole data set is reported changed because the new playlist may differ in every row
		// and in its length.
		notifyDataSetChanged();
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			// Registering for the context menu is what makes a long press on the row open it.
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// The position is read at tap time, so it reflects the row's place now rather than
			// when it was bound.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		// Both states are set on every bind because holders are recycled. Colour 0 is transparent
		// and clears a highlight left from an earlier current row.
		holder.itemView.setBackgroundColor(current ? currentColor : 0);
	}

	@Override
	public int getItemCount()
	{
		// A null playlist counts as empty, so the adapter can exist before a playlist is loaded.
		return playlist == null ? 0 : playlist.size();
	}
}
