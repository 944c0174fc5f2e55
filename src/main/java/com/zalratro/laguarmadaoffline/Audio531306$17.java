package com.zalratro.laguarmadaoffline;

/**
 * Fills the track-info dialog from local metadata, falling back to empty artist, album and year
 * when none is found.
 */
final class Audio531306$17
  implements MetadataListener
{
  final Audio531306 audio;
  final AudioItem item;

  Audio531306$17(Audio531306 paramAudio531306, AudioItem paramAudioItem)
  {
    this.audio = paramAudio531306;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is dismissed and blinking stopped before dialog 2 is shown.
    this.audio.removeDialog(3);
    this.audio.stopBlink();
    this.audio.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared here, so a previous stream's value never shows for
    // this item.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoFields();
    this.audio.showingTrackInfo = true;
    // Fields are updated and the showing flag set before the dialog is prepared and shown.
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
