package com.nordeto.gidlealbumtop;

import android.widget.Toast;

final class Audio472457$19 implements Runnable {
    final Audio472457 audio;

    Audio472457$19(Audio472457 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
