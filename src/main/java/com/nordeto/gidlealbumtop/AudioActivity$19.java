package com.nordeto.gidlealbumtop;

import android.widget.Toast;

final class AudioActivity$19 implements Runnable {
	final AudioActivity audio;

	AudioActivity$19(AudioActivity activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 closes without opening dialog 2. Only the toast reports the failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
