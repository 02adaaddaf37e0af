package com.nordeto.gidlealbumtop;

import android.content.Intent;

/**
 * The album screen paired with Audio472457_PlaylistManager; the details it shows are its own.
 */
public class Audio472457 extends AlbumScreen {
    /** The message of the last -1 or -3 loader error, kept by Audio472457$16. */
    String errorMessage;

    // The details dialog 2 shows, filled by Audio472457$17 and Audio472457$18.
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackFileName = "";
    boolean showingTrackInfo;

    public Audio472457() {
        super(Audio472457_PlaylistManager.getPrefix(), Audio472457_PlaylistManager.class, "Audio472457");
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    AudioLoader.AudioCallbackListener createListener(AudioItem item) {
        return new Audio472457$16(this, item);
    }

    /** The loader's answer for the touched item (Audio472457$16). */
    void handleLoadResult(AudioItem item, LoadResult result) {
        handleResult(result, new Audio472457$17(this, item), new Audio472457$18(this, item),
                new Audio472457$19(this));
    }

    /** Clears the details and the shown flag. */
    void resetDetails() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackComment = "";
        trackFileName = "";
        showingTrackInfo = false;
    }

    /** Puts the details into dialog 2's text. */
    void applyDetails() {
        showDetails(R.string.track_details_year,
                trackTitle, trackArtist, trackAlbum,
                trackYear, trackComment, trackFileName);
    }

    /** Refreshes the list. */
    void refreshViews() {
        refreshList();
    }
}
