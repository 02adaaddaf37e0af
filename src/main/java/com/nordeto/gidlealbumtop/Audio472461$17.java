package com.nordeto.gidlealbumtop;

/**
 * Fills the outer object's detail fields for one item, then switches from dialog 3 to dialog 2.
 */
final class Audio472461$17 implements DetailsCallback {
	final Audio472461 outer;
	final AudioItem audioItem;

	Audio472461$17(Audio472461 audio,
		AudioItem item) {
		super();
		this.outer = audio;
		this.audioItem = item;
	}

	@Override
	public final void onDetails(TrackDetails details) {
		outer.removeDialog(3);
		outer.resetDetails();
		outer.detailsName = this.audioItem.title;
		// Null details still show the dialog, with the name and path filled in and the other
		// fields blank.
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
		// Fields are applied before showingDetails is set and the views are refreshed. The dialog
		// is shown last.
		outer.applyDetails();
		outer.showingDetails = true;
		outer.refreshViews();
		outer.showDialog(2);
	}
}
