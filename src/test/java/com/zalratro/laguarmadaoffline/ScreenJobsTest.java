/*
 * Runs one set of tests for each screen listed in screens(), each with a fresh ScreenHost and a
 * launched screen. A test drives the screen through taps, context and options menus, touch events
 * and passing device time. It then checks the player service, the views, toasts, dialogs and
 * started intents. Expected titles, rows and addresses are worked out from the screen's own track
 * arrays through titles(), row() and address(), so each screen's data decides what is checked.
 * Parts that need a live stream run only on screens that have one.
 */
package com.zalratro.laguarmadaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the screens, each screen launched as the launcher does, on its own track data, with
 * ScreenHost doing the device's and the web's part. A screen joins by its row in screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {HostServices.class, HostDialogs.class})
public class ScreenJobsTest {
  // The name pattern labels each run with its screen id.
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens() {
    // Each id is used by ScreenHost as the activity's class name, its asset folder and the prefix
    // of its track arrays.
    return Arrays.asList(new Object[][] {{"Audio527826"}, {"Audio531306"}, {"Audio531325"}, {"Audio531365"}});
  }

  private final String screen;
  private ScreenHost host;
  private Activity activity;

  public ScreenJobsTest(String screen) {
    this.screen = screen;
  }

  @Before
  public void launch() throws Exception {
    // A new host per test serves this screen's files and feeds and resets storage and network
    // state before launch.
    host = new ScreenHost(screen);
    activity = host.launch();
  }

  @After
  public void close() {
    // Closing stops the server and clears the proxy properties, the AsyncTask executor override
    // and the DataSource transform, so none of them leak into the next test.
    host.close();
  }

  /** The titles the list shows: the arrays' titles, a feed's entry replaced by its episodes. */
  private List<String> titles() {
    // Mirrors the list the screen shows. For example, types {asset, rss, url} give {title 0,
    // Episode 1, Episode 2, title 2}, because ScreenHost's feed has two episodes.
    List<String> titles = new ArrayList<>();
    String[] types = host.array("types");
    for (int i = 0; i < types.length; i++) {
      if ("rss".equals(types[i])) {
        titles.addAll(Arrays.asList("Episode 1", "Episode 2"));
      } else {
        titles.add(host.array("titles")[i]);
      }
    }
    return titles;
  }

  /** The row of the screen's first track of this type (a remote file may be a feed's episode); -1 for none. */
  private int row(String type) {
    // Screens with no plain remote file still have a served file: the feed's first episode.
    List<String> types = Arrays.asList(host.array("types"));
    if ("url".equals(type) && !types.contains("url")) {
      return titles().indexOf("Episode 1");
    }
    // The arrays' index is mapped to a list row through titles(), so a feed earlier in the arrays
    // shifts it. With {asset, rss, stream}, row("stream") is 3, not 2.
    return types.contains(type) ? titles().indexOf(host.array("titles")[types.indexOf(type)]) : -1;
  }

  /** The address of the row's remote track. */
  private String address(int row) {
    // A title missing from the arrays belongs to a feed episode, whose address is built the way
    // ScreenHost serves episode 1.
    int entry = Arrays.asList(host.array("titles")).indexOf(titles().get(row));
    return entry >= 0 ? host.array("files")[entry] : ScreenHost.WEB + "/" + screen + "/episode_1.mp3";
  }

  private AudioService player() {
    // The AudioService instance HostServices is running for the screen.
    return HostServices.get(AudioService.class);
  }

  private View view(int id) {
    return activity.findViewById(id);
  }

  private void tap(int id) {
    view(id).performClick();
    // Settling lets the service, AsyncTasks and web requests finish before the caller asserts.
    host.settle();
  }

  private void play(int row) {
    host.rows().get(row).performClick();
    host.settle();
  }

