package com.nordeto.gidlealbumtop;

import android.content.Intent;

/**
 * The album screen paired with Audio472461_PlaylistManager; the details it shows are its own.
 */
public class Audio472461 extends AlbumScreen {
	/** The message of the last -1 or -3 loader error, kept by Audio472461$16. */
	String lastError;

	// The details dialog 2 shows, filled by Audio472461$17 and Audio472461$18.
	String detailsName = "";
	String detailsArtist = "";
	String detailsAlbum = "";
	String detailsYear = "";
	String detailsExtra = "";
	String detailsPath = "";
	boolean showingDetails;

	public Audio472461() {
		super(Audio472461_PlaylistManager.getActionPrefix(), Audio472461_PlaylistManager.class, "Audio472461");
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472461_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	AudioLoader.AudioCallbackListener createListener(AudioItem item) {
		return new Audio472461$16(this, item);
	}

	/** The loader's answer for the touched item (Audio472461$16). */
	void handleLoadResult(AudioItem item, LoadResult result) {
		handleResult(result, new Audio472461$17(this, item), new Audio472461$18(this, item),
				new Audio472461$19(this));
	}

	/** Clears the details and the shown flag. */
	void resetDetails() {
		detailsName = "";
		detailsArtist = "";
		detailsAlbum = "";
		detailsYear = "";
		detailsExtra = "";
		detailsPath = "";
		showingDetails = false;
	}

	/** Puts the details into dialog 2's text. */
	void applyDetails() {
		showDetails(R.string.track_details_year,
				detailsName, detailsArtist, detailsAlbum,
				detailsYear, detailsExtra, detailsPath);
	}

	/** Refreshes the list. */
	void refreshViews() {
		refreshList();
	}
}
