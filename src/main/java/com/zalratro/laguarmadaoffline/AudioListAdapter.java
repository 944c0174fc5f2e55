/*
 * Inflates one row per playlist position from the layout id it is given and fills it from the
 * Playlist at bind time. Taps and long presses pass the row's position to the two listeners the
 * owner supplies. setPlaylist swaps the list and redraws every row.
 */
package com.zalratro.laguarmadaoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description; the current track's row is
 * marked. A tap plays a track, a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

  public interface AdapterItemClickListener {
    void onItemClick(int position);
  }

  public interface AdapterContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  static class TrackHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView description;

    TrackHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      description = (TextView) row.findViewById(R.id.row_description);
    }
  }

  private final LayoutInflater inflater;
  private final AdapterItemClickListener clickListener;
  private final AdapterContextMenuListener contextMenuListener;
  private final int rowLayout;
  /**
   * May be null; the list then shows no rows.
   */
  private Playlist playlist;

  public AudioListAdapter(Context context, AdapterItemClickListener clickListener, AdapterContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /**
   * @return the track at the position, or null
   */
  public AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView adds the row itself; passing parent still gives
    // the row its layout params.
    final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The position is read when the tap happens, not when the row is bound, so a reused holder
        // reports the row it shows now. During a pending layout it can be RecyclerView.NO_POSITION
        // (-1).
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(TrackHolder holder, int position) {
    AudioItem item = getItem(position);
    // Setting null clears the text a reused row kept from its previous track.
    holder.title.setText(item != null ? item.title : null);
    holder.description.setText(item != null ? item.description : null);
    // playlist is non-null here, because a null list gives a count of 0 and no row is bound.
    holder.itemView.setActivated(position == playlist.getCurrentIndex());
  }
}
