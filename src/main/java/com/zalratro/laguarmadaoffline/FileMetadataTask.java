package com.zalratro.laguarmadaoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote audio file from its address.
 */
public class FileMetadataTask extends MetadataLoader<String> {

  /**
   * @param listener hears the tags, or null when the file could not be read
   */
  public FileMetadataTask(MetadataListener listener) {
    super(listener);
  }

  @Override
  protected TrackMetadata doInBackground(String... addresses) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The form with headers is the one that takes a network address.
      retriever.setDataSource(addresses[0], new HashMap<String, String>());
      // The listener receives info, not the returned value; if this line throws, info stays null
      // and the listener reads that as unreadable.
      info = new TrackInfo(retriever);
      return TrackMetadata.empty();
    } catch (RuntimeException e) {
      // Unreachable, or not a media file the device can read.
      return null;
    } finally {
      // The retriever is released on failure as well.
      TrackInfo.release(retriever);
    }
  }
}
