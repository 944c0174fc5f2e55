package com.zalratro.laguarmadaoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
 */
final class Audio531365$19 implements Runnable
{
	final Audio531365 outer;

	Audio531365$19(Audio531365 audio)
	{
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, 1).show();
	}
}
