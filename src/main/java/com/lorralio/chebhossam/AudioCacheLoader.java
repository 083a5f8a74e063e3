/*
 * An IntentService that loads a saved cache map on its worker thread and reports the result by
 * local broadcast. onCreate fetches the broadcast manager that every onHandleIntent call uses, so
 * it must run first, as the service lifecycle ensures. readFile is static and is also called by
 * AudioCacheUpdater. The cancelled flag, set in onDestroy, is checked only after the whole file
 * has been read, so a cancelled load still reads the file but does not register the map.
 */
package com.lorralio.chebhossam;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new map, registers it with
 * AudioCacheService under that name and broadcasts the outcome, echoing the file name and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Request and reply both use this key for the cache file name.
     */
    private static final String EXTRA_FILENAME = "com.lorralio.chebhossam.extra.FILENAME";
    /**
     * Only passed through from the request to the reply broadcast; this service neither merges nor
     * deletes.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.lorralio.chebhossam.extra.MERGE_AND_DELETE";

    /**
     * Set when the service is destroyed while a load runs; that load is then reported cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when the app has no file of that name.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        // The map gets no delete listener, so files it deletes later through merge or setFilePath
        // are reported to nobody until one is set.
        final AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            // A truncated file ends in an EOFException, an IOException, which reaches the caller.
            map.read(in);
        } finally {
            // in stays null when openFileInput throws, so only an opened stream is closed.
            if (in != null)
                in.close();
        }
        return map;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so a load still running on the worker thread sees it.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is broadcast for a null intent.
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR for a null or empty file name and for an IOException other than a missing
        // file.
        String action = "com.lorralio.chebhossam.AudioCacheLoader.broadcast.ERROR";
        if ((filename != null) && (filename.length() > 0)) {
            try {
                final AudioCacheMap map = readFile(this, filename);
                if (cancelled)
                    action = "com.lorralio.chebhossam.AudioCacheLoader.broadcast.CANCELLED";
                else {
                    AudioCacheService.registerCacheMap(filename, map);
                    action = "com.lorralio.chebhossam.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (FileNotFoundException e) {
                action = "com.lorralio.chebhossam.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoed as given, null included.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcaster.sendBroadcast(broadcast);
    }
}
