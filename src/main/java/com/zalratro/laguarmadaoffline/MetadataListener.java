package com.zalratro.laguarmadaoffline;

/**
 * Receives the tags that AssetFetchTask or FileMetadataTask read from a file.
 */
public interface MetadataListener {
  /**
   * @param info the file's tags, or null when the file could not be read
   */
  void onMetadata(TrackInfo info);
}
