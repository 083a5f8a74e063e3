package com.lorralio.chebhossam;

import android.os.Environment;

/**
 * External storage state checks for the cache and downloads.
 */
public final class StorageChecker {
    private StorageChecker() {
    }

    // Storage can be read and written
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Downloads need writable storage
    public static boolean isDownloadAllowed() {
        return isStorageAvailable();
    }
}
