/*
 * Mutable holder for a track's album, artist and year; unset fields stay null.
 */
package com.lorralio.chebhossam;

final class TrackTags {
   String album;
   String artist;
   String year;
}
