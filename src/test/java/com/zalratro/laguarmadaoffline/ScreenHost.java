package com.zalratro.laguarmadaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The device and the web around a screen, for the tests and the start command: the screen is
 * launched as the launcher launches it, its services are run by HostServices, MediaPlayer learns
 * the length of the media it is given, the track data's example.com addresses are served by a
 * server on 127.0.0.1 reached through the JVM's proxy settings, and the screen can be described
 * and drawn. Tests run with @Config(shadows = HostServices.class).
 */
class ScreenHost {
  /**
   * Requests to this host reach the local server through the proxy properties set in the
   * constructor.
   */
  static final String WEB = "http://example.com";
  /** The live stream server's statistics: listeners, online, peak, max, unique, bitrate, song. */
  static final String STATISTICS = "<html><body>7,1,12,100,5,128,The Band - Live Song</body></html>";
  /** A live stream does not end; MediaPlayer is told it lasts a day. */
  private static final int LIVE_LENGTH = 24 * 3600 * 1000;

  final Application app = RuntimeEnvironment.getApplication();
  final String screen;
  ActivityController<? extends Activity> controller;
  /**
   * Request paths in order of arrival. Server threads add to it while the test reads it, so the
   * list is synchronized.
   */
  final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

  private final HttpServer server;
  /**
   * Read by server threads, so the map is synchronized.
   */
  private final Map<String, byte[]> pages = Collections.synchronizedMap(new HashMap<String, byte[]>());
  private final Map<String, Integer> statuses = Collections.synchronizedMap(new HashMap<String, Integer>());
  private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
  /**
   * AsyncTasks and server answers under way. settle() waits until this is 0.
   */
  private final AtomicInteger busy = new AtomicInteger();
  /**
   * Server threads wait on this latch. A count of 0 means requests are answered at once. It is
   * volatile so that hold() reaches threads already running.
   */
  private volatile CountDownLatch gate = new CountDownLatch(0);
  /**
   * A single thread, so AsyncTasks run one at a time and in order.
   */
  private final ExecutorService tasks = Executors.newSingleThreadExecutor();
  /**
   * Non-null while tasks are being held. Held tasks are collected here and not counted in busy.
   */
  private List<Runnable> heldTasks;

