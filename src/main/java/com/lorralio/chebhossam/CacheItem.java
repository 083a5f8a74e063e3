package com.lorralio.chebhossam;

/**
 * One entry of the audio cache map: the remote file a URI was downloaded to, and what was last
 * done with it.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * The item's key: the URI the file is downloaded from.
     */
    public String filename;
    /**
     * Where the file is (or will be) stored; "" when none was chosen yet.
     */
    public String path = "";
    public boolean cached;
    public Status status = Status.NONE;
    /**
     * Playback position in milliseconds.
     */
    public int progress;

    public CacheItem(String filename) {
        this.filename = filename;
    }

    /**
     * A new item with an empty key, for a URI the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
