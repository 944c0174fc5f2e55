package com.zalratro.laguarmadaoffline;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio531306$19
  implements Runnable
{
  final Audio531306 audio;

  Audio531306$19(Audio531306 paramAudio531306)
  {
    this.audio = paramAudio531306;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
