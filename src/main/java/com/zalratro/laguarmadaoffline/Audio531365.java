package com.zalratro.laguarmadaoffline;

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

import com.zalratro.laguarmadaoffline.CacheItem.CacheState;
import com.zalratro.laguarmadaoffline.Playlist.AdvanceReason;
import com.zalratro.laguarmadaoffline.Playlist.BuildMode;
import com.zalratro.laguarmadaoffline.Playlist.PlaylistMode;
import com.zalratro.laguarmadaoffline.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives its own button clicks, row clicks and row context-menu requests from AudioListAdapter,
 * so every user action on the screen comes through this class.
 */
public class Audio531365 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AdapterItemClickListener, AudioListAdapter.AdapterContextMenuListener {
	private static boolean enabled = true;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio531365_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Registered for the cache service's STATUS_CHANGE and LOADED broadcasts; each broadcast
	 * starts a fresh CacheSyncTask, and runCacheSyncTask cancels any pass already running, so a
	 * burst of broadcasts leaves only the newest pass to finish.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			runCacheSyncTask();
			return;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!("com.zalratro.laguarmadaoffline.SetRingtoneService.RINGTONE_SET").equals(action)) {
				("com.zalratro.laguarmadaoffline.SetRingtoneService.ERROR").equals(action);
			}
		}
	} // SetRingtoneReceiver

	/**
	 * Turns playback broadcasts from AudioService into seek bar, time, title and button updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are dropped while the service holds another screen's playlist, so
			// playback started elsewhere never moves this screen's seek bar or title.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if (("com.zalratro.laguarmadaoffline.broadcast.STATE_CHANGED").equals(action)) {
				String state = intent.getStringExtra("com.zalratro.laguarmadaoffline.extra.STATE");
				intent.getIntExtra("com.zalratro.laguarmadaoffline.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlayerState constant and NullPointerException when the STATE extra is missing.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

				switch (playerState) {
					// A new track is being prepared: the title comes from the service, the pause
					// button is shown and position and time go back to zero before any
					// POSITION_CHANGED arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						// onStop clears seekBar, so it is looked up again here instead of the
						// reset being skipped.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Only a real track title is blanked; the no-track text stays. For
						// example, with statusText "Song A" the title becomes "", while with
						// statusText equal to R.string.no_track it is left as it is.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// While paused the current time blinks; Preparing, Stopped and Playing all
					// stop the blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				} // switch state

				// Rows are redrawn so their play-state markers follow the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if (("com.zalratro.laguarmadaoffline.broadcast.POSITION_CHANGED").equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0, so a broadcast without it puts the bar and
					// time back at 0:00.
					int position = intent.getIntExtra("com.zalratro.laguarmadaoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if (("com.zalratro.laguarmadaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zalratro.laguarmadaoffline.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string. A real text is replaced by ""
				// while the service is stopped and a title other than no-track is showing, so a
				// stopped player leaves a blank line rather than a new title.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
						(audioService.getState() == AudioService.PlayerState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (("com.zalratro.laguarmadaoffline.broadcast.TRACK_CHANGED").equals(action)) {
			} else if (("com.zalratro.laguarmadaoffline.broadcast.ERROR").equals(action)) {
				// A null message leaves the current title in place.
				String errorMessage = intent.getStringExtra("com.zalratro.laguarmadaoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	} // AudioServiceReceiver

	/**
	 * Handles the results of the load, expand and save requests sent to
	 * Audio531365_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (("com.zalratro.laguarmadaoffline.Audio531365.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
				// Worked out before playlist is replaced, so the comparison is against the list
				// shown before the load: true when the service has no playlist or holds this
				// screen's list.
				boolean startAutoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// Modes come from preferences and are written onto the loaded list, so the user's
				// current shuffle and repeat choices win over whatever the loaded list carried.
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio531365_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					// Callers set playlist first, so syncServicePlaylist receives the same object
					// it compares against.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The list is sent back to the manager to be saved, with the modes just
					// applied.
					savePlaylist();

					// Handing the list to the service with startTrack 0 happens only when the
					// service had no list or had this screen's list, so another screen's playback
					// is not replaced.
					if (startAutoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startTrack = 0;
					}
					updateSeekBar();

					// A service paused on this list before the load resumes the blinking time,
					// since updateSeekBar just stopped it.
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
				return;
			} else if (("com.zalratro.laguarmadaoffline.Audio531365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// When the manager reports that nothing was loaded, the list is built anew by
				// expanding the resource arrays.
				expandPlaylist();
				return;
			} else if (("com.zalratro.laguarmadaoffline.Audio531365.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
				boolean startAutoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio531365_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (startAutoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startTrack = 0;
					}
				}
				stopRefreshSpinner();
			} else if (("com.zalratro.laguarmadaoffline.Audio531365.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
			} else if (("com.zalratro.laguarmadaoffline.Audio531365.PlaylistManager.broadcast.ERROR").equals(action)) {
				// ERROR_EXPANDING is the only status that changes the screen, by stopping the
				// spinner that expandPlaylist started; saving and loading errors leave the screen
				// as it is.
				String statusString = intent.getStringExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	} // PlaylistManagerReceiver

	/**
	 * Null until the service connects and set back to null in onDestroy; every use checks for null
	 * first.
	 */
	private AudioService audioService;

	/**
	 * Connects this screen's playlist with the one the service already holds once binding
	 * succeeds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			// serviceBinding is left set here; onStop tests both flags, so either one leads to an
			// unbind.
			serviceBound = true;

			updateSeekBar();

				// If we were playing before, but we were paused, start blinking the time again.
			if ((audioService != null) && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Check the playlist.
			if (playlist != null) {
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					// A service with no list, or an empty one, takes this screen's list but is
					// told not to start playing on its own.
					if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startTrack = 0;
						audioService.setAutoStart(false);
					} else {
							// Only change the playlist if it is the same one so that
							// any differences in the playlist order are reflected in
							// the service.
						if (playlist.isSameAs(currentPlaylist)) {
							// Adopting the service's instance makes this screen and the service
							// share one Playlist object, so later index and shuffle changes on
							// either side are seen by both.
							playlist = currentPlaylist;
							audioService.startTrack = 0;
							audioService.setAutoStart(false);

							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(currentPlaylist);
							}
						}
					}

					// A track requested by the launching intent plays once, now that the service
					// exists; setting -1 stops it from playing again on a later connection.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingRefresh = false;
					} else if (pendingRefresh) {
						playTrack(0);
						pendingRefresh = false;
					}
				}
			}
			// Indicators are redrawn from the stored modes once the service is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Set once the cache service connects; CacheSyncTask and the context-menu actions test it for
	 * null and fall back to startService intents where there is one.
	 */
	private AudioCacheService cacheService;
	private AudioCacheApi audioCacheApi;
	/**
	 * Set to true as soon as the bind is requested in onStart, not on connection, so onStop
	 * unbinds a request that has not connected yet.
	 */
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * After binding, the cache service is given two file names and then a sync runs against the
	 * state those calls leave.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			cacheService.changeCurrent("audio_cache.dat");
			cacheService.mergeCache("Audio531365_cache.dat");

			// The first cache sync has to wait for this connection, because doInBackground does
			// nothing while cacheService is null.
			runCacheSyncTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheApi = null;
		}
	};

	/**
	 * Runs off the main thread and reads the activity's playlist and both services through the
	 * activity field; onPostExecute returns to the main thread to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio531365 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// Becomes true whenever a cache entry is changed, so onPostExecute redraws the list
			// only when something changed.
			boolean playlistDirty = false;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// Network state is read once per pass and used for every item.
				boolean inWifi = ConnectivityCheck.isWifi();
				boolean isOnline = ConnectivityCheck.isOnline();

				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared against
					// instead of the service's item, and no row gets a playing or paused state
					// from this pass.
					AudioItem currentItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int n = activity.playlist.size();
					// isCancelled is checked before each item, so a cancel from runCacheSyncTask
					// or onStop ends the loop between items.
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrentItem = item.matches(currentItem);

							if (activity.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.keepOffline) {
									// True only on Wi-Fi with a non-empty path whose resolved file
									// exists; in every other case the keep-offline flag is
									// cleared.
									boolean cachedFileExists = (inWifi && (activity.cacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0)) &&
										(new File(activity.cacheService.getCachedPath(cacheItem.path)).exists());
									if (!cachedFileExists) {
										activity.cacheService.setFlag(uri, false);
										playlistDirty = true;
									}
								} else {
									// An entry marked downloaded but not kept offline gets the
									// flag when its file is present and is reset to NONE when it
									// is not; either way the list is redrawn.
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean cachedFileExists = (inWifi && (activity.cacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0)) &&
											(new File(activity.cacheService.getCachedPath(cacheItem.path)).exists());
										if (cachedFileExists) {
											activity.cacheService.setFlag(uri, true);
										} else {
											activity.cacheService.setStatus(uri, CacheState.NONE);
										}

										playlistDirty = true;
									}
								}

								CacheState state = cacheItem.state;
								// Queued downloads start only while online and only for cacheable
								// tracks that are not live streams; offline they stay queued.
								if (isOnline && (state == CacheState.QUEUED)) {
									if (item.isCacheable() && !item.streamInfo.isLive()) {
										activity.cacheService.startDownload(item.url);
									}
								} else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
										// If this url isn't the one we're playing, then we might
										// have interrupted playback, e.g. a phone call.
									if (!isPlayingThisPlaylist || !isCurrentItem) {
										// An entry still marked as playing or streaming that the
										// service is not actually playing is marked stopped.
										activity.cacheService.setStatus(uri, CacheState.STOPPED);
										playlistDirty = true;
									}
								}
							}

							// Runs whether or not the item has a cache entry: the service's
							// current track of this list is marked streaming, playing or paused to
							// match the service.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheState.PLAYING);
									}
									playlistDirty = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheState.PAUSED);
									playlistDirty = true;
								}
							}
						}
					}
				} else {
					// Without a bound AudioService only the file checks run; queued downloads are
					// not started and no playing states are set.
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;

							if (activity.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.keepOffline) {
									boolean cachedFileExists = (inWifi && (activity.cacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0)) &&
										(new File(activity.cacheService.getCachedPath(cacheItem.path)).exists());
									if (!cachedFileExists) {
										activity.cacheService.setFlag(uri, false);
										playlistDirty = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean cachedFileExists = (inWifi && (activity.cacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0)) &&
										(new File(activity.cacheService.getCachedPath(cacheItem.path)).exists());
									if (cachedFileExists) {
										activity.cacheService.setFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheState.NONE);
									}

									playlistDirty = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}

			return new Boolean(playlistDirty);
		} // doInBackground

		@Override
		protected void onPostExecute(Object result) {
			// Called on the main thread; a cancelled pass never touches the adapter, so a replaced
			// or stopped pass cannot redraw stale state.
			Boolean playlistDirty = (Boolean)result;

			if (!isCancelled() && playlistDirty && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	} // CacheSyncTask

	/**
	 * The latest pass; runCacheSyncTask replaces it and onStop cancels it and clears it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Starts a new sync in place of one still running, so the latest cache state is the one the list
	 * shows.
	 */
	private void runCacheSyncTask() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// Must be set before execute, because doInBackground reads every field through activity.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	/**
	 * serviceBinding is true from bindService until onStop; serviceBound is true from
	 * onServiceConnected until onStop or a disconnect.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	/**
	 * -1 until onCreate looks up the app label id; used for the app name in share text.
	 */
	int appVariant = -1;

	/**
	 * Each run flips the current time between visible and hidden: starting from blinkVisible false
	 * it hides the time, and the next run shows it again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it is playing and stops rescheduling itself once it is
	 * not; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * ringtone action when it sees this code.
	 */
	private static final int REQUEST_CHOOSE_RINGTONE = 50;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private Playlist playlist;

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Each code is used both as the request code for the storage permission and as the selector in
	 * setAsTypeWithPermission for the RingtoneManager type to set.
	 */
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_ALARM = 3;

	/**
	 * Both stay -1 while no ringtone, notification or alarm action is waiting for a permission;
	 * they are set before asking and cleared after any answer.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Null before the menu is built or when the refresh action was removed; startProgressWhenReady
	 * remembers a spinner request made before the item existed.
	 */
	private android.view.MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * True only for an expandable playlist; decides in onCreateOptionsMenu whether the refresh
	 * action is kept.
	 */
	private boolean needRefreshAction;

	private int toolbarColor;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	private boolean blinkVisible = false;

	/**
	 * The last text passed to setTrackTitle; saved across recreation and compared with the
	 * no-track string to decide whether a title may be replaced.
	 */
	private String statusText;

	/**
	 * A single Toast is reused, so quick taps on the shuffle and repeat indicators replace the
	 * message instead of queueing several.
	 */
	private Toast toast = null;
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GET_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * The track-info fields fill the dialog in onPrepareDialog and are saved in
	 * onSaveInstanceState, so an open dialog is filled again after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose information is being fetched; it is non-null while the progress dialog waits
	 * and is saved so the fetch restarts after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled or the screen is
	 * destroyed.
	 */
	MetadataLoader pendingTask;
	/**
	 * The last live-stream address that gave no statistics; isNewBadHtml compares against it so
	 * that address is not fetched again right away.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a list that the playlist manager expands; decides
	 * between building directly and loading or expanding through the manager.
	 */
	private boolean playlistExpandable;

	private boolean pendingRefresh;

	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	private int displayRotation = -1;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Index from the launching intent to play once the service and list are ready; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Created with the activity on the main thread, so metadata callbacks post their dialog work
	 * back to the UI thread through it.
	 */
	private final Handler handler = new Handler();

	private boolean retainingConfig;

	/**
	 * Replaced by applyToolbarColors in onCreate when the toolbar theme resolves, and again when a
	 * toolbar swatch is ready.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio531365_activity_title);

		// The transport controls are inflated from a stub; NO_ID leaves the inflated view with the
		// id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView; it is used later without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appVariant == -1) {
			appVariant = AppInfo.getLabelId(this);
		}

		boolean startedWithAutoPlay = false;
		// A restored pendingItem means a track-info fetch was under way, which makes the playlist
		// load below use a maximum age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) {
				startedWithAutoPlay = true;
			}

			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

			// Restoring the title first lets updateSeekBar and the broadcasts see that a real
			// title was already shown.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was requested; any value from 0 up is played once the service
			// connects. A recreated screen has played it already.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;

		// While the manager is busy from an earlier instance, no new request is sent and the
		// result arrives through PlaylistManagerReceiver instead.
		if (!Audio531365_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio531365_track_types,
				R.array.Audio531365_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is used while a track-info dialog
				// is shown or being fetched.
				long maxAgeMs = (showingTrackInfo || startedWithAutoPlay ? 0L : 86400000L);
				loadPlaylist(maxAgeMs);
			} else {
				// A list that cannot be expanded is built straight from the four resource arrays
				// with the stored modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This key must match the one in expandPlaylist so that isSameAs treats both
				// builds as the same list.
				builder.key = "Audio531365/playlist_968359_781143_531365";
				builder = builder.fromResources(
					this,
					R.array.Audio531365_track_files,
					R.array.Audio531365_track_titles,
					R.array.Audio531365_track_descriptions,
					R.array.Audio531365_track_types);
				builder.buildMode = BuildMode.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Only a fresh start recomputes expandability; a recreated screen keeps the restored
			// value.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio531365_track_types,
					R.array.Audio531365_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still in progress gets its spinner back; if the menu is not built yet,
			// the request is kept until it is.
			if (Audio531365_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(
			this,
			((LinearLayout)findViewById(R.id.contentAdLayout)));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch colour, so the play controls take their colours from the toolbar
		// theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(
			this,
			((LinearLayout)findViewById(R.id.contentAdLayout)));
	}

	@Override
	protected void onDestroy() {
		// The metadata task is cancelled so its callback cannot open a dialog on a destroyed
		// screen.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		// The blinking time stops with the screen.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Sharing is shown as a toolbar action with its own icon when enabled, and removed from
		// the menu otherwise.
		if (shareActionEnabled) {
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

		// The refresh action exists only for expandable lists; a spinner requested before the menu
		// existed is started now that refreshItem is set.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio item that matches the stored shuffle mode: SEQUENTIAL checks "off", any
		// other mode checks "on".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int id = (getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				shuffleItem = shuffleMenu.findItem(id);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				// Repeat defaults to the off item, so OFF and any mode other than ONE_TRACK and
				// ALL_TRACKS check it.
				int id = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
				}
				repeatItem = repeatMenu.findItem(id);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
			// The share text is built from the service's current title and URL, for example the
			// listening-to string with the title followed by a space and the track URL; without a
			// service track it describes the list's current item, and with nothing at all it names
			// the app.
			case R.id.share: {
				String textToShare = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					// The no-track placeholder is never shared as a title.
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						textToShare = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasUrl()) {
						if (textToShare.length() > 0) {
							textToShare += " ";
						}
						textToShare += currentItem.url;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					textToShare = describeItem(playlist.getCurrentItem());
				}

				if (textToShare.length() == 0) {
					textToShare = getString(
						R.string.listening_to,
						AppInfo.getAppName(this, appVariant));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(shareIntent);

				consumed = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					// Stop is sent as an intent to the service class, so it goes through the
					// service's command handling rather than a direct method call.
					startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}

				// The shuffle items are not consumed here.

			case R.id.repeat_mode_off: {
				// Repeat items count as handled only when a playlist exists; otherwise they fall
				// through to the superclass.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}

			case R.id.shuffle_mode_off: {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			}

			// Refresh saves the list position first, then asks the manager to rebuild the list
			// from the resource arrays; it returns at once without reaching the superclass.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			default: {
				break;
			}
		}

		if (!consumed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch was found, so the controls bar keeps its background while the text
		// colours are still applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected boolean isParentReachable() {
		AndromoActivity.ParentChecker checker = parentChecker;
		String build = "material";

		return checker.isReachable(this, build);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Scroll position and player state are written on every pause so refreshPlaylistAdapter
		// can scroll back to them.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable lists are saved on every stop unless a save is already running in the
		// manager.
		if (playlistExpandable) {
			if (!Audio531365_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		// Cancelling here stops any background pass from touching the screen once it is no longer
		// visible.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Receivers and the service binding end here and are made again in onStart, so no
		// broadcast reaches a stopped screen. A bind not yet connected is ended as well.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these references makes the next update look them up again in the current
		// layout.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is written only when a fetch was under way; its presence on restore is what
		// triggers the fresh load in onCreate.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is saved and a restore reads 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackTitle);
		outState.putString(TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackArtist);
		outState.putString(TRACK_INFO_YEAR, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The stream type preference is read again each time the screen starts, so a change made
		// elsewhere takes effect here.
		streamType = PodcastPreferences.getStreamType(this);

		// Testing both flags keeps a bind that is still connecting from being requested a second
		// time.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.zalratro.laguarmadaoffline.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			cacheBound = true;
			Intent cacheIntent = new Intent("com.zalratro.laguarmadaoffline.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when onStop has cleared it, so each start
		// registers it exactly once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalratro.laguarmadaoffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zalratro.laguarmadaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zalratro.laguarmadaoffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zalratro.laguarmadaoffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zalratro.laguarmadaoffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalratro.laguarmadaoffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zalratro.laguarmadaoffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalratro.laguarmadaoffline.Audio531365.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalratro.laguarmadaoffline.Audio531365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalratro.laguarmadaoffline.Audio531365.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalratro.laguarmadaoffline.Audio531365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalratro.laguarmadaoffline.Audio531365.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// The cache receiver listens for status changes and for the cache being loaded; both
		// trigger a new cache sync.
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalratro.laguarmadaoffline.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.zalratro.laguarmadaoffline.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// Before the service connects this shows the no-track state; onServiceConnected calls it
		// again with the service in place.
		updateSeekBar();
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.zalratro.laguarmadaoffline.Audio531365.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio531365_PlaylistManager.class);

		// The manager is given a list carrying only the key, modes and owner, before expansion
		// fills it from the resource ids in the intent; the key must match the one onCreate uses
		// so isSameAs treats both as one list.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio531365/playlist_968359_781143_531365";
		builder.buildMode = BuildMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio531365_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio531365_track_files);
		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio531365_track_titles);
		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio531365_track_descriptions);
		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio531365_track_types);

		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", "Audio531365_playlist.json");
		// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// sends no save of its own.
		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpinner();
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only given the new list, so the RecyclerView keeps
		// its adapter and scroll state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio531365));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// A list that arrives after the cache connected has its rows' cache states checked now.
		runCacheSyncTask();
		{
			// listIndex comes from savePlaybackState, which writes to this activity's own
			// preferences, not to the file getPrefs opens.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int lastListIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(lastListIndex);
				}
			}
		}
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// The requested track plays when the service is active, or when it is paused on
				// another list; in every case the request is used up.
				if (audioService.isActive() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingRefresh = false;
			} else if (pendingRefresh) {
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	// Aligns the new playlist's current track with what the service is playing, then hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.ensureInitialized();
				// Both callers assign playlist before calling, so this compares the service's list
				// with the new one; when they are equal only the player state is copied.
				if (!oldPlaylist.isEqualTo(playlist)) {
					// A service playing a different list keeps it and gets nothing from this call.
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = oldPlaylist.getCurrentIndex();
					// When the old list's current index no longer points at the service's current
					// item, the item is searched for in the new list by item and then by URL. For
					// example, with the service playing URL U and U at index 5 of the new list,
					// the new current index becomes 5.
					if ((currentIndex == -1) || !AudioItem.isSameItem(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index not found, -1, leaves the new list's own current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's player state so saved state and row
				// markers match playback.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startTrack = 0;
		}
	}

	private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent(
			"com.zalratro.laguarmadaoffline.Audio531365.PlaylistManager.action.LOAD",
			null,
			this,
			Audio531365_PlaylistManager.class);

		// The manager reads the file named here and is told how old in milliseconds a saved list
		// may be; it answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", "Audio531365_playlist.json");
		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holding the shuffle and repeat modes, separate from the
		// activity-private preferences used for the list position.
		return getSharedPreferences("com.zalratro.laguarmadaoffline.AudioActivity", Context.MODE_PRIVATE);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; -1 when no row is fully visible, stored as 0.
			int lastListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastListIndex == -1) {
				lastListIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", lastListIndex);

					if (playlist != null) {
						// Player state and current index are stored with the list position for the
						// next start of this screen.
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	private Playlist.PlaylistMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		PlaylistMode shuffleMode_ = null;
		if (prefs != null) {
			// valueOf never returns null, so the fallbacks below apply only when getPrefs gives
			// null; a stored name that is not a constant throws IllegalArgumentException.
			shuffleMode_ = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (shuffleMode_ == null) {
			if (playlist != null) {
				shuffleMode_ = playlist.playlistMode;
			} else if (audioService != null) {
				shuffleMode_ = audioService.getPlaylistMode();
			} else {
				shuffleMode_ = PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode_;
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode repeatMode_ = null;
		if (prefs != null) {
			// Same rule as getShuffleMode: the default name is OFF, and the fallbacks only apply
			// without preferences.
			repeatMode_ = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode_ == null) {
			if (playlist != null) {
				repeatMode_ = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode_ = audioService.getRepeatMode();
			} else {
				repeatMode_ = RepeatMode.OFF;
			}
		}
		return repeatMode_;
	}

	private void savePlaylist() {
		Intent intent = new Intent(
			"com.zalratro.laguarmadaoffline.Audio531365.PlaylistManager.action.SAVE",
			null,
			this,
			Audio531365_PlaylistManager.class);

		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", "Audio531365_playlist.json");
		// The manager reads the list from its static current-playlist slot, so that slot is set
		// before the save intent is sent.
		Audio531365_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from being stopped, an expandable list is rebuilt if it was last expanded, or
		// reloaded with a one-day maximum age if it was last saved.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio531365_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The local list's current index moves even when there is no service, so the row
			// highlight follows the choice.
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		// Playing needs both a row at that index in the adapter and a service; without them only
		// the local index changes.
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startTrack = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalratro.laguarmadaoffline.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so the next setTrackTitle finds the title view again.
			trackTitleView = null;

			// An unbound service is bound with the same play intent, so onServiceConnected runs
			// the usual sync once it connects.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position, such as -1 for a row that is no longer in the adapter, is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each menu item uses its group id for the action and its item id for the playlist index;
		// onContextItemSelected reads them back the same way.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Group 6 opens the track-info dialog and is offered only when the row has an
				// item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Setting a ringtone is offered only on devices with a phone radio, as judged by
			// hasCellRadio.
			if (ringtoneEnabled && hasCellRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			// Pause, stop and reset act on the track the service holds from this list.
			if (isPlayingThisPlaylist() && playlist.isPlayableAt(position)) {
				if (audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (audioService.hasTrack()) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				menu.add(18, position, 0, R.string.audio_context_menu_reset);
			}
			// Downloads are offered for tracks that can be cached and are not live.
			if ((audioItem != null) && audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
				// State is NONE when the cache service is not bound or has no entry for the track,
				// which offers the download items.
				CacheState state = (((cacheService != null) && cacheService.hasEntry(audioItem.url)) ? cacheService.getCacheItem(audioItem.url).state : CacheState.NONE);
				if ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING)) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else if ((cacheService != null) && cacheService.isCached(audioItem.url)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound, a list exists and the service's list has the same
		// identity under isSameAs.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private void startRefreshSpinner() {
		if (refreshItem != null) {
			// A ProgressBar as the action view makes the refresh item spin; without the item yet,
			// the request is stored for onCreateOptionsMenu.
			refreshItem.setActionView(new ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	private void updateSeekBar() {
		// Looked up on every call, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service playing this list the bar is disabled and the controls, times,
			// title and rows are reset to the no-track state.
			if ((audioService == null) || !isPlayingThisPlaylist()) {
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
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The bar's range is the track duration, so positions from the service and
					// from POSITION_CHANGED map straight to progress values.
					seekBar.setMax(audioService.getDuration());

					// The service's title is applied only when there is no title view yet or the
					// current text is empty or no-track, so a title set by a broadcast is not
					// overwritten.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// The same variable now holds the duration; -1 shows 0:00 as the total.
					currentPosition = audioService.getDuration();
					if (currentPosition != -1) {
						setTotalTime(TimeFormatter.format(currentPosition));
					} else {
						setTotalTime("0:00");
					}

					// The once-a-second poller is started only while playing; it stops
					// rescheduling on its own when playback ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar_) {
					}

					// Only drags by the user seek, and only while the service still plays this
					// list; the time label follows the drag either way.
					public void onProgressChanged(SeekBar seekBar_, int progress, boolean fromTouch) {
						if (fromTouch) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					public void onStopTrackingTouch(SeekBar seekBar_) {
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// OFF is tinted with the accent colour, and ONE_TRACK and ALL_TRACKS with the primary
			// colour; ONE_TRACK also switches to the repeat-one icon.
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeAttributes.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateShuffleIndicator(PlaylistMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// SHUFFLE only changes the tint and keeps whatever icon is already set.
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The mode goes to the service, the local list, the indicator and the preferences file; a
	 * toast appears only for a non-empty message, which the menu path never passes.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.playlistMode = mode;

			// Switching to shuffle reorders the local list right away; switching back to
			// sequential only changes the mode field.
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playingPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (playingPlaylist != null) {
			playingPlaylist.playlistMode = mode;

			if (mode == PlaylistMode.SHUFFLE) {
				// The service's list is shuffled separately only when there is no local list or
				// sameTracksAs reports that it differs from the local one.
				if ((playlist == null ? true : !playingPlaylist.sameTracksAs(playlist))) {
					playingPlaylist.shuffle();
				}
			}
		}

			// Change the indicator.
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();

		if (id == R.id.play) {
			// Play hands this screen's list to the service and asks for its current index, or 0
			// without a list, so pressing play can take playback over from another screen.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startTrack = 0;
				Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
				intent.putExtra("com.zalratro.laguarmadaoffline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// With the service playing this list, previous and next go through the service;
			// otherwise they only move the local current index and redraw the rows.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.prevAction(), null, this, audioService.getClass());
				startService(intent);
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
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored
			// mode, not on the indicator's look.
			PlaylistMode shuffleMode = getShuffleMode();
			if (shuffleMode == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing is requested and the service holds this list;
		// in every other case the play button shows, so exactly one of the two is visible.
		boolean isPlayingThisPlaylist = (playing && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (!isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist index set in onCreateItemContextMenu; -1 marks an item
		// from elsewhere, which goes to the superclass.
		int playlistIndex = item.getItemId();
		if (playlistIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case 1: {
				if (ringtoneEnabled) {
					// On API 23 and later the system write-settings permission comes first; once
					// it is granted, setAsTypeWithPermission asks for storage.
					if (canWriteSettings()) {
						setAsTypeWithPermission(PERMISSIONS_REQUEST_RINGTONE, playlistIndex);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, playlistIndex);
					}
				}
				break;
			}

			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsTypeWithPermission(PERMISSIONS_REQUEST_NOTIFICATION, playlistIndex);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, playlistIndex);
					}
				}
				break;
			}

			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsTypeWithPermission(PERMISSIONS_REQUEST_ALARM, playlistIndex);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, playlistIndex);
					}
				}
				break;
			}

			case 4: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						// The shared text comes from describeItem, with the app-name message used
						// when the item has no title or source.
						AudioItem audioItem = playlist.getItem(playlistIndex);
						if (audioItem != null) {
							String textToShare = describeItem(audioItem);
							if (textToShare.length() == 0) {
								textToShare = getString(
									R.string.listening_to,
									AppInfo.getAppName(this, appVariant));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}

			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						audioItem.streamInfo.isLive();
						// Storing the item and showing the progress dialog starts the fetch,
						// because onPrepareDialog reads pendingItem.
						pendingItem = audioItem;
						showDialog(GET_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			}

			default: {
				switch (groupId) {
					case 12: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(playlistIndex);
							if (audioItem != null) {
								// Download only: the bound service is used when present, otherwise
								// a DOWNLOAD intent starts the cache service with autoplay off.
								if (audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
									if (cacheService != null) {
										cacheService.startDownload(audioItem.url);
									} else {
										Intent cacheIntent = new Intent("com.zalratro.laguarmadaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.zalratro.laguarmadaoffline.extra.FROM_URI", audioItem.url);
										cacheIntent.putExtra("com.zalratro.laguarmadaoffline.extra.AUTOPLAY", false);
										startService(cacheIntent);
									}
									return true;
								}
							}
						}
						return true;
					}

					case 13: {
						if ((playlist != null) && (cacheService != null)) {
							AudioItem audioItem = playlist.getItem(playlistIndex);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.url);
								return true;
							}
						}
						return true;
					}

					case 11: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(playlistIndex);
							if (audioItem != null) {
								if (audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
									// Separate ids from IdGenerator keep the play and load
									// PendingIntents from matching each other or earlier ones,
									// since PendingIntents with equal intents and request codes
									// are merged.
									int playIntentId = IdGenerator.next();
									Playlist pl = playlist;
									String title = audioItem.title;

									Intent playIntent = new Intent("com.zalratro.laguarmadaoffline.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.TRACK_INDEX", playlistIndex);
									playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYER_TYPE", 0);
									if (pl != null) {
										playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYLIST_ID", pl.id);
									}
									playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio531365_PlaylistManager.getActionPrefix());
									if ((title != null) && !title.isEmpty()) {
										playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.TITLE", title);
									}
									Intent loadIntent = Audio531365_PlaylistManager.createLoadIntent(this, "Audio531365_playlist.json");
									int requestId = IdGenerator.next();
									// The play intent carries a PendingIntent that reloads this
									// screen's playlist file, together with the playlist id and
									// the manager's action prefix.
									playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, requestId, loadIntent, 0));

									PendingIntent pendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
									if (pendingIntent != null) {
										if (cacheService != null) {
											// The download is given the play PendingIntent so
											// playback can start after the file arrives; on
											// success the case breaks out to the shared analytics
											// calls.
											cacheService.download(audioItem.url, false, true, pendingIntent);
										} else {
											Intent cacheIntent = new Intent("com.zalratro.laguarmadaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											cacheIntent.putExtra("com.zalratro.laguarmadaoffline.extra.FROM_URI", audioItem.url);
											cacheIntent.putExtra("com.zalratro.laguarmadaoffline.extra.AUTOPLAY", true);
											cacheIntent.putExtra("com.zalratro.laguarmadaoffline.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(cacheIntent);
										}
										break;
									}
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
							}
						}
						return true;
					}

					case 18: {
						if ((audioService != null) && (playlist != null)) {
							boolean handled = false;
							// Reset, stop and pause act only when the service holds this list and
							// the row is playable there.
							boolean isPlayingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(playlistIndex));
							if (isPlayingThisPlaylist) {
								audioService.startTrack = 0;
								audioService.setAutoStart(false);
								// Reset seeks the service to 0 and clears the saved cache progress
								// for the track's URL; without a matching service only the cache
								// progress is cleared.
								audioService.seekTo(0);

								if (cacheService != null) {
									cacheService.setProgress(playlist.getUrl(playlistIndex), 0);
								}
								handled = true;
							} else if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(playlistIndex), 0);
								handled = true;
							}
							if (handled) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								return true;
							}
						}
						return true;
					}

					case 17: {
						if ((audioService != null) && (playlist != null)) {
							boolean isPlayingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(playlistIndex));
							if (isPlayingThisPlaylist) {
								audioService.startTrack = 0;
								audioService.setAutoStart(false);

								Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
								startService(stopIntent);
								return true;
							}
						}
						return true;
					}

					case 16: {
						if ((audioService != null) && (playlist != null)) {
							boolean isPlayingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(playlistIndex));
							if (isPlayingThisPlaylist) {
								audioService.startTrack = 0;
								audioService.setAutoStart(false);

								Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
								return true;
							}
						}
						return true;
					}

					case 19: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(playlistIndex);
							if (audioItem != null) {
								if (cacheService != null) {
									// Delete uses the bound cache service, or sends a DELETE
									// intent to the cache service when it is not bound.
									cacheService.deleteCache(audioItem.url);
								} else {
									Intent cacheIntent = new Intent("com.zalratro.laguarmadaoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.zalratro.laguarmadaoffline.extra.FROM_URI", audioItem.url);
									startService(cacheIntent);
								}
								return true;
							}
						}
						return true;
					}

					case 14:
					case 15: {
						// Play from the menu follows the same path as tapping the row.
						playTrack(playlistIndex);
						break;
					}

					default: {
						return super.onContextItemSelected(item);
					}
				}

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
		}
		return true;
	}

	private static String getEventName() {
		// Always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getTypeName(int type) {
		// Maps a RingtoneManager type to its label; any other type throws
		// IllegalArgumentException.
		int id = R.string.ringtone;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(id);
	}

	private void setAsTypeWithPermission(int permissionCode, int playlistIndex) {
		// The pending pair is stored before asking, so the permission result and the dialog
		// answers can find which action and track were requested.
		pendingPermissionType = permissionCode;
		pendingTrackIndex = playlistIndex;

		int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, a confirm dialog explains the request first; OK
			// then asks with the stored type as request code, while Cancel or dismissal drops the
			// pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int answer) {
							switch (answer) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio531365.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE: {
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								}

								default: {
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// The answer arrives in onRequestPermissionsResult under the same code, which then
				// calls setAsType.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
			}
			return;
		}
		// With the permission already granted the action runs now and the pending pair is cleared.
		switch (permissionCode) {
			case PERMISSIONS_REQUEST_RINGTONE: {
				setAsType(playlistIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case PERMISSIONS_REQUEST_NOTIFICATION: {
				setAsType(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case PERMISSIONS_REQUEST_ALARM: {
				setAsType(playlistIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	private void setAsType(int playlistIndex, int type) {
		String state = Environment.getExternalStorageState();
		// External storage must be mounted; otherwise a toast naming the sound type is shown.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null);
				if (audioItem != null) {
					// Live streams cannot become a ringtone, notification or alarm sound, and
					// ringtones are refused on devices without a phone radio.
					if (audioItem.streamInfo.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					} else {
						if (!hasCellRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}

						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zalratro.laguarmadaoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.zalratro.laguarmadaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zalratro.laguarmadaoffline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons and tells them apart by the answer value.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE: {
				// A denial, or an empty result array from an interrupted request, does nothing;
				// the pending pair is cleared after every result.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case PERMISSIONS_REQUEST_NOTIFICATION: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PERMISSIONS_REQUEST_ALARM: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int answer) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}

			case GET_TRACK_INFO_DIALOG_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						// Cancelling while a fetch runs stops the task, drops the pending item and
						// discards the dialog so the next request builds a new one.
						public void onCancel(DialogInterface dialog) {
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(GET_TRACK_INFO_DIALOG_ID);
							}
						}
					});
				dialog = progressDialog;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				// Every section is shown only when its text is non-empty; otherwise its heading,
				// divider and text are hidden. A missing title shows the no-title string.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackArtist != null) && (trackArtist.length() > 0)) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackYear != null) && (trackYear.length() > 0)) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackDescription != null) && (trackDescription.length() > 0)) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting the scroll waits until the text is laid out, so the
								// saved offset applies to the full content.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case GET_TRACK_INFO_DIALOG_ID: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams fetch stream statistics unless the address is the last one that
					// gave none, in which case the dialog opens at once with empty metadata.
					if (item.streamInfo.isLive()) {
						if (isNewBadHtml(item.url)) {
							pendingItem = item;
							MetadataLoader.StreamInfoCallback listener = new MetadataLoader.StreamInfoCallback() {
								public void streamInfoReady(final TrackMetadata metadata) {
									// A null or empty result marks the address as bad, so the next
									// request for it skips the fetch.
									if ((metadata == null) || (metadata == TrackMetadata.empty())) {
										lastBadHtml = item.url;
									}

									showTrackInfo(item, metadata);
								}

								@Override
								public void onFailure(final String badHtml, int status) {
									// Only an address with no statistics page, or whose page holds no
									// statistics, is kept here; streamInfoReady, called next, marks any
									// address that gave no statistics.
									switch (status) {
									case ShoutcastInfoTask.NOT_STATISTICS:
									case ShoutcastInfoTask.NO_STATISTICS_PAGE:
										lastBadHtml = badHtml;
										break;
									default:
									}
								}
							}; // StreamInfoCallback

							ShoutcastInfoTask htmlFetchTask = new ShoutcastInfoTask(listener);
							pendingTask = htmlFetchTask;
							htmlFetchTask.execute(item.url);
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;
						MetadataListener listener = new MetadataListener() {
							// Called when the tag read finishes; the dialog work is posted to the
							// main thread through handler.
							public void onMetadata(final TrackInfo info) {
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(GET_TRACK_INFO_DIALOG_ID);
											// No tags at all means the file could not be read, which a toast
											// tells instead of the dialog.
											if (info == null) {
												Toast.makeText(Audio531365.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
												return;
											}
											stopBlinking();

											String trackTitleLocal = item.title;

											trackTitle = trackTitleLocal;
											trackArtist = info.artist;
											trackAlbum = info.album;
											trackYear = info.year;
											trackShoutcast = "";
											trackDescription = item.description;
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG_ID);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetFetchTask assetFetchTask = new AssetFetchTask(listener);
							pendingTask = assetFetchTask;
							try {
								String assetFilename = item.url;
								// A dialog restored while the list still loads uses the folder of this
								// screen's list.
								String folder = (playlist != null) ? playlist.folder : "Audio531365";
								String path = ((folder != null) && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename);

								AssetFileDescriptor afd = getAssets().openFd(path);
								assetFetchTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(GET_TRACK_INFO_DIALOG_ID);
											stopBlinking();
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
							}
						} else {
							// Tracks that are not assets are read from their URL by a
							// FileMetadataTask.
							FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
							pendingTask = fileMetadataTask;
							fileMetadataTask.execute(item.url);
						}
					}
				} else {
					// With no pending item, as when the dialog comes back without a fetch, the
					// progress dialog is closed.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(GET_TRACK_INFO_DIALOG_ID);
							}
						});
					}
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clearing the pending fields here marks the fetch as done, so onSaveInstanceState no
		// longer stores an item to fetch again.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG_ID);

					String shoutcastText = "";
					String title = item.title;

					// Stream metadata adds its title below the item title after two line
					// separators and builds five lines of status, listeners, peak, maximum and
					// bitrate.
					if ((metadata != null) && (metadata != TrackMetadata.empty())) {
						String sep = System.getProperty("line.separator");
						if (metadata.getTitle().length() > 0) {
							title += sep + sep + metadata.getTitle();
						}

						shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							sep +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
							sep +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
							sep +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) +
							sep +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					// Artist, album and year are cleared, since live-stream info has none of them
					// and stale values would otherwise show.
					trackTitle = title;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackShoutcast = shoutcastText;
					trackDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);

					isNewBadHtml(item.url);
				}
			});
		}
	}

	private boolean isNewBadHtml(String uri) {
		// True for any non-null address other than the last bad one; only one bad address is
		// remembered, so after B fails, A can be fetched again.
		boolean retval = ((uri != null) && !uri.equals(lastBadHtml));
		return retval;
	}

	private String describeItem(AudioItem item) {
		String itemText = "";
		if (item != null) {
			String itemTitle = item.title;
			String itemSource = item.url;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				itemText = itemTitle;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				// The brackets list whichever of artist, album and year are present, separated by
				// commas. For example, title "Intro", artist "Band" and year "2001" give "Intro
				// (Band, 2001)", followed by a space and the URL when the item has one.
				if (haveArtist || haveAlbum || haveYear) {
					itemText += " (";
					if (haveArtist) {
						itemText += artist;
						if (haveAlbum) {
							itemText += ", " + album;
						}
						if (haveYear) {
							itemText += ", " + year;
						}
					} else if (haveAlbum) {
						itemText += album;
						if (haveYear) {
							itemText += ", " + year;
						}
					} else if (haveYear) {
						itemText += year;
					}
					itemText += ")";
				}
				if (item.hasUrl()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += itemSource;
				}
			} else if ((itemSource != null) && (itemSource.length() > 0)) {
				itemText = itemSource;
			}
		}
		// With neither title nor source there is nothing to share, and the text is empty.
		String text = (itemText.length() > 0) ? getString(R.string.listening_to, itemText) : "";
		return text;
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so saved state and later no-track
		// checks see the latest text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		// The view is looked up once and cached until onDestroy; the blinker and stopBlinking use
		// the same reference.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void stopBlinking() {
		// Only once the time view has been found; its visibility is restored because the blinker
		// may have left it hidden.
		if ((blinker != null) && (timeCurrentView != null)) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// Writing system settings is a separate grant from API 23; earlier versions need nothing
		// beyond the manifest.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(int requestCode, int playlistIndex) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = playlistIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int answer) {
					switch (answer) {
						case DialogInterface.BUTTON_POSITIVE: {
							// Opens the system write-settings screen for this package;
							// onActivityResult picks up again under REQUEST_CHOOSE_RINGTONE.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.zalratro.laguarmadaoffline"));
							startActivityForResult(intent, REQUEST_CHOOSE_RINGTONE);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE: {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}

						default: {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private boolean hasCellRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A device with no TelephonyManager is treated as having a radio; otherwise any phone type
		// other than NONE counts.
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_CHOOSE_RINGTONE: {
				// The result code is ignored, and the permission is checked directly; if it was
				// granted, the pending action moves on to the storage-permission step.
				if (canWriteSettings()) {
					if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
						setAsTypeWithPermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void applyToolbarColors(int textColor) {
		// -1 takes the primary colour from the toolbar theme when it resolves; any other value is
		// used as the primary colour.
		if (textColor == -1) {
			int toolbarTheme = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = textColor;
		}
		// The accent starts as the primary colour and is replaced by the toolbar theme's colour
		// when the theme resolves.
		accentColor = primaryColor;
		int toolbarTheme = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeAttributes.getThemeColorOr(ThemeAttributes.getThemedContext(this, toolbarTheme), primaryColor);
		}

		// Play, pause, previous, next, the title and both times take the primary colour, while the
		// shuffle and repeat indicators take the accent colour until their update methods tint
		// them again.
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}
}
