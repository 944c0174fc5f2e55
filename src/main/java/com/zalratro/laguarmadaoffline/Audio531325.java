/*
 * Shows one fixed playlist in a RecyclerView with a bar of playback controls, and lets the user
 * play, cache, share or inspect each track or set it as a system sound. The list is built locally
 * from resource arrays, or, when Playlist.isExpandable says so, loaded or expanded by the
 * Audio531325_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the player service (AudioService) and the cache service
 * (AudioCacheService) and registers four local receivers; onStop undoes all of it, so the service
 * fields are only usable between those two calls. Control taps and context-menu choices mostly
 * become intents started on the player service, and cache actions call the cache service directly
 * when it is bound or send it an intent otherwise. The track info dialog keeps its text, scroll
 * and fetch state in fields that are written to and read back from the saved-state bundle, so the
 * dialog survives a rotation.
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
import com.zalratro.laguarmadaoffline.CacheItem.CacheState;

/**
 * An activity to contain audio playback controls.
 */
public class Audio531325 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.AdapterItemClickListener, AudioListAdapter.AdapterContextMenuListener
{
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Static toolbar switch returned by isToolbarEnabled; it is shared by every instance of the
     * screen.
     */
    private static boolean defaultEnabled = true;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog (3)
     * starts the metadata fetch when it is prepared, and the fetch callbacks later replace it with
     * the info dialog (2).
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Context-menu group ids. Each menu entry stores the track position as its item id, and
     * onContextItemSelected switches on the group id to pick the action. The values 1, 2 and 3 are
     * also passed on as sound request types and permission request codes, mapping to ringtone,
     * notification and alarm in setAsSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_SET_AS_RINGTONE       = 1;
    private static final int CONTEXT_MENU_SET_AS_NOTIFY_SOUND   = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM_SOUND    = 3;
    private static final int CONTEXT_MENU_SHARE_MUSIC           = 4;
    private static final int CONTEXT_MENU_TRACK_INFO            = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY_TRACK  = 11;
    private static final int CONTEXT_MENU_CACHE_TRACK           = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHING_TRACK  = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK            = 14;
    private static final int CONTEXT_MENU_PLAY_STREAM           = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK           = 16;
    private static final int CONTEXT_MENU_STOP_TRACK            = 17;
    private static final int CONTEXT_MENU_RESET_PLAYHEAD        = 18;
    private static final int CONTEXT_MENU_FORGET_TRACK          = 19;

    /**
     * A value of -1 means not yet set. onCreate fills it from AppInfo.getLabelId, and the share
     * actions pass it to AppInfo.getAppName when they build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever
     * of the player connection callback and setupRecyclerList first finds both the list and the
     * service ready plays it and resets it to -1, so it plays once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Sound request type (1 ringtone, 2 notification, 3 alarm), kept while a permission dialog or
     * the system settings screen is open. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that goes with pendingRequestCode. Every path that finishes or abandons a
     * request resets both fields to -1 together.
     */
    private int pendingRequestIndex = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared with the no_track string to tell the placeholder from a real title.
     */
    private String statusText;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder in the player connection callback. It is cleared only in onDestroy, so
     * it can outlive the binding.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once the player connection has fired. bindPending is set as soon as
     * bindService is called, so a second onStart or playTrack before the connection arrives does
     * not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Feature switches that decide which context-menu and options-menu entries are offered and
     * handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareItemEnabled = true;
    /**
     * Whether the options menu keeps its refresh item. It follows playlistExpandable and is
     * carried through the bundle.
     */
    private boolean refreshEnabled;
    /**
     * Chooses between building the list here and going through the playlist manager service. It
     * also gates the status check in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read for its scroll offset in
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is parcelled into the bundle so that, after a rotation,
     * preparing the recreated progress dialog starts the fetch again.
     */
    AudioItem pendingTrackInfo;
    /**
     * Vertical scroll of the description area. It is saved while the dialog shows and reapplied by
     * a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    //
    // These members preserve track info between screen rotations.
    //
    String trackInfoTitle;
    /**
     * Filled by setTrackInfo or showFileInfo, shown by onPrepareDialog, and saved and restored
     * through the bundle keys that share their names.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    //
    volatile String lastBadHtml;
    //
    boolean showingTrackInfo;
    //
    MetadataLoader trackInfoTask;

    /**
     * List shown by the adapter. It is replaced when the playlist manager reports a loaded or
     * expanded list, and when the player service already holds a list that isSameAs this one.
     */
    private Playlist currentPlaylist;
    /**
     * Request to play track 0 once the service and list are ready. onCreate sets it to false, and
     * the consumers clear it after playing.
     */
    private boolean autoPlayPending;

    /**
     * Background colour for the controls bar, taken from the toolbar swatch.
     */
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both colours start equal and are replaced by applyThemeColors. Play, pause, previous, next
     * and the time texts use highlightColor; the shuffle and repeat indicators use normalColor
     * when their mode is off.
     */
    private int highlightColor = -536870913;
    private int normalColor = -536870913;
    /**
     * Created once by showToast and then reused.
     */
    private Toast toast = null;

    /**
     * Flipped on every blink tick to alternate the visibility of the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread. The metadata callbacks use it to
     * move dialog work there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Local broadcast registry, kept so onStart registers and onStop unregisters the four
     * receivers below.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Refresh action item, kept so a progress spinner can be attached to it. It is null when
     * refresh is disabled or the menu has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the menu existed. onCreateOptionsMenu then starts
     * it, and the bundle keeps it across rotation.
     */
    private boolean refreshSpinning;
    private boolean retainingConfig;
    /**
     * Display rotation at creation time, read from the default display.
     */
    private int displayRotation = -1;

