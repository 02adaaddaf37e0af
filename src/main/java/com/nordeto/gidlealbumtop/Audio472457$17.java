package com.nordeto.gidlealbumtop;

final class Audio472457$17 implements DetailsCallback {
    final Audio472457 audio;
    final AudioItem item;

    Audio472457$17(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * The title and file name always come from the item. With null details, artist, album and year
     * are blanked, and the comment is always cleared.
     */
    @Override
    public final void onDetails(TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.resetDetails();
        this.audio.trackTitle = this.item.title;
        if (trackDetails != null) {
            this.audio.trackArtist = trackDetails.artist;
            this.audio.trackAlbum = trackDetails.album;
            this.audio.trackYear = trackDetails.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackComment = "";
        this.audio.trackFileName = this.item.fileName;
        this.audio.applyDetails();
        // Set before showDialog(2) is called.
        this.audio.showingTrackInfo = true;
        this.audio.refreshViews();
        this.audio.showDialog(2);
    }
}
