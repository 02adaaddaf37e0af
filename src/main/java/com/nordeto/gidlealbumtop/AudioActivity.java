package com.nordeto.gidlealbumtop;

import android.content.Intent;

/**
 * The album screen paired with AudioPlaylistManager; the details it shows are its own.
 */
public class AudioActivity extends AlbumScreen {
	/** The message of the last -1 or -3 loader error, kept by AudioActivity$16. */
	String lastErrorMessage;

	// The details dialog 2 shows, filled by AudioActivity$17 and AudioActivity$18.
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoGenre = "";
	String infoExtra = "";
	String infoDescription = "";
	boolean infoAvailable;

	public AudioActivity() {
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
		return new AudioActivity$16(this, item);
	}

	/** The loader's answer for the touched item (AudioActivity$16). */
	void handleLoadResult(AudioItem item, LoadResult result) {
		handleResult(result, new AudioActivity$17(this, item), new AudioActivity$18(this, item),
				new AudioActivity$19(this));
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
		showDetails(R.string.track_details_genre,
				infoTitle, infoArtist, infoAlbum,
				infoGenre, infoExtra, infoDescription);
	}

	/** Refreshes the list. */
	void refreshViews() {
		refreshList();
	}
}
