package com.lorralio.chebhossam;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items by from-URI. Loader, saver and updater threads use it beside the main thread,
 * so the items are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {
    /**
     * Told of a cached file the map deleted itself, because another file replaced it.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean done);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheControl.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String,CacheItem> items = new ConcurrentHashMap<String,CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * A URI the map does not hold gives a new empty item, which is not added.
     */
    public CacheItem getItem(String fromUri) {
        CacheItem item = null;
        if (fromUri != null)
            item = items.get(fromUri);
        return ((item != null) ? item : CacheItem.empty());
    }

    public boolean hasItem(String fromUri) {
        return ((fromUri != null) && items.containsKey(fromUri));
    }

    public CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    /**
     * "" when the URI has no file.
     */
    public String getFilePath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * The item is added if missing. When a cached item gets another path, the file it had is
     * deleted and the item counts as not cached until its new file is marked cached.
     */
    public void setFilePath(String fromUri, String toPath) {
        final CacheItem item = obtainItem(fromUri);
        if (item != null) {
            final String oldPath = item.path;
            final String newPath = ((toPath != null) ? toPath : "");
            if (!newPath.equals(oldPath)) {
                if (item.cached)
                    deleteFile(fromUri, oldPath);
                item.cached = false;
                item.path = newPath;
            }
        }
    }

    /**
     * The app's external files folder for music, found without a Context as
     * Context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) would give it.
     */
    public String getFolder() {
        final File folder = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lorralio.chebhossam/files/" + Environment.DIRECTORY_MUSIC);
        return folder.getAbsolutePath();
    }

    /**
     * The file name of the URI's last path segment in getFolder(). A name that is taken, by a
     * file on storage or by another item's path, gets a number: "song.mp3", "song-1.mp3",
     * "song-2.mp3"...
     */
    public String newFilePath(String fromUri) {
        String name = null;
        if (fromUri != null)
            name = Uri.parse(fromUri).getLastPathSegment();
        if ((name == null) || (name.length() == 0))
            name = "audio";
        String base = name;
        String extension = "";
        final int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        final String folder = getFolder();
        String path = new File(folder, name).getAbsolutePath();
        for (int i = 1; isPathTaken(fromUri, path); ++i)
            path = new File(folder, base + "-" + i + extension).getAbsolutePath();
        return path;
    }

    private boolean isPathTaken(String fromUri, String path) {
        if (new File(path).exists())
            return true;
        for (CacheItem item : items.values()) {
            if (path.equals(item.path) && !item.filename.equals(fromUri))
                return true;
        }
        return false;
    }

    /**
     * The item is added if missing. The status listener hears of every change of status.
     */
    public void setStatus(String fromUri, CacheItem.Status status) {
        final CacheItem item = obtainItem(fromUri);
        if ((item != null) && (status != null) && (item.status != status)) {
            item.status = status;
            final AudioCacheControl.StatusListener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    }

    public void setCached(String fromUri, boolean cached) {
        final CacheItem item = obtainItem(fromUri);
        if (item != null)
            item.cached = cached;
    }

    public void setProgress(String fromUri, int progress) {
        final CacheItem item = obtainItem(fromUri);
        if (item != null)
            item.progress = progress;
    }

    /**
     * Takes in copies of the items of other, the map that is newer: its item replaces this map's,
     * unless only this map's item is cached. When both are cached at different paths, this map's
     * file is the duplicate and is deleted.
     */
    public void merge(AudioCacheMap other) {
        if ((other == null) || (other == this))
            return;
        for (CacheItem theirs : other.items.values()) {
            final CacheItem mine = items.get(theirs.filename);
            if ((mine == null) || theirs.cached || !mine.cached) {
                if ((mine != null) && mine.cached && !mine.path.equals(theirs.path))
                    deleteFile(mine.filename, mine.path);
                final CacheItem copy = new CacheItem(theirs.filename);
                copy.path = theirs.path;
                copy.cached = theirs.cached;
                copy.status = theirs.status;
                copy.progress = theirs.progress;
                items.put(copy.filename, copy);
            }
        }
    }

    /**
     * Format: the item count, then for each item its URI, path, cached flag, status name and
     * progress.
     */
    void write(DataOutputStream out) throws IOException {
        final List<CacheItem> list = new ArrayList<CacheItem>(items.values());
        out.writeInt(list.size());
        for (CacheItem item : list) {
            out.writeUTF(item.filename);
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    void read(DataInputStream in) throws IOException {
        final int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            final CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            items.put(item.filename, item);
        }
    }

    private CacheItem obtainItem(String fromUri) {
        if ((fromUri == null) || (fromUri.length() == 0))
            return null;
        CacheItem item = items.get(fromUri);
        if (item == null) {
            final CacheItem created = new CacheItem(fromUri);
            item = items.putIfAbsent(fromUri, created);
            if (item == null)
                item = created;
        }
        return item;
    }

    private void deleteFile(final String fromUri, final String path) {
        if ((path != null) && (path.length() > 0) && new File(path).exists()) {
            new DeleteFileTask(new DeleteFileTask.Listener() {
                @Override
                public void onDeleted(boolean done) {
                    final DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleted(fromUri, path, done);
                }
            }).execute(path);
        }
    }
}
