package com.zalratro.laguarmadaoffline;

/**
 * Shows the track-info dialog with only the item's title and description, every other field blank.
 */
final class Audio531306$18
  implements Runnable
{
  final Audio531306 audio;
  final AudioItem item;

  Audio531306$18(Audio531306 paramAudio531306, AudioItem paramAudioItem)
  {
    this.audio = paramAudio531306;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.stopBlink();
    // Here the dialog is prepared before the fields are filled; the metadata listener does it
    // after.
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoFields();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