    /**
     * Set from bindService's return value in onStart, before the connection arrives, and again by
     * the connection callback. onStop uses it to decide whether to unbind.
     */
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    private AudioCacheApi pendingConnection;
    /**
     * The running sync, if any. startCacheSync cancels it before starting a new one, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * When the player connects, the UI is refreshed, the blink restarts if this list is paused in
     * the player, the two playlists are reconciled, and any queued auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference, so audioService can come back null; the blocks below
            // check it before use.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            //
            refreshPlaybackUi();
            //
            // Animate the paused state:
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                startBlinking();
            //
            if (currentPlaylist != null && audioService != null)
            {
                // A player with no list, or an empty one, is given this screen's list without
                // starting it. A player already holding the same list keeps its own instance, and
                // the screen adopts that instance so the current row and player state it shows
                // match the player.
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startTrack = 0;
                    audioService.setAutoStart(false);
                }
                else if (currentPlaylist.isSameAs(playlist))
                {
                    currentPlaylist = playlist;
                    audioService.startTrack = 0;
                    audioService.setAutoStart(false);
                    // The adapter is pointed at the adopted instance as well, or the rows would
                    // keep drawing the old copy.
                    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }
                //
                if (autoPlayTrackIndex >= 0)
                {
                    // An explicit auto-play position wins over autoPlayPending. Both are reset
                    // afterwards so a later reconnect does not play the track again.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            //
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache file is switched to audio_cache.dat first, and then this screen's own
            // cache file is merged into it. After that, a sync brings the list's cache states up
            // to date.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheConnected = true;
            audioCacheService.changeCurrent("audio_cache.dat");
            audioCacheService.mergeCache("Audio531325_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing cacheConnected lets the next onStart bind again.
            cacheConnected = false;
            pendingConnection = null;
        }
    };

    // Toggles the current time text to show a blinking paused state.
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Each tick shows the time if the last tick hid it, and hides it otherwise. The
                // blink controller calls this repeatedly until stopped.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second. It reposts itself only while the player is playing, so it
     * stops on its own after pause or stop, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none to report; the text then shows
                    // 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The next tick is scheduled on the seek bar's own queue, 1000 ms later.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio531325.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title reported to analytics, taken from the screen title string.
        return getString(R.string.Audio531325_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed activity type reported to analytics.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // The base class does not apply a custom window colour for this screen.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Reports this screen as a list screen, not a detail screen.
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Returns the shared static toolbar switch.
        return defaultEnabled;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds the menu for one row; every entry carries the row position as its item id.
        // Nothing is added for a missing playlist or an invalid position.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
        {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also requires telephony, so it is hidden on devices that report
            // no phone type.
            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_SET_AS_NOTIFY_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_MENU_SHARE_MUSIC, position, 0, R.string.audio_context_menu_share);
            menu.add(CONTEXT_MENU_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
            // Pause, stop and reset act on the track the player has of this list.
            if (isPlayingCurrentPlaylist() && currentPlaylist.isPlayableAt(position))
            {
                // Pause is offered only while the player is playing, and stop only while it has a
                // track.
                if (audioService.isPlaying())
                    menu.add(CONTEXT_MENU_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
                if (audioService.hasTrack())
                    menu.add(CONTEXT_MENU_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                menu.add(CONTEXT_MENU_RESET_PLAYHEAD, position, 0, R.string.audio_context_menu_reset);
            }
            // Caching is offered only for cacheable, non-live items. The state comes from the
            // cache entry, or is NONE without one. Queued or downloading items get cancel, cached
            // ones get delete, and the rest get both download choices.
            if (item != null && item.isCacheable() && !item.streamInfo.isLive())
            {
                CacheState state = audioCacheService != null && audioCacheService.hasEntry(item.url)
                        ? audioCacheService.getCacheItem(item.url).state : CacheState.NONE;
                if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
                    menu.add(CONTEXT_MENU_CANCEL_CACHING_TRACK, position, 0, R.string.audio_context_menu_cancel_download);
                else if (audioCacheService != null && audioCacheService.isCached(item.url))
                    menu.add(CONTEXT_MENU_FORGET_TRACK, position, 0, R.string.audio_context_menu_delete_download);
                else
                {
                    menu.add(CONTEXT_MENU_CACHE_AND_PLAY_TRACK, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_CACHE_TRACK, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes back from the write-settings screen opened by
        // requestWriteSettingsPermission. The result code is not consulted; canWriteSettings
        // decides whether to continue.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Continues the recorded sound request, which still has to pass the
                // storage-permission step.
                if (pendingRequestCode != -1 && pendingRequestIndex != -1)
                    setAsSoundWithPermission(pendingRequestCode, pendingRequestIndex);
            }
            else
            {
                // Permission still missing, so the recorded request is dropped.
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Adds nothing to the base back behaviour.
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches on the view id. The shuffle and repeat indicators change modes, and the other
        // buttons drive the player service.
        if (view == null)
            return;

        final int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this screen's list to the player and starts the play action at the
                // list's current index, or at 0 without a list, with player type 0.
                audioService.setPlaylist(currentPlaylist);
                audioService.startTrack = 0;
                //
                final Intent intent = new Intent(audioService.playAction(),
                        null, this, audioService.getClass());
                intent.putExtra(
                        "com.zalratro.laguarmadaoffline.extra.TRACK_INDEX",
                        currentPlaylist != null
                                ?
                                currentPlaylist.getCurrentIndex()
                                :
                                0
                );
                intent.putExtra(
                    "com.zalratro.laguarmadaoffline.extra.PLAYER_TYPE",
                    0
                );
                //
                startService(intent);
                //
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop only send the service action; the resulting state broadcasts
                // update the buttons.
                final Intent intent = new Intent(audioService.pauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.stopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // This control can change the current track if the service is not running.
            if (isPlayingCurrentPlaylist())
            {
                final Intent intent = new Intent(audioService.prevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (currentPlaylist != null)
                {
                    // Moves only this list's cursor back one step and redraws the rows to show the
                    // new current track; the player is not touched.
                    currentPlaylist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(
                            Audio531325.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
            }
        }
        else if (viewId == R.id.next)
        {
            // This control can change the current track if the service is not running.
            if (isPlayingCurrentPlaylist())
            {
                final Intent intent = new Intent(audioService.nextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (currentPlaylist != null)
                {
                    // Forward counterpart, advancing the cursor with the MANUAL reason.
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(
                        Audio531325.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
            final Playlist.PlaylistMode mode = getShuffleMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL)
            {
                // Turn Shuffle on.
                setShuffleMode(
                    Playlist.PlaylistMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on)
                );
            }
            else
            {
                // Turn Shuffle off.
                setShuffleMode(
                    Playlist.PlaylistMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off)
                );
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // A tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast for the new mode.
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    // Set current song repeat on.
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song)
                    );
                    break;

                case ALL_TRACKS:
                    // Turn Repeat off.
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off)
                    );
                    break;

                case ONE_TRACK:
                    // Set all songs repeat on.
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs)
                    );
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu, and the group id selects
        // the action. An id of -1 marks an item that did not come from that menu.
        final int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        switch (groupId)
        {
            case CONTEXT_MENU_TRACK_INFO:
            {
                if (currentPlaylist != null)
                {
                    AudioItem track = currentPlaylist.getItem(itemId);
                    if (track != null)
                    {
                        track.streamInfo.isLive();
                        // The item is recorded before showing the progress dialog, because
                        // onPrepareDialog reads pendingTrackInfo to choose and start the loader.
                        pendingTrackInfo = track;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SET_AS_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    // On API levels below 23 canWriteSettings is always true. Otherwise the user
                    // is first sent to the system write-settings screen, and the request continues
                    // in onActivityResult. Request type 1 means ringtone.
                    if (canWriteSettings())
                        setAsSoundWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_SET_AS_NOTIFY_SOUND:
            {
                if (notificationEnabled)
                {
                    // Same flow as the ringtone entry, with request type 2 (notification).
                    if (canWriteSettings())
                        setAsSoundWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_SET_AS_ALARM_SOUND:
            {
                if (alarmEnabled)
                {
                    // Same flow, with request type 3 (alarm).
                    if (canWriteSettings())
                        setAsSoundWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_SHARE_MUSIC:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (currentPlaylist != null)
                    {
                        AudioItem track = currentPlaylist.getItem(itemId);
                        if (track != null)
                        {
                            // describeTrack returns "" for an item with neither title nor URL; the
                            // generic "listening to" text with the app name is used then.
                            String message = describeTrack(track);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_CACHE_AND_PLAY_TRACK:
            {
                if (currentPlaylist != null)
                {
                    AudioItem track = currentPlaylist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.streamInfo.isLive())
                    {
                        // A fresh request code per use keeps each PendingIntent distinct. With the
                        // same code and an equal intent, PendingIntent.getService would hand back
                        // the existing one.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = track.title;
                        // Intent that starts playback once the download is ready.
                        Intent playIntent = new Intent("com.zalratro.laguarmadaoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        // The play intent carries the track index, player type 0, the list id, the
                        // playlist manager's action prefix, the title when non-empty, and a
                        // PendingIntent that loads Audio531325_playlist.json through the playlist
                        // manager.
                        playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio531325_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.TITLE", title);
                        Intent loadIntent = Audio531325_PlaylistManager.createLoadIntent(this,
                                "Audio531325_playlist.json");
                        playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent stops here with an error toast, and the selection
                        // still counts as handled.
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with the URL, AUTOPLAY true and the autoplay PendingIntent starts it.
                        if (audioCacheService != null)
                            audioCacheService.download(track.url, false, true, autoplayIntent);
                        else
                        {
                            Intent downloadIntent = new Intent("com.zalratro.laguarmadaoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalratro.laguarmadaoffline.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.zalratro.laguarmadaoffline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zalratro.laguarmadaoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_CACHE_TRACK:
            {
                if (currentPlaylist != null)
                {
                    AudioItem track = currentPlaylist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.streamInfo.isLive())
                    {
                        // Download without autoplay: a direct call when the service is bound,
                        // otherwise a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(track.url);
                            return true;
                        }
                        Intent intent = new Intent("com.zalratro.laguarmadaoffline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zalratro.laguarmadaoffline.extra.FROM_URI", track.url);
                        intent.putExtra("com.zalratro.laguarmadaoffline.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_CACHING_TRACK:
            {
                // Cancelling needs the bound cache service. Without it the case breaks out, and
                // the method still returns true.
                if (currentPlaylist != null && audioCacheService != null)
                {
                    AudioItem track = currentPlaylist.getItem(itemId);
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.url);
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_PLAY_STREAM:
            {
                // Both play groups start the row directly through playTrack.
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }
            case CONTEXT_MENU_PAUSE_TRACK:
            {
                // Pause applies only when the player holds this list and the row is playable. The
                // service's start track and auto-start are reset before the pause action is sent.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isPlayableAt(itemId))
                {
                    audioService.startTrack = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_STOP_TRACK:
            {
                // Stop uses the same checks and resets as pause before sending the stop action.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isPlayableAt(itemId))
                {
                    audioService.startTrack = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_RESET_PLAYHEAD:
            {
                // When the player has this list and the row is playable, it seeks to 0 and, with a
                // bound cache service, zeroes the stored progress for the row's URL. Otherwise it
                // only zeroes that stored progress. Any change redraws the rows.
                if (audioService != null && currentPlaylist != null)
                {
                    boolean changed = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isPlayableAt(itemId))
                    {
                        audioService.startTrack = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(currentPlaylist.getUrl(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(currentPlaylist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_FORGET_TRACK:
            {
                if (currentPlaylist != null)
                {
                    AudioItem track = currentPlaylist.getItem(itemId);
                    if (track != null)
                    {
                        if (audioCacheService != null)
                        {
                            // Deleting the cached file goes straight to a bound cache service, or
                            // through a DELETE intent with the URL otherwise.
                            audioCacheService.deleteCache(track.url);
                            return true;
                        }
                        Intent intent = new Intent("com.zalratro.laguarmadaoffline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zalratro.laguarmadaoffline.extra.FROM_URI", track.url);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
                // Unknown groups go to the base class.
                return super.onContextItemSelected(item);
        }
        // Known groups whose conditions failed still report the selection as handled.
        return true;
    }

    private static String getAnalyticsEvent()
    {
        // Yields "audio_event".
        return new StringBuilder()
            .append("Audio")
            .toString()
            .toLowerCase()
            + "_event"
        ;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // Order matters here. The controls stub is inflated before the buttons are looked up, the
        // recycler is set up before any playlist is attached, and the bundle is read before
        // choosing the playlist's max age.
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio531325_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            final View inflated;
            // With -1 (no id) the inflated layout keeps its own root id, so the control ids inside
            // it stay findable.
            stub.setInflatedId(-1);
            inflated = stub.inflate();
            // A stub that inflates nothing is hidden.
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        //
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        //
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        //
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        //
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        //
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        //
        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);
        //
        // Find the recycler:
        //
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Best practice when all items are same size.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        // The recycler view is assumed present; it is used without a null check.
        recyclerView.setLayoutManager(layoutManager);
        //
        if (accentColor == -1)
            accentColor = AppInfo.getLabelId(this);
        //
        boolean gettingTrackInfo = false;
        //
        if (bundle != null)
        {
            // Restore the track info dialog state, which may be lost on rotation.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or a fetch that was under way, makes gettingTrackInfo
            // true. Either one forces a zero max age below.
            gettingTrackInfo = showingTrackInfo;
            // Bundle keys here must match the ones written in onSaveInstanceState, or restored
            // values come back null, false or 0.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfo = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null)
                gettingTrackInfo = true;
            //
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            //
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            //
            statusText = bundle.getString("StatusText");
            // Restores the last title shown in the controls bar.
            if (statusText != null)
                setTrackTitle(statusText);
            //
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            // The refresh flags come back from the bundle; on a fresh start they are computed
            // further down.
            refreshEnabled = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && bundle == null)
        {
            // -1 means no track was requested; a recreated screen has played it already.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        //
        autoPlayPending = false;
        //
        boolean loadingPlaylist = Audio531325_PlaylistManager.isLoading(this);
        // If the playlist manager is not already loading, an expandable list is requested from it
        // and any other list is built here. If it is loading, its broadcast will deliver the list.
        if (!loadingPlaylist) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio531325_track_types, R.array.Audio531325_track_files);
            if (playlistExpandable) {
                // Turn on the refresh option.
                refreshEnabled = true;
                // A zero max age takes the saved playlist at any age while track info is being shown or fetched.
                long maxAge;
                // A day's max age reuses a saved playlist. A zero max age reuses it at any age when a
                // track info dialog is being restored, because that dialog refers to items of the
                // list.
                if (!showingTrackInfo && !gettingTrackInfo)
                    maxAge = 24L * 60L * 60L * 1000L;
                else
                    maxAge = 0L;
                // Example: with no dialog being restored, maxAge is 24 × 60 × 60 × 1000 =
                // 86,400,000 ms. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
                // which leads to expandPlaylist.
                loadPlaylist(maxAge);
            } else {
                // Create the current playlist:
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same key that expandPlaylist uses for the playlist it builds.
                builder.key = "Audio531325/playlist_968359_781143_531325";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio531325_track_files,
                        R.array.Audio531325_track_titles,
                        R.array.Audio531325_track_descriptions,
                        R.array.Audio531325_track_types
                );
                // The modes come from the saved preferences, so the built list starts in the last
                // chosen shuffle and repeat modes.
                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                // owner class is this screen's class name.
                currentPlaylist = resourceBuilder.build();
                //
                // Set up the list:
                //
                setupRecyclerList();
            }
        }
        else
        {
            // On a fresh start the refresh flags are computed here. After a rotation they come
            // from the bundle, and the spinner restarts if the manager is still expanding.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio531325_track_types, R.array.Audio531325_track_files);
                refreshEnabled = playlistExpandable;
            }
            //
            if (Audio531325_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        //
        final Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Display rotation is read once, at creation.
        if (disp != null)
            displayRotation = disp.getRotation();
        //
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The info dialog's view is kept in a field so onPrepareDialog can fill it each time it is
        // shown.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // OK and cancel both clear the flag, so a later rotation does not
                                // bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_TRACK_INFO_PROGRESS:
                // Indeterminate progress dialog shown while metadata loads. Cancelling it stops
                // the loader and forgets the pending item.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // The cleanup runs only when a loader exists; the dialog itself is removed
                        // inside this block.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareItemEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (refreshEnabled)
        {
            // The item is kept so the spinner can attach to it. A spinner requested before the
            // menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's overload that takes the inflater, the menu and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is shown again once the delayed ad load completes.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The loader is cancelled so its callback does not show dialogs on a destroyed screen; the
        // blink is stopped for the same reason.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        //
        pendingTrackInfo = null;
        audioService = null;
        // The blinking time stops with the screen.
        stopBlinking();
        //
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items marked handled return true; the rest go to the base class.
        boolean itemHandled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // The repeat entries need a playlist; the shuffle entries apply without one.
                if (currentPlaylist != null)
                {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null
                    );
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null
                    );
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null
                    );
                    itemHandled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(
                    Playlist.PlaylistMode.SEQUENTIAL,
                    null
                );
                itemHandled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(
                    Playlist.PlaylistMode.SHUFFLE,
                    null
                );
                itemHandled = false;
                break;
            }
            case R.id.refresh:
            {
                // Scroll position and current track are stored before the list is rebuilt by
                // expansion.
                savePlaybackState();
                expandPlaylist();
                //
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                //
                itemHandled = true;
                break;
            }
            case R.id.share:
            {
                String message = "";
                // The share text prefers the player's current title (skipping the no_track
                // placeholder) followed by its URL. Otherwise it uses this list's current item,
                // and otherwise the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasUrl())
                    {
                        // A space separates the title from the URL only when a title was added.
                        if (message.length() > 0)
                            message += " ";
                        message += track.url;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                {
                    AudioItem track = currentPlaylist.getCurrentItem();
                    message = describeTrack(track);
                }
                if (message.length() == 0)
                    // Share music from this app:
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                //
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                itemHandled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.stopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            }
        }
        if (itemHandled)
            return true;
        //
        if (super.onOptionsItemSelected(item))
            return true;
        //
        return false;
    }

    @Override
    protected void onPause()
    {
        // onPause writes the scroll position, player state and current index to this screen's
        // preferences.
        super.onPause();

        savePlaybackState();
        //
        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        //
        // Check correct label for shuffle mode:
        //
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle and repeat submenu entries that match the saved modes each time the
        // menu is shown.
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id;
                id = getShuffleMode() == Playlist.PlaylistMode.SHUFFLE ?
                        R.id.shuffle_mode_on : R.id.shuffle_mode_off;

                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        //
        // Check correct label for repeat mode:
        //
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                // Any repeat mode not listed marks the "off" entry.
                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs every time a dialog is shown, so the info view is refilled from the fields and the
        // progress dialog restarts its loader.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Once the dialog has been dismissed, the fields are not applied to the view.
            if (!showingTrackInfo)
                return;
            //
            if (trackInfoView != null)
            {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null)
                {
                    String trackInfoTitle = this.trackInfoTitle;
                    // An empty or missing title shows the track_has_no_title text.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        trackInfoTitle = getString(R.string.track_has_no_title);
                    view.setText(trackInfoTitle);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text. All three show
                // for a non-empty value and are GONE otherwise; artist, album, year, stream info
                // and description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null)
                    {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null)
                    {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null)
                    {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null)
                    {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null)
                    {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The saved scroll is applied from a posted task rather than during
                            // the dialog setup in progress here.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            // The loader is chosen by item kind: live streams use the stream-statistics task,
            // assets a descriptor task, and other tracks a file metadata task.
            final AudioItem itemToLoad = pendingTrackInfo;
            if (itemToLoad != null)
            {
                // A stream whose URL equals lastBadHtml skips the network and shows empty
                // metadata.
                if (itemToLoad.streamInfo.isLive())
                {
                    // Skip streams whose info page already failed to load.
                    if (isNewHtml(itemToLoad.url))
                    {
                        pendingTrackInfo = itemToLoad;
                        // On success the result goes to showTrackInfo. On failure only the listed
                        // codes record the bad URL, and nothing else happens in this callback.
                        final MetadataLoader.StreamInfoCallback cb = new MetadataLoader.StreamInfoCallback()
                        {
                            @Override
                            public void streamInfoReady(TrackMetadata result)
                            {
                                showTrackInfo(itemToLoad, result);
                            }

                            @Override
                            public void onFailure(String errorMessage, int errorCode)
                            {
                                // Only error codes -3 and -1 keep the failed URL as the last bad
                                // HTML, so the next request for it skips the network; a server not
                                // reached (-2) is asked again.
                                if (errorCode == ShoutcastInfoTask.NOT_STATISTICS || errorCode == ShoutcastInfoTask.NO_STATISTICS_PAGE)
                                    lastBadHtml = errorMessage;
                            }
                        };
                        //
                        ShoutcastInfoTask task = new ShoutcastInfoTask(cb);
                        // The task is kept so that cancelling the dialog or destroying the screen
                        // can stop it.
                        trackInfoTask = task;
                        task.execute(new String[]{itemToLoad.url});
                        return;
                    }
                    showTrackInfo(itemToLoad, TrackMetadata.empty());
                    return;
                }
                // Else item is a track.
                pendingTrackInfo = itemToLoad;
                // A null result shows a failure toast; otherwise the tags fill the dialog.
                final MetadataListener cb = new MetadataListener()
                {
                    @Override
                    public void onMetadata(TrackInfo trackInfo)
                    {
                        // Null means the file could not be read.
                        if (trackInfo != null)
                            showFileInfo(itemToLoad, trackInfo);
                        else
                            showTrackInfoFailed();
                    }
                };
                //
                if (itemToLoad.isAsset())
                {
                    AssetFetchTask task = new AssetFetchTask(cb);
                    trackInfoTask = task;
                    try
                    {
                        String assetPath = itemToLoad.url;
                        // A dialog restored while the list still loads uses the folder of this
                        // screen's list.
                        String assetFolder = (currentPlaylist != null) ? currentPlaylist.folder : "Audio531325";
                        // Example: folder "Audio531325" and url "a.mp3" give "Audio531325/a.mp3".
                        // A null or empty folder leaves the url as it is.
                        if (assetFolder != null && !"".equals(assetFolder)) assetPath = assetFolder + "/" + assetPath;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the dialog is shown without tags. The
                        // show is posted, not run inside this preparation.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfo = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showFileInfo(itemToLoad, null);
                                }
                            });
                        }
                    }
                    return;
                }
                // Non-asset tracks pass their url to the file metadata task.
                FileMetadataTask task = new FileMetadataTask(cb);
                trackInfoTask = task;
                task.execute(new String[]{itemToLoad.url});
                return;
            }
            if (mainHandler != null)
            {
                // With no item to load, as after the fetch finished or was cancelled before a
                // recreation, the progress dialog is removed from a posted task.
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 come from setAsSoundWithPermission. A grant continues with the
        // stored row position.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared for every request code, including those passed to the
        // base class.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        //
        // Handle the case where the playlist changed while this screen was not visible.
        //
        if (playlistExpandable)
        {
            // Only an expandable list can have changed while the screen was hidden.
            AdManager.refresh();

            PlaylistStatus status = Audio531325_PlaylistManager.readStatus(this);
            // EXPANDED starts an expansion again, and SAVED reloads the saved list with a day's
            // max age. Any other status changes nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist.
                long maxAge = 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        // Adds nothing to the base restore; onCreate reads the bundle itself.
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the framework is keeping state for a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        //
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Save the track info dialog state because it might be gone after rotation.
        if (pendingTrackInfo != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfo);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read only while the dialog shows; otherwise no scroll key is written and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            // Save scroll position:
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        //
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", refreshEnabled);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        //
        streamType = PodcastPreferences.getStreamType(this);
        //
        if (!serviceBound && !bindPending)
        {
            // bindPending is set before bindService, so later onStart or playTrack calls do not
            // bind again before the connection arrives.
            bindPending = true;
            // Bind the service:
            Intent playerIntent = new Intent(
                "com.zalratro.laguarmadaoffline.audio.action.START", null, this, AudioService.class
            );
            playerIntent.putExtra(
                "com.zalratro.laguarmadaoffline.extra.PLAYER_TYPE",
                0
            );
            // BIND_AUTO_CREATE creates the player service if it is not running.
            bindService(
                playerIntent,
                playerConnection,
                Context.BIND_AUTO_CREATE
            );
        }
        //
        if (!cacheConnected)
        {
            // Bind the cache service:
            Intent cacheIntent = new Intent(
                "com.zalratro.laguarmadaoffline.AudioCache.action.START", null, this, AudioCacheService.class
            );
            // True when binding started; the connection callback sets the flag again once it
            // connects.
            cacheConnected = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        //
        if (audioReceiver == null)
        {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            final IntentFilter intentFilter = new IntentFilter(
                    "com.zalratro.laguarmadaoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalratro.laguarmadaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalratro.laguarmadaoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalratro.laguarmadaoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalratro.laguarmadaoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            //
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        //
        if (ringtoneReceiver == null)
        {
            // Ringtone service result broadcasts.
            final IntentFilter intentFilter = new IntentFilter(
                    "com.zalratro.laguarmadaoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalratro.laguarmadaoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            //
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        //
        if (playlistReceiver == null)
        {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            final IntentFilter intentFilter = new IntentFilter(
                "com.zalratro.laguarmadaoffline.Audio531325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalratro.laguarmadaoffline.Audio531325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalratro.laguarmadaoffline.Audio531325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalratro.laguarmadaoffline.Audio531325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalratro.laguarmadaoffline.Audio531325.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            //
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        //
        if (cacheReceiver == null)
        {
            // Any status change or load from the cache service starts a cache sync.
            final IntentFilter intentFilter = new IntentFilter(
                "com.zalratro.laguarmadaoffline.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.zalratro.laguarmadaoffline.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        //
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The current list is saved unless the manager is already saving.
        if (playlistExpandable && !Audio531325_PlaylistManager.isSaving(this))
            savePlaylist();
        //
        if (cacheSyncTask != null)
        {
            // The running sync is cancelled so it does not touch a stopped screen.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        //
        if (serviceBound || bindPending)
        {
            // The service is unbound on every stop, so that onStart can bind again, a bind not yet
            // connected as well. bindPending is cleared together with serviceBound.
            unbindService(playerConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            bindPending = false;
        }
        if (cacheConnected)
        {
            unbindService(cacheConnection);
            cacheConnected = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are dropped and looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
        // -1 means no swatch colour; the controls bar keeps its background then.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        //
        // Set the colors for the icons to the Palette accent.
        //
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year) url", leaving out empty parts. Without a title, the URL
     * alone is used, and the result is wrapped in the listening_to string; with neither, the
     * result is empty.
     */
    private String describeTrack(AudioItem item)
    {
        String message = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // With a URL, a space and the URL follow.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.url;
                }
                message = title;
            }
            else
            {
                // Without a title, the URL alone is used; a null or empty URL gives "".
                message = item.url;
                if (message == null || message.length() <= 0)
                    message = "";
            }
        }

        // An empty result stays "" so callers can substitute their own text.
        return (message.length() > 0) ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.zalratro.laguarmadaoffline.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.zalratro.laguarmadaoffline.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list becomes the current list, takes
     * the saved modes, is reconciled with the player and is shown in the recycler.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalratro.laguarmadaoffline.Audio531325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // keepPlaying is computed before currentPlaylist is replaced, because it compares
                // the player's list with the list this screen showed until now.
                boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
                        currentPlaylist
                ));
                //
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();
                final Playlist playlist;
                playlist = Audio531325_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    setupRecyclerList();
                    updateModeIcons();
                    // A freshly loaded list is saved back through the playlist manager.
                    savePlaylist();
                    //
                    if (keepPlaying)
                    {
                        // A player with no list, or holding the list just replaced, is given the
                        // new instance.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startTrack = 0;
                    }
                    //
                    refreshPlaybackUi();
                    // Animate the paused state:
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                        startBlinking();
                }
            }

            else if ("com.zalratro.laguarmadaoffline.Audio531325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is built by expanding the resource arrays.
                expandPlaylist();
            }

            else if ("com.zalratro.laguarmadaoffline.Audio531325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, without the save, because the expand request asks the
                // manager to save after expanding. The spinner stops even when no list came back.
                boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
                    currentPlaylist
                ));
                //
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();
                final Playlist playlist;
                playlist = Audio531325_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    setupRecyclerList();
                    updateModeIcons();
                    if (keepPlaying)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startTrack = 0;
                    }
                }
                //
                stopRefreshSpinner();
            }
            else if ("com.zalratro.laguarmadaoffline.Audio531325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.zalratro.laguarmadaoffline.Audio531325.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant; Enum.valueOf throws for any
                // other name.
                String statusStr = intent.getStringExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        // Save and load errors end here; an expansion error stops the spinner.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every cache broadcast starts a new sync, which replaces any sync still running.
            startCacheSync();
        }
    }

    /**
     * Broadcasts are ignored while the player holds a different list, so another screen's playback
     * does not change this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            final String state;
            if (!isPlayingCurrentPlaylist())
                return;
            //
            if ("com.zalratro.laguarmadaoffline.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra is a PlayerState name; Enum.valueOf throws for any other name.
                state = intent.getStringExtra("com.zalratro.laguarmadaoffline.extra.STATE");
                intent.getIntExtra("com.zalratro.laguarmadaoffline.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state))
                {
                    case Preparing:
                    {
                        // Preparing shows the new title, switches to the pause button and resets
                        // the time to 0:00.
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        //
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        //
                        break;
                    }
                    case Stopped:
                    {
                        // Stopped resets the bar and time, and blanks the title unless it already
                        // shows the placeholder.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        //
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Playing:
                    {
                        // Refresh to start the seek bar updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        // Paused shows the play button and blinks the time.
                        updatePlayPauseButtons(false);
                        // Animate the paused state:
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn so each one shows the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.zalratro.laguarmadaoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The bar and text follow the position broadcast by the player, defaulting to
                    // 0.
                    int position = intent.getIntExtra("com.zalratro.laguarmadaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.zalratro.laguarmadaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.zalratro.laguarmadaoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Text that arrives after the player
                // stopped blanks the title, unless the placeholder is already shown.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    // Don't change the title if the text arrives after the player stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.zalratro.laguarmadaoffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.zalratro.laguarmadaoffline.broadcast.ERROR".equals(action))
            {
                // A player error message replaces the title.
                String message = intent.getStringExtra("com.zalratro.laguarmadaoffline.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the cached files.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute, because doInBackground reads the list and services
         * through it.
         */
        Audio531325 activity;

        /**
         * Runs off the main thread and returns a Boolean that tells onPostExecute whether rows
         * must be redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.currentPlaylist;
            boolean updateList = false;
            // Without a list or a bound cache service there is nothing to sync, and the result is
            // false.
            if (playlist == null || activity.audioCacheService == null)
            {
                if (activity.currentPlaylist != null)
                {
                    AudioCacheService cache = activity.audioCacheService;
                }
                return (boolean)updateList;
            }
            //
            boolean isWifiCached = ConnectivityCheck.isWifi();
            // Queued downloads start only while online. A cached file counts as available only
            // while on Wi-Fi and only when it exists on disk.
            boolean success = ConnectivityCheck.isOnline();
            //
            if (activity.audioService != null)
            {
                // When the player holds another list, the current item is AudioItem.empty(), so no
                // row matches it.
                boolean sameList = activity.currentPlaylist.isSameAs(
                    activity.audioService.getPlaylist());
                AudioItem currentItem = sameList ?
                    activity.audioService.getCurrentItem() :
                    AudioItem.empty();
                //
                AudioItem track;
                for (int i = 0, n = activity.currentPlaylist.size(); i < n; i++)
                {
                    // Cancellation is checked once per row, so a replaced sync stops between rows.
                    if (isCancelled())
                        break;
                    //
                    track = activity.currentPlaylist.getItem(i);
                    if (track == null)
                        continue;
                    //
                    String url = track.url;
                    boolean sameItem = track.matches(currentItem);
                    //
                    if (activity.audioCacheService.hasEntry(url))
                    {
                        CacheItem item = activity.audioCacheService.getCacheItem(url);
                        //
                        if (item.keepOffline)
                        {
                            boolean fileAvailable = isWifiCached &&
                                activity.isCachedFileAvailable(item.path);
                            if (!fileAvailable)
                            {
                                activity.audioCacheService.setFlag(url, false);
                                updateList = true;
                            }
                        }
                        else
                        {
                            // A downloaded entry gets its flag set when the file is available, and
                            // its state reset to NONE when it is not.
                            if (item.state == CacheState.DOWNLOADED)
                            {
                                boolean fileAvailable = isWifiCached &&
                                    activity.isCachedFileAvailable(item.path);
                                //
                                if (fileAvailable)
                                    activity.audioCacheService.setFlag(url, true);
                                else
                                    activity.audioCacheService.setStatus(url, CacheState.NONE);
                                updateList = true;
                            }
                        }
                        //
                        CacheState state = item.state;
                        // Queued cacheable, non-live rows start downloading while online. Rows
                        // marked playing or streaming that are not the player's current item
                        // become STOPPED.
                        if (success && state == CacheState.QUEUED)
                        {
                            if (track.isCacheable() && !track.streamInfo.isLive())
                                activity.audioCacheService.startDownload(track.url);
                        }
                        else
                        if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                        {
                            if (!sameList || !sameItem)
                            {
                                activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                updateList = true;
                            }
                        }
                    }
                    //
                    if (sameList && sameItem)
                    {
                        // The player's current row gets STREAMING, PLAYING or PAUSED from the
                        // player's state, and the list is marked for a redraw whether or not the
                        // stored state changed.
                        if (activity.audioService.isPlaying() && activity.audioService.isStreaming())
                        {
                            activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                            updateList = true;
                        }
                        else if (activity.audioService.isPlaying())
                        {
                            activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                            updateList = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                            updateList = true;
                        }
                    }
                }
            }
            else
            {
                // Without a player only the file checks run; no play states are changed.
                AudioItem track;
                for (int i = 0, n = activity.currentPlaylist.size(); i < n; i ++)
                {
                    if (isCancelled())
                        break;

                    track = activity.currentPlaylist.getItem(i);
                    if (track == null)
                        continue;
                    //
                    String url = track.url;
                    //
                    if (activity.audioCacheService.hasEntry(url))
                    {
                        CacheItem item = activity.audioCacheService.getCacheItem(url);
                        if (item.keepOffline)
                        {
                            boolean fileAvailable = isWifiCached &&
                                activity.isCachedFileAvailable(item.path);
                            if (!fileAvailable)
                            {
                                activity.audioCacheService.setFlag(url, false);
                                updateList = true;
                            }
                        }
                        else
                        {
                            if (item.state == CacheState.DOWNLOADED)
                            {
                                boolean fileAvailable = isWifiCached &&
                                    activity.isCachedFileAvailable(item.path);
                                //
                                if (fileAvailable)
                                    activity.audioCacheService.setFlag(url, true);
                                else
                                    activity.audioCacheService.setStatus(url, CacheState.NONE);
                                updateList = true;
                            }
                        }
                    }

                }
            }
            return (boolean)updateList;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Rows are redrawn only when this sync was not cancelled and reported a change.
            Boolean updateList = (Boolean)result;

            if (!isCancelled() && updateList.booleanValue())
            {
                if (activity.recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // A new sync replaces one that may still run, so the latest cache change is the one applied.
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // The activity field must be set before execute, because doInBackground reads it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // A null or empty name counts as unavailable; otherwise the name is resolved through the
        // cache service and the file is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist playlist)
    {
        // A player without a list simply receives the new one. A player with a list that isSameAs
        // the new one keeps its position; one holding an unrelated list keeps it, and the method
        // returns early.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // The shuffle's random generator is made ready before the comparisons.
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(currentPlaylist))
                {
                    if (!servicePlaylist.isSameAs(playlist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The player's index is kept only if that slot still holds the playing item.
                    // Otherwise the new list is searched by item, then by URL. Example: the player
                    // is at index 3 but slot 3 differs, so indexOf finds the playing item, say at
                    // 5, and 5 becomes current.
                    if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // Try to find current index by item, then by url:
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null)
                        {
                            currentIndex = playlist.indexOf(nowPlaying);
                            if (currentIndex == -1)
                                currentIndex = playlist.indexOf(nowPlaying.url);
                        }
                        else
                            currentIndex = -1;
                    }
                    if (playlist.isValidIndex(currentIndex))
                        playlist.setCurrentIndex(currentIndex);
                }
                //
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startTrack = 0;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Private preferences file that holds the REPEAT_MODE and PLAYLIST_MODE choices.
        return getSharedPreferences("com.zalratro.laguarmadaoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads the saved REPEAT_MODE name, defaulting to OFF; Enum.valueOf throws on a name that
        // is not a RepeatMode.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        //
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        //
        if (mode == null)
        {
            if (currentPlaylist != null)
                mode = currentPlaylist.repeatMode;
            else
            if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        // The new mode goes to the player, this list, the icon and the preferences, and a toast
        // shows when a message is given.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;

        // Set the correct repeat icon.
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        //
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode sees the new value.
                editor.commit();
            }
        }
        //
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the plain repeat icon in normalColor, ONE_TRACK the repeat-one icon in
        // highlightColor, and ALL_TRACKS the plain icon in highlightColor.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            final int color;

            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = normalColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                        ThemeAttributes.getAttrColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.PlaylistMode getShuffleMode()
    {
        // Reads the saved PLAYLIST_MODE name, defaulting to SEQUENTIAL; Enum.valueOf throws on a
        // name that is not a PlaylistMode.
        Playlist.PlaylistMode mode = null;

        SharedPreferences prefs = getPrefs();
        //
        if (prefs != null)
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        //
        if (mode == null)
        {
            if (currentPlaylist != null)
                mode = currentPlaylist.playlistMode;
            else
            if (audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setShuffleMode(Playlist.PlaylistMode mode, String msg)
    {
        if (currentPlaylist != null)
        {
            // Choosing SHUFFLE shuffles this list at once.
            currentPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            // Shuffling the service list is skipped when it holds the same tracks as the list shuffled
            // above. Without this check, one toggle would shuffle the same list twice.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (currentPlaylist != null ? !playlist.sameTracksAs(
                currentPlaylist) : true)
            )
                playlist.shuffle();
        }

        // Set the correct shuffle icon.
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        //
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The preference is written synchronously, so getShuffleMode reads the new mode at
                // once.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        //
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void savePlaylist()
    {
        // The list is handed over through the manager's static slot before the SAVE intent starts,
        // because the intent carries only the file name.
        final Intent intent = new Intent(
            "com.zalratro.laguarmadaoffline.Audio531325.PlaylistManager.action.SAVE", null, this, Audio531325_PlaylistManager.class
        );
        intent.putExtra(
            "com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME",
            "Audio531325_playlist.json"
        );
        Audio531325_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        //
        startService(intent);
    }

    private void applyThemeColors(int accentColor)
    {
        // With -1, the highlight comes from the primary colour of the toolbar theme, when one
        // resolves; otherwise the given accent is used. normalColor starts as the highlight and
        // takes the toolbar theme's colour when there is one.
        if (accentColor == -1)
        {
            int toolbarTheme = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context styleId = ThemeAttributes.getThemedContext(this, toolbarTheme);

                this.highlightColor = ThemeAttributes.getPrimaryColor(styleId);
            }
        }
        else
            this.highlightColor = accentColor;
        this.normalColor = this.highlightColor;
        int toolbarTheme = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context styleId = ThemeAttributes.getThemedContext(this, toolbarTheme);
            this.normalColor = ThemeAttributes.getThemeColorOr(
                styleId, this.highlightColor
            );
        }
        // Change the color of the play button.
        ImageView icon = (ImageView)findViewById(R.id.play);
        // Play, pause, previous, next and both time texts use highlightColor; the shuffle and
        // repeat indicators start in normalColor.
        if (icon != null)
            icon.setColorFilter(
                this.highlightColor,
                PorterDuff.Mode.SRC_IN
            );
        // Change the color of the pause button.
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(
                this.highlightColor,
                PorterDuff.Mode.SRC_IN
            );
        // Change the color of the title text.
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.highlightColor);
        // Change the color of the time_current text.
        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null)
            titleView.setTextColor(this.highlightColor);
        // Change the color of the prev button.
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(
                this.highlightColor,
                PorterDuff.Mode.SRC_IN
            );
        // Change the color of the next button.
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(
                this.highlightColor,
                PorterDuff.Mode.SRC_IN
            );
        // Change the color of the shuffle_mode button.
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(
                this.normalColor,
                PorterDuff.Mode.SRC_IN
            );
        // Change the color of the repeat_mode button.
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(
                this.normalColor,
                PorterDuff.Mode.SRC_IN
            );
        // Change the color of the time_total text.
        titleView = (TextView) findViewById(R.id.time_total);
        if (titleView != null)
            titleView.setTextColor(this.highlightColor);
    }

    private void setAsSoundWithPermission(int requestType, int itemPosition)
    {
        // The request is recorded first, because the permission dialog and the system prompt
        // finish later in other callbacks.
        pendingRequestCode = requestType;
        pendingRequestIndex = itemPosition;

        // Writing the sound file needs external storage permission. The request code equals the
        // request type, so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
        // notification and alarm.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the explanation dialog asks
            // first. OK continues to the system prompt, and cancel or Back clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio531325.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                    );
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRequestIndex = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType
                );
            }
        }
        else
        {
            // With permission already granted, the type is mapped to its RingtoneManager type at
            // once and the pending request is cleared.
            switch (requestType)
            {
                case 1:
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    private void setAsSound(int itemPosition, int soundType)
    {
        // Sound setting requires mounted external storage, a playlist, a valid row and a non-live
        // item. A ringtone also requires telephony. Each failed check shows a toast instead.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (currentPlaylist != null)
            {
                AudioItem item = currentPlaylist.isValidIndex(itemPosition) ?
                    currentPlaylist.getItem(itemPosition) : null;
                if (item == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                if (item.streamInfo.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony())
                {
                    if (soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The ringtone service receives the item, its playlist folder and the sound type,
                // and reports back through the broadcasts that SetRingtoneReceiver listens for.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.zalratro.laguarmadaoffline.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.zalratro.laguarmadaoffline.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                intent.putExtra("com.zalratro.laguarmadaoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, (Object[]) new String[]{getSoundTypeName(soundType)}),
                Toast.LENGTH_LONG
            ).show();
    }

    private String getSoundTypeName(int soundType)
    {
        // Only the three RingtoneManager types used by setAsSound have names; any other type
        // throws.
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    private void setCurrentTimeText(String value)
    {
        // The view is looked up on first use and cached.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private void setTotalTimeText(String value)
    {
        // Looked up on first use and cached, like the current-time view.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    private boolean hasTelephony()
    {
        boolean telephony = false;
        final TelephonyManager manager = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);
        //
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            telephony = true;
        //
        return telephony;
    }

    private void expandPlaylist()
    {
        // Builds an empty automatic playlist under the shared key and publishes it through the
        // manager's static slot. Then it asks the manager to fill it from the resource arrays and
        // save it afterwards. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        final Intent intent = new Intent(
            "com.zalratro.laguarmadaoffline.Audio531325.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio531325_PlaylistManager.class
        );
        //
        String folder = "Audio531325/playlist_968359_781143_531325";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = folder;
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Playlist playlist = builder.build();
        Audio531325_PlaylistManager.setLoadedPlaylist(playlist);
        //
        intent.putExtra(
            "com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio531325_track_files
        );
        intent.putExtra(
            "com.zalratro.laguarmadaoffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio531325_track_titles
        );
        intent.putExtra(
            "com.zalratro.laguarmadaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio531325_track_descriptions
        );
        intent.putExtra(
            "com.zalratro.laguarmadaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio531325_track_types
        );
        intent.putExtra(
            "com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME",
            "Audio531325_playlist.json"
        );
        intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        //
        startService(intent);
        startRefreshSpinner();
    }

    private void setTrackTitle(String value)
    {
        // The text is stored even when the view is missing, so the bundle and later lookups still
        // have it.
        statusText = value;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(value);
    }

    private void startRefreshSpinner()
    {
        // The spinner might be started before the options are created.
        refreshSpinning = refreshMenuItem == null;
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(new ProgressBar(this));
    }

    private void stopRefreshSpinner()
    {
        // Removing the action view brings back the normal refresh icon.
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        refreshSpinning = false;
    }

    private void startBlinking()
    {
        // The blink keeps running until stopBlinking, a Preparing or Playing state, or onDestroy.
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking()
    {
        if (blinker != null)
        {
            // Once the time view has been looked up, the blink stops and the time is forced
            // visible, so it is not left hidden mid-blink.
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupRecyclerList()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once with this screen as item click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(
                        this,
                        this,
                        this,
                        currentPlaylist,
                        R.layout.audio_list_row_audio531325
                    )
            );
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            // Scrolls to the row saved by savePlaybackState, or to 0.
            int savedIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }
        //
        if (currentPlaylist != null && audioService != null)
        {
            // Auto-play runs here only when both list and player are ready, and only if the player
            // is active or is paused on another list. The explicit index is cleared even when it
            // did not play, while autoPlayPending is kept when nothing was requested.
            if (autoPlayTrackIndex >= 0)
            {
                boolean isSameAsService = currentPlaylist.isSameAs(
                    audioService.getPlaylist());
                //
                if (audioService.isActive() || (audioService.isPaused() && !isSameAsService))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending)
            {
                boolean isSameAsService = currentPlaylist.isSameAs(
                    audioService.getPlaylist());
                //
                if (audioService.isActive() || (audioService.isPaused() && !isSameAsService))
                    playTrack(0);
            }
            else
                return;
            //
            autoPlayPending = false;
        }
    }

    private void updateShuffleIcon(final Playlist.PlaylistMode mode)
    {
        // SEQUENTIAL shows the shuffle icon in normalColor, and SHUFFLE tints the indicator with
        // highlightColor.
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            final int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = normalColor;
                    break;

                case SHUFFLE:
                    color = highlightColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons()
    {
        // Both indicators are set from the saved preferences, not from the playlist fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // "Playing" counts only when the player holds this list, so exactly one of play and pause
        // is visible and play shows for another list's playback.
        playing = playing && isPlayingCurrentPlaylist();
        //
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        //
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;
        // When the Activity is created again, preferences will be available to get the list index:
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION)
            firstVisiblePosition = 0;
        //
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisiblePosition);
                //
                if (currentPlaylist != null)
                {
                    // The list's player state name and current index are saved next to the scroll
                    // position.
                    editor.putString("playerState", currentPlaylist.playerState.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to load the saved JSON file; the max age limits how old a saved file
        // may be for reuse.
        final Intent intent = new Intent(
            "com.zalratro.laguarmadaoffline.Audio531325.PlaylistManager.action.LOAD", null, this, Audio531325_PlaylistManager.class
        );
        intent.putExtra(
            "com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME",
            "Audio531325_playlist.json"
        );
        intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        //
        startService(intent);
    }

    private void playTrack(int index)
    {
        // The index is set on the list first, so the adapter and the player see the same current
        // row.
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item;
        item = adapter != null ?
            adapter.getItem(index) : null;
        // A row the adapter cannot return stops here without touching the player.
        if (item == null)
        {
            return;
        }
        if (audioService != null)
        {
            // The player is given this list, then the play intent with the row index. If it is not
            // bound, the same intent is also used to bind, and the connection refreshes the UI;
            // otherwise the UI refreshes now.
            audioService.setPlaylist(currentPlaylist);
            audioService.startTrack = 0;
            audioService.setAutoStart(false);
            //
            final Intent intent = new Intent(audioService.playAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.zalratro.laguarmadaoffline.extra.TRACK_INDEX", index);
            //
            startService(intent);
            //
            titleView = null;
            //
            if (!serviceBound)
            {
                bindPending = true;
                bindService(
                    intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE
                );
            }
            else
                refreshPlaybackUi();
        }
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on every call, since onStop drops it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // With no player, or a player holding another list, everything resets to the idle look:
        // disabled bar, 0:00 times, placeholder title, play button shown.
        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            //
            updatePlayPauseButtons(false);
            //
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            //
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            //
            return;
        }
        seekBar.setEnabled(true);

        String status;
        int seekPosition;

        // Set the max BEFORE setting the progress so it will be visible at zero.
        final boolean hasTrack = audioService.hasTrack();
        if (hasTrack)
        {
            // The title is replaced only when none is shown yet or the placeholder is shown, so a
            // title from a broadcast is kept.
            seekBar.setMax(audioService.getDuration());
            if (titleView == null || statusText == null || statusText.equals(
                getString(R.string.no_track)))
                setTrackTitle(audioService.getTrackTitle());
            // A position or duration of -1 shows 0:00.
            if ((seekPosition = audioService.getPosition()) != -1)
            {
                seekBar.setProgress(seekPosition);
                status = TimeFormatter.format(seekPosition);
            }
            else
            {
                seekBar.setProgress(0);
                status = "0:00";
            }
            setCurrentTimeText(status);
            //
            if ((seekPosition = audioService.getDuration()) != -1)
                status = TimeFormatter.format(seekPosition);
            else
                status = "0:00";
            //
            setTotalTimeText(status);
            //
            // Only auto update the timer while playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
            seekBar.setProgress(0);
        //
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags seek, and only when the player holds this list; the time text
                // follows the drag either way.
                if (!fromUser || audioService == null)
                    return;

                if (isPlayingCurrentPlaylist())
                    audioService.seekTo(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        //
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void resetSeekBar()
    {
        // Resets the bar and the current time to zero, looking the bar up if needed.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when a player is known and it holds a list that isSameAs this screen's list.
        return audioService != null && currentPlaylist != null &&
            currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // The loader and pending item are cleared at once, and the dialog swap is posted to the
        // main thread, where the progress dialog is removed before the info dialog is shown.
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcastInfo;
        // metadata is compared by reference with TrackMetadata.empty(). Otherwise the title
        // becomes the item title, two line separators and the stream title, and the stream info
        // lists status, current and unique listeners, peak, maximum and bitrate on five lines.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = metadata.getTitle().length() > 0
                    ? item.title + eol + eol + metadata.getTitle()
                    : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(eol)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(eol)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(eol)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Streams have no tag fields, so artist, album and year are cleared; the description comes
        // from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the info dialog for a file: its title and description, and the artist, album and year
     * from its tags; without tags (nothing could be read) only the title and description.
     */
    private void showFileInfo(AudioItem item, TrackInfo trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfo = null;
        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        stopBlinking();
        // The item supplies title and description, and the tags supply the rest; the scroll starts
        // at the top.
        trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            trackInfoArtist = trackInfo.artist;
            trackInfoAlbum = trackInfo.album;
            trackInfoYear = trackInfo.year;
        }
        else
        {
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
     * Closes the progress dialog and tells that the track info could not be fetched.
     */
    private void showTrackInfoFailed()
    {
        trackInfoTask = null;
        pendingTrackInfo = null;
        // The progress dialog is removed before the failure toast shows.
        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private boolean isNewHtml(String url)
    {
        // A null URL is never treated as new; any other URL is new unless it equals lastBadHtml.
        if (url == null)
            return false;
        boolean newUrl = !url.equals(lastBadHtml);
        return newUrl;
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one click listener, which tells them apart by the button value.
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void requestWriteSettingsPermission(final int primaryRequest, final int requestIndex)
    {
        // Opens the system write-settings screen for this package with request code 50. Declining,
        // cancelling or pressing Back clears the pending request.
        pendingRequestCode = primaryRequest;
        pendingRequestIndex = requestIndex;
        //
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zalratro.laguarmadaoffline"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                }
            }
        );
    }

    private boolean canWriteSettings()
    {
        // On API levels below 23 writing settings needs no grant, so this is true.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // One Toast is kept and its text replaced, so repeated messages reuse the same toast.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }
}