  private String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  private String dialogText(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void opensWithItsTracksAndNoTrackPlaying() {
    int title = activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName());
    assertEquals(activity.getString(title), activity.getActionBar().getTitle());
    List<String> shown = new ArrayList<>();
    for (View row : host.rows()) {
      shown.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
    }
    assertEquals(titles(), shown);
    // With nothing chosen, the status line shows the no-track text.
    assertEquals(activity.getString(R.string.no_track), host.text(R.id.track_title));
    assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    assertEquals(View.GONE, view(R.id.pause).getVisibility());
  }

  @Test
  public void tappedTrackPlaysAndTheControlsFollowThePlayer() {
    int remote = row("url");
    play(remote);

    assertTrue(player().isPlaying());
    assertEquals(titles().get(remote), host.text(R.id.track_title));
    assertTrue(host.rows().get(remote).isActivated());
    assertEquals(View.GONE, view(R.id.play).getVisibility());
    assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    SeekBar bar = (SeekBar) view(R.id.seekbar);
    // The served tone lasts 3 s: 24000 data bytes at 8000 bytes a second give 3000 ms, so the
    // bar's max is 3000 and the total reads 0:03.
    assertEquals(3000, bar.getMax());
    assertEquals("0:03", host.text(R.id.time_total));

    // The bar and the time are brought up to the player's position once a second.
    host.pass(2100);
    // After 2100 ms of device time the position is about 2100, but the bar still holds the last
    // whole-second update, about 2000.
    assertEquals(2100, player().getPosition(), 50);
    assertEquals(2000, bar.getProgress(), 50);
    assertEquals("0:02", host.text(R.id.time_current));
  }

  @Test
  public void buttonsPlayPauseSkipAndTheMenuStops() {
    // Play with no track chosen starts the first row.
    tap(R.id.play);
    assertTrue(player().isPlaying());
    assertEquals(titles().get(0), host.text(R.id.track_title));
    host.pass(300);
    tap(R.id.pause);
    assertTrue(player().isPaused());
    assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    assertEquals(View.GONE, view(R.id.pause).getVisibility());
    tap(R.id.play);
    assertTrue(player().isPlaying());
    // Resuming continues from the paused position of about 300 ms rather than starting over.
    assertEquals(300, player().getPosition(), 50);

    tap(R.id.next);
    assertEquals(titles().get(1), player().getTrackTitle());
    assertEquals(titles().get(1), host.text(R.id.track_title));
    assertTrue(host.rows().get(1).isActivated());
    tap(R.id.prev);
    assertEquals(titles().get(0), player().getTrackTitle());

    // Stop from the options menu sets the player to Stopped and the current time back to 0:00.
    host.option(R.id.stop);
    assertEquals(AudioService.PlayerState.Stopped, player().getState());
    assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    assertEquals("0:00", host.text(R.id.time_current));

    // Not playing, next goes on to the next track and plays it.
    tap(R.id.next);
    assertTrue(player().isPlaying());
    assertEquals(titles().get(1), host.text(R.id.track_title));

    // The tracks' context menus play and pause as well.
    host.choose(host.contextMenu(1), R.string.audio_context_menu_pause);
    assertTrue(player().isPaused());
    // Play from another row's context menu switches the player to that row's track.
    host.choose(host.contextMenu(0), R.string.audio_context_menu_play);
    assertTrue(player().isPlaying());
    assertEquals(titles().get(0), player().getTrackTitle());
  }

  @Test
  public void draggingTheSeekBarSeeksAndThePausedTimeBlinks() {
    play(row("url"));
    SeekBar bar = (SeekBar) view(R.id.seekbar);
    // The touch lands two thirds along the bar's track area between its paddings, which is 2000 ms
    // of the 3000 ms track.
    float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2 / 3f;
    long now = SystemClock.uptimeMillis();
    // Down and up at the same point make a tap, and the seek follows it.
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    host.settle();
    assertEquals(2000, player().getPosition(), 50);
    assertEquals("0:02", host.text(R.id.time_current));

    tap(R.id.pause);
    View time = view(R.id.time_current);
    // While paused, the current time hides after 500 ms and shows again after another 500 ms.
    host.pass(500);
    assertEquals(View.INVISIBLE, time.getVisibility());
    host.pass(500);
    assertEquals(View.VISIBLE, time.getVisibility());
    tap(R.id.play);
    host.pass(500);
    // Once playing again, the time stays shown.
    assertEquals(View.VISIBLE, time.getVisibility());
  }

