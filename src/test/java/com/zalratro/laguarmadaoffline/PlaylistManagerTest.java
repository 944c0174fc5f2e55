/*
 * Runs each of four screens' playlist managers through the same save, load, expand and cancel
 * scenarios. It uses a parameterized Robolectric runner with each manager's static setter and
 * getter for its current playlist. Intents go straight into the service's onStartCommand. `next()`
 * idles the main looper until a local broadcast arrives, and checks that broadcasts come in the
 * expected order. A local HttpServer answers every request with FEED, after recording it and
 * waiting on `feedRelease`. The JVM's HTTP proxy properties send the app's feed requests there.
 * `status()` reads the STATUS each manager leaves in its shared preferences.
 */
package com.zalratro.laguarmadaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each playlist manager run as Android runs it: intents handed to onStartCommand, handled on the
 * service's worker thread, results received as local broadcasts on the main looper. Feeds are
 * served on 127.0.0.1, which the app's example.com addresses reach through the JVM's proxy setting.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Extra names are the same for every manager; actions and broadcasts carry the screen in their
   * prefix (see `prefix()`).
   */
  private static final String EXTRA = "com.zalratro.laguarmadaoffline.PlaylistManager.extra.";
  private static final String FILE = "test_playlist.json";
  private static final String EPISODE_1 = "http://example.com/episodes/1.mp3";
  private static final String EPISODE_2 = "http://example.com/episodes/2.mp3";
  /**
   * Three items; the middle one has no enclosure, so a feed expands to exactly EPISODE_1 then
   * EPISODE_2. The first item has both a title and an itunes:title, and the test expects "One".
   */
  private static final String FEED = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
      + "<channel><title>Feed</title>"
      + "<item><title>One</title><itunes:title>Other</itunes:title><description>First</description>"
      + "<enclosure url=\"" + EPISODE_1 + "\" type=\"audio/mpeg\"/></item>"
      + "<item><title>No audio</title></item>"
      + "<item><title>Two</title><enclosure url=\"" + EPISODE_2 + "\" type=\"audio/mpeg\"/></item>"
      + "</channel></rss>";

  /**
   * Each case is named by its screen, the first element of each row.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> managers() {
    // Rows are screen, manager class, playlist setter and playlist getter; the casts give the
    // method references a target type inside Object[].
    return Arrays.asList(new Object[][] {
        {"Audio527826", Audio527826_PlaylistManager.class,
            (Consumer<Playlist>) Audio527826_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio527826_PlaylistManager::getCurrentPlaylist},
        {"Audio531306", Audio531306_PlaylistManager.class,
            (Consumer<Playlist>) Audio531306_PlaylistManager::setLoadedPlaylist, (Supplier<Playlist>) Audio531306_PlaylistManager::getLoadedPlaylist},
        {"Audio531325", Audio531325_PlaylistManager.class,
            (Consumer<Playlist>) Audio531325_PlaylistManager::setLoadedPlaylist, (Supplier<Playlist>) Audio531325_PlaylistManager::getLoadedPlaylist},
        {"Audio531365", Audio531365_PlaylistManager.class,
            (Consumer<Playlist>) Audio531365_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio531365_PlaylistManager::getCurrentPlaylist}});
  }

  private final String screen;
  private final Class<? extends IntentService> managerClass;
  private final Consumer<Playlist> setList;
  private final Supplier<Playlist> getList;

  private Application app;
  private ServiceController<? extends IntentService> controller;
  private int startId;
  private HttpServer server;
  /**
   * Synchronized because the server's handler threads add to it while the test thread reads it.
   */
  private final List<String> feedsAsked = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Released by the first feed request; the cancel test waits on it to know an expansion has
   * reached the network.
   */
  private final CountDownLatch feedAsked = new CountDownLatch(1);
  /**
   * Replaced by the test thread and read by the server threads, hence volatile; a count of 0 lets
   * responses go out without waiting.
   */
  private volatile CountDownLatch feedRelease = new CountDownLatch(0);
  private final List<Intent> received = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent);
    }
  };

  public PlaylistManagerTest(String screen, Class<? extends IntentService> managerClass, Consumer<Playlist> setList, Supplier<Playlist> getList) {
    this.screen = screen;
    this.managerClass = managerClass;
    this.setList = setList;
    this.getList = getList;
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter();
    for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(prefix() + "broadcast." + broadcast);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

    // Port 0 takes any free port; the actual port is read back for the proxy setting.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      feedsAsked.add(exchange.getRequestURI().toString());
      feedAsked.countDown();
      try {
        // Holds the response until the test releases it, so a cancel can arrive while an expansion
        // is waiting on the network.
        feedRelease.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    // A cached pool, so one held request does not block the others.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

    // create() runs onCreate, so the worker that handles intents is ready before the first send.
    controller = Robolectric.buildService(managerClass).create();
  }

  @After
  public void tearDown() {
    controller.destroy();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    // Releases any handler still held, so server.stop does not leave a thread waiting.
    feedRelease.countDown();
    server.stop(0);
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  @Test
  public void savesAndLoadsByTheSavedAge() throws Exception {
    Playlist list = screenList(screen, true);
    setList.accept(list);
    send("SAVE", "FILENAME", FILE);
    assertEquals(FILE, next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    assertEquals("SAVED", status());

    // A 60000 ms maximum age; the file was just saved, so it loads as FRESH.
    send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 60000L);
    assertEquals(list.id, next("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals("FRESH", status());
    Playlist loaded = getList.get();
    assertNotSame(list, loaded);
    assertTrue(loaded.isSameAs(list));
    assertSameTracks(list, loaded);
    // A load also hands the list to the player through AudioService's static map.
    assertSame(loaded, AudioService.loadedPlaylists.get(list.id));

    // Two days old: stale by the default maximum age of one day, but taken when the age is 0.
    File file = new File(app.getFilesDir(), FILE);
    JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    // Backdates the saved time by 2 × 86,400,000 ms, two days.
    saved.put("saved", System.currentTimeMillis() - 2 * 86400000L);
    try (FileWriter writer = new FileWriter(file)) {
      writer.write(saved.toString());
    }
    // Without MAX_AGE_MILLISECS, the default age applies and the file is rejected as STALE.
    send("LOAD", "FILENAME", FILE);
    assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L);
    next("PLAYLIST_LOADED");
    assertSameTracks(list, getList.get());

    // A missing file is reported as NOT_FOUND, not as an error.
    send("LOAD", "FILENAME", "missing.json", "MAX_AGE_MILLISECS", 0L);
    assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    // A file that holds no saved list ends the load in an error.
    Files.write(file.toPath(), "no list".getBytes(StandardCharsets.UTF_8));
    send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L);
    assertEquals("ERROR_LOADING", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    assertEquals("ERROR_LOADING", status());

    // With no current playlist, a save ends in an ERROR broadcast instead of PLAYLIST_SAVED.
    setList.accept(null);
    send("SAVE", "FILENAME", FILE);
    assertEquals("ERROR_SAVING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void expandsTheFeedsThenSavesAndLoadsBack() throws Exception {
    // Without tracks, so the list holds only what the expansion adds.
    setList.accept(screenList(screen, false));
    send("EXPAND", "FILES_RES_ID", array(screen, "files"), "TITLES_RES_ID", array(screen, "titles"),
        "DESCRIPTIONS_RES_ID", array(screen, "descriptions"), "TRACK_TYPES_RES_ID", array(screen, "types"),
        "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true);
    // With SAVE_AFTER_EXPANDING, PLAYLIST_EXPANDED comes first and PLAYLIST_SAVED follows.
    String id = next("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID");
    assertEquals(FILE, next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    assertEquals("SAVED", status());

    Playlist expanded = getList.get();
    // The id is the builder key set in `screenList`.
    assertEquals(screen + "/playlist_test", id);
    assertEquals(id, expanded.id);
    assertEquals(screen, expanded.folder);
    String[] files = app.getResources().getStringArray(array(screen, "files"));
    String[] types = app.getResources().getStringArray(array(screen, "types"));
    List<String> expected = new ArrayList<>();
    List<String> feeds = new ArrayList<>();
    // Each "rss" entry becomes the feed's two episodes in place, and other entries are kept. For
    // example, files [a, feed, b] give [a, EPISODE_1, EPISODE_2, b] and one feed request. Through
    // the proxy, each request line holds the absolute URL, so feedsAsked can be compared with the
    // feed addresses.
    for (int i = 0; i < files.length; i++) {
      if ("rss".equals(types[i])) {
        feeds.add(files[i]);
        expected.addAll(Arrays.asList(EPISODE_1, EPISODE_2));
      } else {
        expected.add(files[i]);
      }
    }
    assertEquals(feeds, feedsAsked);
    List<String> urls = new ArrayList<>();
    for (int i = 0; i < expanded.size(); i++) {
      urls.add(expanded.getUrl(i));
    }
    assertEquals(expected, urls);
    // Only screens whose arrays include a feed have episodes to check.
    if (!feeds.isEmpty()) {
      AudioItem episode = expanded.getItem(expanded.indexOf(EPISODE_1));
      assertEquals("One", episode.title);
      assertEquals("First", episode.description);
      assertTrue(episode.isCacheable());
    }

    send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L);
    next("PLAYLIST_LOADED");
    assertSameTracks(expanded, getList.get());
    assertSame(getList.get(), AudioService.loadedPlaylists.get(id));

    // Expanding again supersedes the list the player was handed.
    send("EXPAND", "FILES_RES_ID", array(screen, "files"), "TITLES_RES_ID", array(screen, "titles"),
        "DESCRIPTIONS_RES_ID", array(screen, "descriptions"), "TRACK_TYPES_RES_ID", array(screen, "types"));
    next("PLAYLIST_EXPANDED");
    assertFalse(AudioService.loadedPlaylists.containsKey(id));
  }

  @Test
  public void cancelledExpandAndLoadEndCancelled() throws Exception {
    setList.accept(screenList(screen, false));
    // Audio531306's arrays are used for every manager; the await below needs them to include at
    // least one feed.
    Object[] expand = {"FILES_RES_ID", array("Audio531306", "files"), "TITLES_RES_ID", array("Audio531306", "titles"),
        "DESCRIPTIONS_RES_ID", array("Audio531306", "descriptions"), "TRACK_TYPES_RES_ID", array("Audio531306", "types")};
    // Holds the feed response, so the expansion is still in progress when the cancel arrives.
    feedRelease = new CountDownLatch(1);
    send("EXPAND", expand);
    // Waits until the feed request reaches the server, so the cancel lands during the expansion.
    assertTrue(feedAsked.await(10, TimeUnit.SECONDS));
    send("CANCEL");
    // Released after the cancel, so the worker finds the cancel once the download returns.
    feedRelease.countDown();
    assertEquals("CANCELLED_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));

    // The cancel also holds for the intents this service instance still handles, each with one ERROR.
    send("EXPAND", expand);
    send("LOAD", "FILENAME", FILE);
    assertEquals("CANCELLED_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
    assertEquals("CANCELLED_LOADING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
    assertEquals("CANCELLED_LOADING", status());
  }

  private String prefix() {
    // Actions and broadcasts carry the screen's name, e.g.
    // "com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.".
    return "com.zalratro.laguarmadaoffline." + screen + ".PlaylistManager.";
  }

  private String status() {
    // Returns null if the manager has not stored a STATUS yet.
    return app.getSharedPreferences("com.zalratro.laguarmadaoffline." + screen + ".PlaylistManager", 0).getString("STATUS", null);
  }

  private int array(String owner, String which) {
    return app.getResources().getIdentifier(owner + "_track_" + which, "array", app.getPackageName());
  }

  /**
   * The list a screen hands its manager: with its arrays' tracks before a save, without before an
   * expansion.
   */
  private Playlist screenList(String owner, boolean withTracks) {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.key = owner + "/playlist_test";
    builder.ownerClass = "com.zalratro.laguarmadaoffline." + owner;
    if (withTracks) {
      builder.fromResources(app, array(owner, "files"), array(owner, "titles"), array(owner, "descriptions"), array(owner, "types"));
    }
    return builder.build();
  }

  private void send(String action, Object... extras) {
    Intent intent = new Intent(prefix() + "action." + action, null, app, managerClass);
    // Extras come as key/value pairs; each value is unboxed so that the putExtra overload stores
    // the type the manager reads, and anything else is cast to String.
    for (int i = 0; i < extras.length; i += 2) {
      String key = EXTRA + extras[i];
      Object value = extras[i + 1];
      if (value instanceof Long) {
        intent.putExtra(key, (long) (Long) value);
      } else if (value instanceof Integer) {
        intent.putExtra(key, (int) (Integer) value);
      } else if (value instanceof Boolean) {
        intent.putExtra(key, (boolean) (Boolean) value);
      } else {
        intent.putExtra(key, (String) value);
      }
    }
    // Calls onStartCommand directly with a rising startId, as the system would, so the intents
    // queue on the service's worker in order.
    controller.get().onStartCommand(intent, 0, ++startId);
  }

  /**
   * @return the next broadcast, which must be this one
   */
  private Intent next(String broadcast) throws InterruptedException {
    // Idles the main looper and sleeps 5 ms per round, up to a 10 s deadline, until a broadcast
    // has arrived.
    long end = System.currentTimeMillis() + 10000;
    while (received.isEmpty() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    assertFalse("no broadcast, expected " + broadcast, received.isEmpty());
    // Broadcasts are taken in arrival order, so a broadcast out of order fails the action check.
    Intent intent = received.remove(0);
    assertEquals(prefix() + "broadcast." + broadcast, intent.getAction());
    return intent;
  }

  private static void assertSameTracks(Playlist expected, Playlist actual) {
    assertEquals(expected.size(), actual.size());
    for (int i = 0; i < expected.size(); i++) {
      AudioItem item = actual.getItem(i);
      // Tracks are compared position by position, including description and streamInfo along with
      // `matches`.
      assertTrue(item.matches(expected.getItem(i)));
      assertEquals(expected.getItem(i).description, item.description);
      assertEquals(expected.getItem(i).streamInfo, item.streamInfo);
    }
  }
}
