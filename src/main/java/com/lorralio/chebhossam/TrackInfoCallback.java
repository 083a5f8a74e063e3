/*
 * Receives a track's tags as a TrackTags object once they are loaded.
 */
package com.lorralio.chebhossam;

interface TrackInfoCallback {
   void onTagsLoaded(TrackTags tags);
}
