package com.zalratro.laguarmadaoffline;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio527826$19
  implements Runnable
{
  final Audio527826 audio;

  Audio527826$19(Audio527826 paramAudio527826)
  {
    this.audio = paramAudio527826;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
