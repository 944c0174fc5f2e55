package com.zalratro.laguarmadaoffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks, with its current track and its repeat and shuffle modes. A list is
 * built from the screen's string arrays (PlaylistBuilder), or made by the screen's playlist
 * manager: expanded from podcast feeds (PlaylistExpander), or saved to and read from the app's
 * files folder (PlaylistLoader).
 */
public class Playlist {
  public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /**
   * Why the list moves to another track; MANUAL is a user's request, TRACK_END the end of the
   * track the player played.
   */
  public enum AdvanceReason { MANUAL, TRACK_END }

  /**
   * How a builder makes its list; the screens build every list from their arrays.
   */
  public enum BuildMode { AUTOMATIC }

  /**
   * This is null until ensureInitialized runs; shuffle calls that first, so it is never null
   * there.
   */
  private static Random random;

  /**
   * Names the list, e.g. "Audio527826/playlist_968359_781143_527826".
   */
  public String id;
  public String name;
  /**
   * The assets folder of the list's asset tracks: the part of the id before its first '/'.
   */
  public String folder;
  public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
  // About the list: copied from an expander onto the list it builds, and kept in the saved file.
  public String author, genre, description, artwork, title, source, category, version, created, summary, language;

  private final List<AudioItem> items;
  private int currentIndex;
  /**
   * Item indexes in the play order of SHUFFLE mode, made by shuffle().
   */
  private int[] shuffled;

  Playlist(String id, String name, List<AudioItem> items) {
    this.id = id;
    this.name = name;
    // Example: "Audio527826/playlist_968359_781143_527826" gives the folder "Audio527826"; a null
    // id or one without '/' gives "".
    int slash = (id == null) ? -1 : id.indexOf('/');
    folder = (slash < 0) ? "" : id.substring(0, slash);
    this.items = items;
    // An empty list has no current track (-1); any other list starts at its first.
    currentIndex = items.isEmpty() ? -1 : 0;
  }

  /**
   * Makes the random source that shuffle() draws from, once per process.
   */
  public static synchronized void ensureInitialized() {
    // The method is static and synchronized, so two threads never make two sources.
    if (random == null) {
      random = new Random();
    }
  }

