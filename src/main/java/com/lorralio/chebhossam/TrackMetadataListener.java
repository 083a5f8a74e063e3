package com.lorralio.chebhossam;

/**
 * Answer of CacheTask and TrackInfoTask, on the main thread. Tags the file does not hold are null.
 */
interface TrackMetadataListener {
   void onMetadata(String title, String album, String artist, String year);

   void onError();
}
