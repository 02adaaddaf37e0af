package com.nordeto.gidlealbumtop;

final class Audio472457$16 implements AudioLoader.AudioCallbackListener {
    final Audio472457 audio;
    final AudioItem item;

    Audio472457$16(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the message, in errorMessage. Other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this.audio.errorMessage = str;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        // Passes the result on together with the item this listener was created for.
        this.audio.handleLoadResult(this.item, loadResult);
    }
}
