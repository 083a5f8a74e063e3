package com.lorralio.chebhossam;

final class Audio579366$18 implements Runnable {
   final Audio579366 audio;
   final AudioItem item;

   Audio579366$18(final Audio579366 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Same result as a tag load with no tags: only title and description are filled. Unlike the tag
    * callback, access$5500 runs here before the fields are set.
    */
   public final void run() {
      this.audio.removeDialog(3);
      Audio579366.access$5300(this.audio);
      Audio579366.access$5500(this.audio);
      this.audio.trackTitle = this.item.title;
      this.audio.trackAlbum = "";
      this.audio.trackArtist = "";
      this.audio.trackYear = "";
      this.audio.trackComment = "";
      this.audio.trackDescription = this.item.description;
      Audio579366.access$5100(this.audio);
      this.audio.showTrackInfo = true;
      this.audio.showDialog(2);
   }
}
