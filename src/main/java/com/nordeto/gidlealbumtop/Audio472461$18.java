package com.nordeto.gidlealbumtop;

/**
 * Shows dialog 2 for the item with only its name and path, every other detail field blank.
 */
final class Audio472461$18 implements Runnable {
	final Audio472461 outer;
	final AudioItem audioItem;

	Audio472461$18(Audio472461 audio,
		AudioItem item) {
		super();
		this.outer = audio;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		// Views are refreshed right after the reset, before the new fields are set and applied.
		outer.removeDialog(3);
		outer.resetDetails();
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
