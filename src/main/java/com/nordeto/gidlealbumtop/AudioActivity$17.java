package com.nordeto.gidlealbumtop;

final class AudioActivity$17 implements DetailsCallback {
	final AudioActivity audio;
	final AudioItem item;

	AudioActivity$17(AudioActivity activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onDetails(TrackDetails details) {
		// Dialog 3 is removed before dialog 2 opens. Null details still open it, with artist,
		// album and genre set to empty strings rather than null.
		audio.removeDialog(3);
		audio.resetDetails();
		audio.infoTitle = item.title;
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
		audio.infoDescription = item.description;
		audio.applyDetails();
		audio.infoAvailable = true;
		audio.refreshViews();
		audio.showDialog(2);
	}
}
