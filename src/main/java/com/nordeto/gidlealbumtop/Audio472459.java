package com.nordeto.gidlealbumtop;

import android.content.Intent;

/**
 * The album screen paired with Audio472459_PlaylistManager; the details it shows are its own.
 */
public class Audio472459 extends AlbumScreen {
    /** The message of the last -1 or -3 loader error, kept by Audio472459$16. */
    String statusMessage;

    // The details dialog 2 shows, filled by Audio472459$17 and Audio472459$18.
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoComment = "";
    String trackInfoNotes = "";
    String trackInfoFileName = "";
    boolean trackInfoShown;

    public Audio472459() {
        super(Audio472459_PlaylistManager.getActionPrefix(), Audio472459_PlaylistManager.class,
                "Audio472459");
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    AudioLoader.AudioCallbackListener createListener(AudioItem item) {
        return new Audio472459$16(this, item);
    }

    /** The loader's answer for the touched item (Audio472459$16). */
    void handleLoadResult(AudioItem item, LoadResult result) {
        handleResult(result, new Audio472459$17(this, item), new Audio472459$18(this, item),
                new Audio472459$19(this));
    }

    /** Clears the details and the shown flag. */
    void resetDetails() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoComment = "";
        trackInfoNotes = "";
        trackInfoFileName = "";
        trackInfoShown = false;
    }

    /** Puts the details into dialog 2's text. */
    void applyDetails() {
        showDetails(R.string.track_details_comment,
                trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoComment, trackInfoNotes, trackInfoFileName);
    }

    /** Refreshes the list. */
    void refreshViews() {
        refreshList();
    }
}
