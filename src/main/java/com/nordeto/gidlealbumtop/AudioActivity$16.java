package com.nordeto.gidlealbumtop;

final class AudioActivity$16 implements AudioLoader.AudioCallbackListener {
	final AudioActivity audio;
	final AudioItem item;

	AudioActivity$16(AudioActivity activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadResult result) {
		audio.handleLoadResult(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message. Any other code is ignored and leaves the previous
		// lastErrorMessage in place.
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
