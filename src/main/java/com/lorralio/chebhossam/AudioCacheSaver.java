package com.lorralio.chebhossam;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under EXTRA_FILENAME to the app's file of that
 * name and broadcasts the outcome, echoing the file name. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.lorralio.chebhossam.extra.FILENAME";

    /**
     * Set when the service is destroyed before a save starts writing; that save is then reported
     * cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)));
            map.write(out);
        } finally {
            if (out != null)
                out.close();
        }
    }

    /**
     * The notification a cache writer shows while it runs in the foreground. AudioCacheService,
     * which starts the writers, has made the "audio_cache" channel.
     */
    static Notification newSavingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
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
            startForeground(R.id.audio_cache_saver_notification, newSavingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.lorralio.chebhossam.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            if (cancelled)
                action = "com.lorralio.chebhossam.AudioCacheSaver.broadcast.CANCELLED";
            else {
                try {
                    writeFile(this, filename, map);
                    action = "com.lorralio.chebhossam.AudioCacheSaver.broadcast.SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }
}
