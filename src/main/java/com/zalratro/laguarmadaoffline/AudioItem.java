package com.zalratro.laguarmadaoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable, so the screens keep it in their saved state and hand it to
 * services in intents.
 */
public class AudioItem implements Parcelable {
  /**
   * The title and address are null, so hasUrl() and isCacheable() are false and matches() finds no
   * track with both set.
   */
  private static final AudioItem EMPTY = new AudioItem(null, null, null, StreamInfo.URL);

  public String title;
  /**
   * The remote address, or for an asset the file name inside the playlist's folder.
   */
  public String url;
  public String description;
  public String artist;
  public String album;
  public String year;
  public StreamInfo streamInfo;

  AudioItem(String title, String url, String description, StreamInfo streamInfo) {
    this.title = title;
    this.url = url;
    this.description = description;
    this.streamInfo = streamInfo;
  }

  /**
   * @return the shared item that matches no track
   */
  public static AudioItem empty() {
    return EMPTY;
  }

  /**
   * @return true when both are null or the first matches the second
   */
  public static boolean isSameItem(AudioItem a, AudioItem b) {
    // Two nulls match through ==; a null against a non-null never does.
    return a == b || (a != null && a.matches(b));
  }

  public boolean isAsset() {
    return streamInfo == StreamInfo.ASSET;
  }

  /**
   * @return true when the track has a remote address that can be shared
   */
  public boolean hasUrl() {
    // An asset's url names a file inside the app, so it is never offered for sharing.
    return !isAsset() && !TextUtils.isEmpty(url);
  }

  /**
   * @return true for a remote audio file, which can be downloaded for offline use
   */
  public boolean isCacheable() {
    return streamInfo == StreamInfo.URL && hasUrl();
  }

  /**
   * @return true when other is the same track: same address and same title
   */
  public boolean matches(AudioItem other) {
    // The description and tags are ignored, so two entries with the same address and title count
    // as one track.
    return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The write order must match createFromParcel.
    out.writeString(title);
    out.writeString(url);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(streamInfo.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      // valueOf throws IllegalArgumentException for a name StreamInfo does not have.
      item.streamInfo = StreamInfo.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
