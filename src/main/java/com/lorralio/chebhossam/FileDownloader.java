package com.lorralio.chebhossam;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread. Every broadcast
 * echoes FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and the AUTOPLAY extras of its request. CANCEL
 * stops the download of FROM_URI, queued or running.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.lorralio.chebhossam.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.lorralio.chebhossam.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.lorralio.chebhossam.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lorralio.chebhossam.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.lorralio.chebhossam.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.lorralio.chebhossam.extra.AUTOPLAY_INTENT";

    /**
     * The download requests waiting for the worker, by from-URI. A request the worker takes that
     * is no longer here was cancelled while it waited.
     */
    private final Map<String,Intent> queued = new ConcurrentHashMap<String,Intent>();
    /**
     * Written by the worker for the download it runs, read by the main thread to cancel it.
     */
    private volatile String runningUri;
    private volatile boolean cancelRunning;
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread, because onHandleIntent would reach it only
        // after the downloads queued before it. The intent is still passed on and queued, where it
        // does nothing.
        if (intent != null) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                if ((fromUri != null) && fromUri.equals(runningUri)) {
                    // the worker stops, removes the partial file and reports the cancel
                    cancelRunning = true;
                }
                else {
                    // A queued download is taken off the queue. One this downloader does not
                    // know is reported cancelled too, so the cache stops waiting for it.
                    final Intent request = ((fromUri != null) ? queued.remove(fromUri) : null);
                    broadcaster.sendBroadcast(newBroadcast("com.lorralio.chebhossam.FileDownloader.broadcast.CANCELLED",
                            ((request != null) ? request : intent)));
                }
            }
            else if (fromUri != null) {
                queued.put(fromUri, intent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
            return;
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri == null)
            return;
        cancelRunning = false;
        runningUri = fromUri;
        if (queued.remove(fromUri, intent))
            download(intent, fromUri, intent.getStringExtra(EXTRA_TO_PATH));
        runningUri = null;
    }

    private void download(Intent request, String fromUri, String toPath) {
        broadcaster.sendBroadcast(newBroadcast("com.lorralio.chebhossam.FileDownloader.broadcast.DOWNLOADING", request));
        final File file = new File(toPath);
        boolean created = false;
        boolean cancelled = false;
        String error = null;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = request.getStringExtra("com.lorralio.chebhossam.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            final String mimeType = mimeTypeOf(connection.getContentType());
            final ArrayList<String> unacceptable = request.getStringArrayListExtra("com.lorralio.chebhossam.extra.UNACCEPTABLE_MIME_TYPES");
            if ((code < 200) || (code >= 300)) {
                error = getString(R.string.download_error_http, code, connection.getResponseMessage());
            }
            else if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                error = getString(R.string.download_error_content_type, mimeType);
            }
            else {
                // An unknown length is sent as 0 total bytes.
                final long totalBytes = Math.max(connection.getContentLength(), 0);
                in = connection.getInputStream();
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                created = true;
                final byte[] buffer = new byte[8192];
                long bytes = 0;
                long reportedAt = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancelRunning) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // progress at most twice a second
                    final long now = System.currentTimeMillis();
                    if (now - reportedAt >= 500) {
                        reportedAt = now;
                        final Intent progress = newBroadcast("com.lorralio.chebhossam.FileDownloader.broadcast.PROGRESS", request);
                        progress.putExtra("com.lorralio.chebhossam.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.lorralio.chebhossam.extra.TOTAL_BYTES", totalBytes);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null)
                connection.disconnect();
        }
        // a partial file is removed
        if (created && (cancelled || (error != null)))
            file.delete();
        final Intent result;
        if (cancelled) {
            result = newBroadcast("com.lorralio.chebhossam.FileDownloader.broadcast.CANCELLED", request);
        }
        else if (error != null) {
            result = newBroadcast("com.lorralio.chebhossam.FileDownloader.broadcast.ERROR", request);
            result.putExtra("com.lorralio.chebhossam.extra.ERROR_MESSAGE", error);
        }
        else {
            result = newBroadcast("com.lorralio.chebhossam.FileDownloader.broadcast.DOWNLOADED", request);
        }
        broadcaster.sendBroadcast(result);
    }

    /**
     * "Audio/MPEG; charset=x" gives "audio/mpeg"; a missing type gives "".
     */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null)
            return "";
        final int ix = contentType.indexOf(';');
        if (ix >= 0)
            contentType = contentType.substring(0, ix);
        return contentType.trim().toLowerCase(Locale.US);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    private Intent newBroadcast(String action, Intent request) {
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        result.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        result.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        final PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        return result;
    }
}
