/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. Each step also persists a status name in private shared
 * preferences, where the static helpers can read it. A load reads a saved file through
 * Playlist.PlaylistLoader, rejects it if it is too old, and stores the result in a static current
 * playlist. An expand builds a detail playlist from four string-array resources using the current
 * playlist's metadata, replaces the static with it, and can then save it. Cancel intents are
 * handled in onStartCommand so that they reach the running loader or expander at once.
 */
package com.zalratro.laguarmadaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio531365_PlaylistManager extends IntentService {
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class clears it.
	 */
	private volatile boolean cancelRequested = false;

	private static final String ACTION_PREFIX =
			"com.zalratro.laguarmadaoffline.Audio531365.PlaylistManager.";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	private static final String EXTRA_PREFIX =
			"com.zalratro.laguarmadaoffline.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String BROADCAST_ACTION_PREFIX =
			ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED=
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED=
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR=
			BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * The action prefix without its trailing dot, giving the preferences file name
	 * "com.zalratro.laguarmadaoffline.Audio531365.PlaylistManager".
	 */
	private static final String PREF_FILENAME =
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS =
			"STATUS";

	/**
	 * Holds the last value passed to setStatus; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist and
	 * setCurrentPlaylist share with other components; it is written on the worker thread without
	 * volatile.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio531365_PlaylistManager() {
		super("Audio531365_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, playlistLoader is the writer created by savePlaylist, so it is
		// left alone and only a reader is marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null
						|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist =
						loadPlaylist(filename, maxAgeMillisecs);

				// A cancel wins over a successful read, so a playlist loaded just as the cancel
				// arrived is discarded and never becomes current.
				if (cancelRequested
						|| playlistLoader != null && playlistLoader.isCancelled()
						|| playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result without a cancel is not sent as an error: status already names the
				// reason set in loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING, and
				// receivers get it in the extra.
				if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				Intent broadcastIntent;
				if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers can fetch it with
					// getCurrentPlaylist when they handle PLAYLIST_LOADED.
					Audio531365_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio531365_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String masterId = playlist.id;
				// All four ids must name string arrays, since each is passed straight to
				// getStringArray; an absent extra gives 0.
				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so the save is still attempted and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				Playlist detailPlaylist = null;

				// A cancel that arrived before expansion started skips building entirely.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null)
					{
						// Kept in a field so that onStartCommand and onDestroy can cancel it while
						// expand runs.
						playlistExpander =
								new Playlist.PlaylistExpander(masterId, playlist.name);
						if (playlistExpander != null) {
							final String [] files =
									resources.getStringArray(filesResId);
							final String [] titles =
									resources.getStringArray(titlesResId);
							final String [] descriptions =
									resources.getStringArray(descriptionsResId);
							final String [] trackTypes =
									resources.getStringArray(trackTypesResId);
							// The detail playlist inherits the master's category, artwork, summary
							// and language.
							playlistExpander.category = playlist.category;
							playlistExpander.artwork = playlist.artwork;
							playlistExpander.summary = playlist.summary;
							playlistExpander.language = playlist.language;
							detailPlaylist =
									playlistExpander.expand(files,
											titles,
											descriptions,
											trackTypes).build();
						}
					}
				}

				// A cancel that arrives during expansion discards whatever expand built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, masterId);
					return;
				}

				if (detailPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, masterId);
					return;
				}

				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the master playlist, not the detail playlist built
				// from it.
				AudioService.onPlaylistExpanded(playlist);

				Intent broadcastIntent;
				if (detailPlaylist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the static means a later ACTION_SAVE writes the detail playlist.
					Audio531365_PlaylistManager.currentPlaylist = detailPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							detailPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// The save runs on the same worker thread, after the expanded broadcast has been
				// sent.
				if (saveAfterExpanding)
					savePlaylist(detailPlaylist, filename);
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio531365_PlaylistManager.currentPlaylist;
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Returns null when the read is cancelled, fails, is stale, or throws, and leaves the matching
	 * status set, except for a cancel. It also returns null when the file is missing. The loader
	 * stays in the field for cancellation checks by the caller.
	 */
	private Playlist loadPlaylist(final String filename,
								  final long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;
		Playlist playlist = null;
		try {
			// The clock is read before open, so the subtraction below measures the age of the file
			// as of the start of the load.
			long lastSavedTimestamp =
					System.currentTimeMillis();

			playlistLoader.open(this, filename);

			// A cancelled or failed read returns null; a failed one records the error, and the
			// caller records a cancel.
			if (playlistLoader.isCancelled()
					|| playlistLoader.isFailed()) {
				if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// For example, now at 1,000,000 with lastModified at 400,000 gives an age of 600,000
			// ms, well within the 86,400,000 default. A lastModified of 1,200,000 gives -200,000
			// and is rejected as dated in the future.
			lastSavedTimestamp -=
					playlistLoader.lastModified;

			// A positive maximum age rejects saved playlists that are too old or dated in the future
			if (maxAgeMillisecs > 0L &&
					(lastSavedTimestamp < 0L
							|| lastSavedTimestamp > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// The age check comes first, so stale files are never parsed.
			playlist = playlistLoader.read(this);

			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED with the filename, or
	 * sets ERROR_SAVING and broadcasts an error when the input is missing or the write throws.
	 */
	private void savePlaylist(final Playlist playlist,
							  final String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with a writer, which onDestroy leaves alone while status is
		// SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;

		try {
			playlistLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent =
					new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus in any component of the app
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences =
				getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor prefEditor =
					sharedPreferences.edit();
			if (prefEditor != null) {
				prefEditor.putString(PREF_STATUS, status.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * Reads the status field at send time, so every caller sets the status before calling this.
	 */
	private void broadcastError(final String filename,
								final String playlistId) {
		final Intent broadcastIntent =
				new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static public String getActionPrefix() {
		return  ACTION_PREFIX;
	}

	/**
	 * A max age of 0 disables the staleness check, so any saved file is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(Audio531365_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audio531365_PlaylistManager.class);
		intent.putExtra(Audio531365_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio531365_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status was ever saved; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences =
				context.getSharedPreferences(PREF_FILENAME,
						Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING also returns true here, so during an expansion isLoading, isSaving and isExpanding
	 * all report true.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}
}
