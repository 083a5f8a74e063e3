package com.lorralio.chebhossam;

final class Audio579366$17 implements TrackInfoCallback {
   final Audio579366 audio;
   final AudioItem item;

   Audio579366$17(final Audio579366 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Dialog 3 is removed before dialog 2 is shown. Without tags, album, artist and year are blank;
    * the comment is always blank and the description always comes from the item.
    */
   @Override public final void onTagsLoaded(TrackTags tags) {
      this.audio.removeDialog(3);
      Audio579366.access$5300(this.audio);
      this.audio.trackTitle = this.item.title;
      if (tags != null) {
         this.audio.trackAlbum = tags.album;
         this.audio.trackArtist = tags.artist;
         this.audio.trackYear = tags.year;
      } else {
         this.audio.trackAlbum = "";
         this.audio.trackArtist = "";
         this.audio.trackYear = "";
      }
      this.audio.trackComment = "";
      this.audio.trackDescription = this.item.description;
      Audio579366.access$5100(this.audio);
      this.audio.showTrackInfo = true;
      Audio579366.access$5500(this.audio);
      this.audio.showDialog(2);
   }
}
