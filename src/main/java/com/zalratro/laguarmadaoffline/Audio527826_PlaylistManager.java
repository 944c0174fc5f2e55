/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. onHandleIntent chooses the
 * work by intent action: a load reads a saved playlist through loadPlaylist, an expand builds a
 * playlist from four string-array resources named in the intent, and a save writes through
 * savePlaylist. The static currentPlaylist is shared across requests and service instances: a
 * successful load or expand replaces it, and expand and save read it, so one of those or
 * setCurrentPlaylist must come first. Each phase change goes through setStatus, which also stores
 * the status in shared preferences so the static helpers can read it from any context. Cancel
 * requests are handled in onStartCommand on the main thread and flag fields that the worker
 * checks.
 */
package com.zalratro.laguarmadaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio527826_PlaylistManager extends IntentService
{
  /**
   * Written on the main thread and read on the worker thread, hence volatile; once true it stays
   * true for this instance, so later load and expand requests also end as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Static so it outlives a service instance; it stays null until a load, an expand or
   * setCurrentPlaylist supplies a playlist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * Kept in fields so onStartCommand and onDestroy can cancel the work in progress; each request
   * replaces them with a new object.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
   * broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio527826_PlaylistManager()
  {
    super("Audio527826_PlaylistManager");
  }

  /**
   * A max age of 0 accepts the saved playlist at any age; without this extra onHandleIntent would
   * apply its one-day default.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.action.LOAD", null, context, Audio527826_PlaylistManager.class);
    intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the saved playlist, or null when it is missing, unreadable, cancelled, errored or
   * older than maxAgeMillisecs milliseconds. A maxAgeMillisecs of 0 or less accepts any age.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist newPlaylist = null;
    if (this.playlistLoader != null)
    {
      PlaylistStatus failure;
      try
      {
        // The time is taken before open, so time spent opening does not count toward the file's
        // age.
        long now = System.currentTimeMillis();
        this.playlistLoader.open(this, filename);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          // a saved playlist older than the maximum age (when one is given) is not used
          long age = now - this.playlistLoader.lastModified;
          // A negative age means the file's time is later than now and counts as stale too.
          // Example: with a limit of 86400000 and a file modified 90000000 ms ago, age 90000000
          // exceeds the limit, so the status becomes STALE and null is returned.
          if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          newPlaylist = this.playlistLoader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(newPlaylist);
          return newPlaylist;
        }
        // A cancelled loader returns null without changing the status; a failed one records the
        // error.
        if (this.playlistLoader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return newPlaylist;
      }
      catch (FileNotFoundException e)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return newPlaylist;
  }

  /**
   * Reads what setStatus stored, so it works without a running service instance; UNKNOWN is
   * returned when nothing is stored, and a stored string naming no constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    SharedPreferences prefs = context.getSharedPreferences("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager", MODE_PRIVATE);
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Every action and broadcast string in this class starts with this prefix, for example the LOAD
   * action and the ERROR broadcast.
   */
  public static String getActionPrefix()
  {
    return "com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.";
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * The answer is the last status any instance stored, not proof that a request is running now.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Supplies the playlist that later EXPAND and SAVE requests act on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, skips the write and goes straight to
   * ERROR_SAVING with an error broadcast; an IOException reaches the same path, while a successful
   * write returns early after the PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      // SAVE requests already set this status; setting it here also covers the save that follows
      // an expand.
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so a getStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status name is always sent; the filename and playlist id are added only when not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcastIntent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcastIntent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast in this class goes through this local manager, so only receivers registered
    // with LocalBroadcastManager in this process get them.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is left alone; otherwise a running or pending loader
    // is cancelled by setting its state directly.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isRunning()) || (this.playlistLoader.isPending())))
      this.playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is set before the filename is checked, so a bad filename still passes through
      // LOADING before ending as ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME");
      // When the extra is absent the limit is 86400000 ms, one day; createLoadIntent always
      // supplies 0 instead.
      long maxAgeMillisecs = intent.getLongExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
      // Cancellation is checked after loading and wins over any result, even a loaded playlist,
      // which is then dropped without updating currentPlaylist.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // A null result without cancellation carries the status loadPlaylist recorded, such as STALE
      // or NOT_FOUND, so receivers can tell the causes apart.
      if (newPlaylist == null)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.STATUS", this.status.name());
        broadcastIntent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
        return;
      }
      if (newPlaylist != null)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before the broadcast, so a receiver calling
        // getCurrentPlaylist sees the new playlist.
        currentPlaylist = newPlaylist;
        broadcastIntent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
        this.broadcaster.sendBroadcast(broadcastIntent);
      }
      return;
    }
    if ("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Without a current playlist the request ends as ERROR_EXPANDING with an error broadcast
      // carrying neither filename nor id.
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // Each resource id defaults to 0 when its extra is absent, and getStringArray throws
      // Resources.NotFoundException for id 0.
      int filesResId = intent.getIntExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME");
      boolean saveAfter = false;
      // An empty filename forces saveAfter to false; a null filename does not equal "", so the
      // flag is still read and savePlaylist then ends with ERROR_SAVING.
      if (!"".equals(filename))
        saveAfter = intent.getBooleanExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      Resources resources = getResources();
      Playlist expandedPlaylist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else if (playlist != null)
      {
        if (resources != null)
        {
          // The id, name, author, genre, description and artwork are copied from the current
          // playlist into the expander before expand and build run.
          this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.playlistExpander.author = playlist.author;
            this.playlistExpander.genre = playlist.genre;
            this.playlistExpander.description = playlist.description;
            this.playlistExpander.artwork = playlist.artwork;
            expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Tested before the null check, so a cancelled expansion reports CANCELLED_EXPANDING rather
      // than ERROR_EXPANDING.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      // AudioService receives the playlist as read before expansion, and is called before
      // currentPlaylist is replaced.
      AudioService.onPlaylistExpanded(playlist);
      if (expandedPlaylist != null)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        broadcastIntent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        this.broadcaster.sendBroadcast(broadcastIntent);
      }
      // The save runs in the same request after the EXPANDED broadcast, moving the status on to
      // SAVING and then SAVED or ERROR_SAVING.
      if (saveAfter)
        savePlaylist(expandedPlaylist, filename);
      return;
    }
    if ("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves whatever currentPlaylist holds at this moment; a null playlist or filename ends as
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.action.CANCEL".equals(action);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so the flags reach the worker while an
    // earlier request is still running; stopSelf without a start id ends the service, and
    // onDestroy then cancels anything still pending.
    if ((intent != null) && ("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