  @Test
  public void trackNamedAtLaunchIsNotStartedAgainOnRecreation() throws Exception {
    // The first screen is destroyed so the next launch carries the AutoPlayTrack extra from the
    // start.
    host.controller.pause().stop().destroy();
    activity = host.launch(new Intent().putExtra("AutoPlayTrack", 1));
    play(0);
    host.pass(400);
    tap(R.id.pause);
    // After recreation the player is still paused on row 0 at about 400 ms, so the launch extra
    // naming track 1 was not applied again.
    activity = host.recreate();
    assertTrue(player().isPaused());
    assertEquals(titles().get(0), player().getTrackTitle());
    assertEquals(400, player().getPosition(), 50);
  }

  @Test
  public void shuffleAndRepeatAreSetKeptAndFollowedAtATracksEnd() {
    // The shuffle indicator turns shuffle on. The repeat indicator steps from repeat off to one
    // song and then to all songs, each step announced by a toast.
    tap(R.id.indicator_shuffle);
    assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
    tap(R.id.indicator_repeat);
    assertEquals(activity.getString(R.string.repeating_current_song), toast());
    tap(R.id.indicator_repeat);
    assertEquals(activity.getString(R.string.repeating_all_songs), toast());
    assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylistMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

    // The menu choices are set after the indicators and must survive recreation, as the rebuilt
    // options menu's checks show.
    host.option(R.id.shuffle_mode_off);
    host.option(R.id.repeat_mode_single);
    activity = host.recreate();
    MenuBuilder menu = host.optionsMenu();
    assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

    // One track repeats it at its end; with repeat off the list goes on to the next.
    play(0);
    host.pass(1500);
    assertTrue(player().isPlaying());
    assertEquals(titles().get(0), player().getTrackTitle());
    host.option(R.id.repeat_mode_off);
    // With repeat off, the next end of the first track moves playback to row 1 within this second.
    host.pass(1000);
    assertTrue(player().isPlaying());
    assertEquals(titles().get(1), player().getTrackTitle());
  }

