package com.zalratro.laguarmadaoffline;

/**
 * Fills the track-info dialog from local metadata, falling back to empty artist, album and year
 * when none is found.
 */
final class Audio527826$17
  implements MetadataListener
{
  final Audio527826 audio;
  final AudioItem item;

  Audio527826$17(Audio527826 paramAudio527826, AudioItem paramAudioItem)
  {
    this.audio = paramAudio527826;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is dismissed and blinking stopped before dialog 2 is shown.
    this.audio.removeDialog(3);
    this.audio.stopBlinking();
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
