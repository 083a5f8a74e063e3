/*
 * Reads a bundled asset's tags in the background and hands them to the listener. Tag reading,
 * retriever release and the reply all go through TrackInfoTask, so the answer takes the same form
 * as its own.
 */
package com.lorralio.chebhossam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as its AssetFileDescriptor, which is closed afterwards.
 * Answers like TrackInfoTask, on the main thread.
 */
final class CacheTask extends AsyncTask<AssetFileDescriptor, Void, String[]> implements PlaylistItemStatus {
   private final TrackMetadataListener listener;

   CacheTask(final TrackMetadataListener listener) {
      this.listener = listener;
   }

   @Override
   protected String[] doInBackground(final AssetFileDescriptor... fd) {
      final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // The start offset and length limit the retriever to this asset's span within the
         // descriptor's file.
         retriever.setDataSource(fd[0].getFileDescriptor(), fd[0].getStartOffset(), fd[0].getLength());
         return TrackInfoTask.readTags(retriever);
      } catch (final RuntimeException e) {
         e.printStackTrace();
         return null;
      } finally {
         TrackInfoTask.release(retriever);
         try {
            fd[0].close();
         } catch (final IOException e) {
            e.printStackTrace();
         }
      }
   }

   @Override
   protected void onPostExecute(final String[] tags) {
      TrackInfoTask.answer(listener, tags);
   }
}
