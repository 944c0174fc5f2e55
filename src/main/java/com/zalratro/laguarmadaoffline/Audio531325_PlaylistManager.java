/*
 * Loads, expands and saves one shared Playlist on the IntentService worker thread, and reports
 * each outcome by local broadcast. onHandleIntent switches on the action: LOAD reads a file
 * through Playlist.PlaylistLoader, EXPAND rebuilds the current playlist from four string-array
 * resources through Playlist.PlaylistExpander, and SAVE writes the current playlist out. The
 * current playlist lives in a static field that outlasts any one service instance. Every status
 * change is also written to SharedPreferences, so the static helpers at the end can query progress
 * from any ContextWrapper. A CANCEL intent is handled in onStartCommand on the main thread, where
 * it sets flags that the worker checks after loading or expanding.
 */
package com.zalratro.laguarmadaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio531325_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.zalratro.laguarmadaoffline.Audio531325.PlaylistManager.";
    private static final String ACTION_PREFIX = PREFIX+"action.";
    private static final String BROADCAST_PREFIX = PREFIX+"broadcast.";   
    static final String ACTION_LOAD = ACTION_PREFIX+"LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX+"SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";
    private static final String PREFS_NAME = "com.zalratro.laguarmadaoffline.Audio531325.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    /**
     * Extra keys do not start with PREFIX, so senders must use these exact strings rather than
     * build them from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.zalratro.laguarmadaoffline.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private LocalBroadcastManager localBroadcaster;
    /**
     * Shared by every instance and by the static accessors. Successful LOAD and EXPAND write it;
     * EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError reads it, so the
     * status must be set before that call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These three are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    
    /**
     * Passing 0 turns off the staleness check in loadPlaylist. Without this extra, onHandleIntent
     * would default to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(Audio531325_PlaylistManager.ACTION_LOAD,null,context,Audio531325_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        // a maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }
    
	public Audio531325_PlaylistManager() {
        super("Audio531325_PlaylistManager");
    }
	
	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IO error, and sets
	 * the matching status. On plain cancellation the status stays LOADING and the caller reports
	 * the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs){
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
        	PlaylistStatus readStatus;
        	try {
                // The time is taken before open, so the time spent opening does not add to the
                // file's age.
                long now = System.currentTimeMillis();
        		playlistLoader.open(this, filename);
        		if (playlistLoader.isCancelled() || playlistLoader.isFailed()){
        			if (playlistLoader.isFailed())
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			return playlist;
        		} 
                long fileAgeMilliSecs = now-playlistLoader.lastModified;
                // Example: with a max age of 86400000 and a file modified two days ago, the age is
                // 172800000, which exceeds the max, so the status is STALE. A negative age, from a
                // modification time in the future, also counts as stale.
                if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs  > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here. The static loadedPlaylist is only set later by
                // onHandleIntent, and only if no cancel arrived.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
        	} catch (FileNotFoundException fnfe) {
        		readStatus = PlaylistStatus.NOT_FOUND;
        	} catch (IOException ioe) {
        		ioe.printStackTrace();
        		readStatus = PlaylistStatus.ERROR_LOADING;
        	}
        	setStatus(readStatus);
        }
        return playlist;
	}

    /**
     * Returns UNKNOWN when the key is absent. A stored value must be a PlaylistStatus constant
     * name, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper cw){
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences p = cw.getSharedPreferences(Audio531325_PlaylistManager.PREFS_NAME,android.content.Context.MODE_PRIVATE);
        if (p != null && p.contains(Audio531325_PlaylistManager.PREF_STATUS)) {
            theStatus = PlaylistStatus.valueOf(p.getString(Audio531325_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return theStatus;
    }
	
	public static String getActionPrefix(){
		return PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist){
		Audio531325_PlaylistManager.loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so a write in progress is not marked cancelled
		// when the service is torn down.
		if ((status != PlaylistStatus.SAVING) && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())){
			playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())){
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)){
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(Audio531325_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,86400000L);
				if (filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
				}
				else {
					Playlist newPlaylist = loadPlaylist( filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so even a playlist that was read
					// in full is dropped once a cancel has arrived.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())){
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename,null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null){
							Intent return_intent = new Intent();
							return_intent.setAction(BROADCAST_PLAYLIST_LOADED);
							return_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared field changes only on success, so a failed or stale load
                            // keeps the previous playlist.
                            Audio531325_PlaylistManager.loadedPlaylist = newPlaylist;
							return_intent.putExtra(EXTRA_FILENAME, filename);
							return_intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcaster.sendBroadcast(return_intent);
						}
 					} else {
						Intent return_intent = new Intent();
						return_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						return_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						return_intent.putExtra(EXTRA_STATUS,status.name());
						return_intent.putExtra(EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(return_intent);
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
            Playlist newPlaylist = null;
				// Works from whatever the last successful LOAD or EXPAND left. If nothing is
				// there, ERROR_EXPANDING is broadcast with no filename or id.
				Playlist oldPlaylist = Audio531325_PlaylistManager.loadedPlaylist;
				if (oldPlaylist != null){
					String oldPlaylistId = oldPlaylist.id;
					// All four ids default to 0 when missing, and 0 names no resource, so senders
					// must supply every one.
					int descriptionsResId = intent.getIntExtra(Audio531325_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId = intent.getIntExtra(Audio531325_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,0);
					int filesResId = intent.getIntExtra(Audio531325_PlaylistManager.EXTRA_FILES_RES_ID,0);
					int titlesResId = intent.getIntExtra(Audio531325_PlaylistManager.EXTRA_TITLES_RES_ID,0);
					String filename = intent.getStringExtra(Audio531325_PlaylistManager.EXTRA_FILENAME);
					// True only when the flag is set and the filename is not empty. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean justSave = !"".equals(filename) && intent.getBooleanExtra(Audio531325_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled){
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null,oldPlaylist.id);
		                return;
					} else if (oldPlaylist != null){
				        android.content.res.Resources resources = getResources();
				        if (resources != null){ 
				    		// The expander is seeded with the old playlist's id, name and
				    		// metadata, so the built playlist keeps its identity. The arrays are
				    		// passed in the order files, titles, descriptions, track types.
				    		playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,oldPlaylist.name);
				        	if (playlistExpander != null){
				        		playlistExpander.description = oldPlaylist.description;
				        		playlistExpander.version = oldPlaylist.version;
				        		playlistExpander.author = oldPlaylist.author;
				        		playlistExpander.created = oldPlaylist.created;
						        newPlaylist = playlistExpander.expand(
					        		resources.getStringArray(filesResId),
					        		resources.getStringArray(titlesResId),
					        		resources.getStringArray(descriptionsResId),
					        		resources.getStringArray(trackTypesResId)
					        	).build();
				        	}
				        }
					}
					// A cancel made from the main thread during expand takes priority over a
					// result that was built.
					if (playlistExpander != null && (playlistExpander.isCancelled())){
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null,oldPlaylistId);
					} else if (newPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, not the
						// new one.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null){
							Intent return_intent = new Intent();
							return_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							return_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio531325_PlaylistManager.loadedPlaylist = newPlaylist;
							return_intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcaster.sendBroadcast(return_intent);
						}
						if (justSave) {
							// The save runs after the EXPANDED broadcast in the same worker pass,
							// so receivers may read SAVING from preferences.
							savePlaylist(newPlaylist,filename);
						}
					} else {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null,oldPlaylistId);
					}
				} else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared field holds. If it is null, the result is ERROR_SAVING
				// and an error broadcast.
				Playlist playlist = Audio531325_PlaylistManager.loadedPlaylist;
				String filename = intent.getStringExtra(Audio531325_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist,filename);
			} else if (ACTION_CANCEL.equals(action)){
//				cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)){
    			cancelled = true;
    			if (playlistLoader != null){
					playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    			}
    			if (playlistExpander != null){
    				playlistExpander.cancel();
    			}
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent,flags,startId);
    }
	
	/**
	 * Wraps the playlist in a new loader, replacing any loader left from loading. Because status
	 * is SAVING during the write, onDestroy does not mark this loader cancelled.
	 */
	private void savePlaylist(Playlist playlist,String filename){
		if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename,null);
		}
		else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME,filename);
				localBroadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename,null);
			}
        }
	}
	
	/**
	 * commit writes synchronously, so the worker waits until the status is stored. This lets
	 * another component that calls readStatus right after see the new value.
	 */
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
    	SharedPreferences p = getSharedPreferences(Audio531325_PlaylistManager.PREFS_NAME,android.content.Context.MODE_PRIVATE);
        if (p != null ){
	    	SharedPreferences.Editor ed = p.edit();
	        if (ed != null){
	        	ed.putString(PREF_STATUS, newStatus.name());
	        	ed.commit();
	        }
        }
	}

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either to
     * be absent.
     */
    private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(intent);
    }

	static Playlist getLoadedPlaylist() {
		return Audio531325_PlaylistManager.loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus readStatus = Audio531325_PlaylistManager.readStatus(cw); 
		// EXPANDING counts as loading here, because expansion replaces the loaded playlist.
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus readStatus = Audio531325_PlaylistManager.readStatus(cw); 
		// EXPANDING also counts as saving, since an expand request may end with a save.
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}
}
