package com.lorralio.chebhossam;

final class Audio579366_ShowItemInfo implements Runnable {
   final Audio579366 audio;
   final AudioItem item;

   Audio579366_ShowItemInfo(final Audio579366 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Same result as a tag load with no tags: only title and description are filled. Unlike the tag
    * callback, gettingTrackInfo is cleared here before the fields are set.
    */
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null;
      this.audio.gettingTrackInfo = null;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
