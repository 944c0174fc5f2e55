package com.zalratro.laguarmadaoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file. A tag the file doesn't carry is null.
 */
public class TrackInfo {
  public String artist;
  public String album;
  public String year;

  /**
   * No tag holds a description, so the tasks leave it null.
   */
  public String description;

  /**
   * @param retriever a retriever that has been given the file
   */
  TrackInfo(MediaMetadataRetriever retriever) {
    // Each call gives null when the file lacks that tag; the year is kept as the raw tag text.
    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
  }

  /**
   * Frees the retriever's native resources.
   */
  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (IOException e) {
      // Declared from API 29 on; there is nothing more to free.
    }
  }
}
