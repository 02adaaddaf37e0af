package com.nordeto.gidlealbumtop;

/**
 * Told by an AudioCacheMap when the status of one of its URLs changes.
 */
public interface StatusCallback {

    void onStatusChanged(String key, CacheItem.Status status);
}
