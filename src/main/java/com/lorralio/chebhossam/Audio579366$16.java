package com.lorralio.chebhossam;

/**
 * Forwards track data for one item to the activity; on error it only records the URL.
 */
final class Audio579366$16 implements PlaylistTask.PlaylistListener {
   final Audio579366 audio;
   final AudioItem item;

   Audio579366$16(final Audio579366 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override public final void onTrackData(final TrackData info) {
      Audio579366.access$3300(this.audio, this.item, info);
   }

   @Override public final void onError(String url, int error) {
      // the URL is only kept for these two error codes
      if (error == -3 || error == -1) this.audio.trackInfoErrorUrl = url;
   }
}
