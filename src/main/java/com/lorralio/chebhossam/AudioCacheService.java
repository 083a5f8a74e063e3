/*
 * Runs as an Android service that owns the in-memory audio cache map for the current cache file,
 * loads and saves that map through separate loader and saver services, and starts file downloads
 * into it. Requests arrive as start intents or direct calls. Results come back as local
 * broadcasts, which four inner receivers match against savingFilename, loadingFilename,
 * currentFilename and the pending-download set before they update state and rebroadcast to
 * clients. A static registry holds AudioCacheMap objects by cache file name. Activity time
 * compared with last save time decides whether a conditional save is needed, and an
 * active-download count keeps the service in the foreground until the last download ends, when it
 * saves and leaves the foreground.
 */
package com.lorralio.chebhossam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio cache map of the current cache file and downloads audio files into it.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Actions accepted by onStartCommand; START does nothing beyond getting the service running.
     */
    public static final String ACTION_START = "com.lorralio.chebhossam.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.lorralio.chebhossam.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.lorralio.chebhossam.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.lorralio.chebhossam.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.lorralio.chebhossam.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends to its clients through
     * localBroadcastManager.
     */
    public static final String BROADCAST_SAVED = "com.lorralio.chebhossam.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DOWNLOADING = "com.lorralio.chebhossam.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.lorralio.chebhossam.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.lorralio.chebhossam.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.lorralio.chebhossam.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED = "com.lorralio.chebhossam.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.lorralio.chebhossam.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_CANCELLED = "com.lorralio.chebhossam.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.lorralio.chebhossam.AudioCache.broadcast.ERROR";

    /**
     * Extra keys used in this service's own broadcasts and also in the intents exchanged with the
     * downloader, loader and saver services.
     */
    public static final String EXTRA_STATUS = "com.lorralio.chebhossam.extra.STATUS";
    public static final String EXTRA_FILE = "com.lorralio.chebhossam.extra.FILE";
    public static final String EXTRA_FILENAME = "com.lorralio.chebhossam.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.lorralio.chebhossam.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.lorralio.chebhossam.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.lorralio.chebhossam.extra.TO_PATH";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.lorralio.chebhossam.extra.ONLY_IF_CHANGED";

    /**
     * Names the cache file a download belongs to; FileDownloaderReceiver compares it with
     * currentFilename to tell downloads for the current map from downloads for other files.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lorralio.chebhossam.extra.AUDIO_CACHE_FILENAME";

    /**
     * Handles the saver service's results. Each branch acts only for the save in progress, clears
     * savingFilename so a later save of that file can start, and then loads queuedFilename if it
     * is non-empty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lorralio.chebhossam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for any save other than the one in progress are ignored. Only SAVED
                // moves lastSaveTime, to the time the save started, so after a cancel or error, or
                // a change made while it ran, hasChanges stays true and the next conditional save
                // retries.
                if ((filename != null) && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.lorralio.chebhossam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    // A cancel reaches clients with the file name; the error branch below sends an
                    // error without one.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.lorralio.chebhossam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    // broadcastError sends BROADCAST_ERROR with an empty EXTRA_FILE and no
                    // EXTRA_FILENAME.
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader service's results. A load flagged MERGE_AND_DELETE folds another cache
     * file's map into the current one. A plain load is accepted only when it is for
     * currentFilename, and cancel, not-found and error results only when they match
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lorralio.chebhossam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    // loadFile never sets this flag, so results of merge loads are not checked
                    // against loadingFilename.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lorralio.chebhossam.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeCacheMap returns false for the current file, an empty name or a
                        // name with no registered map, and then nothing is broadcast.
                        if (mergeCacheMap(filename)) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // setCurrentFile looks the name up in the registry. When a map is
                        // registered under it, that map becomes cacheMap and, because detachOld is
                        // true, first absorbs the map used until now. When none is registered, a
                        // fresh map becomes current and another load starts.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        // Moving lastActivityTime past lastSaveTime makes hasChanges true, so the
                        // next conditional save writes the loaded and merged map.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared after the broadcast; until then loadFile ignores repeated
                        // requests for this file.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.lorralio.chebhossam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.lorralio.chebhossam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorralio.chebhossam.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded in preferences, so isNotFound reports it from
                // then on; no error is broadcast for it.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.lorralio.chebhossam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorralio.chebhossam.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads produce no broadcast; only the plain load in progress gets
                // an error broadcast.
                if ((!mergeAndDelete) && (filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Static registry from cache file name to its map, created on first registration and shared by
     * every instance of this class in the process. startSaver registers the map under the file
     * name it passes to the saver.
     */
    private static Map<String,AudioCacheMap> audioCacheMaps = null;

    /**
     * Registers map under filename, or removes the entry when map is null; a null or empty
     * filename is ignored. ConcurrentHashMap rejects null values, so removal is the only way to
     * record "no map".
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (audioCacheMaps != null) {
                if (map != null)
                    audioCacheMaps.put(filename, map);
                else
                    audioCacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under filename.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (audioCacheMaps != null)
                return audioCacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Records, in the private AudioCacheService preferences under the key notfound_ plus the file
     * name, that a cache file is gone; apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(("notfound_"+filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag set by markNotFound; false when unset or for an empty name. filename must not
     * be null, because length is called on it without a check.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean(("notfound_"+filename), false);
            }
        }
        return result;
    }

    /**
     * Carries every broadcast into and out of this service, all within the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * File names of the save and load in progress, or empty when none. They stop a second save or
     * load of the same file from starting and filter out result broadcasts for other files.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * A file name to load once the save in progress reports back; the saver receiver loads it and
     * then clears it.
     */
    private String queuedFilename = "";

    /**
     * Name of the cache file whose map is cacheMap; empty until a file is set.
     */
    String currentFilename = "";
    /**
     * Milliseconds from System.currentTimeMillis. lastActivityTime moves on status changes and
     * loads; lastSaveTime moves only when the save in progress reports SAVED.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastActivityTime;

    /**
     * URIs with a download in flight, kept null rather than empty. activeDownloads counts
     * foreground holds taken by download and can differ from the set's size, since an
     * already-cached request is counted but never added.
     */
    private Set<String> pendingDownloads;
    private int activeDownloads;

    /**
     * Turns AudioCacheMap delete results into DELETED or error broadcasts; it is attached to each
     * map this service adopts.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean done) {
            if (done)
                broadcastDeleted(fromUri, toPath);
            else {
                broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Starts without a status listener; onCreate attaches cacheStatusListener, and setCurrentFile
     * or mergeCacheMap may replace the map later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    private AudioCacheControl.StatusListener clientListener;
    /**
     * Attached to each adopted map; every status change it reports counts as activity, so it marks
     * the map as needing a save.
     */
    private AudioCacheControl.StatusListener cacheStatusListener = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            // The client listener is told after the broadcast has been sent.
            if (clientListener != null)
                clientListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * True when anything was recorded after the start of the last successful save. Both fields
     * start at zero, so a fresh service with no activity reports no changes.
     */
    private boolean hasChanges() {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * saveFile further ignores an empty currentFilename or a save already running for it.
     */
    private void saveCurrentIfChanged() {
        if (hasChanges())
            saveFile(currentFilename);
    }

    /**
     * Builds the download notification once and reuses it; the same builder serves the foreground
     * notification and the progress updates, so text set by one remains until the other overwrites
     * it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the channel id that onCreate creates on API 26 and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Re-posts the notification under the id given to startForeground, so it replaces the
     * foreground notification in place.
     */
    private void updateProgressNotification(String fileName, int progress, int max) {
        Notification notification = getNotificationBuilder()
                .setContentText(fileName)
                .setProgress(max, progress, false)
                .build();
        notificationManager.notify(R.id.audio_download_notification, notification);
    }

    /**
     * Returns the part after the last '/' or, when there is none, after the last '\\'. For example
     * "a/b/song.mp3" gives "song.mp3"; a path with neither separator is returned whole, and null
     * gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null)
            return "";
        int ix = path.lastIndexOf('/');
        if (ix < 0)
            ix = path.lastIndexOf('\\');
        if (ix >= 0)
            path = path.substring(ix+1);
        return path;
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Drops the set when it empties, so pendingDownloads is either null or non-empty.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Releases one foreground hold. When the count reaches zero, clamped so extra calls cannot
     * drive it negative, the current map is saved if changed and the service leaves the
     * foreground, removing its notification.
     */
    private void downloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /**
     * True only for URIs added by download or by a DOWNLOADING broadcast and not yet finished,
     * cancelled or failed.
     */
    boolean isDownloading(String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
    }

    /**
     * Starts AudioCacheLoader for filename unless the name is empty or a load of it is already
     * running; results come back to AudioCacheLoaderReceiver. Loading the queued name also clears
     * the queue.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            // Set before startService, so a second request for the same file is skipped while this
            // one runs.
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Saves the current map under filename, which need not be currentFilename.
     */
    final void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Registers map under filename, records the save as in progress with its start time, and
     * starts the saver as a foreground service. Only one save per file name runs; a request for
     * another name while one runs replaces savingFilename, and results for the first save are then
     * ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null) && (!filename.equals(savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat calls startForegroundService on API 26 and later and startService
            // before.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename the current file. With no registered map for it, a fresh empty map becomes
     * current and a load starts. With one, that map takes this service's listeners and becomes
     * current, first absorbing the previous map when detachOld is set and the two differ.
     */
    final void setCurrentFile(String filename, boolean detachOld) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            newMap.deleteListener = mapListener;
            newMap.statusListener = cacheStatusListener;
            if (detachOld && (cacheMap != null) && (newMap != cacheMap)) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFilename = filename;
    }

    /**
     * Folds the map registered under another file name into the current file. The other map
     * absorbs cacheMap, becomes cacheMap and is registered under currentFilename, while the source
     * file is deleted in the background, flagged not found and removed from the registry. Returns
     * true only when a merge happened.
     */
    private boolean mergeCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFilename))) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                map.deleteListener = mapListener;
                map.statusListener = cacheStatusListener;
                if ((map != cacheMap) && (cacheMap != null))
                    map.merge(cacheMap);
                cacheMap = map;
                // After the source name is removed below, the merged map is known only under
                // currentFilename.
                registerCacheMap(currentFilename, cacheMap);
                // delete the merged cache file and remember that it is gone
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete result is ignored; the not-found flag is set whether or not the
                    // file existed or the delete succeeds.
                    new DeleteFileTask(new DeleteFileTask.Listener() {
                        @Override
                        public final void onDeleted(boolean done) {
                        }
                    }).execute(path);
                }
                markNotFound(this, filename);
                if (audioCacheMaps != null)
                    audioCacheMaps.remove(filename);
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a binder carrying this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this one is low importance, silent,
        // without badge and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is never used as the working map, so listeners are not set on that
        // static instance.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorralio.chebhossam.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorralio.chebhossam.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorralio.chebhossam.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorralio.chebhossam.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorralio.chebhossam.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorralio.chebhossam.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorralio.chebhossam.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorralio.chebhossam.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorralio.chebhossam.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorralio.chebhossam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorralio.chebhossam.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorralio.chebhossam.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // AudioCacheUpdater reports on downloads recorded into other cache files; see
        // queueSetDownloaded.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorralio.chebhossam.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorralio.chebhossam.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorralio.chebhossam.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here lets the final save below start even when a save of the
            // same file was running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if (cacheMap != null) {
            // The map stays reachable in the static registry after cacheMap is cleared, so its
            // listeners must no longer point at this service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = START_NOT_STICKY;

        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // only starts the service
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty name falls back to currentFilename; if both are empty, saveFile does
            // nothing.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;
            // With EXTRA_ONLY_IF_CHANGED the save depends on hasChanges, which tracks the current
            // map even when another file name was given.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChanges())
                saveFile(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            // The same fallback applies; loading the current file again ends in setCurrentFile
            // adopting the registered map when LOADED arrives.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;
            loadFile(filename);
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // Extras go straight to download, which handles empty URIs and repeated requests.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.lorralio.chebhossam.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorralio.chebhossam.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorralio.chebhossam.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

        return result;
    }

    /**
     * Hands a finished download for a cache file other than the current one to AudioCacheUpdater.
     * It copies all downloader extras and adds the cache file name, key and path; any empty
     * argument makes it a no-op. The result comes back to AudioCacheUpdaterReceiver.
     */
    private void queueSetDownloaded(String filenameFrom, String fromUri, String toPath, Intent downloaderIntent) {
        if ((filenameFrom == null) || filenameFrom.isEmpty())
            return;
        if ((fromUri == null) || fromUri.isEmpty())
            return;
        if ((toPath == null) || toPath.isEmpty())
            return;

        final String action = "com.lorralio.chebhossam.AudioCacheUpdater.action.SET_DOWNLOADED";
        final Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheUpdater.class);
        if (downloaderIntent != null) {
            intent.putExtras(downloaderIntent.getExtras());
        }
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filenameFrom);
        intent.putExtra("com.lorralio.chebhossam.extra.KEY", fromUri);
        intent.putExtra("com.lorralio.chebhossam.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, intent);
    }

    void broadcastSaved(String filename) {
        // Each broadcast helper sends one local broadcast with CATEGORY_DEFAULT, matching the
        // category the receivers in this class also filter on.
        final Intent result = new Intent();
        result.setAction(BROADCAST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(result);
    }

    void broadcastLoaded(String filename) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(result);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_DOWNLOADING);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FROM_URI,fromUri);
        result.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_DOWNLOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FROM_URI,fromUri);
        result.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ALREADY_IN_CACHE);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FROM_URI,fromUri);
        result.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_DELETED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FROM_URI,fromUri);
        result.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    void broadcastCancelled(String filename) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_CANCELLED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(result);
    }

    void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_STATUS_CHANGE);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // status.name() sends the enum constant's name, which receivers can turn back with
        // valueOf.
        result.putExtra(EXTRA_STATUS, status.name());
        result.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(result);
    }

    void broadcastErrorMessage(String fromUri, String message) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_ERROR_MESSAGE, message);
        result.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(result);
    }

    final void broadcastError() {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * These accessors delegate to cacheMap and fall back to empty results only after onDestroy has
     * cleared it.
     */
    public CacheItem getItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    public boolean hasItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.hasItem(fromUri);
        return false;
    }

    public boolean isCached(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isCached(fromUri);
        return false;
    }

    public String getFilePath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getFilePath(fromUri);
        return "";
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public void setCached(String fromUri, boolean cached) {
        if (cacheMap != null)
            cacheMap.setCached(fromUri, cached);
    }

    @Override
    public void updateProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    /**
     * Starts or short-circuits a download of fromUri into the current map. Returns true when the
     * URI is already downloading, when a cached file still exists on disk (marked READY, announced
     * and optionally autoplayed at once), or when FileDownloader was started. Returns false for an
     * empty URI, no map or no storage. The request carries currentFilename so its results can be
     * matched to this map.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean started = false;

        if (isDownloading(fromUri))
            return true;

        Notification initNotification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Every call past the duplicate check counts as an active download and puts the service in
        // the foreground; a call that starts no download undoes both with downloadFinished.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, initNotification);

        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // A cached entry whose file has gone from disk falls through and is downloaded
                // again.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String filePath = cacheMap.getFilePath(fromUri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, filePath);
                        if (autoplay && (autoplayIntent != null)) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        // This request ends at once, so its hold is released here; setting started
                        // stops the release below from running a second time.
                        downloadFinished();
                        started = true;
                    }
                }
                if (!started) {
                    // out of storage?
                    boolean haveStorage = StorageChecker.isStorageAvailable();
                    if (haveStorage) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                        // be sure the folder exists
                        (new File(cacheMap.getFolder())).mkdirs();
                        // The new path is stored in the map first, and the intent reads it back
                        // from there.
                        String toPath = cacheMap.newFilePath(fromUri);
                        cacheMap.setFilePath(fromUri, toPath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, fromUri);
                        intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                        intent.putExtra("com.lorralio.chebhossam.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.lorralio.chebhossam.extra.AUTOPLAY", autoplay);
                        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                        intent.putExtra("com.lorralio.chebhossam.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                            intent.putExtra("com.lorralio.chebhossam.extra.AUTOPLAY_INTENT", autoplayIntent);
                        // The downloader is always told not to overwrite; this call's overwrite
                        // flag only skips the cached-file check above.
                        intent.putExtra("com.lorralio.chebhossam.extra.OVERWRITE", false);
                        ArrayList<String> unacceptable = new ArrayList<String>();
                        unacceptable.add("text/html");
                        intent.putStringArrayListExtra("com.lorralio.chebhossam.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                        startService(intent);
                        started = true;
                        // The DOWNLOADING broadcast adds the URI again, which the set absorbs.
                        addPendingDownload(fromUri);
                    }
                }
            }
        }
        if (!started)
            downloadFinished();
        return started;
    }

    /**
     * Plain download, without overwrite or autoplay.
     */
    public boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Removes the downloaded file of a cached entry and marks the entry uncached and READY. An
     * existing file is deleted by DeleteFileTask and the map updated in its callback; a missing
     * file only updates the map. Returns true once a cached entry is found with storage available,
     * before any asynchronous delete finishes.
     */
    public boolean deleteCachedFile(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // out of storage?
                boolean haveStorage = StorageChecker.isStorageAvailable();
                if (haveStorage) {
                    if (cacheMap.isCached(fromUri)) {
                        String filePath = cacheMap.getFilePath(fromUri);
                        if ((filePath != null) && (filePath.length() > 0)) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                // asynchronous delete
                                final AudioCacheMap map = cacheMap;
                                DeleteFileTask deleter = new DeleteFileTask(
                                        new DeleteFileTask.Listener() {
                                            @Override
                                            public void onDeleted(boolean done) {
                                                // This runs after the delete finishes and updates
                                                // the map that held the file.
                                                if (done) {
                                                    map.setCached(fromUri, false);
                                                    map.setStatus(fromUri, CacheItem.Status.READY);
                                                    broadcastDeleted(fromUri, filePath);
                                                } else {
                                                    broadcastErrorMessage(fromUri,
                                                            getString(R.string.unable_to_delete_file, filePath));
                                                }
                                            }
                                        }
                                );
                                deleter.execute(filePath);
                            }
                            else {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                            }
                        }
                        // Also true when filePath is empty and nothing was changed.
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Handles AudioCacheUpdater's results for downloads handed off by queueSetDownloaded. SAVED
     * runs the autoplay intent and announces the download. Each result releases a foreground hold
     * only when the URI is still pending here, so a download already finished by
     * FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lorralio.chebhossam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorralio.chebhossam.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.lorralio.chebhossam.extra.PATH");
                    // Finally call the autoplay intent
                    boolean autoplay = intent.getBooleanExtra("com.lorralio.chebhossam.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorralio.chebhossam.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both cases; only the pending case also leaves the
                    // pending set and releases the hold.
                    if (isDownloading(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        downloadFinished();
                    }
                    else
                        broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.lorralio.chebhossam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorralio.chebhossam.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isDownloading(fromUri)) {
                        removePendingDownload(fromUri);
                        downloadFinished();
                    }
                }
            }
            else if ("com.lorralio.chebhossam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorralio.chebhossam.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isDownloading(fromUri)) {
                        removePendingDownload(fromUri);
                        downloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Tracks FileDownloader results. Results update cacheMap when the download was started for the
     * current cache file or cacheMap holds the URI; DOWNLOADED for another file is also passed to
     * AudioCacheUpdater. Finished, cancelled and failed downloads leave the pending set and
     * release a foreground hold.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filenameFrom = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A download started before a file switch carries the old name, so it no longer counts
            // as current.
            boolean currentMap = ((filenameFrom != null) && filenameFrom.equals(currentFilename));
            if ("com.lorralio.chebhossam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentMap || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // A URI that was not pending becomes pending here; its later end then
                        // calls downloadFinished, whose clamp keeps the count from going below
                        // zero.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.lorralio.chebhossam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentMap || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Finally call the autoplay intent
                        boolean autoplay = intent.getBooleanExtra("com.lorralio.chebhossam.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorralio.chebhossam.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                        }
                        // Computed before removal, because removePendingDownload makes
                        // isDownloading false.
                        boolean reallyPending = (currentMap || isDownloading(fromUri));
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (reallyPending)
                            downloadFinished();
                    }
                    if (!currentMap) {
                        // the download belongs to another cache file; let AudioCacheUpdater record it
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        queueSetDownloaded(filenameFrom, fromUri, toPath, intent);
                    }
                }
                return;
            }
            if ("com.lorralio.chebhossam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentMap || cacheMap.hasItem(fromUri)) {
                        // Missing extras default to 0, so an unknown total gives max 0.
                        long progress = intent.getLongExtra("com.lorralio.chebhossam.extra.PROGRESS_BYTES", 0L);
                        long max = intent.getLongExtra("com.lorralio.chebhossam.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileName =  ((toPath != null) ? fileNameOf(toPath) : "");
                        updateProgressNotification(fileName, (int)progress, (int)max);
                    }
                }
                return;
            }
            if ("com.lorralio.chebhossam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentMap || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // For a download of the current file the hold is released even if the URI
                        // was not in the pending set.
                        boolean reallyPending = (currentMap || isDownloading(fromUri));
                        if (reallyPending) {
                            removePendingDownload(fromUri);
                            downloadFinished();
                        }
                    }
                    else if (isDownloading(fromUri)) {
                        removePendingDownload(fromUri);
                        downloadFinished();
                    }
                }
                return;
            }
            if ("com.lorralio.chebhossam.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentMap || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A message from the downloader goes out in EXTRA_ERROR_MESSAGE; without
                        // one an empty error is sent.
                        if ((errMessage != null) && (errMessage.length() > 0)) {
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_ERROR);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_ERROR_MESSAGE, errMessage);
                            localBroadcastManager.sendBroadcast(result);
                        }
                        else
                            broadcastError();
                        // Same release rule as for a cancel: current-file downloads always
                        // release, others only while pending.
                        boolean reallyPending = (currentMap || isDownloading(fromUri));
                        if (reallyPending) {
                            removePendingDownload(fromUri);
                            downloadFinished();
                        }
                    }
                    else if (isDownloading(fromUri)) {
                        removePendingDownload(fromUri);
                        downloadFinished();
                    }
                }
                return;
            }
        }
    }
}