  @Test
  public void sharesWhatIsPlayingAndATracksDetails() {
    int remote = row("url");
    // The expected share text for a remote track is the listening text followed by a space and the
    // track's address.
    String listening = activity.getString(R.string.listening_to, titles().get(remote)) + " " + address(remote);
    play(remote);
    host.option(R.id.share);
    // Each getNextStartedActivity call takes the next started intent, so each assertion reads a
    // fresh share.
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals(listening, sent.getStringExtra(Intent.EXTRA_TEXT));

    host.choose(host.contextMenu(remote), R.string.audio_context_menu_share);
    assertEquals(listening, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    host.choose(host.contextMenu(0), R.string.audio_context_menu_share);
    // The first row is shared without an address, only the listening text.
    assertEquals(activity.getString(R.string.listening_to, titles().get(0)),
        shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void goToCurrentTrackTellsThatNoneIsShown() {
    // With nothing playing there is no current row to scroll to, so only a toast is shown.
    host.option(R.id.goto_current_track);
    assertEquals(activity.getString(R.string.no_current_track), toast());
  }

  @Test
  public void trackInfoShowsTagsAndStatisticsKeepsOverRecreationAndTellsOfFailure() throws Exception {
    try (AssetFileDescriptor file = activity.getAssets().openFd(screen + "/" + host.array("files")[0])) {
      // The tags are attached to the DataSource the asset's descriptor maps to. ScreenHost keys it
      // by file and offset, so the app's retriever finds the same source.
      DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }
    host.choose(host.contextMenu(0), R.string.audio_context_menu_track_info);
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals(titles().get(0), dialogText(info, R.id.title_text));
    assertEquals("The Band", dialogText(info, R.id.artist_text));
    assertEquals("1999", dialogText(info, R.id.year_text));
    // With no album tag, the album heading is hidden.
    assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
    assertEquals(host.array("descriptions")[0], dialogText(info, R.id.description_text));

    // Recreation closes the old dialog and shows a new one with the same tags.
    activity = host.recreate();
    assertFalse(info.isShowing());
    info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("The Band", dialogText(info, R.id.artist_text));
    ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.settle();
    assertFalse(info.isShowing());

    // A fetch still under way when the screen is recreated is made again for the new screen.
    host.holdTasks();
    // The info fetch is queued by holdTasks. The screen is recreated before runTasks lets it
    // finish.
    host.choose(host.contextMenu(0), R.string.audio_context_menu_track_info);
    activity = host.recreate();
    host.runTasks();
    info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("The Band", dialogText(info, R.id.artist_text));
    info.dismiss();

    int live = row("stream");
    // Stream checks run only where the screen has a live stream row.
    if (live >= 0) {
      host.choose(host.contextMenu(live), R.string.audio_context_menu_track_info);
      info = ShadowDialog.getLatestDialog();
      assertTrue(info.isShowing());
      // The title gets the current song from the statistics page. The listener counts 7 and 5 and
      // the bitrate 128 come from the same page.
      assertEquals(titles().get(live) + "\n\nThe Band - Live Song", dialogText(info, R.id.title_text));
      assertTrue(dialogText(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 7, 5)));
      assertTrue(dialogText(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
      info.dismiss();

      // A server without statistics shows the stream's own details, and is not asked again.
      host.answer("/7.html", 404);
      for (int i = 0; i < 2; i++) {
        host.choose(host.contextMenu(live), R.string.audio_context_menu_track_info);
        info = ShadowDialog.getLatestDialog();
        assertEquals(titles().get(live), dialogText(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();
      }
      // The statistics page is asked for twice in all: once when it answered and once when it
      // returned 404. The second pass through the loop sends no request.
      assertEquals(2, host.asked.stream().filter("/7.html"::equals).count());
    }

    int remote = row("url");
    // The retriever fails for the remote address, so track info ends in a toast instead of a
    // dialog.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(address(remote)), new IllegalArgumentException("not audio"));
    host.choose(host.contextMenu(remote), R.string.audio_context_menu_track_info);
    assertEquals(activity.getString(R.string.unable_to_get_track_info), toast());
    // The latest dialog is the one dismissed earlier, not a new one.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void setsRingtoneNotificationAndAlarmSoundThroughThePermissionSteps() {
    HostMedia.install();
    AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
    // Write-settings access is denied first, so choosing the ringtone must ask for it.
    shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
    host.choose(host.contextMenu(0), R.string.audio_context_menu_ringtone);

    // Allowed in the system's settings screen, then storage asked for and granted.
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.settle();
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    // Access is allowed before the result is delivered, so the screen finds it granted on return
    // and goes on to ask for storage.
    shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
    // The grant is recorded before the permission result is delivered, so both agree when the
    // screen sets the sound.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    host.settle();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

    host.choose(host.contextMenu(1), R.string.audio_context_menu_notification_sound);
    host.choose(host.contextMenu(1), R.string.audio_context_menu_alarm_sound);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void refusesALiveStreamARingtoneWithoutPhoneAndSoundsWithoutStorage() {
    // Storage is granted, so each refusal below comes from the stream, the phone type or the
    // storage state.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    int live = row("stream");
    if (live >= 0) {
      host.choose(host.contextMenu(live), R.string.audio_context_menu_alarm_sound);
      assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), toast());
    }

    // This menu is built while the device still has a phone, so it keeps the ringtone entry. The
    // menu built after the change has no such entry.
    ContextMenuBuilder openMenu = host.contextMenu(0);
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertNull(titleIn(host.contextMenu(0), R.string.audio_context_menu_ringtone));
    // Choosing the entry from the older menu still reaches the screen, which refuses with a toast.
    host.choose(openMenu, R.string.audio_context_menu_ringtone);
    assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), toast());

    // With storage unmounted, the notification sound is refused and nothing is set.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    host.choose(host.contextMenu(0), R.string.audio_context_menu_notification_sound);
    assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)), toast());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
  }

