/*
 * Robolectric tests for the playlist manager service, which saves the current playlist to a
 * private file and loads it back. Each request goes through handle(): it builds the service with
 * the intent, calls onHandleIntent directly, drains the main looper and expects exactly one local
 * broadcast, caught by the receiver registered in listen(). The current playlist is static state
 * on the manager: it is set before a save, read after a load and cleared after each test. Load
 * outcomes are checked through the broadcast action, its status extra and readStatus.
 */
package com.lorralio.chebhossam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
   /**
    * Action and broadcast names are this prefix plus "action." or "broadcast." and a name.
    */
   private static final String PREFIX = "com.lorralio.chebhossam.Audio579366.PlaylistManager.";
   /**
    * Save, load and write() all use this one name in the app's private files.
    */
   private static final String FILE = "Audio579366_playlist.json";
   /**
    * Filled by the receiver on the main looper; handle() clears it before each request.
    */
   private final List<Intent> broadcasts = new ArrayList<>();
   private Application app;

   @Before public void listen() throws Exception {
      app = RuntimeEnvironment.getApplication();
      // The support library's singleton outlives each test, with the receivers of earlier tests'
      // activities, which would change the loaded playlist.
      final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      // Setting the static field to null makes the next getInstance call create a new manager with
      // no receivers.
      instance.set(null, null);
      final IntentFilter filter = new IntentFilter();
      // An intent's categories must all be in the filter, so this lets broadcasts that carry
      // CATEGORY_DEFAULT match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // All four outcomes are caught, so the count in handle() sees whichever one the manager
      // sends.
      for (final String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
         filter.addAction(PREFIX + "broadcast." + b);
      }
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
         }
      }, filter);
   }

   @After public void forget() {
      // The playlist is static, so without this one test's playlist would still be current in the
      // next.
      Audio579366_PlaylistManager.setCurrentPlaylist(null);
   }

   /**
    * Runs one intent through a new manager as the system would, returning its broadcast.
    */
   private Intent handle(final Intent intent) {
      broadcasts.clear();
      // create() runs only onCreate; onHandleIntent is then called directly, so the work runs on
      // the test thread.
      final Audio579366_PlaylistManager manager = Robolectric.buildService(Audio579366_PlaylistManager.class, intent).create().get();
      manager.onHandleIntent(intent);
      // Local broadcasts are delivered through the main looper, so this idle is what fills
      // broadcasts.
      shadowOf(Looper.getMainLooper()).idle();
      // A missing answer or a second one fails here.
      assertEquals(1, broadcasts.size());
      return broadcasts.get(0);
   }

   private Intent load(final Long maxAge) {
      final Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio579366_PlaylistManager.class);
      intent.putExtra(Audio579366_PlaylistManager.EXTRA_FILENAME, FILE);
      // 0L turns the age limit off, as the stale case shows; with no extra the manager's default
      // limit applies.
      if (maxAge != null) intent.putExtra(Audio579366_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge.longValue());
      return handle(intent);
   }

   @Test public void savedPlaylistLoadsBackFresh() {
      final Playlist saved = PlaylistTest.build(4, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
      // An album on one item checks that fields set after building survive the round trip.
      saved.items.get(2).album = "Album";
      saved.setCurrentIndex(1);
      Audio579366_PlaylistManager.setCurrentPlaylist(saved);
      final Intent save = new Intent(PREFIX + "action.SAVE", null, app, Audio579366_PlaylistManager.class);
      save.putExtra(Audio579366_PlaylistManager.EXTRA_FILENAME, FILE);
      assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(save).getAction());

      // Cleared so that getCurrentPlaylist can only return the playlist read from the file.
      Audio579366_PlaylistManager.setCurrentPlaylist(null);
      final Intent loaded = load(null);
      assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
      assertEquals("Audio579366/test", loaded.getStringExtra(Audio579366_PlaylistManager.EXTRA_PLAYLIST_ID));
      // readStatus, given only the context, reports the outcome of the last load.
      assertEquals(PlaylistStatus.FRESH, Audio579366_PlaylistManager.readStatus(app));
      final Playlist p = Audio579366_PlaylistManager.getCurrentPlaylist();
      assertEquals(saved.items, p.items);
      assertEquals(saved.shuffleOrder, p.shuffleOrder);
      assertEquals(1, p.getCurrentIndex());
      assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
      // Source and folder come back too; the folder equals the part of the id before the slash.
      assertEquals(Playlist.Builder.Source.RESOURCES, p.source);
      assertEquals("Audio579366", p.folder);
   }

   @Test public void missingOldAndDamagedFilesAreNotLoaded() throws Exception {
      // With no file written yet, the load reports NOT_FOUND.
      assertEquals(PlaylistStatus.NOT_FOUND.name(), load(0L).getStringExtra(Audio579366_PlaylistManager.EXTRA_STATUS));

      // two days old: past the default limit of one day, fine without a limit
      write("{\"id\":\"Audio579366/test\",\"savedAt\":" + (System.currentTimeMillis() - 2 * 86400000L) + "}");
      final Intent stale = load(null);
      assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
      assertEquals(PlaylistStatus.STALE.name(), stale.getStringExtra(Audio579366_PlaylistManager.EXTRA_STATUS));
      // The same two-field file loads when 0L is passed, so no items are needed for a successful
      // load.
      assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load(0L).getAction());

      // The JSON is cut off before its closing brace, which gives ERROR_LOADING rather than
      // NOT_FOUND.
      write("{\"id\":\"Audio579366/test\",\"savedAt\":12");
      assertEquals(PlaylistStatus.ERROR_LOADING.name(), load(0L).getStringExtra(Audio579366_PlaylistManager.EXTRA_STATUS));
   }

   private void write(final String json) throws Exception {
      // MODE_PRIVATE replaces the file's whole content from earlier steps.
      try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
         out.write(json.getBytes(StandardCharsets.UTF_8));
      }
   }
}
