/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.lorralio.chebhossam;

import android.widget.Toast;

final class Audio579366_ShowInfoError implements Runnable {
   final Audio579366 audio;

   Audio579366_ShowInfoError(final Audio579366 audio) {
      this.audio = audio;
   }

   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
