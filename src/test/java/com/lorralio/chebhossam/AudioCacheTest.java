/*
 * Drives AudioCacheService, and the FileDownloader work it starts, against an HttpServer on a
 * loopback port. For each path the server sends one fixed 40000-byte body, a 404, an HTML-typed
 * body, or a body held after its first half. Each test starts from cleared process-wide cache
 * maps, a fresh AppHost and a local receiver that logs every cache and download broadcast in
 * order; statuses and received read results back from that log. Menu tests start the Audio579366
 * activity and pick context actions by group id and track index, and tearDown frees any held
 * response before stopping the server.
 */
package com.lorralio.chebhossam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio cache's jobs as the app joins them, with files served on 127.0.0.1: downloads through
 * AudioCacheService and FileDownloader, the track menu's download-and-play, cancel, progress reset
 * and delete, the cache files, then the map's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of FileDownloader's broadcast actions. Its PROGRESS action is added to the same
     * filter as the cache service's actions in setUp.
     */
    private static final String DL = "com.lorralio.chebhossam.FileDownloader.broadcast.";
    /**
     * Filled from a fixed seed in setUp, so every run serves and compares the same bytes. The
     * handler sends it in two parts of 20000 bytes each.
     */
    private final byte[] song = new byte[40000];
    /**
     * Holds a /slow.mp3 response after its first half until a test counts it down or ten seconds
     * pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every local broadcast the receiver gets, in arrival order. The receiver and the tests touch
     * it from the main looper.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private AppHost host;
    private AudioCacheService cache;

    @Before public void setUp() throws Exception {
        // Seed 7 gives the same 40000 bytes on every run, so the file read back can be compared
        // byte for byte.
        new Random(7).nextBytes(song);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the cache maps are kept process-wide: start without those of other tests' services
        for (String name : new String[] {"audio_cache.dat", "Audio579366_cache.dat", "first.dat", "second.dat", "trip.dat"})
            AudioCacheService.registerCacheMap(name, null);
        // Port 0 lets the system choose a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                // A 404 with length -1 sends no body, so the download fails on the status code
                // alone.
                if (path.equals("/gone.mp3")) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                // /page.mp3 sends the same audio bytes but labels them as HTML, so a refusal of
                // that download can only come from the content type.
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full 40000 is announced as the content length even for the slow path. This
                // is how a progress broadcast can carry the total before the body has ended.
                exchange.sendResponseHeaders(200, song.length);
                out.write(song, 0, 20000);
                out.flush();
                // For /slow.mp3 the first 20000 bytes are flushed before the wait, so a partial
                // file exists on disk while the download is still open.
                if (path.equals("/slow.mp3"))
                    release.await(10, TimeUnit.SECONDS);
                out.write(song, 20000, song.length - 20000);
            } catch (Exception e) {
                // the client went away (a cancelled download)
            }
        });
        server.start();
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        // A single filter carries the progress action and the five cache actions. An action left
        // out here never reaches broadcasts, and the tests reading it would see an empty list.
        final IntentFilter filter = new IntentFilter(DL + "PROGRESS");
        for (String action : new String[] {AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR})
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After public void tearDown() {
        // Counting down first frees any handler still blocked on /slow.mp3, so it does not sit out
        // its ten-second wait after the test.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        cache.onDestroy();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns the EXTRA_STATUS of each status-change broadcast for this uri, in the order
     * received. A finished download gives QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String uri) {
        final List<String> result = new ArrayList<>();
        for (Intent b : broadcasts)
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(b.getAction()) && uri.equals(b.getStringExtra(AudioCacheService.EXTRA_FILE)))
                result.add(b.getStringExtra(AudioCacheService.EXTRA_STATUS));
        return result;
    }

    private List<Intent> received(String action) {
        final List<Intent> result = new ArrayList<>();
        for (Intent b : broadcasts)
            if (action.equals(b.getAction()))
                result.add(b);
        return result;
    }

    /**
     * Polls at most 500 times with 20 ms sleeps, about ten seconds. After each sleep it runs the
     * main looper, so callbacks posted from background threads are delivered. If the condition
     * still fails at the end, the final assert fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Audio579366 startActivity() {
        final Audio579366 activity = Robolectric.buildActivity(Audio579366.class).setup().get();
        host.settle();
        return activity;
    }

    private static Playlist playlist(Audio579366 activity) {
        // Reaches the playlist through the adapter on the activity's recycler, the one whose rows
        // the activity shows.
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** Makes the activity's track a remote file served here. */
    private AudioItem remote(Audio579366 activity, int track, String path) {
        final AudioItem item = playlist(activity).getItem(track);
        item.type = AudioItem.Type.FILE;
        item.uri = url(path);
        return item;
    }

    private static boolean select(Audio579366 activity, int group, int track) {
        // The item id carries the track index and the group id picks the action. In these tests 11
        // is download-and-play, 12 download, 13 cancel, 18 reset progress and 19 delete. The
        // return is whatever onContextItemSelected reports.
        final RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return activity.onContextItemSelected(item);
    }

    @Test public void downloadStoresTheFileAndMarksItCached() throws Exception {
        final String uri = url("/music/song.mp3");
        // Once the download is accepted, host.settle() lets it run to its end, so the statuses
        // below already include DOWNLOADED.
        assertTrue(cache.startDownload(uri));
        host.settle();

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        final File file = new File(cache.getFilePath(uri));
        // The stored name is the URL's last path segment, song.mp3, placed in the cache map's
        // folder.
        assertEquals(new File(cache.cacheMap.getFolder(), "song.mp3"), file);
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        // Only the first progress broadcast is read. It already holds the 40000 total taken from
        // the content length.
        final Intent progress = received(DL + "PROGRESS").get(0);
        assertEquals(song.length, progress.getLongExtra("com.lorralio.chebhossam.extra.TOTAL_BYTES", 0));
        assertEquals(uri, received(AudioCacheService.BROADCAST_DOWNLOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test public void htmlAndHttpErrorsAreRefusedAndLeaveNoFile() {
        final String page = url("/page.mp3");
        final String gone = url("/gone.mp3");
        // Both downloads are started before settling, and the errors below are expected in this
        // order.
        cache.startDownload(page);
        cache.startDownload(gone);
        host.settle();

        for (String uri : new String[] {page, gone}) {
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        final List<Intent> errors = received(AudioCacheService.BROADCAST_ERROR);
        assertEquals(2, errors.size());
        // The HTML refusal names the content type it got, and the failed request names its 404
        // status.
        assertTrue(errors.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
    }

    @Test public void downloadAndPlayFromTheMenuPlaysTheCachedFile() throws Exception {
        final Audio579366 activity = startActivity();
        final AudioItem item = remote(activity, 1, "/song.mp3");
        // Group 11 on track 1 is download-and-play for the remote item just set up.
        select(activity, 11, 1);
        // the player finds the downloaded file by the path the cache chose
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(item.uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.settle();

        assertTrue(cache.isCached(item.uri));
        // PLAYING comes only after DOWNLOADED, so playback waited for the file instead of
        // streaming the URL.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "PLAYING"), statuses(item.uri));
        assertEquals(item, host.service(AudioService.class).getCurrentItem());
    }

    @Test public void downloadAndPlayOnACachedTrackPlaysTheFileAndLeavesNoNotification() {
        final List<DataSource> sources = new ArrayList<>();
        // Records every data source the player opens, so the last entry shows what the second menu
        // action played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        final Audio579366 activity = startActivity();
        final AudioItem item = remote(activity, 1, "/song.mp3");
        // Group 12 only downloads. Group 11 on the same track, now cached, then has to play the
        // stored file.
        assertTrue(select(activity, 12, 1));
        host.settle();
        assertTrue(cache.isCached(item.uri));

        assertTrue(select(activity, 11, 1));
        host.settle();
        assertEquals(DataSource.toDataSource(cache.getFilePath(item.uri)), sources.get(sources.size() - 1));
        assertEquals(item, host.service(AudioService.class).getCurrentItem());
        // No foreground notification from the cache service shows that playing a cached track
        // started no download.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test public void cancelFromTheMenuStopsTheRunningDownload() throws Exception {
        final Audio579366 activity = startActivity();
        final AudioItem item = remote(activity, 0, "/slow.mp3");
        assertTrue(select(activity, 12, 0));
        // The download request is taken from the started-service queue and FileDownloader is
        // driven by hand, so the test decides when each of its commands runs.
        final Intent download = shadowOf(host.app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onStartCommand(download, 0, 1);
        // The first 20000 bytes arrive while the server holds the rest, so the partial file exists
        // while the transfer is open.
        waitFor(() -> !received(DL + "PROGRESS").isEmpty());
        final File partial = new File(cache.getFilePath(item.uri));
        assertTrue(partial.exists());

        assertTrue(select(activity, 13, 0));
        // Group 13 sends its cancel as another service start. Giving that intent to the same
        // downloader, with start id 2, is what stops the running transfer.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Releasing the held response lets the server finish or fail its write. The item must
        // still end as CANCELLED, with its partial file gone and no DOWNLOADED broadcast.
        release.countDown();
        waitFor(() -> cache.getItem(item.uri).status == CacheItem.Status.CANCELLED);
        downloader.onDestroy();

        assertFalse(partial.exists());
        assertFalse(cache.isCached(item.uri));
        assertTrue(received(AudioCacheService.BROADCAST_DOWNLOADED).isEmpty());
    }

    @Test public void resetProgressFromTheMenu() {
        final Audio579366 activity = startActivity();
        final String uri = playlist(activity).getUri(2);
        // A saved position of 5000 gives group 18 something to clear back to 0.
        cache.updateProgress(uri, 5000);

        assertTrue(select(activity, 18, 2));
        assertEquals(0, cache.getItem(uri).progress);
    }

    @Test public void deleteFromTheMenuRemovesTheCachedFile() throws Exception {
        final Audio579366 activity = startActivity();
        final String uri = playlist(activity).getUri(0);
        // The file is put where the cache would place it and recorded as cached, with no download
        // involved.
        final File file = new File(cache.cacheMap.newFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), song);
        cache.cacheMap.setFilePath(uri, file.getPath());
        cache.setCached(uri, true);

        assertTrue(select(activity, 19, 0));
        // The delete finishes off the calling thread, and the item goes back to READY once the
        // file is gone.
        waitFor(() -> cache.getItem(uri).status == CacheItem.Status.READY);
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(uri, received(AudioCacheService.BROADCAST_DELETED).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // the cache file changes while the delete runs: the map that held the file is updated
        Files.write(file.toPath(), song);
        cache.setCached(uri, true);
        // The map in use when the delete starts is kept here, because setCurrentFile swaps the
        // service to second.dat's map while that delete runs.
        final AudioCacheMap held = cache.cacheMap;
        assertTrue(select(activity, 19, 0));
        cache.setCurrentFile("second.dat", false);
        waitFor(() -> !held.isCached(uri));
        assertFalse(file.exists());
        // The service's current map is now second.dat's, which never held this uri.
        assertFalse(cache.hasItem(uri));
    }

    @Test public void savedCacheLoadsBackIntoAnotherService() {
        // Work is done in trip.dat, so the saved file can be read back by name after the service
        // is gone.
        cache.setCurrentFile("trip.dat", false);
        host.settle();
        cache.setItemStatus("http://h/a.mp3", CacheItem.Status.PAUSED);
        cache.updateProgress("http://h/a.mp3", 1234);
        cache.cacheMap.setFilePath("http://h/a.mp3", "/music/a.mp3");
        cache.setCached("http://h/a.mp3", true);
        final Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class);
        // EXTRA_ONLY_IF_CHANGED asks for a save only when the map changed since the last one. The
        // four edits above make this one write.
        cache.onStartCommand(save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        // the saver writes the file, and a change comes before its answer
        final Intent saving = shadowOf(host.app).getNextStartedService();
        // AudioCacheSaver is run by hand on the intent the cache service started, and writes
        // trip.dat synchronously here.
        Robolectric.buildService(AudioCacheSaver.class, saving).create().get().onHandleIntent(saving);
        SystemClock.sleep(5);
        cache.setItemStatus("http://h/b.mp3", CacheItem.Status.STOPPED);
        host.settle();
        assertEquals("trip.dat", received(AudioCacheService.BROADCAST_SAVED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // the next conditional save writes that change
        cache.onStartCommand(save, 0, 2);
        host.settle();

        cache.onDestroy();
        // With the process-wide entry for trip.dat cleared, the fresh service cannot reuse the map
        // held in memory. It has to load what was saved to storage.
        AudioCacheService.registerCacheMap("trip.dat", null);
        final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("trip.dat", false);
        host.settle();
        final CacheItem item = fresh.getItem("http://h/a.mp3");
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertEquals(1234, item.progress);
        assertEquals("/music/a.mp3", item.path);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.STOPPED, fresh.getItem("http://h/b.mp3").status);
        fresh.onDestroy();
    }

    @Test public void activityCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        // A map with one cached entry, written under the activity's own cache file name before the
        // activity starts.
        final AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath("http://h/old.mp3", "/music/old.mp3");
        old.setCached("http://h/old.mp3", true);
        AudioCacheSaver.writeFile(host.app, "Audio579366_cache.dat", old);

        startActivity();
        // Starting the activity leaves the service on audio_cache.dat, with the old file's entry
        // merged in and its path kept.
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(cache.isCached("http://h/old.mp3"));
        assertEquals("/music/old.mp3", cache.getFilePath("http://h/old.mp3"));
        waitFor(() -> !host.app.getFileStreamPath("Audio579366_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio579366_cache.dat"));
    }

    @Test public void downloadForAnEarlierCacheFileIsRecordedThereByTheUpdater() throws Exception {
        final List<Intent> played = new ArrayList<>();
        // The PendingIntent passed to download fires test.PLAY. Counting those broadcasts shows
        // the play request went out exactly once.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("test.PLAY"));
        cache.setCurrentFile("first.dat", false);
        final String uri = url("/song.mp3");
        // The download is requested while first.dat is current. The switch to second.dat happens
        // before settle lets the download run.
        cache.download(uri, false, true, PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), 0));
        cache.setCurrentFile("second.dat", false);
        host.settle();

        // The result is looked for by reading first.dat back from storage, not in the service's
        // current map.
        final CacheItem item = AudioCacheLoader.readFile(host.app, "first.dat").getItem(uri);
        assertTrue(item.cached);
        assertArrayEquals(song, Files.readAllBytes(new File(item.path).toPath()));
        assertFalse(cache.hasItem(uri));
        assertEquals(1, played.size());
        assertEquals(uri, received(AudioCacheService.BROADCAST_DOWNLOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // one that fails after the switch ends too: nothing stays pending or in the foreground
        final String gone = url("/gone.mp3");
        // This one fails with a 404 after the switch back to first.dat, and must still leave
        // nothing downloading.
        cache.download(gone, false, false, null);
        cache.setCurrentFile("first.dat", false);
        host.settle();
        assertFalse(cache.isDownloading(gone));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test public void mergeKeepsOneCachedFileAndNewFilePathSkipsTakenNames() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The listener logs each delete the map asks for as the uri and its done flag. "u1 true"
        // means one finished delete, for u1.
        final AudioCacheMap loaded = new AudioCacheMap((fromUri, path, done) -> deleted.add(fromUri + " " + done));
        final AudioCacheMap current = new AudioCacheMap(null);
        final File folder = new File(loaded.getFolder());
        folder.mkdirs();
        final File duplicate = new File(folder, "dup.mp3");
        Files.write(duplicate.toPath(), song);
        // cached in both at different paths: the older map's file is the duplicate
        loaded.setFilePath("u1", duplicate.getPath());
        loaded.setCached("u1", true);
        current.setFilePath("u1", "/music/u1.mp3");
        current.setCached("u1", true);
        // cached only in the older map: kept
        loaded.setFilePath("u2", "/music/u2.mp3");
        loaded.setCached("u2", true);
        // The newer map's ERROR for u2 is dropped: after merge, u2 stays cached with status NONE.
        current.setStatus("u2", CacheItem.Status.ERROR);
        // only in the newer map: taken in
        current.setProgress("u3", 77);
        loaded.merge(current);
        // The duplicate is removed off the calling thread, so the test waits for the listener
        // before checking.
        waitFor(() -> !deleted.isEmpty());

        assertEquals("/music/u1.mp3", loaded.getFilePath("u1"));
        assertFalse(duplicate.exists());
        assertEquals(Arrays.asList("u1 true"), deleted);
        assertTrue(loaded.isCached("u2"));
        assertEquals(CacheItem.Status.NONE, loaded.getStatus("u2"));
        assertEquals(77, loaded.getItem("u3").progress);

        // a name on storage and a name another item waits for are taken; the item's own is not
        assertTrue(new File(folder, "song.mp3").createNewFile());
        // song-1.mp3 is reserved as the path of another item that has not written it yet.
        loaded.setFilePath("http://a/song.mp3", new File(folder, "song-1.mp3").getPath());
        // The query is dropped from the URL, song.mp3 exists on storage and song-1.mp3 is
        // reserved, so the first free name is song-2.mp3.
        assertEquals(new File(folder, "song-2.mp3").getPath(), loaded.newFilePath("http://b/x/song.mp3?v=2"));
        // The item that reserved song-1.mp3 gets its own name back rather than a new one.
        assertEquals(new File(folder, "song-1.mp3").getPath(), loaded.newFilePath("http://a/song.mp3"));
    }
}
