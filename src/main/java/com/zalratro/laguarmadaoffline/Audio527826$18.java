package com.zalratro.laguarmadaoffline;

/**
 * Shows the track-info dialog with only the item's title and description, every other field blank.
 */
final class Audio527826$18
  implements Runnable
{
  final Audio527826 audio;
  final AudioItem item;

  Audio527826$18(Audio527826 paramAudio527826, AudioItem paramAudioItem)
  {
    this.audio = paramAudio527826;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.stopBlinking();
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
