package com.lorralio.chebhossam;

/**
 * What the player reports to the cache about the item it plays.
 */
public interface AudioCacheControl {
    void setItemStatus(String fromUri, CacheItem.Status status);

    void updateProgress(String fromUri, int progress);

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
