/*
 * Holds the seven figures parsed from a Shoutcast status page; every field is final, so an
 * instance never changes once built.
 */
package com.lorralio.chebhossam;

/**
 * The figures of a Shoutcast server's status page. empty() stands for "no data" and is compared
 * by identity.
 */
final class TrackData {
   /**
    * The one instance empty() returns; since "no data" is tested by identity, another all-zero
    * TrackData does not count as empty.
    */
   private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

   final int currentListeners;
   final int serverStatus;
   final int peakListeners;
   final int maxListeners;
   final int uniqueListeners;
   final int bitrate;
   /**
    * May hold commas, as the title is the seventh and last split field.
    */
   private final String songTitle;

   TrackData(final int currentListeners, final int serverStatus, final int peakListeners, final int maxListeners,
         final int uniqueListeners, final int bitrate, final String songTitle) {
      this.currentListeners = currentListeners;
      this.serverStatus = serverStatus;
      this.peakListeners = peakListeners;
      this.maxListeners = maxListeners;
      this.uniqueListeners = uniqueListeners;
      this.bitrate = bitrate;
      this.songTitle = songTitle;
   }

   static TrackData empty() {
      return EMPTY;
   }

   String getSongTitle() {
      return songTitle;
   }
}
