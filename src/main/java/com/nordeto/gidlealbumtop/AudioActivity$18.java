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
		// This matches the null-details path of AudioActivity$17, but access$5500 runs before the
		// fields are filled, not after.
		audio.removeDialog(3);
		AudioActivity.access$5300(audio);
		AudioActivity.access$5500(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoExtra = "";
		audio.infoDescription = item.description;
		AudioActivity.access$5100(audio);
		audio.infoAvailable = true;
		audio.showDialog(2);
	}
}
