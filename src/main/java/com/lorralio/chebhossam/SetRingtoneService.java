package com.lorralio.chebhossam;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The sound (a bundled
 * asset, the cached copy of a remote file, or else the remote file itself) is copied into the
 * public Ringtones, Notifications or Alarms folder, added to the MediaStore and set with
 * RingtoneManager. Answers with the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.lorralio.chebhossam.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.lorralio.chebhossam.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.lorralio.chebhossam.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.lorralio.chebhossam.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.lorralio.chebhossam.SetRingtoneService.ERROR";

    /**
     * The cache file the activity makes current in AudioCacheService; cached remote files are
     * looked up in the map registered under this name.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        boolean done = false;
        if (audioItem != null) {
            try {
                Uri uri = saveSound(audioItem, folder, ringtoneType);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
                    done = true;
                }
            } catch (IOException | RuntimeException e) {
                // a RuntimeException is, for example, the SecurityException of a refused setting
                e.printStackTrace();
            }
        }

        Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the sound, under its own file name, into the public folder of the type and adds it to
     * the audio MediaStore, flagged for that type only. Returns its MediaStore URI. A copy that
     * fails leaves neither file nor row behind.
     */
    private Uri saveSound(AudioItem audioItem, String folder, int ringtoneType) throws IOException {
        String directoryName = getDirectoryName(ringtoneType);
        String name = AudioItem.getFilename(audioItem.uri);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, ((audioItem.title != null) && (audioItem.title.length() > 0)) ? audioItem.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        InputStream in = openSound(audioItem, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the MediaStore makes the file in the public folder and the data
                // is written through its URI; it no longer takes a path
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try {
                        copy(in, getContentResolver().openOutputStream(uri));
                    } catch (IOException e) {
                        getContentResolver().delete(uri, null, null);
                        throw e;
                    }
                }
                return uri;
            }
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            directory.mkdirs();
            File file = new File(directory, name);
            try {
                copy(in, new FileOutputStream(file));
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private InputStream openSound(AudioItem audioItem, String folder) throws IOException {
        if (audioItem.isAsset()) {
            String path = audioItem.uri;
            if ((folder != null) && (folder.length() > 0))
                path = folder + "/" + path;
            return getAssets().open(path);
        }
        if (audioItem.isCacheable()) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
            if ((cacheMap != null) && cacheMap.isCached(audioItem.uri))
                return new FileInputStream(cacheMap.getFilePath(audioItem.uri));
        }
        // not on the device: download it
        HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }

    private static String getDirectoryName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * From the file name's extension; "audio/*" when it is not known.
     */
    private static String getMimeType(String filename) {
        int dot = filename.lastIndexOf('.');
        String mimeType = null;
        if (dot >= 0)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(dot + 1).toLowerCase(Locale.US));
        return (mimeType != null) ? mimeType : "audio/*";
    }
}
