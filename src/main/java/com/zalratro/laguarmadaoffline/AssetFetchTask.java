package com.zalratro.laguarmadaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a file bundled with the app, from the descriptor the
 * screen opened, and closes the descriptor.
 */
public class AssetFetchTask extends MetadataLoader<AssetFileDescriptor> {

  /**
   * @param listener hears the tags, or null when the file could not be read
   */
  public AssetFetchTask(MetadataListener listener) {
    super(listener);
  }

  @Override
  protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
    // Only the first descriptor is read.
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      info = new TrackInfo(retriever);
      // The tags are kept in info. The empty metadata returned here only marks success, and null
      // marks failure.
      return TrackMetadata.empty();
    } catch (RuntimeException e) {
      // Not a media file the device can read.
      return null;
    } finally {
      // The retriever is released and the descriptor closed whether the read succeeded or not.
      TrackInfo.release(retriever);
      try {
        file.close();
      } catch (IOException e) {
        // Already closed.
      }
    }
  }
}
