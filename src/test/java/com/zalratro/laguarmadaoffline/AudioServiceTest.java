/*
 * Checks the audio service's playback rules under Robolectric. Setup binds the service through the
 * HostServices shadow, collects its local broadcasts in `received` and builds a four-track
 * playlist from resources. Each test starts the service with play intents and then advances the
 * main looper, so playback moves forward in virtual time. `states()` and `error()` remove what
 * they read from `received`, so each assertion sees only the broadcasts since the last read.
 * Teardown clears the services, the static playlist map and the registered cache so the next test
 * starts empty.
 */
package com.zalratro.laguarmadaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player's rules, with the service bound and sent its actions as the screens do, and the
 * device's part played by Robolectric's MediaPlayer: every track lasts a second.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostServices.class)
public class AudioServiceTest {
  /**
   * Prefix shared by the service's actions, extras and broadcasts.
   */
  private static final String P = "com.zalratro.laguarmadaoffline.";

  private Application app;
  private AudioService service;
  private Playlist list;
  /**
   * Filled on the main looper by the receiver below; `states()` and `error()` read from it and
   * remove what they read.
   */
  private final List<Intent> received = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent);
    }
  };
  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Set only when HostServices runs this posted callback on the main looper, which is why
      // setUp idles right after binding.
      service = (AudioService) ((LocalBinder) binder).serviceRef.get();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  };

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter();
    // All five broadcasts are collected, but the tests read only STATE_CHANGED and ERROR; the
    // others stay in `received`.
    for (String broadcast : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(P + "broadcast." + broadcast);
    }
    // An intent matches only if every one of its categories is in the filter, so this lets
    // broadcasts that carry CATEGORY_DEFAULT through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // Every data source reports a 1000 ms duration and a preparation delay of 0, so preparing
    // finishes at once and a track ends after one virtual second.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

    Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
    // Binding with BIND_AUTO_CREATE makes HostServices create the service before any test sends a
    // start command.
    app.bindService(bind.putExtra(P + "extra.PLAYER_TYPE", 0), connection, Context.BIND_AUTO_CREATE);
    // Runs the posted onServiceConnected so that `service` is non-null before any test.
    idle();

    // Tone A and Tone B (assets), a remote file and a live stream.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.key = "Audio527826/playlist_968359_781143_527826";
    builder.ownerClass = "com.zalratro.laguarmadaoffline.Audio527826";
    // Per the comment above, index 2 is the remote file and index 3 the live stream; later tests
    // rely on these positions.
    list = builder.fromResources(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    // Destroys the bound service, so no instance carries over to the next test.
    HostServices.reset();
    // Static, so playlists loaded by one test would otherwise stay visible in the next.
    AudioService.loadedPlaylists.clear();
    // Passing null removes the cache map that one test registers under this name.
    AudioCacheService.registerCache("audio_cache.dat", null);
  }

  @Test
  public void trackEndFollowsTheRepeatMode() {
    service.setPlaylist(list);
    // Index 3 is the last track, so its end tests what OFF does at the end of the list.
    play(3);
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
    assertTrue(service.isStreaming());
    assertEquals(1000, service.getDuration());

    // OFF: the last track's end stops the player.
    trackEnds();
    assertEquals(Arrays.asList("Stopped"), states());
    assertEquals(3, list.getCurrentIndex());
    assertFalse(service.hasTrack());
    // With no track loaded, the position reads as -1.
    assertEquals(-1, service.getPosition());

    play(3);
    // Drops the Preparing and Playing states from this replay, so the next check sees only what
    // follows the track's end.
    states();
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // With ALL_TRACKS, the end of the last track (3) wraps to index 0.
    trackEnds();
    assertEquals(0, list.getCurrentIndex());
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
    assertEquals("Tone A", service.getTrackTitle());
    assertFalse(service.isStreaming());
  }

  @Test
  public void unplayableTrackSendsItsError() {
    String remote = list.getUrl(2);
    String live = list.getUrl(3);
    // Makes setting this URL as a data source throw, so the failure happens before playback
    // starts.
    ShadowMediaPlayer.addException(DataSource.toDataSource(remote), new IOException("unreachable"));
    ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
    // The live stream reports an error 500 ms into playback, before its 1000 ms end.
    broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(live)) ? broken : new ShadowMediaPlayer.MediaInfo(1000, 0));
    service.setPlaylist(list);

    // The address cannot be opened.
    play(2);
    assertEquals("Cannot play Remote track", error());
    assertEquals(Arrays.asList("Preparing", "Stopped"), states());

    // The player fails while playing: the player stops there, the next track does not follow.
    play(3);
    // Advances exactly to the scheduled error and not to the track's end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals("Cannot play Live stream", error());
    assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
    assertEquals(3, list.getCurrentIndex());
  }

  @Test
  public void downloadAndPlayLoadsItsPlaylistFirst() throws Exception {
    // Writes the saved playlist file that the load intent below names.
    new Playlist.PlaylistLoader(list).write(app, "Audio527826_playlist.json");
    File copy = File.createTempFile("track_3", ".mp3");
    copy.deleteOnExit();
    AudioCacheMap cache = new AudioCacheMap(null);
    // Marks the remote track as cached at the temp file's path, so the service can play the copy
    // instead of the URL.
    cache.setCached(list.getUrl(2), true);
    cache.setPath(list.getUrl(2), copy.getPath());
    AudioCacheService.registerCache("audio_cache.dat", cache);
    List<DataSource> opened = new ArrayList<>();
    // Records every source the player opens, to check later which one was used.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      opened.add(source);
      return new ShadowMediaPlayer.MediaInfo(1000, 0);
    });

    // The request a screen hands the download of the remote track, sent when the download has
    // finished; the saved list holds the track at another index than when it was made.
    Intent load = Audio527826_PlaylistManager.createLoadIntent(app, "Audio527826_playlist.json");
    // TRACK_INDEX is 0 but TITLE names the remote track; the test expects the service to end on
    // index 2, where that title sits in the loaded list.
    Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
        .putExtra(P + "extra.TRACK_INDEX", 0)
        .putExtra(P + "extra.PLAYER_TYPE", 0)
        .putExtra(P + "extra.PLAYLIST_ID", list.id)
        .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio527826_PlaylistManager.getActionPrefix())
        .putExtra(P + "extra.TITLE", "Remote track")
        .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 2, load, 0));
    // Sent as a PendingIntent, as a screen would send it, so it reaches the service through
    // HostServices.startService.
    PendingIntent.getService(app, 1, play, 0).send();
    // Up to 500 rounds of 10 ms sleep plus a main-looper idle, about five seconds; if the service
    // is not playing by then, the assertions below fail.
    for (int i = 0; i < 500 && !service.isPlaying(); i++) {
      Thread.sleep(10);
      idle();
    }

    Playlist loaded = service.getPlaylist();
    assertNotSame(list, loaded);
    // The loaded list is registered in the static map under the original list's id.
    assertSame(AudioService.loadedPlaylists.get(list.id), loaded);
    assertTrue(loaded.isSameAs(list));
    assertEquals(2, loaded.getCurrentIndex());
    assertEquals("Remote track", service.getTrackTitle());
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
    // Played from the downloaded copy.
    assertEquals(Arrays.asList(DataSource.toDataSource(copy.getPath())), opened);
    assertFalse(service.isStreaming());
  }

  private int array(String which) {
    // Returns 0 if no array has that name; names follow "Audio527826_track_<which>".
    return app.getResources().getIdentifier("Audio527826_track_" + which, "array", app.getPackageName());
  }

  private void play(int index) {
    // Uses the service's own play action and class, so the intent goes to the bound instance
    // through HostServices.
    Intent intent = new Intent(service.playAction(), null, app, service.getClass());
    app.startService(intent.putExtra(P + "extra.TRACK_INDEX", index));
    idle();
  }

  private void trackEnds() {
    // One second, the duration every source reports.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * @return the states broadcast since the last call
   */
  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent intent : received) {
      if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
        states.add(intent.getStringExtra(P + "extra.STATE"));
      }
    }
    // Only STATE_CHANGED intents are removed; ERROR and other broadcasts stay for `error()`.
    received.removeIf(intent -> (P + "broadcast.STATE_CHANGED").equals(intent.getAction()));
    return states;
  }

  private String error() {
    for (Intent intent : received) {
      if ((P + "broadcast.ERROR").equals(intent.getAction())) {
        // Removing inside the loop is safe here only because the method returns right away; it
        // takes the first ERROR, or returns null if there is none.
        received.remove(intent);
        return intent.getStringExtra(P + "extra.ERROR_MESSAGE");
      }
    }
    return null;
  }
}
