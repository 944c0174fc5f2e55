/*
 * Shows one screen's list of audio tracks with a player bar, and drives playback and offline
 * downloads for that list through two bound services: AudioService plays, AudioCacheService stores
 * files and keeps a cache state per track. The list comes either straight from resource arrays or
 * through Audio527826_PlaylistManager, whose load, expand and save results arrive as local
 * broadcasts and are applied in handleResponse. onStart binds both services and registers four
 * local receivers, and onStop undoes all of it, so every service call checks for a missing service
 * first. The connection callbacks reconcile the screen's playlist with the service's copy, and
 * CacheSyncTask rebuilds the per-track cache states off the main thread after every cache
 * broadcast. Track info dialogs, sound picking with a write-settings then storage permission
 * chain, sharing and repeat or shuffle modes hang off the menus.
 */
package com.zalratro.laguarmadaoffline;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The list adapter calls back into this activity for taps and long presses, and the player bar
 * buttons share the single onClick handler through View.OnClickListener.
 */
public class Audio527826 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AdapterItemClickListener, AudioListAdapter.AdapterContextMenuListener {

  static private boolean enabled = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Given as the key to both playlist builders, the one in expandPlaylist and the one in onCreate,
   * so a list built either way carries the same key.
   */
  static final private String PLAYLIST_KEY = "Audio527826/playlist_968359_781143_527826";
  /**
   * Merged into the cache service each time the cache connection comes up, after the current cache
   * file has been switched.
   */
  static final private String CACHE_KEY = "Audio527826_cache.dat";

  /**
   * Static id for the track info dialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;

  /**
   * Static id for the get track info dialog.
   */
  private static final int DIALOG_GET_TRACK_INFO = 3;

  /**
   * Request code used when opening the system's write settings screen.
   */
  private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

  /**
   * Bound audio service.
   */
  private AudioService audioService;

  /**
   * Whether we're bound to the audio service.
   */
  private boolean serviceBound = false;

  /**
   * Whether we're already "binding" to the service (might not be bound immediately).
   */
  private boolean bindRequested = false;

  /**
   * Null until cacheConnection connects. Most cache actions below call it directly when set and
   * fall back to a startService intent to AudioCacheService when it is null.
   */
  private AudioCacheService cacheService;

  /**
   * Set true in onStart as soon as the bind is requested, not when the connection arrives, so a
   * second onStart never binds twice; cleared in onStop and on disconnect.
   */
  private boolean cacheBound;

  /**
   * Manages synchronizing the UI with the cache.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Toolbar colour.
   */
  private int toolbarColor;

  /**
   * The (track) info dialog in case we need to update it.
   */
  private View trackInfoView;

  /**
   * Values for the track info dialog.
   */
  int trackInfoScrollY;
  /**
   * These texts feed the track info dialog in onPrepareDialog; showTrackInfo and showFileInfo fill
   * them, and onSaveInstanceState and onCreate carry them across recreation so a reopened dialog
   * shows the same values.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The AudioItem for which we're getting info.
   */
  AudioItem trackInfoItem;

  /**
   * The task that's loading the track info.
   */
  MetadataLoader infoTask;

  /**
   * Address whose statistics lookup last failed for good; differsFromLastHtml then skips the
   * network for it. Written from the lookup callback and kept across recreation under
   * "LastBad7Html"; volatile makes a write visible to any thread that reads it next.
   */
  volatile String lastBadHtml;

  /**
   * True when Playlist.isExpandable reports that the resource lists must be expanded by the
   * playlist manager; it decides whether onRestart reloads or re-expands the list and whether
   * onStop saves it.
   */
  private boolean playlistExpandable;

  /**
   * Should we start the playlist when it's loaded?
   */
  private boolean autoPlayPending;

  /**
   * Are we going to retain the config when the activity stops?
   */
  private boolean retainingConfig;

  /**
   * Holds the id of the current track displayed in the ListView.
   */
  int trackLabelId = -1;

  /**
   * The view that holds all track listings.
   */
  protected RecyclerView recyclerView;

  /**
   * savePlaybackState reads the first fully visible row from it and refreshPlaylistView scrolls
   * back to that row.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh action in the Action Bar. Null is no refresh in progress.
   */
  private MenuItem refreshItem;

  /**
   * Should we start the progress indicator as soon as the menu is initialized?
   */
  private boolean startProgressWhenReady;

  /**
   * When true the refresh action stays in the options menu; onCreate sets it for expandable lists
   * and it is kept across recreation.
   */
  private boolean needRefresh;

  /**
   * Indicates that the info dialog is visible and should remain that way when switching.
   */
  boolean showingTrackInfo;

  /**
   * Request code of a file save request while permissions are requested.
   */
  private int pendingRequestCode = -1;

  /**
   * Track index of the track involved in the file save while permissions are requested.
   */
  private int pendingTrackIndex = -1;

  /**
   * Text to display at the top of the screen.
   */
  private String statusText;

  /**
   * The screen's own list. When the service already works on the same list, onServiceConnected
   * swaps in the service's copy so both share one object.
   */
  private Playlist playlist;

  /**
   * Do we want to play a specific track automatically when we can?
   */
  private int autoPlayTrack = -1;

  /**
   * Handler used to post UI updates.
   */
  private final Handler handler = new Handler();

  private AudioCacheApi infoLoader;

  /**
   * Progress and max are in the service's time units: max is set to getDuration and progress to
   * getPosition. onStop clears it and refreshPlaybackUi looks it up again.
   */
  private SeekBar seekBar;

  /**
   * The type of streaming.
   */
  private PlayerType streamType = PlayerType.STREAM;

  /**
   * View displaying the current time.
   */
  private TextView currentTimeView;

  /**
   * View displaying the total time.
   */
  private TextView totalTimeView;

  /**
   * View to display track title.
   */
  private TextView titleView;

  /**
   * One Toast is reused, so quick mode changes replace the shown text instead of queueing several
   * toasts.
   */
  private Toast toast = null;

  /**
   * Play and pause share one place in the bar; updatePlayPauseButtons shows exactly one of them.
   */
  private ImageButton playButton;

  private ImageButton pauseButton;

  /**
   * The foreground colour to indicate an item is on or active.
   */
  private int activeColor = -536870913;

  /**
   * The foreground colour to indicate an item is off or inactive.
   */
  private int inactiveColor = -536870913;

  /**
   * Can we set a ringtone with the current activity?
   */
  private boolean ringtoneAllowed = true;

  /**
   * Can we set a notification sound with the current activity?
   */
  private boolean notificationAllowed = true;

  /**
   * Can we set an alarm sound with the current activity?
   */
  private boolean alarmAllowed = true;

  /**
   * Can we share with the current activity?
   */
  private boolean shareAllowed = true;

  /**
   * Should the share action be shown in the action bar?
   */
  private boolean infoAllowed = true;

  /**
   * LocalBroadcastManager instance.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Receiver to get notifications from AudioService.
   */
  private AudioServiceReceiver audioReceiver;
  /**
   * Receiver to get notifications from SetRingtoneService.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Receiver to get notifications from PlaylistManager.
   */
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Receiver to get notifications from AudioCacheService.
   */
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * State indicator for blinking.
   */
  private boolean blinkState = false;

  /**
   * State of the display.
   */
  private int displayRotation = -1;

