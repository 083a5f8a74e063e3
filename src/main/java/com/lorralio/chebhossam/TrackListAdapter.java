package com.lorralio.chebhossam;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track in bold and activated. A tap
 * selects the track; a long press opens the activity's context menu for it.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
   public interface OnTrackSelectedListener {
      void onTrackSelected(int trackIndex);
   }

   public interface OnTrackContextMenuListener {
      void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
   }

   public Playlist playlist;
   private final LayoutInflater inflater;
   private final OnTrackSelectedListener selectedListener;
   private final OnTrackContextMenuListener contextMenuListener;

   public TrackListAdapter(final Context context, final OnTrackSelectedListener selectedListener, final OnTrackContextMenuListener contextMenuListener, final Playlist playlist) {
      this.inflater = LayoutInflater.from(context);
      this.selectedListener = selectedListener;
      this.contextMenuListener = contextMenuListener;
      this.playlist = playlist;
   }

   public void setPlaylist(final Playlist playlist) {
      this.playlist = playlist;
      notifyDataSetChanged();
   }

   @Override public int getItemCount() {
      return (playlist != null ? playlist.size() : 0);
   }

   @Override public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
      return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
   }

   @Override public void onBindViewHolder(final TrackViewHolder holder, final int position) {
      final AudioItem item = (playlist != null ? playlist.getItem(position) : null);
      final boolean current = playlist != null && playlist.isCurrentIndex(position);
      String title = "";
      String description = "";
      if (item != null) {
         title = item.title;
         // An untitled track shows its file name.
         if (title == null || title.length() == 0) title = AudioItem.getFilename(item.uri);
         description = (item.description != null ? item.description : "");
      }
      holder.titleView.setText(title);
      holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
      holder.descriptionView.setText(description);
      holder.descriptionView.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
      holder.itemView.setActivated(current);
   }

   final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
      final TextView titleView;
      final TextView descriptionView;

      TrackViewHolder(final View itemView) {
         super(itemView);
         titleView = (TextView) itemView.findViewById(R.id.track_row_title);
         descriptionView = (TextView) itemView.findViewById(R.id.track_row_description);
         itemView.setOnClickListener(this);
         // A view with this listener is long-clickable, and a long click that nothing else takes
         // opens the window's context menu, whose choices go to the activity's
         // onContextItemSelected.
         itemView.setOnCreateContextMenuListener(this);
      }

      @Override public void onClick(final View v) {
         final int position = getAdapterPosition();
         if (position != RecyclerView.NO_POSITION && selectedListener != null) selectedListener.onTrackSelected(position);
      }

      /**
       * The activity adds the track info, sound and share entries; the playback and download
       * entries come here. As the activity expects, an entry's group id is its action and its item
       * id the track index.
       */
      @Override public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
         final int position = getAdapterPosition();
         if (position == RecyclerView.NO_POSITION) return;
         if (contextMenuListener != null) contextMenuListener.onCreateTrackContextMenu(menu, position);
         final AudioItem item = (playlist != null ? playlist.getItem(position) : null);
         if (item == null) return;
         menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
         // The activity pauses and stops only the current track.
         if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
         }
         menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
         if (item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
         }
      }
   }
}
