package com.zalratro.laguarmadaoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The player service. The screens bind it, hand it their playlist and send it actions (play,
 * pause, stop, previous, next); it plays the list's tracks with a MediaPlayer (a bundled asset
 * from the list's assets folder, the downloaded copy of a remote file, or a remote file or live
 * stream by its address) and tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
  public enum PlayerState { Preparing, Stopped, Playing, Paused }

  private static final String TAG = "AudioService";
  private static final String ACTION = "com.zalratro.laguarmadaoffline.audio.action.";
  private static final String ACTION_PLAY = ACTION + "PLAY";
  private static final String ACTION_PAUSE = ACTION + "PAUSE";
  private static final String ACTION_STOP = ACTION + "STOP";
  private static final String ACTION_PREV = ACTION + "PREV";
  private static final String ACTION_NEXT = ACTION + "NEXT";
  private static final String BROADCAST = "com.zalratro.laguarmadaoffline.broadcast.";
  private static final String EXTRA = "com.zalratro.laguarmadaoffline.extra.";
  private static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = EXTRA + "PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA + "PLAYLIST_MANAGER_PREFIX";
  private static final String EXTRA_TITLE = EXTRA + "TITLE";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
  private static final String MANAGER_EXTRA_PLAYLIST_ID = "com.zalratro.laguarmadaoffline.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * The download cache the screens make current.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";

  /**
   * The playlists the managers have read from their saved files, by playlist id. A play request
   * names its list by PLAYLIST_ID and carries the manager's load intent (PLAYLIST_LOAD_INTENT):
   * once that manager has loaded the list, the player finds it here.
   */
  static final Map<String, Playlist> loadedPlaylists = Collections.synchronizedMap(new HashMap<String, Playlist>());

  /**
   * The track to play once the list a play request waits for has been loaded.
   */
  public int startTrack;
  /**
   * True while a play request waits for its list to be loaded; a screen that takes the player
   * over clears it (setAutoStart(false)), so the loaded list does not replace the screen's.
   */
  private boolean autoStart;
  private String pendingPlaylistId;
  private String pendingTitle;
  private BroadcastReceiver loadReceiver;

  private final LocalBinder<AudioService> binder = new LocalBinder<>(this);
  private LocalBroadcastManager broadcaster;
  private MediaPlayer player;
  private PlayerState state = PlayerState.Stopped;
  private Playlist playlist;
  /**
   * The list and the track that the player holds; the list may since have been replaced by
   * setPlaylist.
   */
  private Playlist playedList;
  private AudioItem currentItem;
  private boolean streaming;
  private int playerType;
  private int lastStartId;

  /**
   * Called by a playlist manager, on its worker thread, with the list it has just read.
   */
  public static void onPlaylistLoaded(Playlist loaded) {
    // A later load of the same id replaces the earlier list.
    loadedPlaylists.put(loaded.id, loaded);
  }

  /**
   * Called by a playlist manager once it has expanded a list, with the list as it was before the
   * expansion. A list loaded under that id no longer holds the current tracks, so it is dropped;
   * the expanded list reaches the player through the manager's next load.
   */
  public static void onPlaylistExpanded(Playlist beforeExpansion) {
    loadedPlaylists.remove(beforeExpansion.id);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    player.setOnSeekCompleteListener(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    // This is kept so stop() ends the service only if no newer start has come since.
    lastStartId = startId;
    // A request without a player type keeps the one from the last request.
    playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    if (ACTION_PLAY.equals(action)) {
      onPlay(intent);
    } else if (ACTION_PAUSE.equals(action)) {
      // A pause during Preparing or Stopped is ignored.
      if (state == PlayerState.Playing) {
        player.pause();
        setState(PlayerState.Paused);
      }
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_PREV.equals(action)) {
      // When previous() or advance() reports false, the player keeps its track.
      if (playlist != null && playlist.previous()) {
        startCurrent();
      }
    } else if (ACTION_NEXT.equals(action)) {
      if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
        startCurrent();
      }
    }
    // A START intent only binds.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    if (loadReceiver != null) {
      broadcaster.unregisterReceiver(loadReceiver);
    }
    player.release();
    super.onDestroy();
  }

  /**
   * Plays TRACK_INDEX of the list, or resumes it when it is the paused track. A request with a
   * PLAYLIST_ID plays in that list, loaded first by its manager when the player holds another.
   */
  private void onPlay(Intent intent) {
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    String title = intent.getStringExtra(EXTRA_TITLE);
    // Without TRACK_INDEX the list's current track plays, or track 0 when no list is held.
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist == null) ? 0 : playlist.getCurrentIndex());
    // A request for another list, or one made while no list is held, waits for that list's
    // manager. Without a load intent it is dropped.
    if (playlistId != null && (playlist == null || !TextUtils.equals(playlistId, playlist.id))) {
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      if (loadIntent != null) {
        loadAndPlay(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent, index, title);
      }
      return;
    }
    if (playlist == null) {
      return;
    }
    // The title is looked up only for requests that name a list, since the list may have changed
    // since the request was made.
    if (playlistId != null) {
      index = findTrack(playlist, index, title);
    }
    // Resuming needs the same list and track that were paused. Otherwise the track starts over.
    if (state == PlayerState.Paused && playlist.isSameAs(playedList) && playlist.isPlayableAt(index)
        && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
      player.start();
      setState(PlayerState.Playing);
    } else if (playlist.isValidIndex(index)) {
      playlist.setCurrentIndex(index);
      startCurrent();
    }
  }

  /**
   * Sends the manager's load intent and plays the track once that manager reports the list
   * loaded.
   */
  private void loadAndPlay(String playlistId, String managerPrefix, PendingIntent loadIntent, int index, String title) {
    // Only one load waits at a time: a newer request drops the earlier receiver, so only the
    // latest request plays.
    if (loadReceiver != null) {
      broadcaster.unregisterReceiver(loadReceiver);
    }
    pendingPlaylistId = playlistId;
    pendingTitle = title;
    startTrack = index;
    autoStart = true;
    loadReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Loads of other lists under the same prefix are ignored, and the receiver stays
        // registered.
        if (!TextUtils.equals(pendingPlaylistId, intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))) {
          return;
        }
        broadcaster.unregisterReceiver(this);
        loadReceiver = null;
        Playlist loaded = loadedPlaylists.get(pendingPlaylistId);
        // If a screen cleared autoStart, or the list was dropped by onPlaylistExpanded, nothing
        // plays, but the receiver is still gone.
        if (autoStart && loaded != null) {
          autoStart = false;
          playlist = loaded;
          int track = findTrack(loaded, startTrack, pendingTitle);
          if (loaded.isValidIndex(track)) {
            loaded.setCurrentIndex(track);
            startCurrent();
          }
        }
      }
    };
    IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
    // Broadcasts that carry the default category match only a filter that names it too.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcaster.registerReceiver(loadReceiver, filter);
    try {
      // If the intent was cancelled, the receiver stays registered until a later load request or
      // onDestroy removes it.
      loadIntent.send();
    } catch (PendingIntent.CanceledException e) {
      Log.w(TAG, "Playlist not loaded: " + playlistId, e);
    }
  }

  /**
   * @return index when its track has this title (or no title is given), else the first track
   * with this title: the list may have changed since the request was made
   */
  private static int findTrack(Playlist list, int index, String title) {
    // Example: track 2 is titled "B" and the title asked for is "B", giving 2. If "B" has moved to
    // 4, the result is 4. With no "B" in the list, 2 is returned unchanged.
    if (title == null || (list.isValidIndex(index) && title.equals(list.getItem(index).title))) {
      return index;
    }
    for (int i = 0; i < list.size(); i++) {
      if (title.equals(list.getItem(i).title)) {
        return i;
      }
    }
    return index;
  }

  /**
   * Prepares the list's current track; it plays once prepared.
   */
  private void startCurrent() {
    // setDataSource is accepted only once the player is reset to its idle state.
    player.reset();
    // The list that starts the track is recorded, so a later resume compares against it even after
    // setPlaylist.
    playedList = playlist;
    currentItem = playlist.getCurrentItem();
    setState(PlayerState.Preparing);
    send(new Intent(BROADCAST + "TRACK_CHANGED"));
    send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
    try {
      AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
      // A downloaded copy is used only while its file still exists; otherwise the track plays from
      // the app or from its address.
      if (cache != null && cache.isCached(currentItem.url) && new File(cache.getCachedPath(currentItem.url)).exists()) {
        player.setDataSource(cache.getCachedPath(currentItem.url));
        streaming = false;
      } else if (currentItem.isAsset()) {
        // For example, folder "tracks" and url "a.mp3" give "tracks/a.mp3".
        String path = TextUtils.isEmpty(playlist.folder) ? currentItem.url : playlist.folder + "/" + currentItem.url;
        AssetFileDescriptor asset = getAssets().openFd(path);
        player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // Closing the descriptor is the caller's part once setDataSource has returned.
        asset.close();
        streaming = false;
      } else {
        player.setDataSource(currentItem.url);
        streaming = true;
      }
      // Playback starts in onPrepared, and a failure while preparing arrives in onError.
      player.prepareAsync();
    } catch (IOException e) {
      Log.w(TAG, "Cannot play " + currentItem.url, e);
      fail();
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    player.start();
    setState(PlayerState.Playing);
  }

  /**
   * Plays the track that follows by the list's repeat mode and play order, or stops after the
   * last.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_END)) {
      startCurrent();
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    Log.w(TAG, "Player error " + what + "/" + extra + " on " + currentItem.url);
    fail();
    // Returning true keeps MediaPlayer from also calling onCompletion, which would advance to the
    // next track.
    return true;
  }

  @Override
  public void onSeekComplete(MediaPlayer mp) {
    send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", player.getCurrentPosition()));
  }

  private void fail() {
    send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Cannot play " + getTrackTitle()));
    stop();
  }

  /**
   * Stops playing; the service ends once no screen is bound and no later request has come.
   */
  private void stop() {
    player.reset();
    setState(PlayerState.Stopped);
    stopSelf(lastStartId);
  }

  private void setState(PlayerState next) {
    state = next;
    // Screens get the player type with every state change.
    send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", next.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
  }

  private void send(Intent intent) {
    // Without the category the broadcasts would not match the filters that name it.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcaster.sendBroadcast(intent);
  }

  public String playAction() {
    return ACTION_PLAY;
  }

  public String pauseAction() {
    return ACTION_PAUSE;
  }

  public String stopAction() {
    return ACTION_STOP;
  }

  public String prevAction() {
    return ACTION_PREV;
  }

  public String nextAction() {
    return ACTION_NEXT;
  }

  public PlayerState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlayerState.Playing;
  }

  public boolean isPaused() {
    return state == PlayerState.Paused;
  }

  /**
   * @return true while a track is being prepared: the player is busy starting it
   */
  public boolean isActive() {
    return state == PlayerState.Preparing;
  }

  /**
   * @return true when the track is played from its remote address, not from the app or a
   * downloaded copy
   */
  public boolean isStreaming() {
    return streaming;
  }

  /**
   * @return true when a track is being prepared, played or paused
   */
  public boolean hasTrack() {
    return state != PlayerState.Stopped;
  }

  /**
   * @return the now-playing text: the title of the player's track, "" when there is none
   */
  public String getTrackTitle() {
    return (currentItem == null || currentItem.title == null) ? "" : currentItem.title;
  }

  /**
   * @return the track the player holds or last held, null when it has held none
   */
  public AudioItem getCurrentItem() {
    return currentItem;
  }

  /**
   * @return the position in the track in milliseconds, -1 when no track is playing or paused
   */
  public int getPosition() {
    // A track still preparing reports -1.
    return (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
  }

  /**
   * @return the track's length in milliseconds, -1 when unknown
   */
  public int getDuration() {
    return (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getDuration() : -1;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /**
   * Takes the list that play requests and the track ends go by. The player's track plays on.
   */
  public void setPlaylist(Playlist playlist) {
    // The current track and playedList are left as they are, so a resume against the new list
    // starts the track over.
    this.playlist = playlist;
  }

  public void setAutoStart(boolean autoStart) {
    this.autoStart = autoStart;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return (playlist == null) ? Playlist.RepeatMode.OFF : playlist.repeatMode;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.PlaylistMode getPlaylistMode() {
    return (playlist == null) ? Playlist.PlaylistMode.SEQUENTIAL : playlist.playlistMode;
  }

  public void seekTo(int ms) {
    // Seeks during Preparing or Stopped are ignored.
    if (state == PlayerState.Playing || state == PlayerState.Paused) {
      player.seekTo(ms);
    }
  }
}
