package com.lorralio.chebhossam;

/**
 * The activity's handle on its running track-info task (PlaylistTask, CacheTask or
 * TrackInfoTask), kept so the task can be cancelled. AsyncTask's own cancel(boolean) implements it.
 */
interface PlaylistItemStatus {
   boolean cancel(boolean mayInterruptIfRunning);
}
