/*
 * Ties the shared album screen to AudioPlaylistManager's static current playlist and shows a
 * touched track's details in the genre format, ending with the item's description rather than its
 * file name. A touched item's answer passes through handleLoadResult to AlbumScreen.handleResult,
 * which calls one of three handlers. Each removes progress dialog 3 first. The two detail handlers
 * refill the info fields, format them and then show dialog 2.
 */
package com.nordeto.gidlealbumtop;

import android.content.Intent;
import android.widget.Toast;

/**
 * The album screen paired with AudioPlaylistManager; the details it shows are its own.
 */
public class AudioActivity extends AlbumScreen {
	/** The message of the last -1 or -3 loader error, kept by LoadListener. */
	String lastErrorMessage;

	// The details dialog 2 shows, filled by DetailsReadCallback and FileMissingRunnable.
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoGenre = "";
	String infoExtra = "";
	String infoDescription = "";
	boolean infoAvailable;

	public AudioActivity() {
		// The playlist id, Audio472452, differs from the class name, so the playlist file is
		// Audio472452.playlist.
		super(AudioPlaylistManager.getActionPrefix(), AudioPlaylistManager.class, "Audio472452");
	}

	@Override
	Intent createLoadIntent(String filename) {
		return AudioPlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		AudioPlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return AudioPlaylistManager.getCurrentPlaylist();
	}

	@Override
	AudioLoader.AudioCallbackListener createListener(AudioItem item) {
		// A listener per touch keeps the item, tying the answer to the track read.
		return new LoadListener(this, item);
	}

	/** The loader's answer for the touched item, handed on by LoadListener. */
	void handleLoadResult(AudioItem item, LoadResult result) {
		handleResult(result, new DetailsReadCallback(this, item), new FileMissingRunnable(this, item),
				new ReadErrorRunnable(this));
	}

	/** Clears the details and the shown flag. */
	void resetDetails() {
		infoTitle = "";
		infoArtist = "";
		infoAlbum = "";
		infoGenre = "";
		infoExtra = "";
		infoDescription = "";
		infoAvailable = false;
	}

	/** Puts the details into dialog 2's text. */
	void applyDetails() {
		// infoGenre fills the fourth format argument, infoExtra ("" from both detail handlers) the
		// fifth, and infoDescription the last.
		showDetails(R.string.track_details_genre,
				infoTitle, infoArtist, infoAlbum,
				infoGenre, infoExtra, infoDescription);
	}

	static final class LoadListener implements AudioLoader.AudioCallbackListener {
		final AudioActivity audio;
		final AudioItem item;

		LoadListener(AudioActivity activity, AudioItem audioItem) {
			audio = activity;
			item = audioItem;
		}

		@Override
		public final void onResult(LoadResult result) {
			audio.handleLoadResult(item, result);
		}

		@Override
		public final void onError(String message, int code) {
			// Codes besides -3 and -1 leave lastErrorMessage unchanged.
			switch (code) {
				case -3:
				case -1:
					audio.lastErrorMessage = message;
					break;
				default:
					break;
			}
		}
	}

	static final class DetailsReadCallback implements DetailsCallback {
		final AudioActivity audio;
		final AudioItem item;

		DetailsReadCallback(AudioActivity activity, AudioItem audioItem) {
			audio = activity;
			item = audioItem;
		}

		@Override
		public final void onDetails(TrackDetails details) {
			// removeDialog also drops dialog 3's instance, so the next touch builds a fresh one.
			audio.removeDialog(3);
			audio.resetDetails();
			audio.infoTitle = item.title;
			// Null details give "" for artist, album and genre instead of null.
			if (details != null) {
				audio.infoArtist = details.artist;
				audio.infoAlbum = details.album;
				audio.infoGenre = details.genre;
			} else {
				audio.infoArtist = "";
				audio.infoAlbum = "";
				audio.infoGenre = "";
			}
			audio.infoExtra = "";
			// The description comes from the playlist item, so it shows even when the file held no
			// details.
			audio.infoDescription = item.description;
			// Comes before showDialog(2), whose first build and later onPrepareDialog both take
			// the stored text.
			audio.applyDetails();
			audio.infoAvailable = true;
			audio.refreshViews();
			audio.showDialog(2);
		}
	}

	static final class FileMissingRunnable implements Runnable {
		final AudioActivity audio;
		final AudioItem item;

		FileMissingRunnable(AudioActivity activity, AudioItem audioItem) {
			audio = activity;
			item = audioItem;
		}

		@Override
		public final void run() {
			// This matches the null-details path of DetailsReadCallback, but refreshViews runs before the
			// fields are filled, not after.
			audio.removeDialog(3);
			audio.resetDetails();
			audio.refreshViews();
			audio.infoTitle = item.title;
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
			audio.infoExtra = "";
			// Same description source as the details path, so a missing file still shows the
			// item's description.
			audio.infoDescription = item.description;
			audio.applyDetails();
			audio.infoAvailable = true;
			audio.showDialog(2);
		}
	}

	static final class ReadErrorRunnable implements Runnable {
		final AudioActivity audio;

		ReadErrorRunnable(AudioActivity activity) {
			audio = activity;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			// The info fields and dialog 2's text keep the previous track's values.
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
