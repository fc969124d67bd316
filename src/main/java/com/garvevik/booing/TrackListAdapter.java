/*
 * Binds a Playlist to a RecyclerView with one row per track, each showing the track's title. Taps
 * and long-presses go back to the two listeners given at construction, with the row's adapter
 * position as the track index. A row is activated when its position is the playlist's current
 * index. setPlaylist swaps the data and redraws every row, and a null playlist gives an empty
 * list.
 */
package com.garvevik.booing;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, a row per track with its title; the current track's row is activated.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

  /** Told of a tap on a track. */
  public interface TrackSelectListener {
    void onTrackSelected(int trackIndex);
  }

  /** Fills the context menu of a long-pressed track. */
  public interface TrackMenuListener {
    void onCreateTrackMenu(ContextMenu menu, int trackIndex);
  }

  private final LayoutInflater inflater;
  private final TrackSelectListener selectListener;
  private final TrackMenuListener menuListener;
  private Playlist playlist;

  public TrackListAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener,
                          Playlist playlist) {
    this.inflater = LayoutInflater.from(context);
    this.selectListener = selectListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /**
   * Returns null instead of failing when no playlist is set.
   */
  public Object getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
  }

  @Override
  public void onBindViewHolder(TrackViewHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    // A null item shows an empty title.
    holder.title.setText(item != null ? item.title : "");
    holder.itemView.setActivated(playlist.isCurrentIndex(position));
  }

  class TrackViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener, View.OnCreateContextMenuListener {

    final TextView title;

    TrackViewHolder(View view) {
      super(view);
      title = (TextView)view.findViewById(R.id.track_row_title);
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // The position is read at tap time, so it follows rows moved since binding. While a change
      // is pending it can be RecyclerView.NO_POSITION (-1), and the listener gets that value as
      // is.
      selectListener.onTrackSelected(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
      // Follows the same position rule as onClick, so the menu is filled for the row's current
      // index.
      menuListener.onCreateTrackMenu(menu, getAdapterPosition());
    }
  }
}
