/*
 * Tracks the download state of audio files in an AudioCacheMap for one current cache file at a
 * time, and coordinates the services that download files and load or save those maps. Requests
 * arrive as start intents in onStartCommand or through the bound AudioCacheApi. download hands
 * keys to FileDownloader, and the receivers registered in onCreate turn replies from the
 * downloader, loader, saver and updater into status changes and local broadcasts. Maps pass
 * between services by filename through the static registry. Each handoff puts the service in the
 * foreground; when activeDownloads falls to zero, pending changes are saved and the notification
 * is removed.
 */
package com.zalratro.laguarmadaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the AudioCacheApi methods through the LocalBinder returned by onBind, while
 * started clients use the ACTION_ constants handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    // cache management
    //
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null cache removes the entry. The map is created lazily, under the class lock so that two
     * threads never each make one; ConcurrentHashMap is used because the saver and the loader
     * reach it through static calls.
     */
    public static synchronized void registerCache(String filename, AudioCacheMap cache)
    {
        // A null or empty filename is never stored, and getCache refuses such names too, so
        // nothing is ever filed under an empty key.
        if (filename == null || filename.length() <= 0)
            return;

        if (caches == null)
            caches = new ConcurrentHashMap<>();

        if (caches == null)
            return;

        if (cache != null)
            caches.put(filename, cache);
        else
            caches.remove(filename);
    }

    /**
     * Not synchronized: it only reads the static field, and once created that field holds a
     * ConcurrentHashMap. Returns null for a null or empty name, before any registration, and for
     * an unknown name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0 && caches != null)
            cache = caches.get(filename);

        return cache;
    }

    /**
     * Millisecond wall-clock stamps that decide whether the current map needs saving.
     * statusListener and each completed load raise lastUpdateTime; only a successful save moves
     * lastSaveTime, to the moment that save started. Both start at 0, so a fresh service has
     * nothing unsaved until the first change.
     */
    private long lastSaveTime;
    private long lastUpdateTime;
    private String currentFilename = "";

    /**
     * Example: a change at 1000 while a save started at 900 is running; when that save succeeds
     * lastSaveTime becomes 900, and 1000 > 900 keeps the change marked unsaved so the next check
     * writes it.
     */
    private boolean hasUnsavedChanges()
    {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * savingFile names the file whose save is in flight and is reset to "" when the saver reports
     * any outcome for it; saveStartTime is copied into lastSaveTime only on success.
     */
    private String savingFile;
    private long saveStartTime;

    /**
     * The saver gets only the filename, so the map must be in the registry first. A request for
     * the file already being saved is dropped rather than queued; changes it misses stay newer
     * than lastSaveTime and are caught by a later saveCurrentIfChanged. ContextCompat uses
     * startForegroundService on Android O and later, where a background app may not start a plain
     * service.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile))
            return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);

        registerCache(filename, cache);

        saverIntent.putExtra(EXTRA_FILENAME, filename);

        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * When non-empty, the saver receiver starts a load of this file once the save of savingFile
     * ends in any outcome, then resets it; startLoad and a finished load of the same file also
     * reset it so it is not loaded twice.
     */
    private String queuedFilename = "";

    /**
     * Saves whatever map is current at call time under the given name; changeCurrent relies on
     * this by calling it before it swaps the map.
     */
    private void saveWithCurrentCache(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Uses currentFilename, so when there is no current name startSaver ignores the request.
     */
    private void saveCurrentIfChanged()
    {
        if (hasUnsavedChanges())
        {
            System.currentTimeMillis();
            saveWithCurrentCache(currentFilename);
        }
    }

    /**
     * loadingFile names the file whose load is in flight, "" when idle; loaderReceiver receives
     * the loader's replies and is registered in onCreate.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * A second request for the file already loading is ignored until a loader reply for it clears
     * loadingFile. Clearing a matching queuedFilename keeps the saver receiver from starting the
     * same load again.
     */
    final void startLoad(String filename)
    {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile))
            return;

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, filename);

        loadingFile = filename;
        startService(loaderIntent);

        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }

    /**
     * Stores a "notfound_" flag for the file in this service's private preferences; mergeCache
     * reads the same key and skips any file so flagged. It is set after a merge has consumed and
     * deleted the file, and when a merge load finds no file.
     */
    private static void markNotFound(Context context, String localFile)
    {
        if (localFile != null && localFile.length() > 0)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + localFile, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * If no map is registered under filename, a new empty one (with saveIfChanged, the current
     * one) becomes current at once and a load is started; its LOADED broadcast calls back here
     * with saveIfChanged true. If a map is
     * already registered, it takes over the service's listeners and, when saveIfChanged is set,
     * first absorbs whatever was collected in the current map while loading.
     */
    private void setCurrentCache(String filename, boolean saveIfChanged)
    {
        AudioCacheMap stored = getCache(filename);

        if (stored == null)
        {
            // With saveIfChanged false, as for a plain switch, a fresh map is used so the previous
            // file's entries do not carry over; with true, as when changeCurrent finds no current
            // name yet, the current map is kept and registered under the new name.
            if (!saveIfChanged || cache == null)
                cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            // Registering the interim map before startLoad means getCache finds it at once, so a
            // second setCurrentCache for this name takes the other branch instead of starting
            // another load.
            registerCache(filename, cache);

            startLoad(filename);
        }
        else
        {
            stored.deleteListener = deleteListener;
            stored.statusListener = statusListener;

            // Skipped when both are the same object, which happens when the registry still holds
            // the interim map registered before the load.
            if (saveIfChanged && cache != null && stored != cache)
                stored.merge(cache);

            // The service drops its own reference to the previous map here; if that map was
            // registered it stays reachable through getCache.
            cache = stored;
        }

        currentFilename = filename;
    }

    /**
     * filename must not be null, since length() is called on it; an empty name does nothing.
     * Example: current "a" holding entries, changeCurrent("b"): the map is registered and saved as
     * "a", then "b" becomes current, either from the registry or as an empty map while "b" loads.
     * With no current name yet, the existing entries are kept and adopted under "b".
     */
    public void changeCurrent(String filename)
    {
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                if (filename.equals(currentFilename))
                    return;

                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    setCurrentCache(filename, true);
                    return;
                }

                // Registering here as well as in startSaver matters when startSaver returns early
                // because a save of currentFilename is already running; the map still lands in the
                // registry, so switching back finds it.
                registerCache(currentFilename, cache);
                saveWithCurrentCache(currentFilename);
            }

            setCurrentCache(filename, false);
        }
    }

    /**
     * Loads another cache file with MERGE_AND_DELETE set; on LOADED, AudioCacheLoaderReceiver
     * folds the current entries into the loaded map, makes it current, deletes the merged file and
     * flags it not found. filename must not be null. loadingFile is not touched, so the startLoad
     * duplicate check does not apply here.
     */
    public void mergeCache(String filename)
    {
        if (filename.length() > 0)
        {
            boolean previouslyNotFound = false;
            if (filename.length() > 0)
            {
                SharedPreferences sharedPreferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (sharedPreferences != null)
                    previouslyNotFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }

            // A flagged file was already merged or was missing, and the current file is never
            // merged into itself.
            if (!previouslyNotFound && !filename.equals(currentFilename))
            {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loaderIntent.putExtra("com.zalratro.laguarmadaoffline.extra.MERGE_AND_DELETE", true);

                startService(loaderIntent);
            }
        }
    }

    // caching
    //
    private Set<String> pendingDownloads;
    /**
     * The same id is used for startForeground and for progress updates, so progress replaces the
     * foreground notification in place instead of adding a second one.
     */
    public final static int NOTIFICATION_ID = R.id.audio_download_notification;
    public final static String NOTIFICATION_CHANNEL  = "audio_cache";
    /**
     * Incremented only in download(), once per handoff. Every receiver path that decrements it
     * clamps it at 0, and reaching 0 triggers a save of pending changes and removal of the
     * notification. Example: two downloads give 2; the first result leaves 1 and the service stays
     * in the foreground, the second drops it to 0.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Built once and reused, so content text and progress set for one download stay on the builder
     * until overwritten; download() resets only the text. setOnlyAlertOnce keeps the frequent
     * progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Same as download with no forced overwrite and no autoplay.
     */
    public boolean startDownload(String key)
    {
        return download(key, false, false, null);
    }

    /**
     * Changes no state itself; the status, pending set and counter are updated only when
     * FileDownloaderReceiver gets a CANCELLED broadcast for the key. The current filename lets
     * that receiver match the reply to this cache.
     */
    public void cancelDownload(String key)
    {
        if (cache != null && key != null && key.length() > 0)
        {
            CacheItem.CacheState state = cache.getStatus(key);

            // Cancel the download only while it is queued or running
            //
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                final Intent intent = new Intent("com.zalratro.laguarmadaoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra("com.zalratro.laguarmadaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.zalratro.laguarmadaoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Set semantics make repeated adds of the same key harmless, as when both download() and the
     * DOWNLOADING broadcast add it.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key, so download() can call it before validating the key.
     */
    final boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Only a download that is handed to the downloader counts as an active download and promotes
     * the service to the foreground; the receivers bring the counter back down. Early returns
     * below, such as an empty key or a file already in the cache, leave both as they were.
     */
    public boolean download(String key, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Returning true here means the key is already on its way, so no second handoff is made
        // and activeDownloads is not raised again.
        if (isPending(key))
            return true;

        if (cache != null)
        {
            if (key == null || key.length() <= 0)
                return false;

            // A cached entry short-circuits only when its file still exists; if the file was
            // removed outside the map, execution falls through and the file is downloaded again.
            if (!forceDownload && cache.isCached(key))
            {
                String filePath = cache.getCachedPath(key);
                File localFile = new File(filePath);

                if (localFile.exists())
                {
                    // The status becomes READY and ALREADY_IN_CACHE carries the local path, so a
                    // caller can use the file without any download.
                    cache.setStatus(key, CacheItem.CacheState.READY);

                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FROM_URI, key);
                    localIntent.putExtra(EXTRA_TO_PATH, filePath);

                    broadcastManager.sendBroadcast(localIntent);

                    return true;
                }
            }

            // Offline requests leave the status unchanged and return false.
            if (ConnectivityCheck.isConnected())
            {
                cache.setStatus(key, CacheItem.CacheState.QUEUED);

                File cacheDir = new File(cache.getCacheDir());
                // The target directory must exist before the downloader writes into it; mkdirs
                // does nothing when it already exists.
                cacheDir.mkdirs();

                // The generated path is stored in the map and read back, so the intent carries
                // exactly the path the map will report later.
                String targetPath = cache.generateTargetPath(key);
                cache.setPath(key, targetPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, cache.getCachedPath(key));
                intent.putExtra("com.zalratro.laguarmadaoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The cache filename lets FileDownloaderReceiver tell whether a reply belongs to
                // the current cache even after changeCurrent has switched files.
                intent.putExtra("com.zalratro.laguarmadaoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.zalratro.laguarmadaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.zalratro.laguarmadaoffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                // The service enters the foreground before the downloader is started; every call
                // reuses NOTIFICATION_ID, so several downloads share one notification.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                startForeground(AudioCacheService.NOTIFICATION_ID, notification);

                startService(intent);

                // Added after the handoff; the isPending check at the top then stops repeat
                // requests for this key until a result removes it.
                addPendingDownload(key);

                return true;
            }
        }
        return false;
    }

    /**
     * Returns false without a map, without a connection, or for a key that is not cached. Returns
     * true once deletion has started or the entry was reset; the file deletion completes in
     * FileDeleteTask, whose callback resets the entry and broadcasts DELETED or an error.
     */
    public boolean deleteCache(final String key)
    {
        if (cache != null && key != null && key.length() > 0 && ConnectivityCheck.isConnected() && cache.isCached(key))
        {
            final String path = cache.getCachedPath(key);

            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onComplete(boolean deleted)
                        {
                            if (deleted)
                            {
                                // The entry is reset only after the file is really gone, so a
                                // failed delete leaves it marked cached.
                                cache.setCached(key, false);
                                cache.setStatus(key, CacheItem.CacheState.READY);

                                broadcastDeleted(key, path);
                            }
                            else
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);

                    return true;
                }

                // the file is already gone, so just reset the entry
                //
                cache.setCached(key, false);
                cache.setStatus(key, CacheItem.CacheState.READY);
            }

            // Also reached when the stored path is empty, in which case the entry is left as it
            // was.
            return true;    // nothing to do
        }

        return false;
    }

    /**
     * After onDestroy sets cache to null these delegates answer as if the key were unknown, with
     * an empty item, false or an empty path, and the setters do nothing.
     */
    public CacheItem getCacheItem(String key)
    {
        if (cache != null)
            return cache.getCacheItem(key);
        else
            return CacheItem.empty();
    }

    public boolean hasEntry(String key)
    {
        if (cache != null)
            return cache.hasEntry(key);
        else
            return false;
    }

    public boolean isCached(String key)
    {
        if (cache != null)
            return cache.isCached(key);
        else
            return false;
    }

    public String getCachedPath(String key)
    {
        if (cache != null)
            return cache.getCachedPath(key);
        else
            return "";
    }

    public void setFlag(String key, boolean flag)
    {
        if (cache != null)
            cache.setCached(key, flag);
    }

    public void setProgress(String key, int position)
    {
        if (cache != null)
            cache.setProgress(key, position);
    }

    public void setStatus(String key, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setStatus(key, state);
    }

    // event handling
    //
    public final static String ACTION_START =
            "com.zalratro.laguarmadaoffline.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE =
            "com.zalratro.laguarmadaoffline.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE =
            "com.zalratro.laguarmadaoffline.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM =
            "com.zalratro.laguarmadaoffline.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD =
            "com.zalratro.laguarmadaoffline.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE =
            "com.zalratro.laguarmadaoffline.AudioCache.action.DELETE";

    /**
     * Sent only through the local broadcast manager with CATEGORY_DEFAULT, so they reach receivers
     * in this process only.
     */
    public final static String BROADCAST_STATUS_CHANGE =
            "com.zalratro.laguarmadaoffline.AudioCache.broadcast.STATUS_CHANGE";
    public final static String BROADCAST_ALREADY_IN_CACHE =
            "com.zalratro.laguarmadaoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_DOWNLOADING =
            "com.zalratro.laguarmadaoffline.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED =
            "com.zalratro.laguarmadaoffline.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_CANCELLED =
            "com.zalratro.laguarmadaoffline.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR =
            "com.zalratro.laguarmadaoffline.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_DELETED =
            "com.zalratro.laguarmadaoffline.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_LOADED =
            "com.zalratro.laguarmadaoffline.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_SAVED =
            "com.zalratro.laguarmadaoffline.AudioCache.broadcast.SAVED";

    /**
     * Extra keys shared by this service's intents and broadcasts; downloader replies carry
     * FROM_URI and TO_PATH, updater replies KEY and PATH.
     */
    public final static String EXTRA_STATUS = "com.zalratro.laguarmadaoffline.extra.STATUS";
    public final static String EXTRA_FROM_URI = "com.zalratro.laguarmadaoffline.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.zalratro.laguarmadaoffline.extra.TO_PATH";
    public final static String EXTRA_PROGRESS_BYTES = "com.zalratro.laguarmadaoffline.extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = "com.zalratro.laguarmadaoffline.extra.TOTAL_BYTES";
    public final static String EXTRA_AUTOPLAY = "com.zalratro.laguarmadaoffline.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = "com.zalratro.laguarmadaoffline.extra.AUTOPLAY_INTENT";
    public final static String EXTRA_ERROR_MESSAGE = "com.zalratro.laguarmadaoffline.extra.ERROR_MESSAGE";
    public final static String EXTRA_KEY = "com.zalratro.laguarmadaoffline.extra.KEY";
    public final static String EXTRA_PATH = "com.zalratro.laguarmadaoffline.extra.PATH";
    public final static String EXTRA_FILE = "com.zalratro.laguarmadaoffline.extra.FILE";
    public final static String EXTRA_FILENAME = "com.zalratro.laguarmadaoffline.extra.FILENAME";
    public final static String EXTRA_ONLY_IF_CHANGED = "com.zalratro.laguarmadaoffline.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_OVERWRITE = "com.zalratro.laguarmadaoffline.extra.OVERWRITE";

    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so nothing here
     * may broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Given to every map this service creates or adopts, so deletions the map performs itself are
     * reported with the same broadcasts that deleteCache uses.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(String key, String path, boolean deleted)
        {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The current map. It is created with the instance, replaced by setCurrentCache and the merge
     * path, and set to null in onDestroy, which is why every public delegate checks it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Each helper builds a local broadcast with CATEGORY_DEFAULT so receivers filtering on that
     * category match it; download results carry the key as FROM_URI and the file as TO_PATH.
     */
    final void broadcastDownloaded(String key, String path)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        localIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(localIntent);
    }
    final void broadcastCancelled(String localFile)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FILENAME, localFile);

        broadcastManager.sendBroadcast(localIntent);
    }
    /**
     * Carries no message and an empty EXTRA_FILE, for failures not tied to one key.
     */
    final void broadcastError()
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * EXTRA_FILE holds the key here, not a file path.
     */
    final void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        localIntent.putExtra(AudioCacheService.EXTRA_FILE, key);

        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DELETED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        localIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String localFile)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FILENAME, localFile);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Every status change in the current map counts as an unsaved change, is rebroadcast with the
     * state's enum name, and is passed on to externalListener when one is set.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String item, CacheItem.CacheState status)
        {
            lastUpdateTime = System.currentTimeMillis();

            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_STATUS_CHANGE);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            localIntent.putExtra(AudioCacheService.EXTRA_FILE, item);

            broadcastManager.sendBroadcast(localIntent);

            if (externalListener != null)
                externalListener.onStatusChanged(item, status);
        }
    };

    private StatusListener externalListener;

    /**
     * Ignores replies for any file other than savingFile. Only SAVED advances lastSaveTime, so
     * after a cancelled or failed save the changes stay unsaved and the next saveCurrentIfChanged
     * retries them. Every outcome frees savingFile and then starts the queued load once the save
     * has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalratro.laguarmadaoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String localFile = intent.getStringExtra(EXTRA_FILENAME);
                if (localFile != null && localFile.equals(savingFile))
                {
                    // Changes made while the save ran are newer than this, and are saved next time.
                    lastSaveTime = saveStartTime;

                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(AudioCacheService.EXTRA_FILENAME, localFile);
                    broadcastManager.sendBroadcast(localIntent);

                    // Clearing savingFile lets the next startSaver for this file go ahead.
                    savingFile = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.zalratro.laguarmadaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String localFile = intent.getStringExtra(EXTRA_FILENAME);
                if (localFile != null && localFile.equals(savingFile))
                {
                    broadcastCancelled(localFile);
                    savingFile = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.zalratro.laguarmadaoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String localFile = intent.getStringExtra(EXTRA_FILENAME);
                if (localFile != null && localFile.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts to record a
     * download in a cache other than the current one. SAVED fires the autoplay intent and
     * rebroadcasts DOWNLOADED whether or not the key was pending; CANCELLED and ERROR only release
     * the pending entry and the counter. Keys not in the pending set leave activeDownloads
     * untouched.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalratro.laguarmadaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0)
                    return;
                String path = intent.getStringExtra(EXTRA_PATH);

                boolean isAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (isAutoplay)
                {
                    PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (pendingIntent != null)
                        try
                        {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException ignore)
                        {}
                }

                // Example: one pending key and activeDownloads at 1; this reply removes the key,
                // nulls the set, drops the count to 0, saves the current map if it changed and
                // leaves the foreground.
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
                else
                    broadcastDownloaded(key, path);
            }
            else if ("com.zalratro.laguarmadaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0)
                    return;
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if ("com.zalratro.laguarmadaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0)
                    return;
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. A merge load replaces the current map with the merged one; a
     * normal load takes effect only for currentFilename, and a load for a file no longer current
     * just frees loadingFile. Merge failures produce no broadcast, apart from flagging a missing
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalratro.laguarmadaoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String localFile = intent.getStringExtra(EXTRA_FILENAME);
                if (localFile == null || localFile.length() <= 0)
                    return;

                boolean mergeAndDelete = intent.getBooleanExtra("com.zalratro.laguarmadaoffline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // A merge into the current file itself is ignored, and nothing happens when no
                    // map is registered under the loaded name.
                    if (localFile.length() > 0 && !localFile.equals(currentFilename))
                    {
                        AudioCacheMap stored = getCache(localFile);
                        if (stored != null)
                        {
                            stored.deleteListener = deleteListener;
                            stored.statusListener = statusListener;

                            // The loaded map absorbs the current entries, becomes current and is
                            // registered under currentFilename, so the merged result takes the
                            // current file's place in the registry.
                            if (stored != cache && cache != null)
                                stored.merge(cache);

                            cache = stored;

                            registerCache(currentFilename, cache);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the merged cache file is removed.
                            File fileToDelete = getFileStreamPath(localFile);
                            final String filePath = fileToDelete.getAbsolutePath();
                            if (fileToDelete.exists())
                            {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                {
                                    @Override
                                    public void onComplete(boolean deleted)
                                    {}
                                });
                                task.execute(filePath);
                            }

                            // Flagging the file and dropping it from the registry keeps later
                            // mergeCache calls from loading it again.
                            markNotFound(AudioCacheService.this, localFile);

                            if (localFile.length() > 0 && caches != null)
                                caches.remove(localFile);

                            // Raising the update stamp marks the merged result unsaved, so the
                            // next saveCurrentIfChanged writes it under currentFilename.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(localFile);
                        }
                    }
                }
                else if (localFile.equals(currentFilename))
                {
                    // If a new map is registered under this name, it replaces the interim one from
                    // setCurrentCache and absorbs what was collected during the load; if the
                    // registry still holds the interim map, nothing is merged.
                    setCurrentCache(localFile, true);

                    if (localFile.equals(queuedFilename))
                        queuedFilename = "";

                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(localFile);

                    loadingFile = "";
                }
                else if (localFile.equals(loadingFile))
                    loadingFile = "";
            }
            else if ("com.zalratro.laguarmadaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Cancellations for any file other than the one loading are ignored.
                String localFile = intent.getStringExtra(EXTRA_FILENAME);
                if (localFile == null || !localFile.equals(loadingFile))
                    return;

                broadcastCancelled(localFile);
                loadingFile = "";
            }
            else if ("com.zalratro.laguarmadaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // For a merge, the missing file is flagged so mergeCache stops asking for it. For
                // a normal load of loadingFile an error is broadcast, and any interim map set up
                // by setCurrentCache is left in place.
                String localFile = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalratro.laguarmadaoffline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, localFile);
                else if (localFile != null && localFile.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.zalratro.laguarmadaoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Errors of a merge load are dropped without a broadcast.
                String localFile = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalratro.laguarmadaoffline.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && localFile != null && localFile.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * The AUDIO_CACHE_FILENAME extra names the cache that was current when the download was sent,
     * so isCurrentCache is false for downloads started before a changeCurrent. Results are applied
     * to the current map when the download belongs to it or its key is in it, and DOWNLOADED for
     * another cache is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean isCurrentCache;

            String filename = intent.getStringExtra("com.zalratro.laguarmadaoffline.extra.AUDIO_CACHE_FILENAME");
            isCurrentCache = (filename != null && filename.equals(currentFilename));

            if ("com.zalratro.laguarmadaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // cache is read without a null check; onDestroy unregisters this receiver before
                // it clears cache.
                if (key == null || key.length() <= 0 || !(isCurrentCache || cache.hasEntry(key)))
                    return;

                String path = intent.getStringExtra(EXTRA_TO_PATH);

                // A download reported as running is added to the pending set, but activeDownloads
                // is not raised here; only download() raises it.
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);

                addPendingDownload(key);

                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_DOWNLOADING);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
                localIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);

                broadcastManager.sendBroadcast(localIntent);
            }
            else if ("com.zalratro.laguarmadaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() <= 0)
                    return;

                // A key present in the current map is updated here even when the download belongs
                // to another cache; that other cache is then updated as well through the updater
                // below.
                if (isCurrentCache || cache.hasEntry(key))
                {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    cache.setCached(key, true);
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                    // For another cache the updater's SAVED broadcast fires the autoplay intent.
                    boolean isAutoplay = isCurrentCache && intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (isAutoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null)
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignore)
                            {}
                    }

                    // Every result for the current cache lowers activeDownloads, even when its key
                    // is not in the set; for another cache only a pending key does. The key is
                    // removed from the set in both cases.
                    boolean isPending = isCurrentCache || isPending(key);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);

                    if (isPending)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // the download belongs to another cache, let the updater record it there
                if (!isCurrentCache)
                {
                    // All of the downloader's extras are copied, then the filename, key and path
                    // are set under the updater's names; the updater's SAVED reply then reaches
                    // AudioCacheUpdaterReceiver. A missing filename, key or path skips the
                    // handoff.
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0)
                    {
                        Intent updaterIntent = new Intent("com.zalratro.laguarmadaoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.zalratro.laguarmadaoffline.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra(EXTRA_KEY, key);
                        updaterIntent.putExtra(EXTRA_PATH, path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if ("com.zalratro.laguarmadaoffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Progress only updates the notification and changes no map state.
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() <= 0 || !(isCurrentCache || cache.hasEntry(key)))
                    return;

                long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);

                long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                // Example: "a/b/c.mp3" gives "c.mp3"; a path using only backslashes is split on
                // the last one; a path with no separator is shown whole; a missing path gives
                // empty text.
                String path;
                String basename = "";

                path = intent.getStringExtra(EXTRA_TO_PATH);
                if (path != null)
                {
                    basename = path;

                    int index;
                    index = path.lastIndexOf('/');
                    if (index < 0)
                        index = path.lastIndexOf('\\');
                    if (index >= 0)
                        basename = path.substring(index + 1);
                }

                // Byte counts are cast to int, so values above Integer.MAX_VALUE wrap; a missing
                // total of 0 with a determinate bar shows no progress bar.
                Notification notification =
                    getNotificationBuilder()
                        .setContentText(basename)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Posting under NOTIFICATION_ID updates the foreground notification in place.
                notificationManager.notify(AudioCacheService.NOTIFICATION_ID, notification);
            }
            else if ("com.zalratro.laguarmadaoffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() <= 0
                    || !(isCurrentCache || cache.hasEntry(key)))
                    return;

                cache.setStatus(key, CacheItem.CacheState.CANCELLED);

                // Same counting rule as DOWNLOADED: every current-cache result lowers the count,
                // another cache's only when its key is pending.
                boolean isPending = isCurrentCache || isPending(key);
                if (isPending)
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if ("com.zalratro.laguarmadaoffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() <= 0 || !(isCurrentCache || cache.hasEntry(key)))
                    return;

                cache.setStatus(key, CacheItem.CacheState.ERROR);

                // A downloader message is forwarded with the key; without one, a generic error
                // with an empty EXTRA_FILE is sent.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_ERROR);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
                    localIntent.putExtra(AudioCacheService.EXTRA_FILE, key);
                    broadcastManager.sendBroadcast(localIntent);
                }
                else
                    broadcastError();

                boolean isPending = isCurrentCache || isPending(key);
                if (isPending)
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Null until onCreate and again after onDestroy; the null checks in onCreate make registration
     * happen once per instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Each bind gets a new LocalBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Connectivity checking and the cache directory, "audio" under the app's files directory,
        // are set up before anything can call download.
        ConnectivityCheck.init(this);
        AudioCacheMap.setCacheDir(new File(getFilesDir(), "audio").getPath());

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a channel must exist before notifications can be posted to it;
        // low importance, no lights, vibration or badge, and hiding on the lock screen keep
        // download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance      = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null map or the shared AudioCacheMap.EMPTY instance with a fresh one wired to
        // this service's delete listener; statusListener is attached in either case.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);

        cache.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            // The filter also requires CATEGORY_DEFAULT, so only downloader broadcasts carrying
            // that category match.
            IntentFilter occupantsFilter = new IntentFilter("com.zalratro.laguarmadaoffline.FileDownloader.broadcast.DOWNLOADED");
            occupantsFilter.addAction("com.zalratro.laguarmadaoffline.FileDownloader.broadcast.DOWNLOADING");
            occupantsFilter.addAction("com.zalratro.laguarmadaoffline.FileDownloader.broadcast.PROGRESS");
            occupantsFilter.addAction("com.zalratro.laguarmadaoffline.FileDownloader.broadcast.CANCELLED");
            occupantsFilter.addAction("com.zalratro.laguarmadaoffline.FileDownloader.broadcast.ERROR");
            occupantsFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, occupantsFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.zalratro.laguarmadaoffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zalratro.laguarmadaoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zalratro.laguarmadaoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFile starts as "" here, meaning no save is in flight; loadingFile is set
                // the same way below.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.zalratro.laguarmadaoffline.AudioCacheLoader.broadcast.LOADED");
            saverFilter.addAction("com.zalratro.laguarmadaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            saverFilter.addAction("com.zalratro.laguarmadaoffline.AudioCacheLoader.broadcast.CANCELLED");
            saverFilter.addAction("com.zalratro.laguarmadaoffline.AudioCacheLoader.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, saverFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.zalratro.laguarmadaoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.zalratro.laguarmadaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.zalratro.laguarmadaoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Every start intent must carry an action, since getAction() is dereferenced. START_NOT_STICKY
     * means the system does not recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if (action.equals(ACTION_START))
        {
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // A missing name falls back to the current file; if that is empty too, startSaver
            // ignores the request. Example: ONLY_IF_CHANGED true with lastUpdateTime 500 and
            // lastSaveTime 700 saves nothing.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if (!onlyIfChanged || hasUnsavedChanges())
                saveWithCurrentCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            // Same fallback as for saving; reloading the current file ends in setCurrentCache with
            // true, which may merge the live entries into the reloaded map.
            String localFile = intent.getStringExtra(EXTRA_FILENAME);
            if ((localFile == null || localFile.length() == 0))
                if (currentFilename != null && currentFilename.length() > 0)
                    localFile = currentFilename;

            startLoad(localFile);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean force = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean isAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // EXTRA_OVERWRITE becomes forceDownload, which bypasses the already-cached shortcut;
            // the boolean result is not sent back to the caller.
            download(key, force, isAutoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true; // so that onRebind gets called
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no late reply acts on the map after it is cleared. The
     * final saveCurrentIfChanged still sees the current map, and only afterwards are the listeners
     * detached, so a map kept in the static registry no longer calls into this destroyed instance.
     * The saver's reply to this last save is not received here.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }
}
