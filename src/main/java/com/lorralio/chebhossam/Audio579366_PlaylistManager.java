/*
 * An IntentService that runs one queued intent at a time on its worker thread. It can load a
 * playlist from an app-private file, expand the current playlist from string-array resources, or
 * save a playlist to a file. Each change of PlaylistStatus goes both to a field and to
 * SharedPreferences, so the static helpers can read it from any ContextWrapper. Results go out as
 * local broadcasts: loaded, not loaded, expanded, saved, or error. Expand and save both work on
 * the static currentPlaylist, and a successful load or expand replaces it. A cancel intent is
 * acted on in onStartCommand on the main thread, which flags the storage and expander the worker
 * is using.
 */
package com.lorralio.chebhossam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio579366_PlaylistManager extends IntentService {
   /**
    * Action names share getActionPrefix(), while the EXTRA keys use their own fixed prefix.
    */
   private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
   private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
   private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
   private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
   private static final String ACTION_ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";
   public static final String ACTION_PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
   public static final String ACTION_PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
   public static final String EXTRA_STATUS = "com.lorralio.chebhossam.PlaylistManager.extra.STATUS";
   public static final String EXTRA_FILENAME = "com.lorralio.chebhossam.PlaylistManager.extra.FILENAME";
   /**
    * A value of 0 or less accepts a saved playlist of any age; if the extra is missing,
    * onHandleIntent uses one day.
    */
   static final String EXTRA_MAX_AGE_MILLISECS = "com.lorralio.chebhossam.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = "com.lorralio.chebhossam.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.lorralio.chebhossam.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorralio.chebhossam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorralio.chebhossam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorralio.chebhossam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   static final String EXTRA_PLAYLIST_ID = "com.lorralio.chebhossam.PlaylistManager.extra.PLAYLIST_ID";
   private static final String STATUS_PREF = "STATUS";
   /**
    * Written on the worker thread but also read and cancelled from onStartCommand and onDestroy on
    * the main thread, hence volatile.
    */
   private volatile Playlist.PlaylistStorage storage;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private static Playlist currentPlaylist = null;
   /**
    * Assigned in onCreate, so it is ready before any broadcasting method runs.
    */
   private LocalBroadcastManager broadcaster;

   public Audio579366_PlaylistManager() {
      super("Audio579366_PlaylistManager");
   }

   /**
    * Reads the file into a new storage object and returns a Playlist only when it is fresh. The
    * outcomes are: FRESH, which also notifies AudioService; STALE when too old; NOT_FOUND; and
    * ERROR_LOADING. If the storage was cancelled, the status is left untouched and null is
    * returned.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
      Playlist playlist = null;
      // Put in the field before reading so that a cancel from the main thread can reach a read in
      // progress.
      this.storage = new Playlist.PlaylistStorage();
      if (this.storage != null) {
         try {
            // The clock is read before the file, so the time spent reading does not count toward
            // the age.
            final long now = System.currentTimeMillis();
            this.storage.read(this, filename);
            if (!(this.storage.isCancelled() || this.storage.state == Playlist.PlaylistStorage.State.FAILED)) {
               final long age = now - this.storage.savedAt;
               // Example: with maxAge one day (86,400,000 ms) and a file saved two days ago, age
               // 172,800,000 exceeds it, giving STALE. A savedAt in the future gives a negative
               // age, which is also STALE.
               if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                  playlist = new Playlist(this.storage, this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               } else {
                  setStatus(PlaylistStatus.STALE);
               }
            } else if (this.storage.state == Playlist.PlaylistStorage.State.FAILED) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Needs a non-null playlist and a non-empty filename; otherwise it falls through to
    * ERROR_SAVING and an error broadcast. The file is written in MODE_PRIVATE, which replaces any
    * existing content.
    */
   private void savePlaylist(final Playlist playlist, final String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         this.storage = new Playlist.PlaylistStorage(playlist);
         if (this.storage == null) return;
         try {
            // onDestroy leaves the storage state alone while the status is SAVING, so this RUNNING
            // state is not switched to CANCELLED.
            this.storage.state = Playlist.PlaylistStorage.State.RUNNING;
            DataOutputStream dos = null;
            try {
               dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
               this.storage.write(dos);
               this.storage.state = Playlist.PlaylistStorage.State.FINISHED;
            } catch (final IOException e) {
               this.storage.state = Playlist.PlaylistStorage.State.FAILED;
               // Rethrown after marking FAILED so the outer catch sends control to the
               // ERROR_SAVING lines below.
               throw e;
            } finally {
               if (dos != null) {
                  // The nested finally makes close run even if flush throws; either exception
                  // reaches the outer catch.
                  try {
                     dos.flush();
                  } finally {
                     dos.close();
                  }
               }
            }
            setStatus(PlaylistStatus.SAVED);
            final Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            this.broadcaster.sendBroadcast(i);
            // The early return skips the error status and broadcast below.
            return;
         } catch (final IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * The broadcast always carries the current status name; filename and playlist id are added only
    * when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      final Intent errorIntent = new Intent();
      errorIntent.setAction(ACTION_ERROR_BROADCAST);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcaster.sendBroadcast(errorIntent);

   }

   public static String getActionPrefix() {
      return "com.lorralio.chebhossam.Audio579366.PlaylistManager.";
   }

   /**
    * EXPANDING counts as loading too.
    */
   static boolean isLoading(final ContextWrapper cw) {
      PlaylistStatus status = readStatus(cw);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(final ContextWrapper cw) {
      return readStatus(cw) == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(final ContextWrapper cw) {
      PlaylistStatus status = readStatus(cw);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(final Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * commit() writes synchronously, so readStatus elsewhere sees the new value once this returns.
    */
   private void setStatus(final PlaylistStatus status) {
      this.status = status;
      final SharedPreferences p = getSharedPreferences("com.lorralio.chebhossam.Audio579366.PlaylistManager", MODE_PRIVATE);
      if (p != null) {
         final SharedPreferences.Editor e = p.edit();
         if (e != null) {
            e.putString(STATUS_PREF, status.name());
            e.commit();
         }
      }
   }

   /**
    * Returns UNKNOWN when no status has been stored yet.
    */
   static PlaylistStatus readStatus(final ContextWrapper cw) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences p = cw.getSharedPreferences("com.lorralio.chebhossam.Audio579366.PlaylistManager", MODE_PRIVATE);
      if (p != null && p.contains(STATUS_PREF)) {
         status = PlaylistStatus.valueOf(p.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * A max age of 0 means the loaded file is accepted whatever its age.
    */
   static Intent createLoadIntent(final Context context, final String filename) {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio579366_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   @Override public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Cancels storage or expander only while pending or running, and never storage during a save.
    */
   @Override public void onDestroy() {
      if (status != PlaylistStatus.SAVING && storage != null && (storage.state == Playlist.PlaylistStorage.State.PENDING || storage.state == Playlist.PlaylistStorage.State.RUNNING))
         storage.state = Playlist.PlaylistStorage.State.CANCELLED;
      if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.State.PENDING || this.expander.state == Playlist.PlaylistExpander.State.RUNNING))
         this.expander.cancel();
      super.onDestroy();
   }

   /**
    * Runs on the main thread right away, unlike onHandleIntent, which waits for the current job.
    * The cancel intent still goes to super, gets queued, and is ignored when it comes up.
    */
   @Override public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         // Never reset, so any later load or expand in this service instance reports as cancelled.
         this.cancelled = true;
         if (storage != null) storage.state = Playlist.PlaylistStorage.State.CANCELLED;
         if (this.expander != null) this.expander.cancel();
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to one day when the intent has no max-age extra.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
               final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
               // Cancellation is checked first, so a load that finished just as a cancel arrived
               // is still reported as CANCELLED_LOADING, though AudioService was already notified.
               if (cancelled || storage != null && storage.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  final Intent i = new Intent();
                  i.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // currentPlaylist changes only on a successful load.
                  currentPlaylist = playlist;
                  i.putExtra(EXTRA_FILENAME, filename);
                  i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcaster.sendBroadcast(i);
               } else {
                  final Intent i = new Intent();
                  i.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // Here the status is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING if the
                  // storage reported cancellation.
                  i.putExtra(EXTRA_STATUS, status.name());
                  i.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(i);
               }
            } else {
               // A null or empty filename is reported as a loading error without touching storage.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a snapshot so a concurrent setCurrentPlaylist cannot change the source during
            // expansion.
            final Playlist source = currentPlaylist;
            if (source != null) {
               final String oldPlaylistId = source.id;
               Playlist p = null;
               // Each resource id is 0 when the extra is missing.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
               final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, source.id);
               } else if (source != null) {
                  final Resources res = getResources();
                  if (res != null) {
                     // Kept in the field so onStartCommand and onDestroy can cancel it; it copies
                     // the metadata of the source.
                     this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                     if (this.expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        this.expander.description = source.description;
                        this.expander.category = source.category;
                        this.expander.author = source.author;
                        this.expander.imageUrl = source.imageUrl;
                        p = this.expander.expand(files, titles, descriptions, trackTypes).getResult();
                     }
                  }
               }
               // Cancellation takes precedence over any result the expander produced.
               if (this.expander != null && this.expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  // Uses the id captured before expanding, since currentPlaylist may have changed.
                  broadcastError(null, oldPlaylistId);
               } else if (p != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded playlist, which becomes current below.
                  AudioService.onPlaylistExpanded(p);
                  if (p != null) {
                     final Intent i = new Intent();
                     i.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                     i.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = p;
                     i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                     broadcaster.sendBroadcast(i);
                  }
                  // The save runs after the expanded broadcast, so its SAVING status replaces
                  // EXPANDED.
                  if (save) savePlaylist(p, filename);
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, oldPlaylistId);
               }
            } else {
               // No current playlist to expand.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again; with a null currentPlaylist it ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
         }
      }
   }
}
