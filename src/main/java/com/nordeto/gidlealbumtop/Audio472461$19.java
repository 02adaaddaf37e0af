package com.nordeto.gidlealbumtop;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. The outer object serves as the toast's Context.
 */
final class Audio472461$19 implements Runnable {
	final Audio472461 outer;

	Audio472461$19(Audio472461 audio) {
		super();
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast t = Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG);
		t.show();
	}
}
