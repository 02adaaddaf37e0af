/*
 * Ties the shared album screen to Audio472461_PlaylistManager's static current playlist and shows
 * a touched track's details in the year format. The loader's answer for a touched item reaches
 * handleLoadResult, which hands one of three handlers to AlbumScreen.handleResult. Each handler
 * removes progress dialog 3 first. The two detail handlers refill the details fields, format them
 * and then call showDialog(2).
 */
package com.nordeto.gidlealbumtop;

import android.content.Intent;
import android.widget.Toast;

/**
 * The album screen paired with Audio472461_PlaylistManager; the details it shows are its own.
 */
public class Audio472461 extends AlbumScreen {
	/** The message of the last -1 or -3 loader error, kept by LoadListener. */
	String lastError;

	// The details dialog 2 shows, filled by DetailsReadCallback and FileMissingRunnable.
	String detailsName = "";
	String detailsArtist = "";
	String detailsAlbum = "";
	String detailsYear = "";
	String detailsExtra = "";
	String detailsPath = "";
	boolean showingDetails;

	public Audio472461() {
		// The playlist file is Audio472461.playlist; the prefix selects the manager broadcasts
		// heard.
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
		// One listener per touch, holding the item so the answer matches the track read.
		return new LoadListener(this, item);
	}

	/** The loader's answer for the touched item, handed on by LoadListener. */
	void handleLoadResult(AudioItem item, LoadResult result) {
		handleResult(result, new DetailsReadCallback(this, item), new FileMissingRunnable(this, item),
				new ReadErrorRunnable(this));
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
		// detailsYear fills the fourth format argument and detailsPath, the item's file name, the
		// last; detailsExtra is "" from both detail handlers.
		showDetails(R.string.track_details_year,
				detailsName, detailsArtist, detailsAlbum,
				detailsYear, detailsExtra, detailsPath);
	}

	static final class LoadListener implements AudioLoader.AudioCallbackListener {
		final Audio472461 outer;
		final AudioItem audioItem;

		LoadListener(Audio472461 audio,
			AudioItem item) {
			super();
			this.outer = audio;
			this.audioItem = item;
		}

		@Override
		public final void onResult(LoadResult loadResult) {
			outer.handleLoadResult(this.audioItem, loadResult);
		}

		@Override
		public final void onError(String error, int status) {
			// Codes besides -3 and -1 leave lastError unchanged.
			switch (status) {
			case -3:
			case -1:
				outer.lastError = error;
				break;
			}
		}
	}

	static final class DetailsReadCallback implements DetailsCallback {
		final Audio472461 outer;
		final AudioItem audioItem;

		DetailsReadCallback(Audio472461 audio,
			AudioItem item) {
			super();
			this.outer = audio;
			this.audioItem = item;
		}

		@Override
		public final void onDetails(TrackDetails details) {
			// removeDialog also drops dialog 3's cached instance, so the next touch builds a new
			// one.
			outer.removeDialog(3);
			outer.resetDetails();
			outer.detailsName = this.audioItem.title;
			// Null details give "" for artist, album and year, so the dialog shows only the title
			// and path.
			if (details != null) {
				outer.detailsArtist = details.artist;
				outer.detailsAlbum = details.album;
				outer.detailsYear = details.year;
			} else {
				outer.detailsArtist = "";
				outer.detailsAlbum = "";
				outer.detailsYear = "";
			}
			outer.detailsExtra = "";
			outer.detailsPath = this.audioItem.fileName;
			// Must precede showDialog(2): both a first build and a reused dialog take the text
			// showDetails just stored.
			outer.applyDetails();
			outer.showingDetails = true;
			outer.refreshViews();
			outer.showDialog(2);
		}
	}

	static final class FileMissingRunnable implements Runnable {
		final Audio472461 outer;
		final AudioItem audioItem;

		FileMissingRunnable(Audio472461 audio,
			AudioItem item) {
			super();
			this.outer = audio;
			this.audioItem = item;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.resetDetails();
			// refreshViews only reloads the titles list, which the detail fields below do not
			// feed.
			outer.refreshViews();
			outer.detailsName = this.audioItem.title;
			outer.detailsArtist = "";
			outer.detailsAlbum = "";
			outer.detailsYear = "";
			outer.detailsExtra = "";
			outer.detailsPath = this.audioItem.fileName;
			outer.applyDetails();
			outer.showingDetails = true;
			outer.showDialog(2);
		}
	}

	static final class ReadErrorRunnable implements Runnable {
		final Audio472461 outer;

		ReadErrorRunnable(Audio472461 audio) {
			super();
			this.outer = audio;
		}

		@Override
		public final void run() {
			// The previous details and dialog 2's text are kept.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		}
	}
}
