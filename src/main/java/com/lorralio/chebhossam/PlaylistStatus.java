package com.lorralio.chebhossam;

/**
 * What Audio579366_PlaylistManager is doing or last did. Its name is kept in shared preferences
 * and sent in broadcasts, so the names must not change.
 */
public enum PlaylistStatus {
   UNKNOWN,
   LOADING,
   EXPANDING,
   SAVING,
   // loaded, and young enough to use
   FRESH,
   // found, but older than the allowed age
   STALE,
   NOT_FOUND,
   SAVED,
   EXPANDED,
   ERROR_LOADING,
   ERROR_SAVING,
   ERROR_EXPANDING,
   CANCELLED_LOADING,
   CANCELLED_EXPANDING
}
