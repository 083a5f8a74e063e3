package com.lorralio.chebhossam;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one:
 * marks KEY cached at PATH in the map of AUDIO_CACHE_FILENAME (read from its file when no map of
 * that name is registered) and saves it. Its broadcasts carry KEY, PATH and the AUTOPLAY extras
 * it was given. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_KEY = "com.lorralio.chebhossam.extra.KEY";
    private static final String EXTRA_PATH = "com.lorralio.chebhossam.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.lorralio.chebhossam.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.lorralio.chebhossam.extra.AUTOPLAY_INTENT";

    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so from O on it must enter the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.newSavingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !"com.lorralio.chebhossam.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        String action = "com.lorralio.chebhossam.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    // a cache file not written yet starts empty
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.registerCacheMap(filename, map);
            }
            map.setFilePath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (cancelled)
                action = "com.lorralio.chebhossam.AudioCacheUpdater.broadcast.CANCELLED";
            else {
                AudioCacheSaver.writeFile(this, filename, map);
                action = "com.lorralio.chebhossam.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        broadcaster.sendBroadcast(broadcast);
    }
}
