package com.zalratro.laguarmadaoffline;

/**
 * Receives the result of a Shoutcast track-info lookup and passes it to the activity for the given
 * item.
 */
final class Audio531306$16 implements ShoutcastInfoTask.TrackInfoCallback
{
  final Audio531306 audio;
  final AudioItem item;

  Audio531306$16(Audio531306 paramAudio531306, AudioItem paramAudioItem)
  {
    this.audio = paramAudio531306;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata paramTrackMetadata)
  {
    this.audio.showTrackInfo(this.item, paramTrackMetadata);
  }

  @Override
  public final void onFailure(String paramString, int paramInt)
  {
    // Only failure codes -3 and -1 keep the returned text in lastBadHtml; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastBadHtml = paramString;
  }
}
