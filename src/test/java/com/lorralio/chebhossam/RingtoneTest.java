/*
 * Robolectric tests that choose the ringtone, notification or alarm entry of the activity's track
 * context menu and check what follows. A local HttpServer serves /song.wav and answers 404 to
 * every other path. The setup allows writing settings, grants storage, mounts storage and
 * registers a local receiver that records the service's RINGTONE_SET and ERROR answers. set()
 * selects an entry, lets the host settle, then looks up the type's default sound in the content
 * resolver and compares its path, flag column and bytes. The refusal cases check the toast text
 * and that no service was started.
 */
package com.lorralio.chebhossam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from the activity's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The service's broadcast actions are this prefix plus RINGTONE_SET or ERROR.
     */
    private static final String SERVICE = "com.lorralio.chebhossam.SetRingtoneService.";
    private final AppHost host = new AppHost();
    private final List<String> answers = new ArrayList<>();
    /**
     * The body served for /song.wav, compared with the stored file's bytes.
     */
    private final byte[] song = "RIFF downloaded song".getBytes();
    private HttpServer server;
    private Audio579366 activity;

    @Before public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path other than /song.wav, such as /missing.wav or /cached.wav, gets 404 with
            // length -1, meaning no body.
            final boolean found = exchange.getRequestURI().getPath().equals("/song.wav");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? song.length : -1);
            if (found) exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        // the device: the user allowed changing system settings and writing storage, which is mounted
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // These grants and the mounted state are what the refusal test takes back, storage among
        // them.
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only the two answers are recorded, so answers holds one entry per finished service run.
        final IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        activity = Robolectric.buildActivity(Audio579366.class).setup().get();
        host.settle();
    }

    @After public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        // The port is the free one picked when the server was created.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Chooses the menu entry, runs the service it starts and checks the sound it set. */
    private void set(int group, int index, int type, String folder, String name, byte[] sound, String flag) throws Exception {
        // The group chooses the action, judged by the calls below: 1 for ringtone, 2 for
        // notification, 3 for alarm.
        TrackInfoTest.select(activity, group, index);
        host.settle();
        // The newest answer must be a success; earlier set() calls leave their own answers before
        // it.
        assertEquals(SERVICE + "RINGTONE_SET", answers.get(answers.size() - 1));
        // The default this type now points to, as written by the service.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor row = host.app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // the MediaStore names the file after the track's, in the type's folder
            assertTrue(row.getString(0), row.getString(0).contains("/" + folder + "/" + name));
            // The flag column, for example IS_RINGTONE, must be 1.
            assertEquals(1, row.getInt(1));
            // The file at the stored path must hold exactly the source's bytes.
            assertArrayEquals(sound, Files.readAllBytes(new File(row.getString(0)).toPath()));
        }
    }

    @Test public void eachKindOfTrackBecomesTheDefaultSoundOfItsType() throws Exception {
        final byte[] asset;
        // The bundled asset of track 0, read directly to compare with what the service stores.
        try (InputStream in = host.app.getAssets().open("Audio579366/tone_a440.wav")) {
            asset = in.readAllBytes();
        }
        // a remote file the cache holds, and one that is downloaded
        final AudioItem cached = TrackInfoTest.track(activity, 1, AudioItem.Type.FILE, url("/cached.wav"));
        final File cacheFile = File.createTempFile("cached", ".wav");
        final byte[] cachedSound = "RIFF cached".getBytes();
        Files.write(cacheFile.toPath(), cachedSound);
        // The server answers /cached.wav with 404, so only this cache entry, marked as cached with
        // its file path, can supply the sound.
        final AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        map.setFilePath(cached.uri, cacheFile.getPath());
        map.setCached(cached.uri, true);
        // Track 2 points at the served /song.wav, so its sound has to be downloaded.
        TrackInfoTest.track(activity, 2, AudioItem.Type.FILE, url("/song.wav"));

        set(1, 0, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a440", asset, MediaStore.Audio.Media.IS_RINGTONE);
        set(2, 1, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "cached", cachedSound, MediaStore.Audio.Media.IS_NOTIFICATION);
        set(3, 2, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "song", song, MediaStore.Audio.Media.IS_ALARM);
    }

    @Test public void refusalsAreToldAndStartNothing() {
        // The "/;" uri with SHOUTCAST type marks a live stream, which the notification entry
        // refuses.
        TrackInfoTest.track(activity, 1, AudioItem.Type.SHOUTCAST, url("/;"));
        TrackInfoTest.select(activity, 2, 1);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // A device with no phone type refuses the ringtone entry.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        TrackInfoTest.select(activity, 1, 0);
        assertEquals("This device cannot make calls, so no ringtone can be set", ShadowToast.getTextOfLatestToast());

        // Unmounted storage refuses the alarm entry.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TrackInfoTest.select(activity, 3, 0);
        assertEquals("No storage available to set the alarm sound", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started a service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test public void failedDownloadAnswersError() {
        // /missing.wav gets 404, so the download fails.
        TrackInfoTest.track(activity, 2, AudioItem.Type.FILE, url("/missing.wav"));
        TrackInfoTest.select(activity, 3, 2);
        host.settle();
        // ERROR is the only answer, and no audio row was added to external storage.
        assertEquals(List.of(SERVICE + "ERROR"), answers);
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
