/*
 * Gets the loaded tags for one AudioItem, fills the activity's track-info fields, then swaps
 * dialog 3 for dialog 2. Title and description always come from the item. Album, artist and year
 * come from the tags, or are empty strings when tags is null. Shoutcast text and the scroll
 * position are reset each time.
 */
package com.lorralio.chebhossam;

final class Audio579366_TagsCallback implements TrackInfoCallback {
   final Audio579366 audio;
   final AudioItem item;

   Audio579366_TagsCallback(final Audio579366 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override public final void onTagsLoaded(TrackTags tags) {
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null;
      this.audio.trackInfoTitle = this.item.title;
      if (tags != null) {
         this.audio.trackInfoAlbum = tags.album;
         this.audio.trackInfoArtist = tags.artist;
         this.audio.trackInfoYear = tags.year;
      } else {
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoYear = "";
      }
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      // Cleared only after every field is set, just before dialog 2 is shown.
      this.audio.gettingTrackInfo = null;
      this.audio.showDialog(2);
   }
}