  // Returns the title when the menu has that entry and null otherwise, so a test can assert an
  // entry is absent.
  private String titleIn(ContextMenuBuilder menu, int title) {
    for (int i = 0; i < menu.size(); i++) {
      if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
        return activity.getString(title);
      }
    }
    return null;
  }

  @Test
  public void downloadsPlaysCancelsAndDeletesARemoteTrack() {
    int remote = row("url");
    String url = address(remote);
    AudioCacheService cache = HostServices.get(AudioCacheService.class);
    host.choose(host.contextMenu(remote), R.string.audio_context_menu_download);
    // The download ends on a thread of its own, so the test waits for the cache to report the
    // file.
    host.await("the download", () -> cache.isCached(url));
    File copy = new File(cache.getCachedPath(url));
    // The kept copy has exactly the served tone's bytes.
    assertEquals(ScreenHost.tone(3).length, copy.length());
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);

    // A kept file that is gone when the screen comes back is offered for download again.
    assertTrue(copy.delete());
    // After recreation, a new service instance is fetched. It must keep the entry but notice the
    // file is gone, and no longer offer to delete it.
    activity = host.recreate();
    AudioCacheService rebound = HostServices.get(AudioCacheService.class);
    host.await("the cache to notice", () -> rebound.hasEntry(url) && !rebound.isCached(url));
    assertNull(titleIn(host.contextMenu(remote), R.string.audio_context_menu_delete_download));

    host.choose(host.contextMenu(remote), R.string.audio_context_menu_download);
    host.await("the download", () -> rebound.isCached(url));
    host.choose(host.contextMenu(remote), R.string.audio_context_menu_delete_download);
    host.await("the delete", () -> !copy.exists());
    assertFalse(rebound.isCached(url));

    // Holding the server's answers keeps the download in DOWNLOADING long enough to cancel it.
    // Releasing lets the held request finish so the cancel can complete.
    host.hold();
    host.choose(host.contextMenu(remote), R.string.audio_context_menu_download);
    host.await("the download to start", () -> rebound.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
    host.choose(host.contextMenu(remote), R.string.audio_context_menu_cancel_download);
    host.release();
    host.await("the cancel", () -> rebound.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
    // A cancelled download leaves no file behind.
    assertFalse(copy.exists());

    host.choose(host.contextMenu(remote), R.string.audio_context_menu_download_and_play);
    host.await("the download and play", () -> player().isPlaying());
    assertTrue(copy.exists());
    assertEquals(titles().get(remote), player().getTrackTitle());
    // Download and play plays the local copy rather than streaming the address.
    assertFalse(player().isStreaming());
  }

  @Test
  @Config(qualifiers = "w320dp-h300dp")
  public void theListKeepsItsScrollPositionWhenLaunchedAgain() throws Exception {
    RecyclerView list = (RecyclerView) view(R.id.recycler);
    list.scrollTo(0, host.rows().get(2).getTop());
    host.controller.pause().stop().destroy();
    activity = host.launch();
    list = (RecyclerView) view(R.id.recycler);
    // The relaunched list is scrolled back to where row 2's top was.
    assertEquals(host.rows().get(2).getTop(), list.getScrollY());
    assertTrue(list.getScrollY() > 0);
  }
}
