package com.zalratro.laguarmadaoffline;

import android.os.AsyncTask;

/**
 * A task that looks up the details of one track for the track info dialog. The lookup runs off the
 * UI thread and the result is handed over on the UI thread; the screens keep the task so that they
 * can cancel it, in which case nothing is handed over.
 *
 * @param <P> what the task is given: a stream or file address, or a bundled file's descriptor
 */
public abstract class MetadataLoader<P> extends AsyncTask<P, Void, TrackMetadata> {

  /**
   * Receives the result of a task made with it.
   */
  public interface StreamInfoCallback {
    /**
     * @param metadata a live stream's statistics; null when they could not be read
     */
    void streamInfoReady(TrackMetadata metadata);

    /**
     * Called just before streamInfoReady(null) when a live stream's statistics could not be read.
     *
     * @param text the stream address that failed
     * @param code ShoutcastInfoTask.NO_STATISTICS_PAGE (-1), NOT_REACHED (-2) or NOT_STATISTICS (-3)
     */
    default void onFailure(String text, int code) {
    }
  }

  /**
   * Exactly one of callback and listener is set, depending on which constructor was used.
   */
  final StreamInfoCallback callback;
  private final MetadataListener listener;

  /**
   * The tags a file task read, or null when it could read none.
   */
  TrackInfo info;

  MetadataLoader(StreamInfoCallback callback) {
    this.callback = callback;
    this.listener = null;
  }

  MetadataLoader(MetadataListener listener) {
    this.callback = null;
    this.listener = listener;
  }

  /**
   * AsyncTask does not call this after cancel, which is why a cancelled task hands nothing over.
   */
  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    // A file task's listener is given info; the returned metadata is used only by callbacks.
    if (listener != null) {
      listener.onMetadata(info);
    } else {
      callback.streamInfoReady(metadata);
    }
  }
}
