package com.lorralio.chebhossam;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file with MediaMetadataRetriever and answers the listener on
 * the main thread: onMetadata with the title, album, artist and year, or onError when the file
 * cannot be read.
 */
final class TrackInfoTask extends AsyncTask<String, Void, String[]> implements PlaylistItemStatus {
   private final TrackMetadataListener listener;

   TrackInfoTask(final TrackMetadataListener listener) {
      this.listener = listener;
   }

   @Override
   protected String[] doInBackground(final String... url) {
      final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // a network source needs the overload with request headers
         retriever.setDataSource(url[0], new HashMap<String, String>());
         return readTags(retriever);
      } catch (final RuntimeException e) {
         e.printStackTrace();
         return null;
      } finally {
         release(retriever);
      }
   }

   @Override
   protected void onPostExecute(final String[] tags) {
      answer(listener, tags);
   }

   /**
    * title, album, artist and year of the retriever's source
    */
   static String[] readTags(final MediaMetadataRetriever retriever) {
      return new String[] {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
   }

   static void release(final MediaMetadataRetriever retriever) {
      try {
         retriever.release();
      } catch (final Exception e) {
         e.printStackTrace();
      }
   }

   static void answer(final TrackMetadataListener listener, final String[] tags) {
      if (listener != null) {
         if (tags != null) {
            listener.onMetadata(tags[0], tags[1], tags[2], tags[3]);
         } else {
            listener.onError();
         }
      }
   }
}
