/*
 * Ties the shared album screen to Audio472459_PlaylistManager's static current playlist and shows
 * a touched track's details in the comment format, with the tag comment as the fourth value. A
 * touch makes a LoadListener bound to the item. Its result goes through handleLoadResult and
 * AlbumScreen.handleResult to one of three handlers, each of which first removes progress dialog
 * 3. The details and missing-file handlers rebuild the trackInfo fields, call applyDetails and
 * then showDialog(2), so the dialog reads the new text.
 */
package com.nordeto.gidlealbumtop;

import android.content.Intent;
import android.widget.Toast;

/**
 * The album screen paired with Audio472459_PlaylistManager; the details it shows are its own.
 */
public class Audio472459 extends AlbumScreen {
    /** The message of the last -1 or -3 loader error, kept by LoadListener. */
    String statusMessage;

    // The details dialog 2 shows, filled by DetailsReadCallback and FileMissingRunnable.
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoComment = "";
    String trackInfoNotes = "";
    String trackInfoFileName = "";
    boolean trackInfoShown;

    public Audio472459() {
        // The id names the playlist file Audio472459.playlist; the prefix selects the manager
        // broadcasts the screen registers for.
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
        // Each touch gets its own listener, so the answer stays tied to the track that was read.
        return new LoadListener(this, item);
    }

    /** The loader's answer for the touched item, handed on by LoadListener. */
    void handleLoadResult(AudioItem item, LoadResult result) {
        // Code 0 goes to DetailsReadCallback, -1 to FileMissingRunnable, and any other code to
        // ReadErrorRunnable.
        handleResult(result, new DetailsReadCallback(this, item), new FileMissingRunnable(this, item),
                new ReadErrorRunnable(this));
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
        // trackInfoComment fills the fourth format argument, trackInfoNotes (set to "" by both
        // detail handlers) the fifth, and trackInfoFileName the last.
        showDetails(R.string.track_details_comment,
                trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoComment, trackInfoNotes, trackInfoFileName);
    }

    static final class LoadListener implements AudioLoader.AudioCallbackListener {
        final Audio472459 audio;

        final AudioItem item;

        LoadListener(Audio472459 outer, AudioItem audioItem) {
            audio = outer; item = audioItem;
        }

        @Override
        public final void onResult(LoadResult result) {
            // Passes the item this listener was made for, not a list position, so a reloaded list
            // does not shift the result to another track.
            audio.handleLoadResult(item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // only codes -3 and -1 keep the message
            switch (code) {
            // Codes other than -3 and -1 fall out of the switch, leaving statusMessage as it was.
            case -3:
            case -1:
                audio.statusMessage = message;
                return;
            }
        }
    }

    static final class DetailsReadCallback implements DetailsCallback {
        final Audio472459 audio;

        final AudioItem item;

        DetailsReadCallback(Audio472459 outer, AudioItem audioItem) {
            audio = outer; item = audioItem;
        }

        @Override
        public final void onDetails(TrackDetails details) {
            // Removing rather than dismissing dialog 3 drops its instance, so the next touch's
            // showDialog(3) builds a fresh one.
            audio.removeDialog(3);
            audio.resetDetails();
            audio.trackInfoTitle = item.title;

            // With null details the artist, album and comment become "", so these three are never
            // null here.
            if (details != null) {
                audio.trackInfoArtist = details.artist;
                audio.trackInfoAlbum = details.album;
                audio.trackInfoComment = details.comment;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoComment = "";
            }

            audio.trackInfoNotes = "";
            audio.trackInfoFileName = item.fileName;
            // applyDetails precedes showDialog(2) because a reused dialog takes its message from
            // the text showDetails stored, through onPrepareDialog.
            audio.applyDetails();
            audio.trackInfoShown = true;
            audio.refreshViews();
            audio.showDialog(2);
        }
    }

    static final class FileMissingRunnable implements Runnable {
        final Audio472459 audio;

        final AudioItem item;

        FileMissingRunnable(Audio472459 outer, AudioItem audioItem) {
            audio = outer; item = audioItem;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.resetDetails();
            // Unlike the details callback, refreshViews runs here before the fields are filled.
            audio.refreshViews();
            // The list only shows titles, so the fields set after refreshViews change dialog 2's
            // text, not the list.
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoComment = "";
            audio.trackInfoNotes = "";
            audio.trackInfoFileName = item.fileName;
            audio.applyDetails();
            audio.trackInfoShown = true;
            audio.showDialog(2);
        }
    }

    static final class ReadErrorRunnable implements Runnable {
        final Audio472459 audio;

        ReadErrorRunnable(Audio472459 outer) {
            audio = outer;
        }

        @Override
        public final void run() {
            // The details and dialog 2's text are left as the previous track set them.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
