package com.zalratro.laguarmadaoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
final class Audio531325$19 implements Runnable {
	final Audio531325 this$0;

	Audio531325$19(Audio531325 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
