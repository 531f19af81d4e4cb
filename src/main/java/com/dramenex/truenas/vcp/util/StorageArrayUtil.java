package com.dramenex.truenas.vcp.util;

import com.dramenex.truenas.vcp.to.StorageArray;

/**
 * Holds the storage array the UI currently works on (set by the context switch).
 */
public final class StorageArrayUtil {

    private static volatile StorageArray storageArray;

    private StorageArrayUtil() {
    }

    /**
     * @return the current storage array
     * @throws IllegalStateException if none was chosen yet
     */
    public static StorageArray getStorageArray() {
        if (storageArray == null) {
            throw new IllegalStateException("No storage array is selected");
        }
        return storageArray;
    }

    /**
     * @param array the storage array that becomes the current one
     */
    public static void setStorageArray(StorageArray array) {
        storageArray = array;
    }
}
