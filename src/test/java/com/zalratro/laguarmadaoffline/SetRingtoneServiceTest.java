/*
 * Tests that SetRingtoneService copies a bundled asset or a downloaded track into the public
 * directory for the sound type, records it in the media store, makes it the default for that type
 * and announces the result. Tracks that cannot be read must produce an error broadcast and leave
 * the default unset. set() starts the service with the item, folder and type extras, then polls
 * the main looper until one broadcast arrives and returns its action.
 */
package com.zalratro.laguarmadaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The service started as a screen starts it and run as Android runs it (HostServices), its result
 * received as a local broadcast. Remote tracks are served on 127.0.0.1 through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostServices.class)
public class SetRingtoneServiceTest {
  /**
   * Prefix of the service's action and extra names, completed as in P + "ERROR" or P +
   * "AUDIO_ITEM".
   */
  private static final String P = "com.zalratro.laguarmadaoffline.SetRingtoneService.";
  /**
   * Five arbitrary bytes served as the remote mp3 and compared byte for byte with the file the
   * service writes.
   */
  private static final byte[] MP3 = {1, 2, 3, 4, 5};

  private Application app;
  private HttpServer server;
  /**
   * Actions of the local broadcasts received, cleared by set() before each start.
   */
  private final List<String> received = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent.getAction());
    }
  };

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    HostMedia.install();
    IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
    filter.addAction(P + "ERROR");
    // A filter accepts an intent only if it lists every category the intent carries, so adding
    // CATEGORY_DEFAULT lets broadcasts with that category match too.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // Port 0 lets the system pick a free port, which is read back for the proxy setting.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/Audio527826/track_3.mp3", exchange -> { // any other path: 404
      exchange.sendResponseHeaders(200, MP3.length);
      exchange.getResponseBody().write(MP3);
      exchange.close();
    });
    server.start();
    // With http.proxyHost set, plain http requests for any host, example.com included, go to this
    // server with the full address, so the download needs no network.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
  }

  @After
  public void tearDown() {
    HostServices.reset();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    server.stop(0);
    // Cleared so later tests in the same JVM do not route through the stopped server.
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  @Test
  public void setsEachSoundTypeFromAnAssetOrARemoteFile() throws Exception {
    byte[] asset;
    try (InputStream in = app.getAssets().open("Audio527826/tone_b.wav")) {
      // The asset's bytes are the expected contents of every file copied from it.
      asset = in.readAllBytes();
    }
    String mp3 = "http://example.com/Audio527826/track_3.mp3";
    // The last case sets a file again: its earlier MediaStore entry gives way.
    Object[][] cases = {
        {RingtoneManager.TYPE_RINGTONE, "tone_b.wav", Environment.DIRECTORY_RINGTONES, AudioColumns.IS_RINGTONE},
        {RingtoneManager.TYPE_NOTIFICATION, "tone_b.wav", Environment.DIRECTORY_NOTIFICATIONS, AudioColumns.IS_NOTIFICATION},
        {RingtoneManager.TYPE_ALARM, mp3, Environment.DIRECTORY_ALARMS, AudioColumns.IS_ALARM},
        {RingtoneManager.TYPE_RINGTONE, "tone_b.wav", Environment.DIRECTORY_RINGTONES, AudioColumns.IS_RINGTONE}};
    // Each case holds the sound type, the source, the public directory it should land in and the
    // media-store flag column for that type.
    for (Object[] c : cases) {
      int type = (Integer) c[0];
      // Reference equality is enough, because only the alarm case holds the same string object as
      // mp3.
      boolean remote = c[1] == mp3;
      AudioItem item = new AudioItem("Tone", (String) c[1], null, remote ? StreamInfo.URL : StreamInfo.ASSET);
      assertEquals(P + "RINGTONE_SET", set(item, type));

      // Expected path is the type's public directory plus the source's last path segment; for the
      // alarm case, new File(mp3).getName() gives "track_3.mp3" under the Alarms directory.
      File file = new File(Environment.getExternalStoragePublicDirectory((String) c[2]), new File((String) c[1]).getName());
      assertArrayEquals(remote ? MP3 : asset, Files.readAllBytes(file.toPath()));
      String[] columns = {MediaColumns.DATA, MediaColumns.TITLE, MediaColumns.MIME_TYPE, (String) c[3]};
      // Queries the URI RingtoneManager now reports as the default for the type, so one check
      // covers both the default setting and the media-store row.
      try (Cursor entry = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type), columns, null, null, null)) {
        assertTrue(entry.moveToFirst());
        assertEquals(file.getAbsolutePath(), entry.getString(0));
        assertEquals("Tone", entry.getString(1));
        assertEquals(remote ? "audio/mpeg" : "audio/x-wav", entry.getString(2));
        // The type's flag column must be 1 for the entry to count as that kind of sound.
        assertEquals(1, entry.getInt(3));
      }
    }
  }

  @Test
  public void reportsAnErrorAndKeepsTheDefaultWhenTheTrackCannotBeRead() throws Exception {
    // The server answers only the track_3 path, so this address fails. The asset case names a file
    // the assets do not hold.
    assertEquals(P + "ERROR", set(new AudioItem("Refused", "http://example.com/Audio527826/x.mp3", null, StreamInfo.URL), RingtoneManager.TYPE_RINGTONE));
    assertEquals(P + "ERROR", set(new AudioItem("Missing", "x.wav", null, StreamInfo.ASSET), RingtoneManager.TYPE_RINGTONE));
    // Checked after both failures: no default ringtone was set by either attempt.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
  }

  /** Starts the service as the screens do and waits for its one broadcast. */
  private String set(AudioItem item, int type) throws InterruptedException {
    // Cleared so that only this start's broadcast is counted.
    received.clear();
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra(P + "AUDIO_ITEM", item);
    intent.putExtra(P + "AUDIO_FOLDER", "Audio527826");
    intent.putExtra(P + "RINGTONE_TYPE", type);
    app.startService(intent);
    // Up to 500 rounds of 10 ms, about five seconds. Local broadcasts are delivered through the
    // main looper, so it is idled in each round.
    for (int i = 0; i < 500 && received.isEmpty(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // A timeout leaves the list empty and fails here; the loop stops at the first broadcast.
    assertEquals(1, received.size());
    return received.get(0);
  }
}
