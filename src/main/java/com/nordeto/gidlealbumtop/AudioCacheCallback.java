package com.nordeto.gidlealbumtop;

/**
 * The interface AudioCacheService implements for the callers of its cache.
 */
public interface AudioCacheCallback {
    // Nothing calls the service through this interface, so it declares no method.
}
