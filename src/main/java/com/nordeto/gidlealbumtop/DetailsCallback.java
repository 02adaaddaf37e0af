package com.nordeto.gidlealbumtop;

/**
 * Receives the details read from a track's tag; null when the file carries no tag.
 */
interface DetailsCallback {
    void onDetails(TrackDetails details);
}