  /**
   * @return true when the arrays hold a podcast feed (an rss entry with an address), which the
   * playlist manager expands into its episodes
   */
  public static boolean isExpandable(Context context, int typesRes, int filesRes) {
    String[] types = context.getResources().getStringArray(typesRes);
    String[] files = context.getResources().getStringArray(filesRes);
    // files is read by the index of types, so it must be at least as long as types.
    for (int i = 0; i < types.length; i++) {
      // An rss entry with an empty address does not count.
      if (StreamInfo.of(types[i]) == StreamInfo.RSS && !TextUtils.isEmpty(files[i])) {
        return true;
      }
    }
    return false;
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  /**
   * @return the item at index, or null when there is none
   */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /**
   * @return the index of the current track, -1 when there is none
   */
  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    // The index is not checked; out of range, getCurrentItem returns null and step treats the list
    // as having no current track.
    currentIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /**
   * @return true when index is the current track, the one the player plays, pauses or stops
   */
  public boolean isPlayableAt(int index) {
    return isValidIndex(index) && index == currentIndex;
  }

  /**
   * @return the address of the item at index, or null when there is none
   */
  public String getUrl(int index) {
    AudioItem item = getItem(index);
    return (item == null) ? null : item.url;
  }

  /**
   * @return the index of the first item that matches item, -1 when there is none
   */
  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).matches(item)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * @return the index of the first item with this address, -1 when there is none
   */
  public int indexOf(String url) {
    for (int i = 0; i < items.size(); i++) {
      // TextUtils.equals matches two nulls, so indexOf(null) finds the first item without an
      // address.
      if (TextUtils.equals(items.get(i).url, url)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * @return true when other is the same list, perhaps with other tracks: a list keeps its id when
   * it is saved, loaded or expanded
   */
  public boolean isSameAs(Playlist other) {
    // Two lists whose ids are both null count as the same list.
    return other != null && TextUtils.equals(id, other.id);
  }

  /**
   * @return true when other holds the same tracks in the same order
   */
  public boolean sameTracksAs(Playlist other) {
    if (other == null || other.items.size() != items.size()) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      // Only addresses are compared; titles and descriptions may differ.
      if (!TextUtils.equals(items.get(i).url, other.items.get(i).url)) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return true when other is the same list with the same tracks and the same current track
   */
  public boolean isEqualTo(Object other) {
    if (!(other instanceof Playlist)) {
      return false;
    }
    Playlist list = (Playlist) other;
    // This does not override equals, so hash maps and List.contains do not use it.
    return list == this || (isSameAs(list) && list.currentIndex == currentIndex && sameTracksAs(list));
  }

  /**
   * Draws a new play order for SHUFFLE mode. It starts with the current track, so advancing plays
   * every other track once before the order comes round again.
   */
  public void shuffle() {
    ensureInitialized();
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      // The current track is left out here and put first below, so one cycle of the order plays
      // each other track once.
      if (i != currentIndex) {
        order.add(i);
      }
    }
    Collections.shuffle(order, random);
    // With no valid current track, the order is a plain shuffle of every item.
    if (isValidIndex(currentIndex)) {
      order.add(0, currentIndex);
    }
    // The length always equals size(), which step relies on to reuse the order: 4 items with
    // current 2 give, say, [2, 0, 3, 1].
    shuffled = new int[order.size()];
    for (int i = 0; i < shuffled.length; i++) {
      shuffled[i] = order.get(i);
    }
  }

  /**
   * Moves to the next track in play order, the shuffled order in SHUFFLE mode. After the last
   * track it goes round to the first, except with repeat OFF, where it stays on the last. A
   * manual move leaves the track in ONE_TRACK mode as well; at a track's end ONE_TRACK keeps the
   * track, to be played again. With no current track it goes to the first.
   *
   * @return true when the current track changed, or is kept for ONE_TRACK at a track's end
   */
  public boolean advance(AdvanceReason reason) {
    // Only a track's end keeps the track; a MANUAL advance falls through to step.
    if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }
    return step(1);
  }

  /**
   * Moves to the previous track in play order, by the same rules as advance.
   *
   * @return true when the current track changed
   */
  public boolean previous() {
    return step(-1);
  }

  private boolean step(int by) {
    int count = items.size();
    if (count == 0) {
      return false;
    }
    // The order is drawn when there is none yet or the list's size has changed; otherwise it is
    // kept, so successive steps follow one order.
    if (playlistMode == PlaylistMode.SHUFFLE && (shuffled == null || shuffled.length != count)) {
      shuffle();
    }
    int position = -1;
    // This finds the current track's position in play order.
    for (int i = 0; i < count && position < 0; i++) {
      if (order(i) == currentIndex) {
        position = i;
      }
    }
    // With no current track, both directions go to the first of the play order.
    int next = (position < 0) ? 0 : position + by;
    if (next < 0 || next >= count) {
      // With repeat OFF at either end, the current track is kept and false returned.
      if (repeatMode == RepeatMode.OFF) {
        return false;
      }
      // ONE_TRACK and ALL_TRACKS both wrap here. Example: count 5, position 4, by 1 gives 5 % 5 =
      // 0; position 0, by -1 gives (-1 + 5) % 5 = 4.
      next = (next + count) % count;
    }
    currentIndex = order(next);
    return true;
  }

  /**
   * @return the index of the item at this position of the play order
   */
  private int order(int position) {
    // In SHUFFLE this needs shuffled to hold count entries, which step ensures.
    return (playlistMode == PlaylistMode.SHUFFLE) ? shuffled[position] : position;
  }

  /**
   * Makes a list from a screen's arrays.
   */
  public static class PlaylistBuilder {
    /**
     * The list's id.
     */
    public String key;
    public BuildMode buildMode = BuildMode.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The class name of the screen that owns the list; it becomes the list's name.
     */
    public String ownerClass;
    final List<AudioItem> items = new ArrayList<>();

    public PlaylistBuilder(Context context) {
    }

    /**
     * Adds a track for each entry of the arrays: its file (an asset's file name or a remote
     * address), title, description and type (asset, url, stream or rss).
     */
    public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
      Resources resources = context.getResources();
      String[] files = resources.getStringArray(filesRes);
      String[] titles = resources.getStringArray(titlesRes);
      String[] descriptions = resources.getStringArray(descriptionsRes);
      String[] types = resources.getStringArray(typesRes);
      // Titles, descriptions and types are read by the index of files, so each must be at least as
      // long as files.
      for (int i = 0; i < files.length; i++) {
        items.add(new AudioItem(titles[i], files[i], descriptions[i], StreamInfo.of(types[i])));
      }
      return this;
    }

    public Playlist build() {
      // The items are copied, so later adds to the builder leave a built list alone.
      Playlist playlist = new Playlist(key, ownerClass, new ArrayList<>(items));
      playlist.playlistMode = playlistMode;
      playlist.repeatMode = repeatMode;
      return playlist;
    }
  }

  /**
   * Makes a list from a screen's arrays with each podcast feed replaced by its episodes. Runs on a
   * playlist manager's worker thread; cancel() may come from another thread.
   */
  public static class PlaylistExpander extends PlaylistBuilder {
    private static final String TAG = "PlaylistExpander";

    public String author, genre, description, artwork, title, source, category, version, created, summary, language;

    /**
     * These flags are volatile because the worker thread sets them while other threads read them.
     */
    private volatile boolean running;
    private volatile boolean pending;
    private volatile boolean cancelled;

    /**
     * @param id the id of the list to expand, which the expanded list keeps
     * @param name the expanded list's name
     */
    public PlaylistExpander(String id, String name) {
      // The builder keeps no context, so null is passed.
      super(null);
      key = id;
      ownerClass = name;
    }

    /**
     * Adds the arrays' entries. An rss entry's address is fetched as a podcast feed and the entry
     * is replaced by the feed's episodes; a feed that cannot be fetched or read is left out. Every
     * other entry is added as it is.
     *
     * @return this, whose build() gives the expanded list
     */
    public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      running = true;
      // cancel stops the loop before the next entry.
      for (int i = 0; i < files.length && !cancelled; i++) {
        StreamInfo type = StreamInfo.of(types[i]);
        if (type != StreamInfo.RSS) {
          items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
          continue;
        }
        try {
          List<AudioItem> episodes = fetchEpisodes(files[i]);
          // The flag is checked again because a fetch can take long and a cancel may come
          // meanwhile.
          if (!cancelled) {
            items.addAll(episodes);
          }
        } catch (IOException | XmlPullParserException e) {
          // A failed feed is dropped and the remaining entries are still added.
          Log.w(TAG, "Feed left out: " + files[i], e);
        }
      }
      running = false;
      // A cancelled expansion is never pending, so nothing builds its partial list.
      pending = !cancelled;
      return this;
    }

    @Override
    public Playlist build() {
      Playlist playlist = super.build();
      playlist.author = author;
      playlist.genre = genre;
      playlist.description = description;
      playlist.artwork = artwork;
      playlist.title = title;
      playlist.source = source;
      playlist.category = category;
      playlist.version = version;
      playlist.created = created;
      playlist.summary = summary;
      playlist.language = language;
      // Clearing pending keeps a caller that checks isPending from building the same expansion
      // twice.
      pending = false;
      return playlist;
    }

    public boolean isRunning() {
      return running;
    }

    /**
     * @return true when the expansion is done and its list not yet built
     */
    public boolean isPending() {
      return pending;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    /**
     * Stops the expansion: the episodes of a feed being fetched are not added, nor any further
     * entry.
     */
    public void cancel() {
      cancelled = true;
    }

    private List<AudioItem> fetchEpisodes(String address) throws IOException, XmlPullParserException {
      HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
      try (InputStream in = connection.getInputStream()) {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, a prefixed tag such as "itunes:title" keeps its prefix and does not
        // match "title".
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect it from the document.
        parser.setInput(in, null);
        return readEpisodes(parser);
      } finally {
        connection.disconnect();
      }
    }

    /**
     * Reads the feed's items: each item with an enclosure becomes a remote file with the item's
     * title and description.
     */
    private static List<AudioItem> readEpisodes(XmlPullParser parser) throws IOException, XmlPullParserException {
      List<AudioItem> episodes = new ArrayList<>();
      AudioItem episode = null;
      for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
        // getName is null for text events; the equals checks below accept that.
        String tag = parser.getName();
        if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
          // Tags before the first item, such as the channel's own title, are skipped while episode
          // is null.
          episode = new AudioItem(null, null, null, StreamInfo.URL);
        } else if (event == XmlPullParser.START_TAG && episode != null) {
          if ("title".equals(tag)) {
            episode.title = parser.nextText();
          } else if ("description".equals(tag)) {
            episode.description = parser.nextText();
          } else if ("enclosure".equals(tag)) {
            episode.url = parser.getAttributeValue(null, "url");
          }
        } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
          // An item with no enclosure address is dropped.
          if (episode != null && !TextUtils.isEmpty(episode.url)) {
            episodes.add(episode);
          }
          episode = null;
        }
      }
      return episodes;
    }
  }

  /**
   * Saves a list as a JSON file in the app's files folder, with the time it was saved, and reads
   * it back. Runs on a playlist manager's worker thread, which may be told to stop by setting state
   * to CANCELLED from another thread.
   */
  public static class PlaylistLoader {
    public enum FileState { IDLE, RUNNING, PENDING, DONE, FAILED, CANCELLED }

    /**
     * This is volatile because another thread may set CANCELLED while the worker runs.
     */
    public volatile FileState state = FileState.IDLE;
    /**
     * When the opened file was saved, in milliseconds since the epoch.
     */
    public long lastModified;
    private Playlist playlist;
    private JSONObject saved;

    public PlaylistLoader() {
    }

    /**
     * @param playlist the list that write() saves
     */
    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isRunning() {
      return state == FileState.RUNNING;
    }

    /**
     * @return true when a file is open and its list not yet read
     */
    public boolean isPending() {
      return state == FileState.PENDING;
    }

    public boolean isCancelled() {
      return state == FileState.CANCELLED;
    }

    public boolean isFailed() {
      return state == FileState.FAILED;
    }

    /**
     * Reads a saved file and the time it was saved (lastModified); read() then makes its list. A
     * file that holds no saved list leaves the loader failed.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public void open(Context context, String filename) throws IOException {
      moveTo(FileState.RUNNING);
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      try (InputStream in = context.openFileInput(filename)) {
        byte[] buffer = new byte[8192];
        // A cancel stops the read between blocks; the partial text then fails to parse, but the
        // state stays CANCELLED.
        for (int n = in.read(buffer); n >= 0 && !isCancelled(); n = in.read(buffer)) {
          text.write(buffer, 0, n);
        }
      } catch (IOException e) {
        moveTo(FileState.FAILED);
        throw e;
      }
      try {
        // The file is decoded as UTF-8, the charset write uses.
        saved = new JSONObject(text.toString("UTF-8"));
        // A file with no number under "saved" leaves the loader FAILED and throws nothing; callers
        // check isFailed.
        lastModified = saved.getLong("saved");
        moveTo(FileState.PENDING);
      } catch (JSONException e) {
        moveTo(FileState.FAILED);
      }
    }

    /**
     * @return the list of the file that open() read
     */
    public Playlist read(Context context) throws IOException {
      // This needs an open that reached PENDING; until then saved is null.
      moveTo(FileState.RUNNING);
      try {
        JSONArray tracks = saved.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
          JSONObject track = tracks.getJSONObject(i);
          // "type" is required: without it the loader fails and throws IOException. Other fields
          // are null when absent.
          AudioItem item = new AudioItem(track.optString("title", null), track.optString("url", null),
              track.optString("description", null), StreamInfo.of(track.getString("type")));
          item.artist = track.optString("artist", null);
          item.album = track.optString("album", null);
          item.year = track.optString("year", null);
          items.add(item);
        }
        Playlist list = new Playlist(saved.optString("id", null), saved.optString("name", null), items);
        list.author = saved.optString("author", null);
        list.genre = saved.optString("genre", null);
        list.description = saved.optString("description", null);
        list.artwork = saved.optString("artwork", null);
        list.title = saved.optString("title", null);
        list.source = saved.optString("source", null);
        list.category = saved.optString("category", null);
        list.version = saved.optString("version", null);
        list.created = saved.optString("created", null);
        list.summary = saved.optString("summary", null);
        list.language = saved.optString("language", null);
        // A cancelled loader still returns the list, but its state stays CANCELLED.
        moveTo(FileState.DONE);
        return list;
      } catch (JSONException e) {
        moveTo(FileState.FAILED);
        throw new IOException(e);
      }
    }

    /**
     * Saves the list given to the constructor under filename, with the time now.
     */
    public void write(Context context, String filename) throws IOException {
      moveTo(FileState.RUNNING);
      // MODE_PRIVATE without append replaces any earlier file of that name.
      try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
        out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
        moveTo(FileState.DONE);
      } catch (JSONException e) {
        moveTo(FileState.FAILED);
        throw new IOException(e);
      } catch (IOException e) {
        moveTo(FileState.FAILED);
        throw e;
      }
    }

    private static JSONObject toJson(Playlist list) throws JSONException {
      JSONArray tracks = new JSONArray();
      for (AudioItem item : list.items) {
        // JSONObject.put with a null value removes the key, so null fields are left out and read
        // back as null.
        tracks.put(new JSONObject().put("title", item.title).put("url", item.url).put("description", item.description)
            .put("artist", item.artist).put("album", item.album).put("year", item.year)
            .put("type", item.streamInfo.name().toLowerCase(Locale.ROOT)));
      }
      // "saved" holds the time of writing, which open reads into lastModified.
      return new JSONObject().put("saved", System.currentTimeMillis()).put("id", list.id).put("name", list.name)
          .put("author", list.author).put("genre", list.genre).put("description", list.description)
          .put("artwork", list.artwork).put("title", list.title).put("source", list.source)
          .put("category", list.category).put("version", list.version).put("created", list.created)
          .put("summary", list.summary).put("language", list.language).put("items", tracks);
    }

    /**
     * A cancelled loader stays cancelled.
     */
    private void moveTo(FileState next) {
      // Once cancelled, no later step changes the state, not even DONE or FAILED.
      if (state != FileState.CANCELLED) {
        state = next;
      }
    }
  }
}