  /**
   * Binds to AudioService and synchronizes the playlist with it.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
    {
    // Runs when the bind from onStart or playTrack completes. Order matters: the UI is refreshed
    // first so the player bar reflects the service, then the lists are reconciled, then any
    // pending auto play starts on the reconciled list.
    @Override
    public void onServiceConnected( ComponentName className, IBinder serviceBinder )
    {
      // The binder holds a reference to the service; its get can yield null, which is why every
      // use below checks audioService.
      audioService = (AudioService) ((LocalBinder)serviceBinder).serviceRef.get();
      // We've now bound to the service
      serviceBound = true;

      refreshPlaybackUi();

      // A paused service on this same list makes the current time blink, as it would after a
      // Paused broadcast.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist pl = audioService.getPlaylist();
        // A service with no list or an empty one is handed this screen's list instead of giving
        // its own.
        if (pl != null && pl.size() != 0) {
          if (playlist.isSameAs(pl)) {
            /*
             * The service is working with the same list so use its copy.
             */
            playlist = pl;
            // startTrack 0 and auto start off mean handing over or adopting the list does not
            // itself start playback.
            audioService.startTrack = 0;
            audioService.setAutoStart(false);

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              // The adapter is switched to the shared copy so highlighted rows follow the
              // service's current index.
              adapter.setPlaylist(pl);
            }
          }

        } else {
          audioService.setPlaylist(playlist);
          audioService.startTrack = 0;
          audioService.setAutoStart(false);
        }

        // A track asked for by the launch intent wins over a general auto play request; both flags
        // are cleared so the play happens once per launch.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;

        } else
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Shuffle and repeat icons are redrawn from the saved settings now that the service can also
      // supply modes.
      refreshModeIndicators();
    }


    @Override
    public void onServiceDisconnected( ComponentName className )
      {
      // With serviceBound false, the next playTrack binds again instead of only refreshing the UI.
      serviceBound = false;
    }
  };


  /**
   * Binds to AudioCacheService.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
    {
    @Override
    public void onServiceConnected( ComponentName className, IBinder serviceBinder )
      {
      // Same binder pattern as the audio connection; here the cache service is used without a null
      // check.
      cacheService = (AudioCacheService) ((LocalBinder)serviceBinder).serviceRef.get();
      cacheBound = true;

      // The current cache file is switched before this screen's cache file is merged; both calls
      // come before the sync so it sees their result.
      cacheService.changeCurrent( "audio_cache.dat" );
      cacheService.mergeCache( CACHE_KEY );

      // A fresh sync brings every row's cache state in line with the service just connected.
      startCacheSync();
    }


    @Override
    public void onServiceDisconnected( ComponentName className )
      {
      cacheBound = false;
      // Clearing the loader along with the flag leaves no reference to the lost service.
      infoLoader = null;
      }
    };

  /**
   * For blinking the current time while paused.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
    // Called on each blink tick: blinkState flips every call, so the time view alternates visible
    // and invisible; with no time view yet nothing toggles.
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility((blinkState) ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });

  /**
   * Updates the seek bar and the current time once a second while playing.
   */
  private Runnable progressUpdater = new Runnable() {
    // Posts itself again one second later only while the service reports playing, so the updates
    // stop by themselves once playback pauses or stops.
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none; the seek bar clamps -1 to its minimum of
          // 0 and the time reads 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * @param uriString the stream address
   * @return true if the address is set and isn't the last one that failed
   */
  private boolean differsFromLastHtml(String uriString) {
    // Example: with lastBadHtml "a", the address "b" gives true, "a" gives false, and a null
    // address gives false, so a lookup only starts for a known address that has not failed.
    boolean different = (uriString != null && !uriString.equals(lastBadHtml)) ? true : false;
    return different;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Ticks the submenu entries to match the saved modes each time the menu is about to show, so
    // the menu agrees with the indicator icons.
    MenuItem item;
    SubMenu subMenu;

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        // SEQUENTIAL ticks "off"; any other mode ticks "on".
        item = subMenu.findItem((getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode currentMode = getRepeatMode();
        int id;
        switch (currentMode) {
          // An unknown mode falls through with OFF, so some entry is always ticked.
          default:
          case OFF:
            id = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }

        item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    boolean handled = super.onPrepareOptionsMenu(menu);
    return handled;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    // Inflated fresh on each call; the share and refresh entries are then kept or removed by the
    // flags below.
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (infoAllowed) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh entry is remembered so showRefreshProgress can put a spinner on it; a spinner
    // asked for before the menu existed is started now.
    if (needRefresh) {
      MenuItem item = menu.findItem(R.id.refresh);
      refreshItem = item;
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    } else {
      // Without a refresh entry, showRefreshProgress can only record the request in
      // startProgressWhenReady.
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
    return handled;
  }

  /**
   * Callback from PlaylistManagerReceiver to update the user interface.
   *
   * @param intent Intent sent by the playlist manager to an instance of PlaylistManagerReceiver.
   */
  private void handleResponse(Intent intent) {
    // Applies a playlist manager broadcast. Loaded and expanded lists replace the screen's list,
    // get the saved modes, are handed to the service and redrawn; a list that could not be loaded
    // is expanded from resources instead; an expand error only stops the spinner.
    if (intent != null) {
      String action = intent.getAction();
      if ("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the list is replaced, because it compares the service's list with the
        // old one: true when the service has no list or holds the same list, meaning the new copy
        // may be given to it.
        boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // The modes come from the saved settings and are forced onto the loaded list, so a stored
        // file never overrides the user's shuffle or repeat choice.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getPlaylistMode();

        Playlist pl = Audio527826_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = shuffleMode;

          // Merged before redrawing so the service keeps its current track and the rows show it.
          mergeServicePlaylist(playlist);
          refreshPlaylistView();
          refreshModeIndicators();
          // The loaded list is written back at once so the stored copy carries the forced modes.
          savePlaylist();

          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.startTrack = 0;
          }

          refreshPlaybackUi();

          // Matches the player bar to the service again: a paused track on this list starts the
          // blinking time.
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlayerState.Paused) {
              startBlinking();
            }
          }
        }
      } else if ("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing usable was stored, so the list is built again from the resource arrays.
        expandPlaylist();
      } else if ("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as a load, without saving here; the expand intent asks the manager to save
        // after expanding.
        boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getPlaylistMode();

        Playlist pl = Audio527826_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = shuffleMode;

          mergeServicePlaylist(playlist);

          refreshPlaylistView();
          refreshModeIndicators();

          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.startTrack = 0;
          }
        }

        // The spinner stops even when the manager returned no list.
        hideRefreshProgress();
      } else if ("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // We don't currently do anything after a playlist is saved
      } else if ("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.ERROR".equals(action)) {
        String errorName = intent.getStringExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.STATUS");
        if (errorName != null) {
          // valueOf throws IllegalArgumentException on a name that is not a PlaylistStatus constant.
          PlaylistStatus loadStatus = PlaylistStatus.valueOf(errorName);
          switch (loadStatus) {
            // Only an expand error affects the screen; loading and saving errors leave it
            // unchanged.
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  /**
   * Event handler that determines what to do when the user clicks a track.
   *
   * @see AudioListAdapter.AdapterItemClickListener
   */
  @Override
  public void onItemClick( int index )
    {

    // A negative index, as a tap on a row without a position may give, plays nothing.
    if( index < 0 )
      return;

    playTrack( index );

    eventName();
    getActivityTitleForAnalytics();
    }

  /**
   * Event handler that sets up the context menu when the user long-clicks a track.
   *
   * @see AudioListAdapter.AdapterContextMenuListener
   */
  @Override
  public void onCreateItemContextMenu( ContextMenu contextMenu, int menuInfo )
    {

    // menuInfo is the track index. Every entry uses it as its item id so onContextItemSelected
    // gets the index back from getItemId, while the group id picks the action.
    if( playlist == null || !playlist.isValidIndex( menuInfo ) )
      return;

    AudioItem audioItem = playlist.getItem( menuInfo );

    if( audioItem != null )
    {
      contextMenu.setHeaderTitle( audioItem.title );

      // Track info is offered only when the row has an item to describe.
      contextMenu.add( 6, menuInfo, 0, R.string.audio_context_menu_track_info );

    } else
      contextMenu.setHeaderTitle( R.string.audio_context_menu_title );


    // The ringtone entry needs both the screen's permission flag and a device with a phone.
    if( ringtoneAllowed && hasPhoneService() )
    	contextMenu.add( 1, menuInfo, 0, R.string.audio_context_menu_ringtone );

    if( notificationAllowed )
      contextMenu.add( 2, menuInfo, 0, R.string.audio_context_menu_notification_sound );

    if( alarmAllowed )
      contextMenu.add( 3, menuInfo, 0, R.string.audio_context_menu_alarm_sound );

    if( shareAllowed )
    	contextMenu.add( 4, menuInfo, 0, R.string.audio_context_menu_share );

    // 14 play; 16 pause, 17 stop and 18 back to the start for the track the player has of this list.
    contextMenu.add( 14, menuInfo, 0, R.string.audio_context_menu_play );

    // isPlayingCurrentPlaylist being true also means audioService is set for the calls below.
    if( isPlayingCurrentPlaylist() && playlist.isPlayableAt( menuInfo ) )
    {
      if( audioService.isPlaying() )
        contextMenu.add( 16, menuInfo, 0, R.string.audio_context_menu_pause );
      if( audioService.hasTrack() )
        contextMenu.add( 17, menuInfo, 0, R.string.audio_context_menu_stop );
      contextMenu.add( 18, menuInfo, 0, R.string.audio_context_menu_reset );
    }

    // A remote file: 11 download and play, 12 download; 13 cancel while queued or downloading;
    // 19 delete once it is kept.
    if( audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLive() )
    {
      // Without the cache service, or with no cache entry for the url, the state counts as NONE,
      // which leads to the download choices.
      CacheItem.CacheState state = ( cacheService != null && cacheService.hasEntry( audioItem.url ) ) ? cacheService.getCacheItem( audioItem.url ).state : CacheItem.CacheState.NONE;

      // The choices exclude each other: a pending download can only be cancelled, a stored file
      // only deleted, anything else downloaded.
      if( state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING )
        contextMenu.add( 13, menuInfo, 0, R.string.audio_context_menu_cancel_download );
      else
      if( cacheService != null && cacheService.isCached( audioItem.url ) )
        contextMenu.add( 19, menuInfo, 0, R.string.audio_context_menu_delete_download );
      else
      {
        contextMenu.add( 11, menuInfo, 0, R.string.audio_context_menu_download_and_play );
        contextMenu.add( 12, menuInfo, 0, R.string.audio_context_menu_download );
      }
    }

    }

  /**
   * Set the ringtone to the selected item.
   *
   * @param index the index of the selected item.
   * @param type one of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION and RingtoneManager.TYPE_ALARM
   */
  private void setRingtone( int index, int type )
    {

    // Checks in order that external storage is mounted, a playlist exists, the index holds an
    // item, the item is not a live stream and, for ringtones, a phone exists; each failure shows a
    // toast. On success SetRingtoneService does the work and reports through a local broadcast.
    String state = Environment.getExternalStorageState();

    if( Environment.MEDIA_MOUNTED.equals( state ) )
    {
      if( playlist != null )
      {
        AudioItem audioItem = null;
        if( playlist.isValidIndex( index ) )
          audioItem = playlist.getItem( index );

        if( audioItem != null )
        {
          // A live stream has no fixed file, so it can't become a sound; the toast names the sound
          // type.
          if( audioItem.streamInfo.isLive() )
          {
            String message = getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
            return;
          }

          if( !hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE )
          {
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            return;
          }

          // The item, its playlist folder and the sound type travel as extras to
          // SetRingtoneService.
          Intent intent = new Intent( this, SetRingtoneService.class );
          intent.putExtra( "com.zalratro.laguarmadaoffline.SetRingtoneService.AUDIO_ITEM", audioItem );
          intent.putExtra( "com.zalratro.laguarmadaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
          intent.putExtra( "com.zalratro.laguarmadaoffline.SetRingtoneService.RINGTONE_TYPE", type );
          startService( intent );
          return;
        }

        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
        return;
      }

      Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

    } else
    {
      String message = getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) );
      Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
    }
    }

  /**
   * Callback function when the user responds to a permission request. Check the request code to be sure it's ours
   * and then perform any postponed actions based on whether the permission was granted.
   *
   * @param requestCode Request code passed when requesting access.
   * @param permissions Requested permissions.
   * @param grantResults Results obtained for each requested permission.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request codes are the context menu group ids: 1 ringtone, 2 notification sound, 3 alarm
    // sound. A denied or cancelled request does nothing.
    switch (requestCode) {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending request is cleared after every result, including codes passed on to the
    // superclass.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Turns the given type into a string
   *
   * @param type a type in the range RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, and RingtoneManager.TYPE_ALARM
   * @return the type as a string
   */
  private String getRingtoneTypeName( int type )
    {

    // Maps the three RingtoneManager types to their display names for toasts; any other type
    // throws IllegalArgumentException.
    String typeName = null;

    switch( type )
    {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString( R.string.ringtone );
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString( R.string.notification_sound );
        break;

      case RingtoneManager.TYPE_ALARM:
        typeName = getString( R.string.alarm_sound );
        break;

      default:
        throw new IllegalArgumentException( "Invalid type: " + type );
    }
    return typeName;
    }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the system write settings screen: a grant continues with the storage permission
    // step for the remembered track, a refusal drops the remembered request.
    if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // Settings have just now been granted. Save any data that needs saving
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        // No permissions granted. Reset the request code
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    // The superclass sees every result, including this screen's own request code.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * One handler for the player bar: play, pause and stop go to the service as intents; previous
   * and next go to the service only when it is playing this list, otherwise they move the screen's
   * own current index.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      if (id == R.id.play) {
        // Start the playlist at the current track
        if (audioService != null) {
          // The screen's list is handed over on every play press, so the service plays whatever
          // list is shown.
          audioService.setPlaylist(playlist);
          audioService.startTrack = 0;

          // Playback resumes from the list's current index, or from 0 when there is no list.
          int trackNo = (playlist == null) ? 0 : playlist.getCurrentIndex();
          Intent serviceIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
          serviceIntent.putExtra("com.zalratro.laguarmadaoffline.extra.TRACK_INDEX", trackNo);
          serviceIntent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);

          eventName();
          getActivityTitleForAnalytics();
        }

      } else if (id == R.id.pause) {
        // Pause the player
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }

      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }

      } else if (id == R.id.prev) {
        // Go back to the previous track
        if (isPlayingCurrentPlaylist()) {
          Intent serviceIntent = new Intent(audioService.prevAction(), null, this, audioService.getClass());
          startService(serviceIntent);

        } else {
          if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }

          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

      } else if (id == R.id.next) {
        // Advance to the next track
        if (isPlayingCurrentPlaylist()) {
          Intent serviceIntent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
          startService(serviceIntent);

        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }

          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between the two modes; setPlaylistMode stores the choice and shows the
        // matching toast.
        Playlist.PlaylistMode playlistMode = getPlaylistMode();

        if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
          playlistMode = Playlist.PlaylistMode.SHUFFLE;
          setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_on));
        } else {
          playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
          setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_off));
        }

      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, one step per
        // press.
        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  /**
   * The item id is the track index put there by onCreateItemContextMenu and the group id picks the
   * action; an id of -1 belongs to no track and goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected( MenuItem item )
    {

    boolean handled = true;
    int itemIndex = item.getItemId();

    if( itemIndex != -1 )
    {
    	switch( item.getGroupId() )
    	{
    		/*
    		 * Get track info
    		 */
    		case 6:
      		if( playlist != null )
      		{
						AudioItem audioItem = playlist.getItem( itemIndex );

						if( audioItem != null )
						{
							audioItem.streamInfo.isLive();
							// The item is kept for onPrepareDialog, which starts the lookup when
							// the progress dialog appears.
							this.trackInfoItem = audioItem;
							showDialog( DIALOG_GET_TRACK_INFO );
						}
					}
    			break;

    		/*
    		 * Set ringtone
    		 */
    		case 1:
    			// Groups 1 to 3 share one path: with write settings access the storage permission
    			// step follows; without it the user is asked first and the group and index wait in
    			// the pending fields until onActivityResult.
    			if( ringtoneAllowed )
    				{
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(1, itemIndex);
            } else {
              requestWriteSettingsPermission(1, itemIndex);
            }
          }
    			break;

    		/*
    		 * Set notification sound
    		 */
    		case 2:
    			if( notificationAllowed )
    				{
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(2, itemIndex);
            } else {
              requestWriteSettingsPermission(2, itemIndex);
            }
          }
    			break;

    		/*
    		 * Set alarm sound
    		 */
    		case 3:
    			if( alarmAllowed )
    				{
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(3, itemIndex);
            } else {
              requestWriteSettingsPermission(3, itemIndex);
            }
          }
    			break;

    		/*
    		 * Share
    		 */
    		case 4:
    			if( shareAllowed )
    				{
    				Intent sendIntent = null;
    				if( playlist != null )
    				{
          		AudioItem audioItem = playlist.getItem( itemIndex );
          		if( audioItem != null )
          		{
          			// An empty text, which comes from an item with neither title nor uri, is
          			// replaced below by the app name.
          			String nowPlaying = buildNowPlayingText( audioItem );
								// A track with neither title nor uri gives no text; the app name
								// is shared instead.
								if( nowPlaying.length() == 0 )
									nowPlaying = getString( R.string.listening_to, AppInfo.getAppName(this, trackLabelId) );

								sendIntent = new Intent( Intent.ACTION_SEND );
								sendIntent.setType( "text/plain" );
								sendIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
          		} else
          		{
          			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
          		}

    				} else
    				{
    					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
    				}

        		if( sendIntent != null )
        		{
        			startActivity( sendIntent );
        		}
    				}
    			break;


    		// The stop intent carries no index, so it stops whatever track the service holds; the
    		// checks only ensure the service is playing this list and the row is playable.
    		case 17:
    			/*
    			 * Stop the selected track
    			 */
    			if( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isPlayableAt( itemIndex ) )
    				{
    				audioService.startTrack = 0;
    				audioService.setAutoStart( false );
        		Intent intent = new Intent( audioService.stopAction(), null, this, audioService.getClass() );
        		startService( intent );
    				}
    			break;

    		// Resetting puts the stored playback progress back to 0. On the service's own list the
    		// player also seeks to the start; on another list only the cache progress is reset.
    		// The rows are redrawn only if something changed.
    		case 18:
    			/*
    			 * Reset the selected track
    			 */
    			if( audioService != null && playlist != null )
    			{
    				boolean changed = false;

    				if( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isPlayableAt( itemIndex ) )
    				{
    					audioService.startTrack = 0;
    					audioService.setAutoStart( false );
		      		audioService.seekTo( 0 );

		      		if( cacheService != null )
		      			cacheService.setProgress( playlist.getUrl( itemIndex ), 0 );

    					changed = true;

    				} else
    				if( cacheService != null )
    				{
    					cacheService.setProgress( playlist.getUrl( itemIndex ), 0 );
    					changed = true;
    				}

    				if( changed )
    				{
      				RecyclerView.Adapter adapter = recyclerView.getAdapter();
      				if( adapter != null )
      					adapter.notifyDataSetChanged();
    				}
    			}
    			break;

    		/*
    		 * Play the selected track
    		 */
    		case 14:
    		case 15:
    			// Plays the long-pressed row, the same as a tap.
    			playTrack( itemIndex );
    			eventName();
    			getActivityTitleForAnalytics();
    			break;

    		/*
    		 * Download and play the selected track
    		 */
    		case 11:
      		// Download and play: the cache service is given a PendingIntent that asks AudioService
      		// to play this track, with playlist id, manager prefix, title and a pending load of
      		// the saved playlist file, fired when the download finishes.
      		if( playlist != null )
      		{
						AudioItem audioItem = playlist.getItem( itemIndex );
						if( audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLive() )
						{
							/*
							 * Intent triggered when the download finishes.
							 */
							int requestCode = IdGenerator.next();

    					Playlist workingPlaylist = playlist;
    					String title = audioItem.title;

		          Intent autoPlayIntent = new Intent( "com.zalratro.laguarmadaoffline.audio.action.PLAY", null, this, AudioService.class );
		          autoPlayIntent.putExtra( "com.zalratro.laguarmadaoffline.extra.TRACK_INDEX", itemIndex );
		          autoPlayIntent.putExtra( "com.zalratro.laguarmadaoffline.extra.PLAYER_TYPE", 0 );
		          if( workingPlaylist != null )
		          {
		          	autoPlayIntent.putExtra( "com.zalratro.laguarmadaoffline.extra.PLAYLIST_ID", workingPlaylist.id );
		          }

		          autoPlayIntent.putExtra( "com.zalratro.laguarmadaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio527826_PlaylistManager.getActionPrefix() );
		          if( title != null && !title.isEmpty() )
		            autoPlayIntent.putExtra( "com.zalratro.laguarmadaoffline.extra.TITLE", title );

		          Intent playlistLoadIntent = Audio527826_PlaylistManager.createLoadIntent( this, "Audio527826_playlist.json" );
		          // The nested load intent gets its own fresh request code for the same reason.
		          autoPlayIntent.putExtra( "com.zalratro.laguarmadaoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), playlistLoadIntent, 0 ) );

		          PendingIntent autoPlayHandler = PendingIntent.getService( this, requestCode, autoPlayIntent, 0 );

	          	if( autoPlayHandler != null )
	          	{
	          		// With the cache service bound the download starts directly; otherwise the
	          		// same request goes to it as a DOWNLOAD intent carrying the PendingIntent.
	          		if( cacheService != null )
	          		{
	          			cacheService.download( audioItem.url, false, true, autoPlayHandler );

	          		} else
	          		{
								Intent serviceIntent = new Intent( "com.zalratro.laguarmadaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								serviceIntent.putExtra( "com.zalratro.laguarmadaoffline.extra.FROM_URI", audioItem.url );
								serviceIntent.putExtra( "com.zalratro.laguarmadaoffline.extra.AUTOPLAY", true );
								serviceIntent.putExtra( "com.zalratro.laguarmadaoffline.extra.AUTOPLAY_INTENT", autoPlayHandler );
								startService( serviceIntent );
	          		}

	          		eventName();
	          		getActivityTitleForAnalytics();

	          	} else
	          	{
	    				Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
	          	}
          	}
		      }
    			break;

    		/*
    		 * Download the selected track for offline playback
    		 */
    		case 12:
      		// Download only: the same item checks as download and play, with no auto play intent.
      		if( playlist != null )
      		{
						AudioItem audioItem = playlist.getItem( itemIndex );
						if( audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLive() )
						{
							if( cacheService != null )
							{
								cacheService.startDownload( audioItem.url );

							} else
							{
								Intent serviceIntent = new Intent( "com.zalratro.laguarmadaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								serviceIntent.putExtra( "com.zalratro.laguarmadaoffline.extra.FROM_URI", audioItem.url );
								serviceIntent.putExtra( "com.zalratro.laguarmadaoffline.extra.AUTOPLAY", false );
								startService( serviceIntent );
							}
		      	}
          }
    			break;

        /*
         * Delete the downloaded track
         */
        case 19:
      		// Deletes the stored file through the bound service, or through a DELETE intent when
      		// not bound.
      		if( playlist != null )
      		{
						AudioItem audioItem = playlist.getItem( itemIndex );
						if( audioItem != null )
						{
							if( cacheService != null )
							{
								cacheService.deleteCache( audioItem.url );

							} else
							{
								Intent serviceIntent = new Intent( "com.zalratro.laguarmadaoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								serviceIntent.putExtra( "com.zalratro.laguarmadaoffline.extra.FROM_URI", audioItem.url );
								startService( serviceIntent );
							}
		      	}
          }
    			break;

        /*
         * Cancel the download of the selected track
         */
        case 13:
      		// Cancelling needs the bound service; without it the entry does nothing.
      		if( playlist != null && cacheService != null )
      		{
						AudioItem audioItem = playlist.getItem( itemIndex );
						if( audioItem != null )
						{
							cacheService.cancelDownload( audioItem.url );
		      	}
          }
    			break;

    		/*
    		 * Pause the selected track (if it's the current one)
    		 */
    		case 16:
    			// Like stop, the pause intent acts on the service's current track.
    			if( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isPlayableAt( itemIndex ) )
    				{
    				audioService.startTrack = 0;
    				audioService.setAutoStart( false );
        		Intent intent = new Intent( audioService.pauseAction(), null, this, audioService.getClass() );
        		startService( intent );
    				}
    			break;

    		default:
    			handled = super.onContextItemSelected( item );
    	}

    } else
    {
    	handled = super.onContextItemSelected( item );
    }

		return handled;
    }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Builds the managed dialogs once; their contents are filled each time in onPrepareDialog. The
    // info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
    // fields.
    switch (id) {
      case DIALOG_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        return new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both closing paths clear the flag, so a recreated screen does not open the
                // dialog again.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      }

      // The lookup dialog is indeterminate, because the lookup reports only when it ends.
      case DIALOG_GET_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling stops the lookup and forgets the item; removeDialog makes the next
            // showDialog build a new dialog, so onPrepareDialog starts a new lookup.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });
        return progressDialog;
      }

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onDestroy() {
    /*
     * Cancel any pending info task.
     */
    if (infoTask != null) {
      // Cancelling the lookup here keeps its callback from opening a dialog on a finished screen.
      infoTask.cancel(true);
      infoTask = null;
    }

    /*
     * Reset state variables for track info.
     */
    trackInfoItem = null;

    // Dropped here; the bind itself is ended in onStop.
    audioService = null;

    // The blinking time stops with the screen.
    stopBlinking();

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
    {
    boolean handled = false;
    // Toolbar actions: stop, refresh, the repeat and shuffle submenus, current track and share.
    // Whatever is not marked handled goes to the superclass.
    switch( item.getItemId() )
    {
			case R.id.stop:
	    	if( audioService != null )
	    	{
	    		Intent intent = new Intent( audioService.stopAction(), null, this, audioService.getClass() );
	    		startService( intent );
	    	}
	    	handled = true;
				break;

      // The scroll position is saved before expanding, so the rebuilt list opens at the same row;
      // expandPlaylist also starts the spinner.
      case R.id.refresh:
      	savePlaybackState();
      	expandPlaylist();

      	eventName();
      	getActivityTitleForAnalytics();

      	handled = true;
      	break;

      // Repeat choices apply only with a list; without one they fall through to the superclass.
      case R.id.repeat_mode_off:
        if( playlist != null )
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if( playlist != null )
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if( playlist != null )
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      // Shuffle choices leave handled false, so the superclass also gets the item after the mode
      // is set.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
        break;

      case R.id.goto_current_track:
        Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
        handled = true;
        break;

      // Shares what is playing: the service's title and url when it has a track, otherwise the
      // list's current item, and the app name when neither yields text.
      case R.id.share:
      {
      	String shareText = "";
      	if( audioService != null && audioService.hasTrack() )
      	{
      		String nowPlaying = audioService.getTrackTitle();
      		// The no_track placeholder is not a real title and is left out. Example: title "Song"
      		// with url "u" gives the listening_to text for "Song" followed by " u".
      		if( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( getString( R.string.no_track ) ) )
      		{
      			shareText = getString( R.string.listening_to, nowPlaying );
      		}

      		AudioItem audioItem = audioService.getCurrentItem();
      		if( audioItem != null && audioItem.hasUrl() )
      		{
      			if( shareText.length() > 0 )
      				shareText = shareText + " ";

      			shareText = shareText + audioItem.url;
      		}

      	} else
      	if( playlist != null && playlist.getCurrentIndex() != -1 )
      	{
      		AudioItem audioItem = playlist.getCurrentItem();
      		shareText = buildNowPlayingText( audioItem );
      	}

      	if( shareText.length() == 0 )
      		shareText = getString( R.string.listening_to, AppInfo.getAppName( this, trackLabelId ) );

        Intent sendIntent = new Intent( Intent.ACTION_SEND );
        sendIntent.setType( "text/plain" );
        sendIntent.putExtra( Intent.EXTRA_TEXT, shareText );
        startActivity( sendIntent );

      	handled = true;
        break;
      }

      default:
        break;
    }

    if( !handled )
    {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
    }


  /**
   * Saves the list position and playback state when the activity goes to the background.
   */
  @Override
  protected void onPause()
  {
		// The saved row and playback state let refreshPlaylistView scroll back when the screen
		// returns.
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Fills the dialogs each time they are shown: the info dialog from the trackInfo fields, the
    // lookup dialog by starting the lookup for trackInfoItem.
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO: {

        /*
         * Set the title, artist, album, year, stream and description strings if we know anything about them.
         */
        if (showingTrackInfo && trackInfoView != null) {
          TextView label = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (label != null) {
            String chosenTitle;
            // An empty or missing title shows the track_has_no_title text.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              chosenTitle = trackInfoTitle;
            } else {
              chosenTitle = getString(R.string.track_has_no_title);
            }
            label.setText(chosenTitle);
          }

          // Each section shows its heading, divider and text only when its value is non-empty;
          // GONE also removes the space they take. Album, year, stream statistics and description
          // follow the same pattern.
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);

          label = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }

            if (label != null) {
              label.setText(trackInfoArtist);
              label.setVisibility(View.VISIBLE);
            }

          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }

            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }

            if (label != null) {
              label.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);

          label = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }

            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }

            if (label != null) {
              label.setText(trackInfoAlbum);
              label.setVisibility(View.VISIBLE);
            }

          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }

            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }

            if (label != null) {
              label.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);

          label = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }

            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }

            if (label != null) {
              label.setText(trackInfoYear);
              label.setVisibility(View.VISIBLE);
            }

          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }

            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }

            if (label != null) {
              label.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

          label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }

            if (label != null) {
              label.setText(trackInfoShoutcast);
              label.setVisibility(View.VISIBLE);
            }

          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }

            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }

            if (label != null) {
              label.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);

          label = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }

            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }

            if (label != null) {
              label.setText(trackInfoDescription);
              label.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after layout; before layout the scroll view has no
              // content height and would stay at the top. Example: a saved offset of 240 is
              // applied once the description is laid out.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }

          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }

            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }

            if (label != null) {
              label.setVisibility(View.GONE);
            }
          }
        }

        break;
      }

      // Live streams get a statistics lookup unless their address already failed; other tracks get
      // their file tags read. The task is kept in infoTask so the progress dialog and onDestroy
      // can cancel it.
      case DIALOG_GET_TRACK_INFO:
        if (trackInfoItem != null) {
          AudioItem audioItem = trackInfoItem;
          if (audioItem.streamInfo.isLive()) {
            if (differsFromLastHtml(audioItem.url)) {
              /*
               * Store the item because we might need to redo it if the task is cancelled.
               */
              trackInfoItem = audioItem;

              final AudioItem info = audioItem;
              MetadataLoader.StreamInfoCallback callback = new MetadataLoader.StreamInfoCallback() {
                @Override
                public void streamInfoReady(TrackMetadata metadata) {
                  if (metadata == null) {
                    // A null result is replaced, so showTrackInfo never gets null metadata.
                    metadata = TrackMetadata.empty();
                  }
                  showTrackInfo(info, metadata);
                }

                @Override
                public void onFailure(String address, int code) {
                  // Only an address with no statistics page (-1) or with a page that holds no
                  // statistics (-3) is kept in lastBadHtml; a server not reached (-2) may answer later.
                  if (code == ShoutcastInfoTask.NOT_STATISTICS || code == ShoutcastInfoTask.NO_STATISTICS_PAGE) {
                    lastBadHtml = address;
                  }
                }
              };

              ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
              infoTask = task;
              task.execute(new String[]{audioItem.url});

            } else {
              // A known bad address shows the dialog without statistics and without a network
              // call.
              showTrackInfo(audioItem, TrackMetadata.empty());
            }

          } else {
            /*
             * Store the item because we might need to redo it if the task is cancelled.
             */
            trackInfoItem = audioItem;

            final AudioItem info = audioItem;
            MetadataListener callback = new MetadataListener() {
              @Override
              public void onMetadata(TrackInfo tags) {
                // The tags come on the UI thread; null means the file could not be read.
                if (tags != null) {
                  showFileInfo(info, tags);
                } else {
                  showTrackInfoFailed();
                }
              }
            };

            // Assets are read through a file descriptor from the asset manager, with the path
            // built from the playlist folder.
            if (audioItem.isAsset()) {
              AssetFetchTask assetInfoTask = new AssetFetchTask(callback);
              infoTask = assetInfoTask;

              try {
                String assetPath = audioItem.url;
                // Asset uris are relative to the playlist folder when one is set. A dialog restored
                // while the list still loads uses the folder of this screen's list.
                String assetFolder = (playlist != null) ? playlist.folder : "Audio527826";
                if (assetFolder != null && !"".equals(assetFolder)) {
                  assetPath = assetFolder + "/" + assetPath;
                }

                // openFd throws IOException when the asset can't be opened as a descriptor, for
                // example when it is missing or stored compressed.
                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

              } catch (IOException e) {
                e.printStackTrace();

                // The failure clears the lookup and still opens the info dialog, with title and
                // description only; posting lets onPrepareDialog finish before showFileInfo
                // removes this same dialog.
                infoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  final AudioItem item = info;
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      if (item != null) {
                        showFileInfo(item, null);
                      }
                    }
                  });
                }
              }
            } else {
              // Other tracks have their tags read from the url.
              FileMetadataTask task = new FileMetadataTask(callback);
              infoTask = task;
              task.execute(new String[]{audioItem.url});
            }
          }

        } else {
          // Without an item, as after a restore where the lookup had ended, the progress dialog is
          // removed once this call returns.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
              }
            });
          }
        }
        break;
    }
  }

  @Override
  protected void onRestart()
    {

    super.onRestart();

    // Only expandable lists are refreshed on return: an EXPANDED status expands again, SAVED
    // reloads the stored file if under 86400000 ms (24 hours) old, and any other status leaves the
    // list alone.
    if( playlistExpandable )
      {
      AdManager.refresh();

      PlaylistStatus status = Audio527826_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();

      } else {
        if (status == PlaylistStatus.SAVED) {
          loadPlaylist(86400000L);
        }
      }
      }
    }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
    {

    super.onResume();
    }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // A lookup still in progress is saved so onCreate treats the info dialog as visible and loads
    // the list with a maximum age of 0.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    // The key must match the one read in onCreate.
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live view only while the dialog is shown; otherwise the
    // last stored value is kept.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    // The refresh spinner, refresh action and expandable flag are restored in onCreate, before the
    // menu is built again.
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The stream type is read again on every start, so a changed preference applies on return.
    streamType = PodcastPreferences.getStreamType(this);

    /*
     * Bind to the audio player service.
     */
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.zalratro.laguarmadaoffline.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    /*
     * Bind to the download cache service.
     */
    if (!cacheBound) {
      cacheBound = true;
      Intent intent = new Intent("com.zalratro.laguarmadaoffline.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(intent, cacheConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when null; onStop unregisters and clears it, so
    // each start registers once.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zalratro.laguarmadaoffline.broadcast.STATE_CHANGED");
      filter.addAction("com.zalratro.laguarmadaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.zalratro.laguarmadaoffline.broadcast.POSITION_CHANGED");
      filter.addAction("com.zalratro.laguarmadaoffline.broadcast.TRACK_CHANGED");
      filter.addAction("com.zalratro.laguarmadaoffline.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zalratro.laguarmadaoffline.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.zalratro.laguarmadaoffline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zalratro.laguarmadaoffline.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.zalratro.laguarmadaoffline.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(cacheReceiver, filter);
    }

    // Brings the player bar up to date even before the service connects; it then shows the idle
    // state.
    refreshPlaybackUi();
  }

  /**
   * Saves the playlist, unbinds from the service and unregisters the receivers.
   */
  @Override
  protected void onStop() {
    super.onStop();

    /*
     * Save the playlist in case we need it.
     */
    if (playlistExpandable && !Audio527826_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    /*
     * Cancel and get rid of any pending cache task.
     */
    if (cacheSyncTask != null) {
      // A sync running past stop would touch the cache after the bind ends, so it is cancelled.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || bindRequested) {
      // Unbinding also clears bindRequested so the next onStart binds again; a bind not yet
      // connected is ended as well.
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }

    // Ends the cache bind and clears the flag so the next start binds again.
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    /*
     * Unregister the broadcast receivers if required.
     */
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    /*
     * Remove any unnecessary references to views etc.
     */
    titleView = null;
    seekBar = null;

    // Clears a pending spinner request as well as a showing spinner.
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchHint, int swatchColor) {
    // A hint of -1 means no toolbar colour; otherwise the player bar gets the same background as
    // the toolbar.
    if (swatchHint != -1) {
      toolbarColor = swatchHint;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    // A swatch colour of -1 makes applyColors use the theme's primary colour.
    applyColors(swatchColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // The layout set here holds the list, the player bar stub and the ad banner used in onCreate.
    setContentView(R.layout.audio_main);
  }

  /**
   * Event handler for result of setting a ringtone, notification, or alert.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
      {
      String action = intent.getAction();

      if( "com.zalratro.laguarmadaoffline.SetRingtoneService.RINGTONE_SET".equals( action ) )
        {
        }
      else
        if( "com.zalratro.laguarmadaoffline.SetRingtoneService.ERROR".equals( action ) )
          {
          }
      }
    }


  /**
   * Event handler for the result of loading, saving, and expanding a playlist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive( Context context, Intent intent )
      {

      // Every playlist manager broadcast goes to handleResponse on the main thread.
      handleResponse( intent );
      }
    }


  public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive( Context context, Intent intent )
      {
      // Every cache status change or load restarts the sync, cancelling one still running.
      startCacheSync();
      }
    }

  public class AudioServiceReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive( Context context, Intent intent )
      {
      String action = intent.getAction();

    	// Broadcasts for a list other than this screen's are ignored.
    	if( !isPlayingCurrentPlaylist() )
    		return;

      if( "com.zalratro.laguarmadaoffline.broadcast.STATE_CHANGED".equals( action ) )
      {
        String stateValue = intent.getStringExtra( "com.zalratro.laguarmadaoffline.extra.STATE" );
        intent.getIntExtra( "com.zalratro.laguarmadaoffline.extra.PLAYER_TYPE", 0 );

        // valueOf throws IllegalArgumentException for a missing or unknown state name.
        switch( AudioService.PlayerState.valueOf( stateValue ) )
        {
          case Preparing:
            if( audioService != null )
              {
              // Preparing shows the coming title and the pause button, and resets time and
              // progress to zero.
              setTrackTitle( audioService.getTrackTitle() );
              }

            updatePlayPauseButtons( true );

            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime( "0:00" );
            break;

          case Stopped:
            // onStop clears seekBar, so it is looked up again before being reset.
            if( seekBar == null )
              seekBar = (SeekBar) findViewById( R.id.seekbar );

            if( seekBar != null )
              seekBar.setProgress( 0 );

            setCurrentTime( "0:00" );

            updatePlayPauseButtons( false );

            stopBlinking();

            // Clears the title after a stop unless it already shows the no_track text.
            if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
              setTrackTitle( "" );
						break;

          case Playing:
            // Playing refreshes the whole bar, which also starts the once-a-second progress
            // updates.
            refreshPlaybackUi();

            updatePlayPauseButtons( true );

            stopBlinking();

            break;

          case Paused:
            updatePlayPauseButtons( false );

            startBlinking();

            break;

          default:
            break;
        }

        // Rows are redrawn on every state change so the playing row's marker follows the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if( adapter != null )
          adapter.notifyDataSetChanged();

      }
      else
      if( "com.zalratro.laguarmadaoffline.broadcast.POSITION_CHANGED".equals( action ) )
      {
        // Seek position broadcasts move the bar and the time at once, without waiting for the next
        // progress tick.
        if( seekBar != null )
        {
          int milliseconds = intent.getIntExtra( "com.zalratro.laguarmadaoffline.extra.SEEK_POSITION", 0 );
          seekBar.setProgress( milliseconds );
          setCurrentTime( TimeFormatter.format( milliseconds ) );
        }
      }
      else
      if( "com.zalratro.laguarmadaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
      {
        // An empty text shows no_track. A text arriving while the service is stopped blanks a
        // shown title, so a stopped player does not show an old title.
        String nowPlaying = intent.getStringExtra( "com.zalratro.laguarmadaoffline.extra.NOW_PLAYING_TEXT" );
        if( nowPlaying == null || nowPlaying.length() == 0 )
          {
          nowPlaying = getString( R.string.no_track );
          }
        else
        if( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped )
        {
					if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						nowPlaying = "";
        }

        setTrackTitle( nowPlaying );

      }
      else
      if( "com.zalratro.laguarmadaoffline.broadcast.TRACK_CHANGED".equals( action ) )
        {
        }
      else
        if( "com.zalratro.laguarmadaoffline.broadcast.ERROR".equals( action ) )
          {
          // An error message replaces the title; a missing message leaves the title unchanged.
          String errorMessage = intent.getStringExtra( "com.zalratro.laguarmadaoffline.extra.ERROR_MESSAGE" );
          if( errorMessage != null )
            setTrackTitle( errorMessage );
          }
      }
    }


  private void setTrackTitle( String title )
    {
    // The text is kept in statusText so it survives recreation and so other code can tell whether
    // no_track is showing.
    statusText = title;

    if( titleView == null )
      titleView = (TextView) findViewById( R.id.track_title );

    if( titleView != null )
      titleView.setText( title );
    }

  private void setCurrentTime( String time )
    {
    if( currentTimeView == null )
      currentTimeView = (TextView) findViewById( R.id.time_current );

    if( currentTimeView != null )
      currentTimeView.setText( time );
    }

  private void setTotalTime( String time )
    {
    if( totalTimeView == null )
      totalTimeView = (TextView) findViewById( R.id.time_total );

    if( totalTimeView != null )
      totalTimeView.setText( time );
    }

  private void updatePlayPauseButtons( boolean playing )
    {
  	// The pause button shows only when playing is true and the service plays this list. Example: a
  	// playing service on another list still shows the play button here.
  	boolean isPlaying = true;

    if( !playing || !isPlayingCurrentPlaylist() )
    	isPlaying = false;

    if( playButton == null )
      playButton = (ImageButton) findViewById( R.id.play );

    if( playButton != null )
      playButton.setVisibility( (isPlaying) ? View.GONE : View.VISIBLE );

    if( pauseButton == null )
      pauseButton = (ImageButton) findViewById( R.id.pause );

    if( pauseButton != null )
      pauseButton.setVisibility( (isPlaying) ? View.VISIBLE : View.GONE );
    }

  /**
   * Builds the listening_to text for an item. Example: title "T", artist "A", year "Y", url "u"
   * gives "T (A, Y) u". With no title only the url is used, and with neither the result is empty.
   */
  private String buildNowPlayingText( AudioItem audioItem )
    {

    String fileName = "";

    if( audioItem != null )
    {
      String trackTitle = audioItem.title;

      if( trackTitle != null && trackTitle.length() > 0 )
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

      	boolean haveArtist = (artist != null && artist.length() > 0) ? true : false;
        boolean haveAlbum = (album != null && album.length() > 0) ? true : false;
        boolean haveYear = (year != null && year.length() > 0) ? true : false;

        // The details in brackets keep the order artist, album, year, and any missing one is left
        // out.
        if( haveArtist || haveAlbum || haveYear )
        {
	        String details = trackTitle + " (";

	        if( haveArtist )
	        {
		        details = details + artist;

		        if( haveAlbum )
		        	details = details + ", " + album;

	        	if( haveYear )
	        		details = details + ", " + year;

	        } else
	        if( haveAlbum )
	        {
	        	details = details + album;

	        	if( haveYear )
	        		details = details + ", " + year;

	        } else
	        {
	        	// Only the year is left here, since artist and album are both missing.
	        	details = details + year;
	        }

	        trackTitle = details + ")";
        }

        // The url is added only after a title; without a title the url alone is used below.
        if( audioItem.hasUrl() )
        {
        	if( trackTitle.length() > 0 )
        		trackTitle = trackTitle + " ";
          trackTitle = trackTitle + audioItem.url;
        }

        fileName = trackTitle;

      } else
      {
  			if( audioItem.url != null && audioItem.url.length() > 0 )
  				fileName = audioItem.url;
      }
    }

    // With neither title nor uri there is nothing to wrap, and the text is empty.
    String nowPlaying = ( fileName.length() > 0 ) ? getString( R.string.listening_to, fileName ) : "";
    return nowPlaying;
    }

  /**
   * Starts playback of the given track.
   *
   * @param position line/item
   */
  private void playTrack(int position) {
    // Makes the row current, then asks the service to play it. The item comes from the adapter, so
    // nothing plays until the adapter holds the list.
    AudioItem audioItem;

    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
    audioItem = (listAdapter != null) ? listAdapter.getItem(position) : null;

    if (audioItem != null && audioService != null) {
      int trackNo = position;

      // The list is handed over before the play intent so the index refers to this list.
      audioService.setPlaylist(playlist);
      audioService.startTrack = 0;
      audioService.setAutoStart(false);
      Intent serviceIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.zalratro.laguarmadaoffline.extra.TRACK_INDEX", trackNo);
      startService(serviceIntent);

      // The title view is looked up again on the next update.
      titleView = null;
      if (serviceBound) {
        refreshPlaybackUi();
      } else {
        bindRequested = true;
        // When not yet bound, the bind uses the same intent; bindRequested keeps onStart from
        // binding again.
        bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Pop up the track info dialog.
   *
   * @param audioItem an AudioItem that needs info
   * @param streamInfo metadata description for the track
   */
  private void showTrackInfo(AudioItem audioItem, final TrackMetadata streamInfo) {
    // The lookup is over, so its task and item are cleared first; the dialog work is posted to the
    // main thread because the callback may arrive elsewhere.
    infoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      final AudioItem item = audioItem;
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GET_TRACK_INFO);

          String shoutCastInfo = "";

          // Statistics text is built only for real metadata; otherwise the title alone is shown.
          if (streamInfo != null && streamInfo != TrackMetadata.empty()) {
            String cr = System.getProperty("line.separator");

            /*
             * Add the stream title if there is one.
             */
            String title;
            // A stream title is added under the item's title, two line separators apart.
            if (streamInfo.getTitle().length() > 0) {
              title = item.title;
              title = title + cr + cr + streamInfo.getTitle();
            } else {
              title = item.title;
            }
            trackInfoTitle = title;

            // Any non-zero online value counts as online.
            String online = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String current = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            String max = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);

            // The statistics text joins the five lines, with no separator after the last.
            shoutCastInfo = shoutCastInfo + online + cr;
            shoutCastInfo = shoutCastInfo + current + cr;
            shoutCastInfo = shoutCastInfo + peak + cr;
            shoutCastInfo = shoutCastInfo + max + cr;
            shoutCastInfo = shoutCastInfo + bitrate;

          } else {
            trackInfoTitle = item.title;
          }

          trackInfoShoutcast = shoutCastInfo;

          // Streams carry no artist, album or year here, so those sections are hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          differsFromLastHtml(item.url);
        }
      });
    }
  }

  /**
   * Shows the track info dialog for a file: its title and description, and the artist, album and
   * year from its tags; with no tags (nothing could be read) only the title and description.
   */
  private void showFileInfo(AudioItem item, TrackInfo tags) {
    // Called on the main thread, either from the tag listener or from a posted runnable, so it
    // updates the dialogs directly.
    infoTask = null;
    trackInfoItem = null;

    removeDialog(DIALOG_GET_TRACK_INFO);
    stopBlinking();
    // Null tags leave the artist, album and year sections hidden.
    trackInfoTitle = item.title;
    if (tags != null) {
      trackInfoArtist = tags.artist;
      trackInfoAlbum = tags.album;
      trackInfoYear = tags.year;
    } else {
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
    }
    trackInfoShoutcast = "";
    trackInfoDescription = item.description;
    trackInfoScrollY = 0;
    showingTrackInfo = true;
    showDialog(DIALOG_TRACK_INFO);
  }

  /**
   * Dismisses the progress dialog and tells the user that the track info could not be had.
   */
  private void showTrackInfoFailed() {
    // Clears the lookup state so a new info request starts afresh.
    infoTask = null;
    trackInfoItem = null;

    removeDialog(DIALOG_GET_TRACK_INFO);
    Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  static private String eventName() {
    // Always returns "audio_event".
    String className = "Audio".toLowerCase();
    String eventName = className + "_event";
    return eventName;
  }

  /**
   * Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
   */
  private void mergeServicePlaylist(Playlist newList) {
    // Hands a new list to the service and keeps its current track. If the service holds an
    // unrelated list it is left alone. Otherwise the service's index is kept when it still points
    // at the playing item; if not, the playing item is searched in the new list, first as an item,
    // then by url.
    if (audioService != null && newList != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newList)) {
            // Returning here skips setPlaylist, so the service keeps its unrelated list.
            return;
          }

          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              // Example: the playing item moved from index 2 to 5 in the new list, so index
              // becomes 5 and the new list starts there.
              index = newList.indexOf(current);
              if (index == -1) {
                index = newList.indexOf(current.url);
              }
            } else {
              index = -1;
            }
          }

          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        // The new list takes the service's player state so savePlaybackState stores the real
        // state.
        newList.playerState = audioService.getState();
      }
      audioService.setPlaylist(newList);
      audioService.startTrack = 0;
    }
  }

  /**
   * Saves the list position and playback state.
   */
  private void savePlaybackState() {
    // Stores the first fully visible row, the player state and the current track in this
    // activity's own preferences. NO_POSITION, as with an empty list or no fully visible row, is
    // stored as 0.
    if (layoutManager != null) {
      int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstPosition == RecyclerView.NO_POSITION) {
        firstPosition = 0;
      }

      /*
       * Save the scroll position so we can restore it when the activity is recreated.
       */
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor prefsEditor = settings.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", firstPosition);

          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are stored before the screen goes further.
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * Update the UI for the current playlist.
   */
  private void refreshPlaylistView() {
    // Creates the adapter once and later only swaps its list, then scrolls to the saved row and
    // starts any pending auto play.
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio527826));
    } else {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    /*
     * Restore the scroll position.
     */
    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    if (settings != null) {
      int listIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      boolean sameList;

      // Auto play starts only when the service is active, or paused on another list. The requested
      // track is dropped whether it played or not.
      if (autoPlayTrack >= 0) {
        sameList = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;

      } else
      if (autoPlayPending) {
        sameList = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
          playTrack(0);
        }
      } else {
        // With nothing pending, the auto play flag needs no clearing.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Reads the user's repeat mode from the preferences.
   *
   * @return a RepeatMode
   */
  private Playlist.RepeatMode getRepeatMode() {
    // Reads the mode saved under REPEAT_MODE, OFF by default. valueOf throws for a stored name
    // that is not a mode. Only without preferences does it fall back to the list, then the
    // service, then OFF.
    SharedPreferences settings = getPrefs();
    Playlist.RepeatMode repeatMode;

    if (settings != null) {
      String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(modeName);
    } else {
      repeatMode = null;
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Reads the user's shuffle mode from the preferences.
   *
   * @return a PlaylistMode
   */
  private Playlist.PlaylistMode getPlaylistMode() {
    // Same order as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
    SharedPreferences settings = getPrefs();
    Playlist.PlaylistMode playlistMode;

    if (settings != null) {
      String modeName = settings.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
      playlistMode = Playlist.PlaylistMode.valueOf(modeName);
    } else {
      playlistMode = null;
    }

    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.playlistMode;
      } else if (audioService != null) {
        playlistMode = audioService.getPlaylistMode();
      } else {
        playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
      }
    }

    return playlistMode;
  }

  private boolean isPlayingCurrentPlaylist() {
    // True only when the service is bound, a list exists and the service's list is the same as it.
    boolean sameList = (audioService != null) ? !(playlist == null || !playlist.isSameAs(audioService.getPlaylist())) : false;
    return sameList;
  }

  /**
   * Updates the repeat mode indicator.
   *
   * @param setting one of the RepeatMode values.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode setting) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      // ONE_TRACK has its own icon; ALL_TRACKS uses the plain repeat icon and is told from OFF
      // only by colour.
      switch (setting) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeAttributes.getAttrColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Saves the repeat setting and updates the UI.
   *
   * @param setting       one of the RepeatMode values.
   * @param displayedText text to show in a toast, or null.
   */
  private void setRepeatMode(Playlist.RepeatMode setting, String displayedText) {
    // Applies the mode to the service and the list, redraws the icon, then stores it so
    // getRepeatMode returns it later. A null or empty text shows no toast.
    if (audioService != null) {
      audioService.setRepeatMode(setting);
    }

    if (playlist != null) {
      playlist.repeatMode = setting;
    }

    updateRepeatIndicator(setting);

    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", setting.name());
        editor.commit();
      }
    }

    if (displayedText != null && displayedText.length() > 0) {
      showToast(displayedText);
    }
  }

  /**
   * Updates the shuffle state indicator.
   *
   * @param setting one of the PlaylistMode values.
   */
  private void updateShuffleIndicator(Playlist.PlaylistMode setting) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      // SHUFFLE only recolours the icon and keeps the drawable it already shows.
      switch (setting) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Saves the shuffle state and updates the UI.
   *
   * @param setting       one of the PlaylistMode values.
   * @param displayedText string to display
   */
  private void setPlaylistMode(Playlist.PlaylistMode setting, String displayedText) {
    // The screen's list is shuffled whenever shuffle is chosen. The service's list is shuffled
    // too, unless it holds the same tracks as the screen's list.
    if (playlist != null) {
      playlist.playlistMode = setting;

      if (setting == Playlist.PlaylistMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist playerList;
    if (audioService != null) {
      playerList = audioService.getPlaylist();
    } else {
      playerList = null;
    }
    if (playerList != null) {
      playerList.playlistMode = setting;

      if (setting == Playlist.PlaylistMode.SHUFFLE) {
        // Without a screen list there is nothing to compare, so the service list is shuffled.
        boolean needsShuffle = (playlist != null) ? !playerList.sameTracksAs(playlist) : true;
        if (needsShuffle) {
          playerList.shuffle();
        }
      }
    }

    updateShuffleIndicator(setting);

    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", setting.name());
        editor.commit();
      }
    }

    if (displayedText != null && displayedText.length() > 0) {
      showToast(displayedText);
    }
  }

  /**
   * Updates both the shuffle and the repeat indicators from the saved settings.
   */
  private void refreshModeIndicators() {
    // Both icons come from the saved settings.
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Saves the updated playlist.
   */
  private void savePlaylist() {
    // The list is handed to the manager through setCurrentPlaylist before the save intent starts;
    // the manager answers with a PLAYLIST_SAVED broadcast.
    Intent saveIntent = new Intent("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.action.SAVE", null, this, Audio527826_PlaylistManager.class);
    saveIntent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", "Audio527826_playlist.json");
    Audio527826_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Starts blinking the current time.
   */
  private void startBlinking() {
    // Each tick of blinkTimer runs the blink runnable.
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Stops blinking the current time and leaves it visible.
   */
  private void stopBlinking() {
    // The time is made visible again after stopping, so a stop during the invisible phase does not
    // leave it hidden.
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Brings the seek bar, the times and the buttons in line with the service.
   */
  private void refreshPlaybackUi() {
    // Two outcomes: with the service playing this list the bar shows its track, time and controls;
    // otherwise the bar is reset to the idle state.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if (audioService != null && isPlayingCurrentPlaylist()) {
      seekBar.setEnabled(true);

      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());

        // The service's title replaces the shown text only when nothing is shown yet or it shows
        // no_track, so a status or error text is not overwritten.
        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getTrackTitle());
        }

        int position = audioService.getPosition();
        String time;
        if (position != -1) {
          seekBar.setProgress(position);
          time = TimeFormatter.format(position);
        } else {
          seekBar.setProgress(0);
          time = "0:00";
        }
        setCurrentTime(time);

        int duration = audioService.getDuration();
        setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

        if (audioService.isPlaying()) {
          // Starts the once-a-second updates while the service plays.
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        seekBar.setProgress(0);
      }

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
          // Only user drags seek; progress set by code passes through without effect. The time
          // follows the drag even when the service plays another list.
          if (fromUser && audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
      });

      updatePlayPauseButtons(audioService.isPlaying());
      return;
    }

    // With no service or another list the bar is disabled and zeroed, and the title shows
    // no_track.
    seekBar.setEnabled(false);
    seekBar.setProgress(0);
    updatePlayPauseButtons(false);
    setCurrentTime("0:00");
    setTotalTime("0:00");
    setTrackTitle(getString(R.string.no_track));
    stopBlinking();

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  private void applyColors(int color) {
    // -1 means no swatch colour: the active colour comes from the toolbar theme when it resolves,
    // and otherwise stays unchanged.
    if (color == -1) {
      int resId = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        color = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemedContext(this, resId));
        activeColor = color;
      }

    } else {
      activeColor = color;
    }

    // The inactive colour starts equal to the active one and is replaced by the theme's colour
    // when the toolbar theme resolves.
    inactiveColor = activeColor;

    int resId = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      Context context = ThemeAttributes.getThemedContext(this, resId);
      inactiveColor = ThemeAttributes.getThemeColorOr(context, activeColor);
    }

    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null) {
      // Controls, title and times use the active colour; the mode icons start inactive until their
      // own update.
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(activeColor);
    }

    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(activeColor);
    }

    image = (ImageView) findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(activeColor);
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The toast is created on first use and reused after that.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Checks whether a cached file exists for the given cache path.
   */
  private boolean isCachedFileAvailable(String path) {
    // False without the cache service or a path; otherwise true only if the cached file exists on
    // disk.
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
  }

  /**
   * Starts a new CacheSyncTask in place of one that may still be running, so the latest change is
   * the one synchronized.
   */
  private void startCacheSync() {
    // cancel(true) also interrupts the old task, and its onPostExecute checks isCancelled, so only
    // the newest sync redraws the list.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // The task reads the activity's list and services through this reference, so it is set before
    // execute.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /**
   * Brings the cache states of the playlist's tracks in line with the files and the player.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio527826 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;
      Playlist list = activity.playlist;

      if (list != null && activity.cacheService != null) {
        // A stored file is treated as usable only on wifi; downloads of queued entries only need
        // the device to be online.
        boolean wifiAvailable = ConnectivityCheck.isWifi();
        boolean userDownloadAllowed = ConnectivityCheck.isOnline();

        if (activity.audioService != null) {
          boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // On another list no item is the playing one, so the empty item stands in for the
          // comparison.
          AudioItem proposed = (sameList) ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String uriString = item.url;
            boolean isProposed = item.matches(proposed);

            if (activity.cacheService.hasEntry(uriString)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);

              // An entry kept offline loses its flag when wifi is off or its file is missing.
              if (cacheItem.keepOffline) {
                if (!(wifiAvailable && activity.isCachedFileAvailable(cacheItem.path))) {
                  activity.cacheService.setFlag(uriString, false);
                  changed = true;
                }

              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (wifiAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                  activity.cacheService.setFlag(uriString, true);
                } else {
                  activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              CacheItem.CacheState status = cacheItem.state;
              // Queued entries start downloading when online, unless they are live or can't be
              // stored.
              if (userDownloadAllowed && status == CacheItem.CacheState.QUEUED) {
                if (item.isCacheable() && !item.streamInfo.isLive()) {
                  activity.cacheService.startDownload(item.url);
                }

              } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!sameList || !isProposed)) {
                activity.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // The current track's row gets STREAMING or PLAYING while playing, PAUSED while
            // paused, and is left as is otherwise.
            if (sameList && isProposed) {
              CacheItem.CacheState playState;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  playState = CacheItem.CacheState.STREAMING;
                } else {
                  playState = CacheItem.CacheState.PLAYING;
                }
              } else {
                if (!activity.audioService.isPaused()) {
                  continue;
                }
                playState = CacheItem.CacheState.PAUSED;
              }
              activity.cacheService.setStatus(uriString, playState);
              changed = true;
            }
          }

        } else {
          // Without the player only the offline flags and downloaded states are checked, with the
          // same rules as above.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String uriString = item.url;
            if (activity.cacheService.hasEntry(uriString)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);

              if (cacheItem.keepOffline) {
                if (wifiAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                  continue;
                }
                activity.cacheService.setFlag(uriString, false);

              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (wifiAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                  activity.cacheService.setFlag(uriString, true);
                } else {
                  activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }

      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object resultObject) {
      Boolean result = (Boolean) resultObject;

      // The list is redrawn only when something changed and the task was not replaced.
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by the which argument.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Remembers the sound request, then asks the user to open the system write settings screen; a
   * refusal or cancel clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                          switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              // The settings screen is opened for this app's package.
                              intent.setData(Uri.parse("package:com.zalratro.laguarmadaoffline"));
                              startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                              break;

                            default:
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                              break;
                          }
                        }
                      },

                      new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                        }
                      });
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no separate grant, so it always counts as allowed.
    boolean granted = (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    return granted;
  }

  private android.content.SharedPreferences getPrefs() {
    // A preference file shared by name; savePlaybackState uses the activity's own preferences
    // instead.
    android.content.SharedPreferences settings = getSharedPreferences("com.zalratro.laguarmadaoffline.AudioActivity", MODE_PRIVATE);
    return settings;
  }

  /**
   * Checks whether the device has a phone.
   */
  private boolean hasPhoneService() {
    // With no telephony manager the device is treated as having a phone.
    boolean phonePresent;

    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      phonePresent = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } else {
      phonePresent = true;
    }

    return phonePresent;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    String title = getString(R.string.Audio527826_activity_title);
    return title;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  private void loadPlaylist( long maxAgeInMilliseconds )
    {
    // The manager loads the stored list, passing the maximum age given here, and answers with
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent intent = new Intent( "com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.action.LOAD", null, this, Audio527826_PlaylistManager.class );
    intent.putExtra( "com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", "Audio527826_playlist.json" );
    intent.putExtra( "com.zalratro.laguarmadaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds );

    startService( intent );
    }

  /**
   * Requests write access to external storage, then sets the sound if it is already granted.
   */
  private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
    // Remembers the request, then asks for the storage permission, first with an explanation when
    // the system suggests one. When already granted it sets the sound at once and clears the
    // pending request.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                              switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                  // The remembered code is used as the permission request code, so
                                  // onRequestPermissionsResult maps it back to the sound type.
                                  ActivityCompat.requestPermissions(Audio527826.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                  break;

                                default:
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                                  break;
                              }
                            }
                          },

                          new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                            }
                          });

      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      switch (requestCode) {
        case 1:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private void expandPlaylist()
    {
    // An empty list with the saved modes is handed to the manager first; the intent then names the
    // four resource arrays to expand it from and asks for a save afterwards. The spinner runs
    // until the PLAYLIST_EXPANDED broadcast or an expand error.
    Intent intent = new Intent( "com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio527826_PlaylistManager.class );
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
    builder.key = PLAYLIST_KEY;
    builder.buildMode = Playlist.BuildMode.AUTOMATIC;
    builder.playlistMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClass = getClass().getName();

    Audio527826_PlaylistManager.setCurrentPlaylist( builder.build() );

    intent.putExtra( "com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio527826_track_files );
    intent.putExtra( "com.zalratro.laguarmadaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio527826_track_titles );
    intent.putExtra( "com.zalratro.laguarmadaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio527826_track_descriptions );
    intent.putExtra( "com.zalratro.laguarmadaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio527826_track_types );
    intent.putExtra( "com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", "Audio527826_playlist.json" );
    intent.putExtra( "com.zalratro.laguarmadaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

    startService( intent );

    showRefreshProgress();
    }

  private void hideRefreshProgress() {
    // Removing the action view puts the plain refresh icon back.
    if (refreshItem != null) {
      refreshItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }

  private void showRefreshProgress() {
    if (refreshItem != null) {
      // Without a refresh entry yet, the request waits in startProgressWhenReady until
      // onCreateOptionsMenu.
      refreshItem.setActionView(new ProgressBar(this));
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The banner goes into the same layout as in onCreate.
    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onCreate( Bundle savedInstanceState )
    {

    // The broadcast manager is fetched first because onStart registers the receivers with it.
    super.onCreate( savedInstanceState );

    localBroadcastManager = LocalBroadcastManager.getInstance( this );

    setToolbarTitle( R.string.Audio527826_activity_title );

    // The player bar is inflated from its stub; setting the inflated id to -1, which is
    // View.NO_ID, lets the inflated layout keep its own id.
    ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
    if( stub != null )
      {
      stub.setLayoutResource( R.layout.music_controls );
      stub.setInflatedId( -1 );

      if (stub.inflate() == null) {
        stub.setVisibility( View.GONE );
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton) this.findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) this.findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) this.findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // The list is given a linear layout manager here, so savePlaybackState and refreshPlaylistView
    // can use layoutManager.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

  // The label id is fetched once and used for the app name in share texts.
  if( trackLabelId == -1 )
    trackLabelId = AppInfo.getLabelId( this );

  boolean infoWasVisible = false;

  // Restores the info dialog, lookup and player bar state saved in onSaveInstanceState.
  if (savedInstanceState != null) {
    infoWasVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
    showingTrackInfo = infoWasVisible;

    lastBadHtml = savedInstanceState.getString("LastBad7Html");

    trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
    if (trackInfoItem != null) {
      // A lookup still running counts as a visible dialog, which forces a maximum age of 0 below.
      infoWasVisible = true;
    }

    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

    statusText = savedInstanceState.getString("StatusText");
    if (statusText != null)
    {
      setTrackTitle(statusText);
    }

    startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
  }

  Intent intent = getIntent();

  // A recreated screen has played the launch's track already.
  if (intent != null && savedInstanceState == null) {
    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

    intent.getBooleanExtra("fromNotification", false);
  }

  // Nothing plays by itself on start except a track asked for by the launch intent.
  autoPlayPending = false;

  // When the manager is idle: an expandable list is loaded from its stored file, otherwise the
  // list is built straight from the resource arrays and shown at once.
  if (!Audio527826_PlaylistManager.isLoadingOrExpanding(this)) {
    playlistExpandable = Playlist.isExpandable(this, R.array.Audio527826_track_types, R.array.Audio527826_track_files);
    if (playlistExpandable) {
      needRefresh = true;

      // A stored list up to 86400000 ms (24 hours) old is accepted; with the info dialog open or a
      // lookup running the age is 0.
      long maxAge = (!showingTrackInfo && !infoWasVisible) ? 86400000L : 0L;
      loadPlaylist(maxAge);

    } else {
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
      builder.key = PLAYLIST_KEY;
      Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio527826_track_files, R.array.Audio527826_track_titles, R.array.Audio527826_track_descriptions, R.array.Audio527826_track_types);
      resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
      resourceBuilder.playlistMode = getPlaylistMode();
      resourceBuilder.repeatMode = getRepeatMode();
      resourceBuilder.ownerClass = getClass().getName();

      playlist = resourceBuilder.build();
      refreshPlaylistView();
    }
  } else {
    // While the manager is busy its broadcast will bring the list; a fresh start only works out
    // the flags, and a running expand shows the spinner.
    if (savedInstanceState == null) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio527826_track_types, R.array.Audio527826_track_files);
      needRefresh = playlistExpandable;
    }

    if (Audio527826_PlaylistManager.isExpanding(this)) {
      showRefreshProgress();
    }
  }

  /*
   * Volume keys control the music stream.
   */
  setVolumeControlStream(AudioManager.STREAM_MUSIC);

  // The banner goes into the content ad layout.
  AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

  Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if( display != null)
    {
      // The rotation is recorded once when the screen is created.
      displayRotation = display.getRotation();
  }

  // Colours start from the theme until the toolbar swatch arrives.
  applyColors(-1);
  }

  }
