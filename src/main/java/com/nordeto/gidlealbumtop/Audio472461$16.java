package com.nordeto.gidlealbumtop;

/**
 * Callback bound to one AudioItem that forwards its load result to the outer object.
 */
final class Audio472461$16 implements AudioLoader.AudioCallbackListener {
	final Audio472461 outer;
	final AudioItem audioItem;

	Audio472461$16(Audio472461 audio,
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
		// Only statuses -3 and -1 record the message; all other statuses are ignored.
		switch (status) {
		case -3:
		case -1:
			outer.lastError = error;
			break;
		}
	}
}