  /**
   * Sets up the device and the web for a screen: storage mounted, Wi-Fi connected, and the
   * screen's remote files, live stream and podcast feeds served.
   */
  ScreenHost(String screen) throws IOException {
    this.screen = screen;
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

    // AsyncTasks run one after another, as on a device, and the host knows when they are done.
    ShadowPausedAsyncTask.overrideExecutor(task -> {
      if (heldTasks != null) {
        heldTasks.add(task);
        return;
      }
      // The counter goes up before the hand-off, so settle() never sees 0 between submit and
      // start.
      busy.incrementAndGet();
      tasks.execute(() -> {
        try {
          task.run();
        } finally {
          busy.decrementAndGet();
        }
      });
    });

    // A descriptor's media is known by its file and offset, as a device knows a bundled file.
    DataSource.setFileDescriptorTransform((fd, offset) -> fileOf(fd) + "@" + offset);
    // Media registered here comes first. Any other source is looked up among the app's downloaded
    // files, and is unknown (null) otherwise.
    ShadowMediaPlayer.setMediaInfoProvider(source -> media.containsKey(source) ? media.get(source) : downloaded(source));

    // files and types are parallel arrays, read by the same index.
    String[] files = array("files");
    String[] types = array("types");
    for (int i = 0; i < files.length; i++) {
      if ("asset".equals(types[i])) {
        String path = screen + "/" + files[i];
        // The asset is opened twice: the descriptor forms the key and the stream gives the bytes
        // to measure.
        try (AssetFileDescriptor file = app.getAssets().openFd(path); InputStream in = app.getAssets().open(path)) {
          media.put(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
              new ShadowMediaPlayer.MediaInfo(wavLength(read(in)), 0));
        }
      } else if ("url".equals(types[i])) {
        // A 3-second tone, so MediaPlayer reports 3000 ms.
        serveFile(files[i], 3);
      } else if ("stream".equals(types[i])) {
        media.put(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(LIVE_LENGTH, 0));
        // The statistics page is always served at /7.html, whatever the stream's address.
        pages.put("/7.html", STATISTICS.getBytes(StandardCharsets.UTF_8));
      } else if ("rss".equals(types[i])) {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss><channel><title>Feed</title>");
        // Every feed has exactly two episodes, and each is a 3-second tone. ScreenJobsTest's
        // titles() relies on this.
        for (int n = 1; n <= 2; n++) {
          String episode = WEB + "/" + screen + "/episode_" + n + ".mp3";
          serveFile(episode, 3);
          feed.append("<item><title>Episode ").append(n).append("</title><description>Episode ").append(n)
              .append(" of the feed</description><enclosure url=\"").append(episode).append("\" type=\"audio/mpeg\"/></item>");
        }
        // Pages are keyed by path only, because requests come through the proxy and are looked up
        // by path.
        pages.put(URI.create(files[i]).getPath(), feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
      }
    }

    // Port 0 lets the system pick a free port. A backlog of 0 means the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // The path is recorded before the gate, so requests being held still count as asked. They
      // are not counted in busy while they wait, so settle() does not wait for them.
      asked.add(path);
      try {
        gate.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      busy.incrementAndGet();
      try {
        byte[] body = pages.get(path);
        // A path with no page always gets 404. A status set by answer() only changes the answer
        // for pages that exist.
        int status = body == null ? 404 : statuses.getOrDefault(path, 200);
        body = body == null ? new byte[0] : body;
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html"
            : path.endsWith(".mp3") ? "audio/mpeg" : "application/rss+xml");
        // -1 tells HttpServer there is no body. A length of 0 would mean a chunked response.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      } finally {
        busy.decrementAndGet();
      }
    });
    // A pool, so one held request does not block the others.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    // HttpURLConnection sends plain http requests through this proxy. A proxied request carries
    // the full URL, and getPath() takes the path out of it.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
  }

  /** Serves a tone of the given seconds at the address, and tells MediaPlayer its length. */
  private void serveFile(String address, int seconds) {
    byte[] wav = tone(seconds);
    pages.put(URI.create(address).getPath(), wav);
    media.put(DataSource.toDataSource(address), new ShadowMediaPlayer.MediaInfo(wavLength(wav), 0));
  }

  /** The server keeps its answers back until release(); the host does not wait for them. */
  void hold() {
    // Only requests arriving after this call wait, and they wait until release() counts this latch
    // down.
    gate = new CountDownLatch(1);
  }

  void release() {
    gate.countDown();
  }

  /** AsyncTasks wait until runTasks(), as a slow fetch would. */
  void holdTasks() {
    heldTasks = new ArrayList<>();
  }

  void runTasks() {
    // Call holdTasks() first, otherwise held is null. The held tasks run on the calling thread in
    // their original order, not on the task executor.
    List<Runnable> held = heldTasks;
    heldTasks = null;
    held.forEach(Runnable::run);
    settle();
  }

  /** The server answers the path with this status from now on (e.g. 404 for no page). */
  void answer(String path, int status) {
    statuses.put(path, status);
  }

  String[] array(String which) {
    // Reads the array resource named <screen>_track_<which>, for example Audio527826_track_files.
    // If it is missing, getIdentifier gives 0 and getStringArray throws.
    return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_" + which, "array", app.getPackageName()));
  }

  /** Launches the screen as the launcher does and lets it settle. */
  Activity launch() throws ClassNotFoundException {
    return launch(new Intent());
  }

  /** Launches the screen with these extras, as a launcher's shortcut may. */
  Activity launch(Intent extras) throws ClassNotFoundException {
    // The activity class is named after the screen in this package, for example
    // com.zalratro.laguarmadaoffline.Audio527826.
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(app, getClass().getPackage().getName() + "." + screen).putExtras(extras);
    @SuppressWarnings("unchecked")
    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    controller = Robolectric.buildActivity(cls, intent).setup();
    settle();
    return controller.get();
  }

  /** Rotates the device: the screen is recreated with its saved state. */
  Activity recreate() {
    controller.recreate();
    settle();
    return controller.get();
  }

  /**
   * Runs what is due on the main thread until the app is quiet: no message due, no AsyncTask, no
   * service worker and no web request busy.
   */
  void settle() {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // After 20 s the loop gives up and returns without failing.
    long end = System.currentTimeMillis() + 20000;
    // Three quiet checks in a row are needed, because finished work may post more to the main
    // looper just after a check.
    for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
      main.idle();
      boolean working = !main.isIdle() || busy.get() > 0;
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        // Background loopers only count while the gate is open. A handler waiting on a held answer
        // would otherwise keep the app busy until the time limit.
        working |= gate.getCount() == 0 && looper != Looper.getMainLooper() && !shadowOf(looper).isIdle();
      }
      quiet = working ? 0 : quiet + 1;
      try {
        // While work is going on the loop polls more often.
        Thread.sleep(working ? 5 : 20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Settles until the condition holds (a download, say, ends on a thread of its own). */
  void await(String what, BooleanSupplier done) {
    long end = System.currentTimeMillis() + 20000;
    // Settles at least once before the first check of the condition.
    do {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      settle();
    } while (!done.getAsBoolean());
  }

  /** Lets time pass on the device (playback, blinking, progress), then settles. */
  void pass(long millis) {
    // Moves the main looper's clock forward and runs the messages that come due on the way.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    settle();
  }

  /** The rows of the screen's track list. */
  List<View> rows() {
    // The rows are the children of the list's first child, so only the rows laid out on screen are
    // returned.
    ViewGroup rows = (ViewGroup) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(0);
    List<View> list = new ArrayList<>();
    for (int i = 0; i < rows.getChildCount(); i++) {
      list.add(rows.getChildAt(i));
    }
    return list;
  }

  /** Long-presses a row: its context menu, as the framework builds it. */
  ContextMenuBuilder contextMenu(int row) {
    ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
    rows().get(row).createContextMenu(menu);
    return menu;
  }

  /** Picks the context menu entry with this title. */
  void choose(ContextMenuBuilder menu, int title) {
    MenuItem item = find(menu, controller.get().getString(title));
    // With the context menu feature, the activity passes the item on to its context item handling.
    controller.get().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
    settle();
  }

  /** The options menu, as the action bar builds and prepares it. */
  MenuBuilder optionsMenu() {
    MenuBuilder menu = new MenuBuilder(controller.get());
    controller.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    // Preparing after creating picks up checked states and visibility set when the menu is
    // prepared.
    controller.get().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
    return menu;
  }

  /** Picks an options menu entry (sub-menu entries included) by its id. */
  void option(int id) {
    MenuItem item = optionsMenu().findItem(id);
    if (item == null) {
      throw new AssertionError("no menu entry " + controller.get().getResources().getResourceEntryName(id));
    }
    controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    settle();
  }

  static MenuItem find(android.view.Menu menu, String title) {
    for (int i = 0; i < menu.size(); i++) {
      // Titles are CharSequences, possibly styled, so they are compared by content.
      if (title.contentEquals(menu.getItem(i).getTitle())) {
        return menu.getItem(i);
      }
    }
    throw new AssertionError("no menu entry " + title);
  }

  String text(int id) {
    return ((TextView) controller.get().findViewById(id)).getText().toString();
  }

  /** What the screen shows: its title, the status line and times, and the track rows. */
  String describe() {
    Activity activity = controller.get();
    StringBuilder out = new StringBuilder(activity.getActionBar().getTitle() + "\n");
    out.append("  status: ").append(text(R.id.track_title)).append("   ").append(text(R.id.time_current))
        .append(" / ").append(text(R.id.time_total)).append("\n");
    for (View row : rows()) {
      // "> " marks the activated row, the one for the current track.
      out.append(row.isActivated() ? "  > " : "    ").append(((TextView) row.findViewById(R.id.row_title)).getText())
          .append(" - ").append(((TextView) row.findViewById(R.id.row_description)).getText()).append("\n");
    }
    return out.toString();
  }

  /** Draws the screen's window into target/<name>.png. Needs @GraphicsMode(NATIVE). */
  File draw(String name) throws IOException {
    View decor = controller.get().getWindow().getDecorView();
    int width = app.getResources().getDisplayMetrics().widthPixels;
    int height = app.getResources().getDisplayMetrics().heightPixels;
    // The window is measured and laid out at the display's size before drawing, so the bitmap gets
    // the whole screen.
    decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, width, height);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and the target directory must already exist.
    File png = new File("target", name + ".png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return png;
  }

  /** Closes the screen, stops the services and the server, and forgets the web. */
  void close() {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    HostServices.reset();
    AudioCacheService.registerCache("audio_cache.dat", null);
    // Opens the gate so any handler threads still waiting can finish.
    release();
    server.stop(0);
    tasks.shutdownNow();
    ShadowPausedAsyncTask.overrideExecutor(null);
    DataSource.reset();
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  /** A file the app has downloaded: the device reads its length from it. */
  private ShadowMediaPlayer.MediaInfo downloaded(DataSource source) {
    // A breadth-first walk under the files directory. Directories found on the way are appended to
    // the list being walked.
    List<File> files = new ArrayList<>(Collections.singletonList(app.getFilesDir()));
    for (int i = 0; i < files.size(); i++) {
      File file = files.get(i);
      if (file.isDirectory()) {
        Collections.addAll(files, file.listFiles());
      } else if (DataSource.toDataSource(file.getPath()).equals(source)) {
        try {
          return new ShadowMediaPlayer.MediaInfo(wavLength(Files.readAllBytes(file.toPath())), 0);
        } catch (IOException e) {
          throw new AssertionError(e);
        }
      }
    }
    // null leaves the source's length unknown to MediaPlayer.
    return null;
  }

  /** @return a 8 kHz, 8-bit mono WAV file of the given seconds */
  static byte[] tone(int seconds) {
    // 8-bit mono at 8 kHz is 8000 bytes a second. For 3 seconds that is 24000 samples and a
    // 24044-byte file.
    int samples = 8000 * seconds;
    ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
    // RIFF size is 36 plus the data size. fmt is 16 bytes: PCM, 1 channel, 8000 Hz, 8000 bytes/s,
    // block align 1, 8 bits.
    wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
        .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
    for (int i = 0; i < samples; i++) {
      // A 440 Hz sine around 128, which is silence for unsigned 8-bit audio. Samples stay between
      // 68 and 188.
      wav.put((byte) (128 + 60 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
    }
    return wav.array();
  }

  /** @return the length in ms of a WAV file's audio: its data size over its byte rate */
  static int wavLength(byte[] wav) {
    ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    // The byte rate is read at its place in the canonical 44-byte header.
    int byteRate = in.getInt(28);
    // Chunks start after the 12-byte RIFF/WAVE header. Each chunk has an 8-byte id-and-size header
    // followed by its data.
    for (int at = 12; at + 8 <= wav.length; at += 8 + in.getInt(at + 4)) {
      if (in.get(at) == 'd' && in.get(at + 1) == 'a' && in.get(at + 2) == 't' && in.get(at + 3) == 'a') {
        // The multiplication is done in long. For example, 24000 * 1000 / 8000 = 3000 ms.
        return (int) (in.getInt(at + 4) * 1000L / byteRate);
      }
    }
    throw new IllegalArgumentException("not a WAV file");
  }

  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
      bytes.write(buffer, 0, n);
    }
    return bytes.toByteArray();
  }

  /** The file a descriptor is open on (Linux), or the descriptor itself. */
  private static String fileOf(FileDescriptor fd) {
    try {
      // Reads the descriptor's number through reflection and resolves /proc/self/fd/<n> to a path.
      // If that fails, the descriptor's own text is used, which matches only that descriptor
      // object.
      Field number = FileDescriptor.class.getDeclaredField("fd");
      number.setAccessible(true);
      return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
    } catch (ReflectiveOperationException | IOException | RuntimeException e) {
      return fd.toString();
    }
  }
}
