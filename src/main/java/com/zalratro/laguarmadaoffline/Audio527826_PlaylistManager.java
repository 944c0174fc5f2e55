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

/**
 * Background worker that loads, expands and saves playlists one intent at a time. It records
 * progress as a status in shared preferences and reports results through local broadcasts.
 */
public class Audio527826_PlaylistManager extends IntentService
{
  /**
   * Set from onStartCommand on the main thread and read by the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Static, so the loaded or expanded playlist is shared across service instances and stays after
   * the service stops.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio527826_PlaylistManager()
  {
    super("Audio527826_PlaylistManager");
  }

  /**
   * Builds a load intent whose maximum age of 0 turns off the staleness check.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.action.LOAD", null, paramContext, Audio527826_PlaylistManager.class);
    localIntent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns the saved playlist, or null when it is missing, unreadable, cancelled, errored or
   * older than paramLong milliseconds. A paramLong of 0 or less accepts any age.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.playlistLoader;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is taken before opening, so slow file access never makes a playlist look older.
        long l1 = System.currentTimeMillis();
        this.playlistLoader.open(this, paramString);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          // a saved playlist older than the maximum age (when one is given) is not used
          long l2 = l1 - this.playlistLoader.lastModified;
          // A negative age, with the timestamp ahead of the clock, also counts as stale. Example:
          // with a max age of 86400000, a playlist saved 90000000 ms ago is rejected.
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.playlistLoader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        // A cancelled loader returns null without changing the status; a failed one records the
        // error.
        if (this.playlistLoader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Reads the status other components see; it is UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager", 0);
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getActionPrefix()
  {
    return "com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.";
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED. A null playlist, or a
   * null or empty name, goes straight to ERROR_SAVING.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", paramString);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * The status is kept in memory and also persisted; commit() writes synchronously, so getStatus
   * from another component sees it at once.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        // The broadcast that follows reads the in-memory status, which is set before this write.
        localEditor.commit();
      }
    }
  }

  /**
   * Either argument may be null; a null argument leaves its extra out of the intent.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcaster.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is not cancelled, so a partly written file is not left behind.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isRunning()) || (this.playlistLoader.isPending())))
      this.playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String localObject1 = paramIntent.getAction();
    if ("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.action.LOAD".equals(localObject1))
    {
      setStatus(PlaylistStatus.LOADING);
      String str5 = paramIntent.getStringExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME");
      // A missing max-age extra defaults to 24 hours.
      long l = paramIntent.getLongExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str5 == null) || ("".equals(str5)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str5, null);
        return;
      }
      Playlist localPlaylist1 = loadPlaylist(str5, l);
      // Cancellation is checked after the load returns, so a cancel that arrives during loading
      // discards the result.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str5, null);
        return;
      }
      // Broadcasts the status left by loadPlaylist, such as STALE or NOT_FOUND, so receivers can
      // tell why nothing loaded.
      if (localPlaylist1 == null)
      {
        Intent localIntent1 = new Intent();
        localIntent1.setAction("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent1.addCategory("android.intent.category.DEFAULT");
        localIntent1.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.STATUS", this.status.name());
        localIntent1.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", str5);
        this.broadcaster.sendBroadcast(localIntent1);
        return;
      }
      if (localPlaylist1 != null)
      {
        Intent localIntent3 = new Intent();
        localIntent3.setAction("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent3.addCategory("android.intent.category.DEFAULT");
        // The shared playlist is replaced only on success, so earlier content survives a failed
        // load.
        currentPlaylist = localPlaylist1;
        localIntent3.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", str5);
        localIntent3.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
        this.broadcaster.sendBroadcast(localIntent3);
      }
      return;
    }
    if ("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.action.EXPAND".equals(localObject1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expanding works on the playlist kept from an earlier load or from setCurrentPlaylist.
      Playlist localPlaylist2 = currentPlaylist;
      if (localPlaylist2 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str1 = localPlaylist2.id;
      int i = paramIntent.getIntExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str2 = paramIntent.getStringExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME");
      int n = 0;
      // Saving after expansion is only allowed when the filename extra is not empty.
      if (!"".equals(str2))
      {
        boolean bool = paramIntent.getBooleanExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        if (bool)
          n = 1;
      }
      Resources localResources = getResources();
      Playlist localPlaylist3 = null;
      // The cancel flag is checked before the resource arrays are read, so cancelled work is
      // skipped.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist2.id);
        return;
      }
      else if (localPlaylist2 != null)
      {
        if (localResources != null)
        {
          this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.name);
          if (this.playlistExpander != null)
          {
            // Missing resource-id extras default to 0, which is not a valid resource id.
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(m);
            Playlist.PlaylistExpander localPlaylistExpander = this.playlistExpander;
            localPlaylistExpander.author = localPlaylist2.author;
            localPlaylistExpander.genre = localPlaylist2.genre;
            localPlaylistExpander.description = localPlaylist2.description;
            localPlaylistExpander.artwork = localPlaylist2.artwork;
            localPlaylist3 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
        }
      }
      // Cancellation takes priority over a null result when choosing the error status.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str1);
        return;
      }
      if (localPlaylist3 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str1);
        return;
      }
      // Status becomes EXPANDED before the service hook and the broadcast.
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(localPlaylist2);
      if (localPlaylist3 != null)
      {
        Intent localIntent4 = new Intent();
        localIntent4.setAction("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        localIntent4.addCategory("android.intent.category.DEFAULT");
        // The shared playlist is swapped before the broadcast so receivers read the expanded one.
        currentPlaylist = localPlaylist3;
        localIntent4.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
        this.broadcaster.sendBroadcast(localIntent4);
      }
      // The save runs after the expanded broadcast, and its status replaces EXPANDED.
      if (n != 0)
        savePlaylist(localPlaylist3, str2);
      return;
    }
    if ("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.action.SAVE".equals(localObject1))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.action.CANCEL".equals(localObject1);
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Cancel is handled here on the main thread because onHandleIntent runs queued intents one
    // after another and would not see it while busy.
    if ((paramIntent != null) && ("com.zalratro.laguarmadaoffline.Audio527826.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
