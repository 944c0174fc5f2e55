/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. It also writes a status name to SharedPreferences, so other
 * components can query progress through the static helpers without binding. Load opens a loader,
 * rejects files older than the allowed age, reads the playlist and stores it in the static
 * loadedPlaylist. Expand and save work on that stored playlist, so they rely on an earlier
 * successful load. Cancel requests arrive in onStartCommand on the main thread and set flags on
 * the loader and expander fields, which the worker thread checks after each slow step.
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

public class Audio531306_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.zalratro.laguarmadaoffline.Audio531306.PlaylistManager";
	private static final String PREFS_FILE_NAME = "com.zalratro.laguarmadaoffline.Audio531306.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	public static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";
	public static final String LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zalratro.laguarmadaoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalratro.laguarmadaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalratro.laguarmadaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalratro.laguarmadaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalratro.laguarmadaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.zalratro.laguarmadaoffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.zalratro.laguarmadaoffline.PlaylistManager.extra.STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so a loaded playlist outlives the service instance that loaded it and is still there
	 * for a later expand or save request.
	 */
	private static Playlist loadedPlaylist;

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX + ".";
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that matches no
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio531306_PlaylistManager.PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio531306_PlaylistManager.PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(Audio531306_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, whereas leaving the extra out gives
	 * the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio531306_PlaylistManager.class);
		intent.putExtra(Audio531306_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio531306_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Default constructor
	public Audio531306_PlaylistManager() {
		super("Audio531306_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any in-progress operations on a playlist
		// A save in progress is allowed to complete
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onHandleIntent can be handed a null intent, which carries no action to run.
		if (intent == null)
			return;
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so status readers see activity at
			// once; an empty filename then moves it to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// On return, status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
			// the loader was cancelled.
			Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

	        // Any cancel request, a loader marked cancelled, or a cancelled expander turns this
	        // load into CANCELLED_LOADING, even when a playlist was built.
	        if (cancelled
	        		|| (playlistFile != null && playlistFile.isCancelled())
	        		|| (expander != null && expander.isCancelled()))
	        {
	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
	        } else if (newPlaylist != null) {
	        	// Announce that playlist has been loaded
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored only on success, so a failed or stale load leaves the previous
					// playlist available for expand and save.
					loadedPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
	        } else {
        		// The status extra tells receivers why nothing was loaded, for example STALE when
        		// the cached file was older than the max age.
        		Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean saveAfter = false;
			Playlist expandedPlaylist = null;
			// Copied into a local so the whole expansion works on one playlist even if
			// setLoadedPlaylist replaces the static field meanwhile.
			Playlist currentPlaylist = loadedPlaylist;

			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = currentPlaylist.id;
			// All four array ids must be supplied; a missing extra reads as 0, and
			// Resources.getStringArray throws NotFoundException for an id that does not exist.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expanding is optional and defaults to false
			if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
				saveAfter = true;

			// Once onStartCommand sets this flag it stays set for the life of this service
			// instance, so every later load or expand handled by it ends as cancelled.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, currentPlaylist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					// Assigned to the field before expanding, so a cancel arriving during expand()
					// can reach it.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.title = currentPlaylist.title;
						expander.description = currentPlaylist.description;
						expander.source = currentPlaylist.source;
						expander.category = currentPlaylist.category;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
	        // Cancellation is tested before the result, so a playlist built just before a cancel
	        // is still discarded.
	        if (expander != null && expander.isCancelled())
	        {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, playlistId);
	        } else if (expandedPlaylist != null) {
	        	setStatus(PlaylistStatus.EXPANDED);
	        	AudioService.onPlaylistExpanded(currentPlaylist); // hand the playlist to the audio service

	        	// Announce that playlist has been expanded
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio531306_PlaylistManager.EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the stored playlist means a later ACTION_SAVE writes the expanded
					// version.
					loadedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

	        	// savePlaylist moves the status on from EXPANDED to SAVING and then to SAVED or
	        	// ERROR_SAVING.
	        	if (saveAfter) // Save playlist to a file
	        		savePlaylist(expandedPlaylist, filename);
	        } else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, playlistId);
	        }
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);

	        // When no playlist has been loaded, loadedPlaylist is null and savePlaylist reports
	        // ERROR_SAVING.
	        savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand()
		}
	}

	// WARNING: This can be slow; ensure it's never called from the UI thread
	// Returns a playlist if it loaded successfully, or null if not
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;

		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while open or read
		// is blocking.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null)
			return newPlaylist;

		try {
			// The time is taken before open, so the age is measured from when the request began,
			// not from after a slow open.
			long dateNow = System.currentTimeMillis();
			// This may take a while
			playlistFile.open(this, filename);
			// The loader reports cancelled or failed here when the load was cancelled or did not
			// succeed; either way no playlist is returned, and a failure is recorded.
			if (playlistFile.isCancelled() || playlistFile.isFailed()) {
				if (playlistFile.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return newPlaylist;
			}

			// Check date; ignore cached playlists older than the maximum age
			long diffMillis = dateNow - playlistFile.lastModified;
			if (maxAgeMillisecs > 0L)
				if (diffMillis < 0L || diffMillis > maxAgeMillisecs) {
					setStatus(PlaylistStatus.STALE);
					return newPlaylist;
				}

			// This may take a while
			newPlaylist = playlistFile.read(this);
			// FRESH is set only after read returns, so a read that throws leaves an error status
			// instead.
			setStatus(PlaylistStatus.FRESH);
	    	AudioService.onPlaylistLoaded(newPlaylist);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// be reported as NOT_FOUND rather than as a general loading error.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return newPlaylist;
	}

	// WARNING: This can be slow; ensure it's never called from the UI thread
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename, or no playlist to write, fails before any loader is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader in the field; with status at SAVING, onDestroy leaves this write
		// running.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null)
			return;

		try {
			// This may take a while
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Announce that playlist has been saved
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio531306_PlaylistManager.SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the new status can be read back at once; this is acceptable
	 * because setStatus is called from the worker thread.
	 */
	private void setStatus(PlaylistStatus intendedStatus) {
		status = intendedStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status, so receivers can tell a cancellation from an error; the filename
	 * and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio531306_PlaylistManager.ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Special handling of cancel intent done here, because onHandleIntent can block while loading and expanding
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        String action = intent.getAction();

		    if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	// Cancel running operations
		    	if (playlistFile != null)
		    		playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		    	if (expander != null)
		    		expander.cancel();

		    	// Asks the service to stop, which leads to onDestroy cancelling any remaining work
		    	// except a save.
		    	this.stopSelf();
		    }
		}

	    return super.onStartCommand(intent, flags, startId);
	}
}
