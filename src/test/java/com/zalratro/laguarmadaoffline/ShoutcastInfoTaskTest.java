/*
 * Checks how ShoutcastInfoTask turns a stream server's statistics page into TrackMetadata or a
 * failure code. fetch sets the status and body the local server will return, runs the task to
 * completion and idles the main looper so the callback fires. It then returns what the callbacks
 * recorded in a Heard.
 */
package com.zalratro.laguarmadaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The live-stream statistics fetch, against a server on this machine that the JVM's proxy
 * settings route the stream's example.com address to.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {
  /**
   * The tests expect the task to request /7.html on this host and port, and to report this exact
   * address on failure.
   */
  private static final String STREAM = "http://radio.example.com:8000/;stream.mp3";

  private HttpServer server;
  /**
   * Request targets as the server sees them; through a proxy these are absolute URLs, so the
   * expected value includes the host.
   */
  private final List<String> asked = new ArrayList<>();
  /**
   * Read by the server's handler thread; fetch sets these before starting the task.
   */
  private int status;
  private String page;

  /** What reached the callback. */
  private static class Heard {
    TrackMetadata metadata;
    boolean ready;
    String failedAddress;
    /**
     * Stays 0 unless onFailure runs.
     */
    int code;
  }

  @Before
  public void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // One root context answers every path with the current status and page, and records what was
    // asked.
    server.createContext("/", exchange -> {
      asked.add(exchange.getRequestURI().toString());
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
  }

  @After
  public void stopServer() {
    server.stop(0);
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  /** Runs the task as a screen does: executed on the main thread, result delivered by its looper. */
  private Heard fetch(int status, String page) throws Exception {
    this.status = status;
    this.page = page;
    final Heard heard = new Heard();
    ShoutcastInfoTask task = new ShoutcastInfoTask(new MetadataLoader.StreamInfoCallback() {
      @Override
      public void streamInfoReady(TrackMetadata metadata) {
        heard.metadata = metadata;
        heard.ready = true;
      }

      @Override
      public void onFailure(String text, int code) {
        heard.failedAddress = text;
        heard.code = code;
      }
    });
    task.execute(STREAM);
    // get waits up to 20 seconds for the background work. The result is delivered through the main
    // looper, so idling is needed before the callback has run.
    task.get(20, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    // Every outcome must reach streamInfoReady; in the failure tests it comes together with
    // onFailure and null metadata.
    assertTrue(heard.ready);
    return heard;
  }

  @Test
  public void fullLineGivesFiguresAndTitleWithCommas() throws Exception {
    // Six numbers and then the title, which has its own commas: "Crosby, Stills & Nash - Suite,
    // Part 1" must survive whole, so splitting has to stop after the sixth comma.
    Heard heard = fetch(200, "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
        + "<body>23,1,45,100,20,128,Crosby, Stills & Nash - Suite, Part 1</body></html>");

    assertEquals(List.of("http://radio.example.com:8000/7.html"), asked);
    TrackMetadata m = heard.metadata;
    assertEquals(23, m.currentListeners);
    assertEquals(1, m.online);
    assertEquals(45, m.peakListeners);
    assertEquals(100, m.maxListeners);
    assertEquals(20, m.uniqueListeners);
    assertEquals(128, m.bitrate);
    assertEquals("Crosby, Stills & Nash - Suite, Part 1", m.getTitle());
    // A code of 0 shows onFailure was never called.
    assertEquals(0, heard.code);
  }

  @Test
  public void pageWithoutStatisticsLineFailsWithMinusThree() throws Exception {
    // The first body has the six figures but no title. The second has "n/a" in the fourth field.
    // Both must be rejected as not a statistics line.
    for (String body : new String[] {"<body>23,1,45,100,20,128</body>", "<body>23,1,45,n/a,20,128,Song</body>"}) {
      Heard heard = fetch(200, body);
      assertNull(body, heard.metadata);
      assertEquals(body, ShoutcastInfoTask.NOT_STATISTICS, heard.code);
      assertEquals(STREAM, heard.failedAddress);
    }
  }

  @Test
  public void unreachableServerFailsWithMinusTwo() throws Exception {
    // With the server stopped, the proxy connection is refused, which the task must report as
    // NOT_REACHED.
    server.stop(0);
    Heard heard = fetch(200, "");
    assertNull(heard.metadata);
    assertEquals(ShoutcastInfoTask.NOT_REACHED, heard.code);
    assertEquals(STREAM, heard.failedAddress);
  }
}
