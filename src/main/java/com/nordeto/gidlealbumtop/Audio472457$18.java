package com.nordeto.gidlealbumtop;

final class Audio472457$18 implements Runnable {
    final Audio472457 audio;
    final AudioItem item;

    Audio472457$18(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills the same fields as the details callback but with every detail field blank, using only
     * the item's title and file name.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetDetails();
        this.audio.refreshViews();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackComment = "";
        this.audio.trackFileName = this.item.fileName;
        this.audio.applyDetails();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
