package com.zalratro.laguarmadaoffline;

/**
 * A live stream server's statistics, as its 7.html page gives them.
 */
public class TrackMetadata {
  /**
   * Compared by identity, so a parsed page of zeros with no title is still not "no statistics".
   */
  private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

  public final int currentListeners;

  /**
   * 1 while the server has a source sending the stream, 0 when it has none.
   */
  public final int online;

  public final int peakListeners;
  public final int maxListeners;
  public final int uniqueListeners;

  /**
   * In kbit/s.
   */
  public final int bitrate;

  /**
   * From ShoutcastInfoTask.parse this is the trimmed seventh field, never null.
   */
  private final String title;

  TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String title) {
    this.currentListeners = currentListeners;
    this.online = online;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.title = title;
  }

  /**
   * @return the one instance that stands for "no statistics"; the screens compare with it by ==
   */
  public static TrackMetadata empty() {
    // Build no other empty value with the constructor; it would not be == to this one.
    return EMPTY;
  }

  /**
   * @return the song now playing, "" when the server names none
   */
  public String getTitle() {
    return title;
  }
}
