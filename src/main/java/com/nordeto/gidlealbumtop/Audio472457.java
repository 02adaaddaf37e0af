/*
 * Ties the shared album screen to Audio472457_PlaylistManager's static current playlist and shows
 * a touched track's details in the year format. Each touch makes a LoadListener bound to that
 * item. Its result goes through handleLoadResult to AlbumScreen.handleResult, which picks one of
 * three handlers by code. Each handler first removes progress dialog 3. The two that show details
 * refill the track fields and format them before showDialog(2), so the dialog's text is current
 * whether the dialog is built or reused.
 */
package com.nordeto.gidlealbumtop;

import android.content.Intent;
import android.widget.Toast;

/**
 * The album screen paired with Audio472457_PlaylistManager; the details it shows are its own.
 */
public class Audio472457 extends AlbumScreen {
    /** The message of the last -1 or -3 loader error, kept by LoadListener. */
    String errorMessage;

    // The details dialog 2 shows, filled by DetailsReadCallback and FileMissingRunnable.
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackFileName = "";
    boolean showingTrackInfo;

    public Audio472457() {
        // The id names the playlist file Audio472457.playlist, and the prefix picks which manager
        // broadcasts the screen hears.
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
        // A new listener per touch keeps the touched item, so the answer is tied to the track that
        // was read.
        return new LoadListener(this, item);
    }

    /** The loader's answer for the touched item, handed on by LoadListener. */
    void handleLoadResult(AudioItem item, LoadResult result) {
        // Code 0 reaches DetailsReadCallback, -1 reaches FileMissingRunnable, and any other code
        // reaches ReadErrorRunnable, which alone leaves the details as they were.
        handleResult(result, new DetailsReadCallback(this, item), new FileMissingRunnable(this, item),
                new ReadErrorRunnable(this));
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
        // trackYear fills the format's fourth argument and trackFileName the last; a read with
        // null details gives the title, four empty strings and the file name.
        showDetails(R.string.track_details_year,
                trackTitle, trackArtist, trackAlbum,
                trackYear, trackComment, trackFileName);
    }

    static final class LoadListener implements AudioLoader.AudioCallbackListener {
        final Audio472457 audio;
        final AudioItem item;

        LoadListener(Audio472457 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onError(String message, int code) {
            // Only -3 and -1 keep the message; other codes leave errorMessage as it was, and no
            // code closes dialog 3 here.
            switch (code) {
                case -3:
                case -1:
                    this.audio.errorMessage = message;
                    return;
                default:
                    return;
            }
        }

        @Override
        public final void onResult(LoadResult loadResult) {
            this.audio.handleLoadResult(this.item, loadResult);
        }
    }

    static final class DetailsReadCallback implements DetailsCallback {
        final Audio472457 audio;
        final AudioItem item;

        DetailsReadCallback(Audio472457 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onDetails(TrackDetails trackDetails) {
            // removeDialog also drops the cached instance, so the next touch builds a fresh
            // progress dialog through onCreateDialog.
            this.audio.removeDialog(3);
            this.audio.resetDetails();
            this.audio.trackTitle = this.item.title;
            // Null details show like empty tags: artist, album and year become "" rather than
            // null.
            if (trackDetails != null) {
                this.audio.trackArtist = trackDetails.artist;
                this.audio.trackAlbum = trackDetails.album;
                this.audio.trackYear = trackDetails.year;
            } else {
                this.audio.trackArtist = "";
                this.audio.trackAlbum = "";
                this.audio.trackYear = "";
            }
            this.audio.trackComment = "";
            this.audio.trackFileName = this.item.fileName;
            // Must come before showDialog(2), since both onCreateDialog and onPrepareDialog take
            // the text showDetails stored.
            this.audio.applyDetails();
            this.audio.showingTrackInfo = true;
            this.audio.refreshViews();
            this.audio.showDialog(2);
        }
    }

    static final class FileMissingRunnable implements Runnable {
        final Audio472457 audio;
        final AudioItem item;

        FileMissingRunnable(Audio472457 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            this.audio.resetDetails();
            // refreshViews only reloads the titles list, so running it before the fields are set
            // does not change what the dialog shows.
            this.audio.refreshViews();
            this.audio.trackTitle = this.item.title;
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
            this.audio.trackComment = "";
            this.audio.trackFileName = this.item.fileName;
            this.audio.applyDetails();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    static final class ReadErrorRunnable implements Runnable {
        final Audio472457 audio;

        ReadErrorRunnable(Audio472457 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            // Dialog 2's text and the detail fields keep the previous track's values here.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
