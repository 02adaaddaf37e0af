package com.nordeto.gidlealbumtop;

final class AudioActivity$18 implements Runnable {
	final AudioActivity audio;
	final AudioItem item;

	AudioActivity$18(AudioActivity activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// This matches the null-details path of AudioActivity$17, but refreshViews runs before the
		// fields are filled, not after.
		audio.removeDialog(3);
		audio.resetDetails();
		audio.refreshViews();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoExtra = "";
		audio.infoDescription = item.description;
		audio.applyDetails();
		audio.infoAvailable = true;
		audio.showDialog(2);
	}
}
