package com.zalratro.laguarmadaoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The player service. So far it only takes the playlists that the playlist managers hand over.
 */
public class AudioService extends Service {
  public enum PlayerState { Preparing, Stopped, Playing, Paused }

  /**
   * The playlists the managers have read from their saved files, by playlist id. A play request
   * names its list by PLAYLIST_ID and carries the manager's load intent (PLAYLIST_LOAD_INTENT):
   * once that manager has loaded the list, the player finds it here.
   */
  static final Map<String, Playlist> loadedPlaylists = Collections.synchronizedMap(new HashMap<String, Playlist>());

  /**
   * Called by a playlist manager, on its worker thread, with the list it has just read.
   */
  public static void onPlaylistLoaded(Playlist loaded) {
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
  public IBinder onBind(Intent intent) {
    return null;
  }
}
