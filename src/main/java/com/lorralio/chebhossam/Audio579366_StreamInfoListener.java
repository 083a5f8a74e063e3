package com.lorralio.chebhossam;

/**
 * Forwards track data for one item to the activity; on error it records the URL as lastBad7Html, so
 * the activity skips that page next time (the task then still sends TrackData.empty()).
 */
final class Audio579366_StreamInfoListener implements PlaylistTask.PlaylistListener {
   final Audio579366 audio;
   final AudioItem item;

   Audio579366_StreamInfoListener(final Audio579366 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override public final void onTrackData(final TrackData info) {
      this.audio.showTrackInfo(this.item, info);
   }

   @Override public final void onError(String url, int error) {
      // the URL is only kept for these two error codes
      if (error == -3 || error == -1) this.audio.lastBad7Html = url;
   }
}
