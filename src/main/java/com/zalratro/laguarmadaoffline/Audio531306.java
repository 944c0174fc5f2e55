/*
 * An activity that lists a set of audio tracks, plays them through a bound playback service, and
 * mirrors that service's state in a seek bar, title, time labels, play/pause buttons and
 * shuffle/repeat indicators. The playlist is built straight from resource arrays, or, when those
 * tracks can be expanded, it is loaded, expanded and saved by a playlist manager service that
 * reports back through local broadcasts. onStart binds the playback and cache services and
 * registers four local receivers, and onStop unbinds and unregisters them, so broadcasts reach
 * this screen only between those two calls. A background CacheSyncTask brings each track's
 * download state in line with the cache service; it restarts on every cache broadcast, on cache
 * connection and on each new list. Track context menus pick an action by group id: ringtone-type
 * sounds (after the write-settings and storage permission steps), sharing, a track info dialog,
 * downloads, and play, pause, stop or reset.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list adapter; updateListAdapter passes this for each of those
 * roles.
 */
public class Audio531306 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.AdapterItemClickListener, AudioListAdapter.AdapterContextMenuListener {
	/**
	 * Dialog ids used with showDialog and removeDialog; onCreateDialog builds each dialog once and
	 * onPrepareDialog refills it on each show.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_GETTING_INFO = 3;
	/**
	 * Static, so every instance of this screen shares one checker; it is used only by
	 * isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * -1 means not resolved yet; onCreate fills it from AppInfo.getLabelId, and share texts use it
	 * to get the app name.
	 */
	int themeId = -1;
	protected RecyclerView trackList;
	protected LinearLayoutManager listLayoutManager;
	private Toast toast = null;
	/**
	 * True when the track resources can be expanded by the playlist manager. onCreate and
	 * onRestart then load or expand the list through that service instead of building it from
	 * resources, and the flag survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only while the options menu keeps its refresh item. showRefreshAction can run before the
	 * menu exists, so startProgressWhenReady records the request and onCreateOptionsMenu shows the
	 * spinner later.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private int swatchColor;
	/**
	 * Starting tint colours; applyThemeColors recomputes both from the toolbar theme in onCreate
	 * and whenever the toolbar colours are ready.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Auto-play requests. autoPlayTrack holds an index from the launching intent (-1 for none) and
	 * takes priority over autoPlayOnLoad, which plays track 0. Both are consumed by the service
	 * connection or by updateListAdapter, whichever finds both a list and a service first.
	 */
	private boolean autoPlayOnLoad;
	private int autoPlayTrack = -1;
	/**
	 * Set on service connection and cleared only in onDestroy, so it can still be non-null after
	 * onStop has unbound.
	 */
	private AudioService audioService;
	private boolean blinkVisible = false;
	/**
	 * serviceBound is set when the connection is made; bindRequested is set as soon as bindService
	 * is called. Together they keep onStart and playTrack from binding twice while a connection is
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * The gate for most control updates: true only when a service is known and its playlist
	 * isSameAs this screen's list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * Text last given to setTrackTitle. It is kept even when the view is missing, is compared with
	 * the no_track string to decide whether to overwrite the title, and is saved with the instance
	 * state.
	 */
	private String statusText;
	private SeekBar seekBar;
	/**
	 * Value from the last statistics failure that reported no usable page; a live item whose url
	 * equals it skips a new fetch. It is kept in the saved state.
	 */
	volatile String lastBadHtml;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set true when the framework asks for a non-configuration instance and false again on every
	 * pause.
	 */
	private boolean retainingInstance;
	/**
	 * Each flag enables one context menu entry or the share action button; all start true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;
	/**
	 * Created with the activity, so posted work runs on the UI thread; the fetch callbacks use it
	 * to update dialogs.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Whether the options menu keeps its refresh item. It is true only for an expandable list and
	 * is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Content of the track info dialog. showTrackInfo and showFileInfo fill these fields,
	 * onPrepareDialog copies them into the views, and onSaveInstanceState keeps them so a
	 * recreated screen can show the same dialog.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null from the menu tap until the fetch ends or
	 * is cancelled, and it is saved under "GettingTrackInfo" so a recreated screen restarts the
	 * fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataLoader trackInfoTask;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;
	private AudioCacheService cacheService;
	/**
	 * Set as soon as the cache bind is requested in onStart, not only on connection, so a repeated
	 * onStart does not bind again. It is cleared on unbind and on disconnect.
	 */
	private boolean cacheBound;
	/**
	 * Only one sync task runs at a time; startCacheSync cancels the old one and onStop cancels the
	 * current one.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingSession;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a LocalBinder whose serviceRef yields the service; get() can return
			// null, which is why the calls below check audioService again.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
			// Controls are refreshed first because until now no service was known and the seek bar
			// was disabled.
			updateControls();
			// A service already paused on this list resumes the blinking time label, as the Paused
			// broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, gets this screen's list without
				// auto-start. A service already on the same list is adopted as is, so the screen,
				// the adapter and the service share one instance with its current index and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startTrack = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startTrack = 0;
					audioService.setAutoStart(false);
					final AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// The intent's track index wins over autoPlayOnLoad. Both are cleared once used,
				// so a reconnection after onStart does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}
			// Indicators are drawn from the stored settings, which can have changed while the
			// service was unbound.
			updateShuffleIndicator(getShuffleModeSetting());
			updateRepeatIndicator(getRepeatModeSetting());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag drops; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service is pointed at the shared cache file and this screen's own cache
			// file is merged in before the first sync, so the states it reads include this list's
			// entries.
			cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.changeCurrent("audio_cache.dat");
			cacheService.mergeCache("Audio531306_cache.dat");
			startCacheSync();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingSession = null;
		}
	};
	// Toggles the current time label on and off while playback is paused
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ?
						View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second while it plays. The runnable reschedules itself on the seek
	 * bar and stops once isPlaying is false. A position of -1 (none known) is written to the bar
	 * as -1 and shown as "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	/**
	 * An rgb of -1 means no swatch colour, and the control strip keeps its background. The title
	 * colour is still applied, and applyThemeColors treats -1 there as "resolve from theme".
	 */
	@Override
	protected void onToolbarSwatchReady(final int rgb, final int titleColor) {
		if (rgb != -1) {
			swatchColor = rgb;
			final LinearLayout controls =(LinearLayout)findViewById(
					R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(titleColor);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Moves the list's cursor to n and sends a play intent carrying n to the service. Nothing is
	 * sent unless the adapter has an item at n and a service is known. titleView is cleared so
	 * that the next updateControls rewrites the title. If the service is not bound yet, the same
	 * intent is used to bind, and the connection callback then refreshes the controls.
	 */
	private void playTrack(final int n) {
		if (playlist != null) {
			playlist.setCurrentIndex(n);
		}
		final AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(n) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startTrack = 0;
				audioService.setAutoStart(false);
				final Intent service = new Intent(audioService.playAction(),
						null, this, audioService.getClass());
				service.putExtra("com.zalratro.laguarmadaoffline.extra.TRACK_INDEX", n);
				startService(service);
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}
	/**
	 * Builds an empty automatic playlist with the current shuffle and repeat settings and leaves
	 * it in the manager's static slot. It then asks the manager to fill it from the four resource
	 * arrays and save it to the JSON file afterwards. The result comes back as a PLAYLIST_EXPANDED
	 * or ERROR broadcast, and the refresh spinner stays on until then.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.zalratro.laguarmadaoffline.Audio531306.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio531306_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio531306/playlist_968359_781143_531306";
		builder.buildMode = Playlist.BuildMode.AUTOMATIC;
		builder.playlistMode = getShuffleModeSetting();
		builder.repeatMode = getRepeatModeSetting();
		builder.ownerClass = getClass().getName();
		final Playlist expandedPlaylist = builder.build();
		Audio531306_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio531306_track_files);
		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio531306_track_titles);
		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio531306_track_descriptions);
		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio531306_track_types);
		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", "Audio531306_playlist.json");
		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	/**
	 * The seek bar is looked up again on each call because onStop drops it; without it (layout not
	 * ready) nothing is updated.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// The seek bar's range is the track's duration, and its progress is the same
				// position unit the service reports, so setProgress and seekTo need no conversion.
				seekBar.setMax(audioService.getDuration());
				// The title is overwritten only when the view was dropped or the current text is
				// absent or is the no-track text, so an error message or stream text already shown
				// is kept.
				if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTrackTitle());
				}
				final int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				final int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				// Polling starts only while playing; the Playing broadcast calls updateControls
				// again to restart it after a pause.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A new listener replaces the old one on each update. User drags always move the time
			// label, but they seek only while the service plays this screen's list.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			final RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Checks run in order: external storage must be mounted, a list must exist, the index must be
	 * valid, the track must not be a live stream, and a ringtone needs a phone radio. Each failure
	 * shows its own toast. When all pass, SetRingtoneService does the work and reports back by
	 * broadcast.
	 */
	private void setAsSound(final int trackNum, final int soundType) {
		final String sdCardStatus = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdCardStatus)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			final AudioItem item = playlist.isValidIndex(trackNum) ?
					playlist.getItem(trackNum) : null;
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			} else if (item.streamInfo.isLive()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
			} else {
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.zalratro.laguarmadaoffline.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.zalratro.laguarmadaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.zalratro.laguarmadaoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			}
		}
	}
	/**
	 * Only the three RingtoneManager types are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
	}
	/**
	 * A pending sound request: the action type (1 to 3) and track index, with -1 for none. They
	 * must outlive the permission dialog and the system settings screen, so they are fields
	 * instead of parameters.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestTrack = -1;
	/**
	 * The request code is the action type, as requestStoragePermission passes it. An empty
	 * grantResults array (the request was interrupted) counts as denied. The pending request is
	 * cleared in every case, including codes handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
												 final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}
	// requestType: 1 = ringtone, 2 = notification sound, 3 = alarm sound
	private void requestStoragePermission(final int requestType, final int trackNum) {
		// The request is stored before anything else because the rationale dialog and the system
		// permission prompt finish asynchronously. When the permission is already held, the sound
		// is set at once and the request is cleared here.
		permissionRequestType = requestType;
		permissionRequestTrack = trackNum;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										permissionRequestType = -1;
										permissionRequestTrack = -1;
										break;
									}
									case DialogInterface.BUTTON_POSITIVE: {
										// The type is read from the field, not the parameter,
										// because the click comes later; the request code again
										// equals the type, so onRequestPermissionsResult can map
										// it back.
										ActivityCompat.requestPermissions(Audio531306.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestType);
										break;
									}
									default: {
										permissionRequestType = -1;
										permissionRequestTrack = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								permissionRequestType = -1;
								permissionRequestTrack = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType);
			}
		} else {
			switch (requestType) {
				case 1: {
					setAsSound(trackNum, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(trackNum, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(trackNum, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestType = -1;
			permissionRequestTrack = -1;
		}
	}
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back-press and touch outside.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Creates the adapter on first use and afterwards hands it the current list, so the rows
	 * always reflect this screen's playlist object.
	 */
	private void updateListAdapter() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio531306));
		} else {
			final AudioListAdapter adapter =
					(AudioListAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// A list that arrives after the cache service has connected gets its download states
		// brought in line here; one that arrives before gets them when the cache connects.
		if (cacheService != null) {
			startCacheSync();
		}
		// Restores the scroll position that savePlaybackState wrote to this activity's own
		// preferences.
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			final int offset = settings.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(offset);
			}
		}
		// Auto-play runs only when the service reports active, or when it is paused on another
		// list; a service paused on this same list keeps its position instead of restarting. An
		// index request is consumed either way. Without any request the method returns before
		// clearing autoPlayOnLoad, which is already false in that case.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isSameList = playlist.isSameAs(
						audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() &&
						!isSameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnLoad) {
					return;
				}
				final boolean isSameList = playlist.isSameAs(
						audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() &&
						!isSameList)) {
					playTrack(0);
				}
			}
			autoPlayOnLoad = false;
		}
	}
	/**
	 * Shuffle and repeat settings live in this named preference file, separate from
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zalratro.laguarmadaoffline.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * With preferences present, the stored name decides and SEQUENTIAL is the default;
	 * Enum.valueOf throws if a stored name matches no constant. The fallback chain (list, then
	 * service, then SEQUENTIAL) is used only when no preferences object is returned.
	 */
	private Playlist.PlaylistMode getShuffleModeSetting() {
		final SharedPreferences settings = getPrefs();
		Playlist.PlaylistMode mode = settings != null ? Playlist.PlaylistMode.valueOf(
				settings.getString("PLAYLIST_MODE",
						Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * Same scheme as the shuffle setting, with OFF as the default and as the last fallback.
	 */
	private Playlist.RepeatMode getRepeatModeSetting() {
		final SharedPreferences settings = getPrefs();
		Playlist.RepeatMode mode = settings != null ? Playlist.RepeatMode.valueOf(
				settings.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	/**
	 * Shuffling the local list and then the service's list could mix the same tracks twice; the
	 * service list is skipped when it has the same tracks as the local one. The new mode is stored
	 * with commit, which writes synchronously. A toast appears only for a non-empty message, and
	 * the menu entries pass null.
	 */
	private void setPlaylistMode(final Playlist.PlaylistMode mode, final String message) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();   // Mix up the playlist
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				boolean needShuffle = true;
				if (playlist != null && servicePlaylist.sameTracksAs(playlist)) {
					needShuffle = false;
				}
				if (needShuffle) {
					servicePlaylist.shuffle();   // Mix up the playlist
				}
			}
		}
		updateShuffleIndicator(mode);
		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * The mode goes to the service first, then to the local list, so both agree before the
	 * indicator and the stored setting change.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Stores the first fully visible row as the list position, with -1 (no row fully visible)
	 * stored as 0. With a list, it also stores the player state name and the current track index.
	 * getPreferences(0) is the same private file that updateListAdapter reads.
	 */
	private void savePlaybackState() {
		if (listLayoutManager == null) {
			return;
		}
		int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		final SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	/**
	 * ALL_TRACKS and ONE_TRACK are tinted with the active colour and OFF with the inactive one.
	 * ALL_TRACKS first sets a primary-colour filter, and the second setColorFilter call replaces
	 * it.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = inactiveColor;
			switch (mode) {
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttributes.getAttrColor(this,
							R.attr.colorPrimary));
					color = activeColor;
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	/**
	 * SHUFFLE only changes the tint and keeps whatever image the button already has.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = inactiveColor;
			switch (mode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					color = activeColor;
					button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	/**
	 * Null never counts as new; any other url counts as new unless it equals the last failure
	 * value.
	 */
	private boolean isNewBadHtml(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	/**
	 * Callbacks can arrive from the fetch task, so the dialog work is posted to the UI handler.
	 * The fetch fields are cleared first so a rotation after this point does not restart the
	 * fetch.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DLG_GETTING_INFO);
					String trackType = "";
					String description = "";
					// Null, or the object TrackMetadata.empty() returns (compared by reference),
					// shows only the item's title and no statistics section.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackType = "";
					} else {
						String eol = System.getProperty("line.separator");
						// A non-empty stream title is added under the item title after a blank
						// line: item "Radio" with stream title "Song" gives "Radio", an empty
						// line, then "Song".
						boolean haveNowPlaying = metadata.getTitle().length() > 0;
						trackInfoTitle = haveNowPlaying ? item.title + eol + eol +
								metadata.getTitle() : item.title;
						// The statistics text has five lines joined by the system line separator:
						// online status, current and unique listeners, peak, maximum and bitrate.
						description += getString(metadata.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						description += eol;
						description += getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						description += eol;
						description += getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
						description += eol;
						description += getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
						description += eol;
						description += getString(R.string.metadata_bitrate,
								metadata.bitrate);
						trackType = description;
					}
					trackInfoShoutcast = trackType;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					// Called after the dialog is shown; its result is not used.
					isNewBadHtml(item.url);
				}
			});
		}
	}
	/**
	 * Shows the track info dialog for a file: its title and description, and the artist, album and
	 * year from its tags; without tags (nothing could be read) only the title and description.
	 */
	private void showFileInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// The progress dialog is removed, not just dismissed, so the next request builds a fresh
		// one.
		removeDialog(DLG_GETTING_INFO);
		stopBlink();
		trackInfoTitle = item.title;
		if (info != null) {
			trackInfoArtist = info.artist;
			trackInfoAlbum = info.album;
			trackInfoYear = info.year;
		} else {
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
		}
		trackInfoShoutcast = "";
		trackInfoDescription = item.description;
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(DLG_TRACK_INFO);
	}
	/**
	 * Dismisses the progress dialog and tells the user that the track info could not be had.
	 */
	private void showTrackInfoFailed() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		removeDialog(DLG_GETTING_INFO);
		Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	/**
	 * The service's playing state counts only for this screen's list. Exactly one of play and
	 * pause is visible when both views exist, and the views are looked up lazily because this can
	 * run before onCreate has found them.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * One Toast is reused so rapid taps replace its text instead of queueing several toasts.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	/**
	 * Leaves the label visible so a stop never freezes it in its hidden half of the blink; it does
	 * nothing until the view has been looked up.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The write-settings grant exists from API 23 (M) on; earlier versions always report true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	/**
	 * After the user confirms, the system's write-settings screen opens for this package with
	 * request code 50. onActivityResult then continues with the storage permission using the
	 * stored type and track.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackNum) {
		permissionRequestType = requestType;
		permissionRequestTrack = trackNum;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestType = -1;
								permissionRequestTrack = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								final Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zalratro.laguarmadaoffline"));
								startActivityForResult(intent, 50);
								break;
							}
							default: {
								permissionRequestType = -1;
								permissionRequestTrack = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						permissionRequestType = -1;
						permissionRequestTrack = -1;
					}
				});
	}
	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
	 * hides and blocks the ringtone option.
	 */
	private boolean hasTelephony() {
		final TelephonyManager mgr =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Swaps the refresh item's icon for a progress bar. Without a menu item yet, the wish is kept
	 * in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	/**
	 * Clears the spinner and any pending request for one, so a later menu build does not show it
	 * again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * Code 50 is the write-settings screen. The grant is checked again because the user may have
	 * left it unchanged; only with a stored request does the storage permission step follow.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionRequestTrack != -1) {
					requestStoragePermission(permissionRequestType,
							permissionRequestTrack);
				}
			} else {
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int viewId = view.getId();
		if (viewId == R.id.play) {
			// Play hands this list to the service and starts at the list's current index (0
			// without a list). PLAYER_TYPE 0 matches the value onStart binds with.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startTrack = 0;
				final Intent intent = new Intent(audioService.playAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.zalratro.laguarmadaoffline.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYER_TYPE", 0);
				startService(intent);
				final String eventName = getAnalyticsEventName();
				final String activityTitle = getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.pauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.stopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.next) {
			// While the service plays this list, next and previous go to the service. Otherwise
			// they only move the local list's cursor and redraw, so the highlighted row changes
			// without playback.
			if (isPlayingCurrentPlaylist()) {
				final Intent service = new Intent(audioService.nextAction(),
						null, this, audioService.getClass());
				startService(service);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				final Intent service = new Intent(audioService.prevAction(),
						null, this, audioService.getClass());
				startService(service);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button cycles
			// OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step shows a toast.
			final Playlist.PlaylistMode mode = getShuffleModeSetting();
			if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			final Playlist.RepeatMode mode = getRepeatModeSetting();
			switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,
				menu);

		// The share item is always shown as an action with its own icon, or removed entirely when
		// sharing is off.
		if (shareButtonEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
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
		// The refresh item is kept only for expandable lists; a spinner request made before the
		// menu existed is honoured here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// This entry always answers with the no-current-track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved before expanding, so updateListAdapter can scroll
				// back to it when the new list arrives.
				savePlaybackState();
				expandPlaylist();
				final String eventName = getAnalyticsEventName();
				final String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Repeat entries count as handled only with a list; without one they fall through to
			// the base class.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.share: {
				String text = "";
				// A track in the service gives the listening-to text with its title, then a space
				// and the url if it has one; title "Song" with url "u" gives the formatted title
				// followed by " u". Without a service track, the list's current item is described,
				// and an empty result falls back to the app name.
				if (audioService != null && audioService.hasTrack()) {
					final String nowPlaying = audioService.getTrackTitle();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildTrackDescription(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							AppInfo.getAppName(this, themeId));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			// Shuffle entries change the mode but leave handled false, so the base class also
			// receives the item.
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.stopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	/**
	 * The framework keeps each created dialog until removeDialog. The info layout is inflated once
	 * and kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its views.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case DLG_TRACK_INFO: {
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(final DialogInterface dialog,
										final int id) {
									showingTrackInfo = false;
								}
							}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			}
			case DLG_GETTING_INFO: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and forgets the item, so nothing
				// pops up later; without a task it only closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DLG_GETTING_INFO);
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
	/**
	 * The banner is placed again once the delayed ad load finishes.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, layout);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void onDestroy() {
		// The fetch is cancelled so its callback cannot post dialogs to a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		// The blinking time stops with the screen.
		stopBlink();
		super.onDestroy();
	}
	/**
	 * Preparing the progress dialog is what starts the fetch, so a dialog restored after
	 * recreation restarts it on its own. Live streams use the statistics task, unless their url
	 * matches the last failure, which shows empty info at once. Asset tracks read tags through an
	 * AssetFetchTask, and any other track through a FileMetadataTask.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View view;
		View lineView;
		switch (id) {
		case DLG_GETTING_INFO: {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.streamInfo.isLive()) {
					if (isNewBadHtml(item.url)) {
						pendingTrackInfoItem = item;
						final MetadataLoader.StreamInfoCallback listener =
								new MetadataLoader.StreamInfoCallback() {
							@Override
							public final void streamInfoReady(
									final TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
							@Override
							public final void onFailure(final String html, final int code) {
								// Only these two failure codes are remembered; a later request for
								// an item whose url equals the stored value then skips the fetch.
								if (code == ShoutcastInfoTask.NOT_STATISTICS ||
										code == ShoutcastInfoTask.NO_STATISTICS_PAGE) {
									lastBadHtml = html;
								}
							}
						};
						final ShoutcastInfoTask htmlTask =
								new ShoutcastInfoTask(listener);
						trackInfoTask = htmlTask;
						htmlTask.execute(item.url);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
					
				} else {
					pendingTrackInfoItem = item;
					final MetadataListener listener = new MetadataListener() {
						@Override
						public final void onMetadata(final TrackInfo info) {
							// null means the file could not be read.
							if (info != null) {
								showFileInfo(item, info);
							} else {
								showTrackInfoFailed();
							}
						}
					};
					if (item.isAsset()) {
						final AssetFetchTask assetTask =
								new AssetFetchTask(listener);
						trackInfoTask = assetTask;
						try {
							String url = item.url;
							// For asset tracks the playlist folder, when set, is prefixed: folder
							// "music" and url "a.mp3" open "music/a.mp3". A dialog restored while the
							// list still loads uses the folder of this screen's list.
							final String folder = (playlist != null) ? playlist.folder : "Audio531306";
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							final AssetFileDescriptor afd =
									getAssets().openFd(url);
							assetTask.execute(afd);
						} catch (final IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										showFileInfo(item, null);
									}
								});
							}
						}
					} else {
						final FileMetadataTask fileTask =
								new FileMetadataTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(item.url);
					}
				}
			} else if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DLG_GETTING_INFO);
					}
				});
			}
			break;
		}
		case DLG_TRACK_INFO: {
			// Fills the dialog only while it is meant to be showing. Artist, album, year,
			// statistics and description each hide their heading, divider line and text when empty
			// or null. A missing title shows the track_has_no_title text.
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView)trackInfoView.
						findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				view = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.
						findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.
						findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.
						findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.
						findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.
						findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.
								findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// trackInfoScrollY is 0 for a new dialog and the saved offset after
							// recreation.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		}
	}
	/**
	 * The view is cached; onStop and playTrack clear it so it is found again after layout changes.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	/**
	 * Both time labels are looked up lazily and cached, so these setters work before the controls
	 * are first refreshed.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Marks the checked shuffle and repeat submenu entries from the stored settings each time
		// the menu opens.
		final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			final SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.PlaylistMode mode = getShuffleModeSetting();
				final MenuItem item = subMenu.findItem(
						mode == Playlist.PlaylistMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			final SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode mode = getRepeatModeSetting();
				int menuId = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS: {
						menuId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						menuId = R.id.repeat_mode_single;
						break;
					}
					default: {  // OFF
						menuId = R.id.repeat_mode_off;
						break;
					}
				}
				final MenuItem item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Context items carry the track index as the item id and the action as the group id,
		// matching the menu.add calls in onCreateItemContextMenu.
		int index = item.getItemId();
		// An item id of -1 carries no track index, so the base class handles it.
		if (index == -1) {
			return super.onContextItemSelected(item);
		} else {
			int groupId = item.getGroupId();
			Intent intent;
			intent = null;
			switch (groupId) {
				case 1: {
					// Each sound type first needs write-settings access and then storage
					// permission. For example, on API 23 without write access: settings dialog,
					// then code 50 in onActivityResult, then the storage prompt with code 1, then
					// setAsSound with TYPE_RINGTONE.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
						return true;
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
						return true;
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
						return true;
					}
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
						if (playlist != null) {
							final AudioItem trackItem = playlist.getItem(index);
							if (trackItem != null) {
								String description = buildTrackDescription(trackItem);
								// An empty description falls back to the listening-to text with
								// the app name.
								if (description.length() == 0) {
									description = getString(R.string.listening_to,
											AppInfo.getAppName(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				}
				// Track info: the item is stored and the progress dialog is shown; onPrepareDialog
				// picks it up and starts the fetch.
				case 6: {
					final AudioItem trackItem = playlist != null ?
							playlist.getItem(index) : null;
					if (trackItem != null) {
						final boolean isShoutcast =
								trackItem.streamInfo.isLive();
						pendingTrackInfoItem = trackItem;
						showDialog(DLG_GETTING_INFO);
					}
					return true;
				}
				// Download and play, only for cacheable tracks that are not live. The play intent
				// carries the index, the playlist id and prefix, the title, and a PendingIntent
				// that reloads the playlist file. It is then wrapped in a PendingIntent that the
				// cache service fires when the download ends. IdGenerator gives each PendingIntent
				// its own request code, so it does not replace an earlier one.
				case 11: {
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.streamInfo.isLive()) {
							final int requestId = IdGenerator.next();
							final String title = trackItem.title;
							final Intent playIntent = new Intent("com.zalratro.laguarmadaoffline.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYLIST_MANAGER_PREFIX",
									Audio531306_PlaylistManager.getPackagePrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.TITLE", title);
							}
							final Intent loadIntent = Audio531306_PlaylistManager.createLoadIntent(this,
									"Audio531306_playlist.json");
							playIntent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							final PendingIntent pendingIntent =
									PendingIntent.getService(this, requestId,
											playIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes as a DOWNLOAD intent with AUTOPLAY set.
								if (cacheService != null) {
									cacheService.download(trackItem.url, false,
											true, pendingIntent);
								} else {
									final Intent service = new Intent(
											"com.zalratro.laguarmadaoffline.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									service.putExtra("com.zalratro.laguarmadaoffline.extra.FROM_URI", trackItem.url);
									service.putExtra("com.zalratro.laguarmadaoffline.extra.AUTOPLAY", true);
									service.putExtra("com.zalratro.laguarmadaoffline.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(service);
								}
								final String eventName = getAnalyticsEventName();
								final String activityTitle = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
							return true;
						}
					}
					break;
				}
				// Download only: the same checks and fallback as above, with AUTOPLAY false and no
				// play intent.
				case 12: {
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.streamInfo.isLive()) {
							if (cacheService != null) {
								cacheService.startDownload(trackItem.url);
							} else {
								final Intent service = new Intent(
										"com.zalratro.laguarmadaoffline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.zalratro.laguarmadaoffline.extra.FROM_URI", trackItem.url);
								service.putExtra("com.zalratro.laguarmadaoffline.extra.AUTOPLAY", false);
								startService(service);
							}
							return true;
						}
					}
					break;
				}
				// Cancelling needs a bound cache service; without one the case breaks, and the
				// method still returns true.
				case 13: {
					if (playlist != null && cacheService != null) {
						final AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.url);
							return true;
						}
					}
					break;
				}
				// Both play ids go through playTrack, which checks the index against the adapter.
				case 14:
				case 15: {
					playTrack(index);
					final String eventName = getAnalyticsEventName();
					final String activityTitle = getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the service holds this list and the index is
				// playable there; auto-start is turned off first.
				case 16: {
					if (audioService != null && playlist != null) {
						final boolean isCurrent = playlist.isSameAs(
								audioService.getPlaylist()) && playlist.isPlayableAt(index);
						if (isCurrent) {
							audioService.startTrack = 0;
							audioService.setAutoStart(false);
							final Intent service = new Intent(audioService.pauseAction(),
									null, this, audioService.getClass());
							startService(service);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						final boolean isCurrent = playlist.isSameAs(
								audioService.getPlaylist()) && playlist.isPlayableAt(index);
						if (isCurrent) {
							audioService.startTrack = 0;
							audioService.setAutoStart(false);
							final Intent service = new Intent(audioService.stopAction(),
									null, this, audioService.getClass());
							startService(service);
						}
					}
					break;
				}
				// Reset seeks the service to 0 when the track is current and clears the stored
				// cache progress for its url. A track that is not current only loses its cache
				// progress. The list is redrawn when either happened.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean changed = false;
						final boolean isCurrent = playlist.isSameAs(
								audioService.getPlaylist()) && playlist.isPlayableAt(index);
						if (isCurrent) {
							audioService.startTrack = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(index), 0);
							changed = true;
						}
						if (changed) {
							final RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deleting a download goes to the bound service, or else as a DELETE intent.
				case 19: {
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							if (cacheService != null) {
								cacheService.deleteCache(trackItem.url);
							} else {
								final Intent service = new Intent(
										"com.zalratro.laguarmadaoffline.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.zalratro.laguarmadaoffline.extra.FROM_URI", trackItem.url);
								startService(service);
							}
							return true;
						}
					}
					break;
				}
				// These ids and any unknown group fall to the base class.
				case 5:
				case 7:
				case 8:
				case 9:
				case 10:
				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
	}
	/**
	 * Coming back to an expandable list re-runs the manager step its status calls for: EXPANDED
	 * expands again, and SAVED reloads the file with a maximum age of 1000*60*60*24 = 86,400,000
	 * ms, one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status =
					Audio531306_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The keys written here must match those onCreate reads, including "LastBad7Html" as it
		// stands. The scroll offset is stored only while the info dialog is showing; otherwise
		// onCreate defaults it to 0.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Bindings and receivers are made only when absent, so a repeated onStart without onStop
		// does nothing twice. updateControls runs last so the controls reflect whatever is known
		// before any connection arrives.
		playerType = PodcastPreferences.getStreamType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent("com.zalratro.laguarmadaoffline.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.zalratro.laguarmadaoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound is set here, before the connection exists, so only one bind is made per
		// start.
		if (!cacheBound) {
			cacheBound = true;
			final Intent intent = new Intent("com.zalratro.laguarmadaoffline.AudioCache.action.START",
					null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.zalratro.laguarmadaoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.zalratro.laguarmadaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalratro.laguarmadaoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalratro.laguarmadaoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalratro.laguarmadaoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.zalratro.laguarmadaoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalratro.laguarmadaoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.zalratro.laguarmadaoffline.Audio531306.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalratro.laguarmadaoffline.Audio531306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalratro.laguarmadaoffline.Audio531306.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalratro.laguarmadaoffline.Audio531306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalratro.laguarmadaoffline.Audio531306.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.zalratro.laguarmadaoffline.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zalratro.laguarmadaoffline.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			// Status changes and cache loads both trigger a fresh sync through
			// AudioCacheServiceReceiver.
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		updateControls();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, not only on stop, so a process killed in the
		// background still keeps it.
		savePlaybackState();
		retainingInstance = false;
	}
	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved only when the manager is not already saving or expanding it, so a
		// running job is not overlapped.
		if (playlistExpandable && !Audio531306_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The sync task reads activity fields on its worker thread and is cancelled before the
		// services go away.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding clears bindRequested as well, so the next onStart binds again; a bind not yet
		// connected is ended as well.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
		// The cached views are dropped so the next start finds them again, and the spinner is
		// hidden.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	/**
	 * -1 means no title colour was given: the active colour then comes from the toolbar theme, if
	 * one resolves. The inactive colour is the theme's alternate colour or, without a theme, equal
	 * to the active one. Playback controls and labels get the active colour, and the two
	 * indicators the inactive one.
	 */
	private void applyThemeColors(int titleTextColor) {
		if (titleTextColor == -1) {
			final int id = ThemeAttributes.resolveThemeId(this,
					R.attr.toolbar_theme);
			if (id != 0) {
				titleTextColor = ThemeAttributes.getPrimaryColor(
						ThemeAttributes.getThemedContext(this, id));
				activeColor = titleTextColor;
			}
		} else {
			activeColor = titleTextColor;
		}
		inactiveColor = activeColor;
		final int id = ThemeAttributes.resolveThemeId(this,
				R.attr.toolbar_theme);
		if (id != 0) {
			inactiveColor = ThemeAttributes.getThemeColorOr(
					ThemeAttributes.getThemedContext(this, id), activeColor);
		}
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	@Override
	public final void onItemClick(final int n) {
		// A negative position (no row) is ignored.
		if (n < 0) {
			return;
		}
		playTrack(n);
		final String eventName = getAnalyticsEventName();
		final String activityTitle = getActivityTitleForAnalytics();
	}
	/**
	 * Each entry uses its action as the group id and the track index as the item id, which
	 * onContextItemSelected decodes. Entries appear only for valid indexes and only when their
	 * feature flag and conditions hold.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu,
			final int itemNum) {
		if (playlist != null && playlist.isValidIndex(itemNum)) {
			final AudioItem item = playlist.getItem(itemNum);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemNum, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, itemNum, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, itemNum, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, itemNum, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, itemNum, 0, R.string.audio_context_menu_share);
			}
			menu.add(14, itemNum, 0, R.string.audio_context_menu_play);
			// Pause, stop and reset act on the track the service has of this list.
			if (isPlayingCurrentPlaylist() && playlist.isPlayableAt(itemNum)) {
				if (audioService.isPlaying()) {
					menu.add(16, itemNum, 0, R.string.audio_context_menu_pause);
				}
				if (audioService.hasTrack()) {
					menu.add(17, itemNum, 0, R.string.audio_context_menu_stop);
				}
				menu.add(18, itemNum, 0, R.string.audio_context_menu_reset);
			}
			if (item != null && item.isCacheable() && !item.streamInfo.isLive()) {
				// A url without a cache entry counts as NONE. Queued or downloading shows cancel,
				// cached shows delete, and anything else offers download and play plus plain
				// download.
				final CacheItem.CacheState state = cacheService != null &&
						cacheService.hasEntry(item.url) ?
						cacheService.getCacheItem(item.url).state : CacheItem.CacheState.NONE;
				if (state == CacheItem.CacheState.QUEUED ||
						state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, itemNum, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheService != null && cacheService.isCached(item.url)) {
					menu.add(19, itemNum, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, itemNum, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, itemNum, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio531306_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio531306_activity_title);
		// The controls come from a stub. setInflatedId(-1) lets the inflated root keep its layout
		// id, and the stub is hidden when nothing was inflated.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			final View stubView = stub.inflate();
			if (stubView == null) {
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
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		trackList = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the list skip a layout pass when its contents change.
		trackList.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayoutManager);
		if (themeId == -1) {
			themeId = AppInfo.getLabelId(this);
		}
		boolean restored = false;
		// Restored state brings back the dialog fields, spinner flags and the expandable flag.
		// restored is true only when an info fetch was pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			pendingTrackInfoItem = trackItem;
			restored = trackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		// Auto-play is read only on a fresh start.
		if (intent != null && savedInstanceState == null) {
			// A track index of -1 means no auto-play was requested. Any value of 0 or more is
			// played once the service is bound or the list is loaded; a recreated screen has
			// played it already.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnLoad = false;
		// While the manager is still loading or expanding, no new request is made; the list
		// arrives by broadcast. On a fresh start the expandable flag is computed here, and a
		// running expansion shows the spinner.
		if (Audio531306_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio531306_track_types,
						R.array.Audio531306_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio531306_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio531306_track_types, R.array.Audio531306_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A screen restored with an info dialog open or pending asks for a maximum age of
				// 0 instead of one day.
				loadPlaylist(restored || showingTrackInfo ? 0 : (1000 * 60 * 60 * 24));
			} else {
				// A list that cannot be expanded is built from the four resource arrays at once,
				// with the stored modes, and shown without any manager round trip.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio531306/playlist_968359_781143_531306";
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio531306_track_files,
						R.array.Audio531306_track_titles,
						R.array.Audio531306_track_descriptions,
						R.array.Audio531306_track_types);
				resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
				resourceBuilder.playlistMode = getShuffleModeSetting();
				resourceBuilder.repeatMode = getRepeatModeSetting();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				updateListAdapter();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, layout);
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Ignores every broadcast unless the service plays this screen's list, so another screen's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.zalratro.laguarmadaoffline.broadcast.STATE_CHANGED".equals(action)) {
					final String stateText = intent.getStringExtra("com.zalratro.laguarmadaoffline.extra.STATE");
					final int playerTypeId = intent.getIntExtra("com.zalratro.laguarmadaoffline.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws when the state extra is missing or unknown.
					final AudioService.PlayerState newState =
							AudioService.PlayerState.valueOf(stateText);
					switch (newState) {
						// Preparing shows the new title, shows pause in advance, stops the blink
						// and resets the time to zero.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}

						// Playing calls updateControls, which also restarts the once-a-second
						// position polling.
						case Playing: {
							updateControls();
							updatePlayPauseButtons(true);
							stopBlink();
							break;
						}

						case Paused: {
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						}

						// Stopped resets the bar and time and blanks the title, unless it already
						// reads no_track.
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							stopBlink();
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}

						default: {
							break;
						}
					}
					// Every state change redraws the list so row states follow the player.
					final RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.zalratro.laguarmadaoffline.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int position = intent.getIntExtra(
								"com.zalratro.laguarmadaoffline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.zalratro.laguarmadaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText =
							intent.getStringExtra("com.zalratro.laguarmadaoffline.extra.NOW_PLAYING_TEXT");
					// An empty stream text shows no_track. While stopped, a title already showing
					// something is blanked instead of being replaced.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getState() ==
							AudioService.PlayerState.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.zalratro.laguarmadaoffline.broadcast.TRACK_CHANGED".equals(action)
						&& "com.zalratro.laguarmadaoffline.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra(
							"com.zalratro.laguarmadaoffline.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Receives the ringtone service's result broadcasts registered in onStart.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.zalratro.laguarmadaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalratro.laguarmadaoffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Every cache status change or load triggers a full resync of the list's download states.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			startCacheSync();
		}
	}

	/**
	 * A new CacheSyncTask replaces one that may still be running, so the latest change is the one
	 * synchronized.
	 */
	private void startCacheSync() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Compares the cache entry of every track with the file system and the player, and sets flags
	 * and states through the cache service. activity must be set before execute. The loop checks
	 * isCancelled on each track so a replaced task stops early.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio531306 activity;
		@Override
		protected final Boolean doInBackground(final Void... params) {
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// A file counts as available only when connectivity reports Wi-Fi and the file
				// exists; otherwise available stays false. Downloads are started only when online.
				final boolean cacheAllowed = ConnectivityCheck.isWifi();
				final boolean downloadAllowed = ConnectivityCheck.isOnline();
				if (activity.audioService != null) {
					final boolean equalPlaylists = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					// The service's current item is matched only when it plays this list;
					// otherwise AudioItem.empty() stands in as the item matched against.
					final AudioItem trackItem = equalPlaylists ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					final int count = activity.playlist.size();
					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String url = item.url;
							final boolean isMatch = item.matches(trackItem);
							if (activity.cacheService.hasEntry(url)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A track marked for offline use loses the mark when its file is
								// not available.
								if (cacheItem.keepOffline) {
									boolean available = false;
									if (cacheAllowed && activity.cacheService != null) {
										final String cacheFile = cacheItem.path;
										if (cacheFile != null && cacheFile.length() > 0) {
											final String fullName =
													activity.cacheService.getCachedPath(cacheFile);
											final File file = new File(fullName);
											available = file.exists();
										}
									}

									if (!available) {
										activity.cacheService.setFlag(url, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean available = false;
									if (cacheAllowed && activity.cacheService != null) {
										final String cacheFile = cacheItem.path;
										if (cacheFile != null && cacheFile.length() > 0) {
											final String fullName =
													activity.cacheService.getCachedPath(cacheFile);
											final File file = new File(fullName);
											available = file.exists();
										}
									}

									if (available) {
										activity.cacheService.setFlag(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading once online, for cacheable,
								// non-live tracks only.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.streamInfo.isLive()) {
										final String filename = item.url;
										activity.cacheService.startDownload(filename);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!equalPlaylists || !isMatch) {
										activity.cacheService.setStatus(url,
												CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current item takes the player's state: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (equalPlaylists && isMatch) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url,
												CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url,
											CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service no play states are touched; a track marked offline whose
					// file is available is skipped without counting as a change.
					final int count = activity.playlist.size();
					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}
						final AudioItem trackItem = activity.playlist.getItem(index);
						if (trackItem != null) {
							final String url = trackItem.url;
							if (activity.cacheService.hasEntry(url)) {
								final CacheItem item = activity.cacheService.getCacheItem(url);
								if (item.keepOffline) {
									boolean available = false;
									if (cacheAllowed && activity.cacheService != null) {
										final String cacheFile = item.path;
										if (cacheFile != null && cacheFile.length() > 0) {
											final String fullName =
													activity.cacheService.getCachedPath(cacheFile);
											final File file = new File(fullName);
											available = file.exists();
										}
									}

									if (!available) {
										activity.cacheService.setFlag(url, false);
									} else {
										continue;
									}
									updated = true;
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean available = false;
									if (cacheAllowed && activity.cacheService != null) {
										final String cacheFile = item.path;
										if (cacheFile != null && cacheFile.length() > 0) {
											final String fullName =
													activity.cacheService.getCachedPath(cacheFile);
											final File file = new File(fullName);
											available = file.exists();
										}
									}

									if (available) {
										activity.cacheService.setFlag(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.cacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean result) {
			// The list is redrawn only for an uncancelled task that changed something.
			if (!isCancelled() && result && activity.trackList != null) {
				final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * This returns "listening to" text with the title, then the artist, album and year that are
	 * present in parentheses, then the url. Example: title "Song", artist "Band", year "1999" and
	 * no url give "Song (Band, 1999)". Without a title only the url is used, and with neither the
	 * result is empty.
	 */
	private String buildTrackDescription(final AudioItem trackItem) {
		String description = "";
		if (trackItem != null &&
				trackItem.title != null &&
				trackItem.title.length() > 0) {
			boolean haveArtist = trackItem.artist != null &&
					trackItem.artist.length() > 0;
			boolean haveAlbum = trackItem.album != null &&
					trackItem.album.length() > 0;
			boolean haveYear = trackItem.year != null &&
					trackItem.year.length() > 0;
			description = trackItem.title;
			if (haveArtist || haveAlbum || haveYear) {
				description += " (";
				if (haveArtist) {
					description += trackItem.artist;
					if (haveAlbum) {
						description += ", " + trackItem.album;
					}
					if (haveYear) {
						description += ", " + trackItem.year;
					}
				} else if (haveAlbum) {
					description += trackItem.album;
					if (haveYear) {
						description += ", " + trackItem.year;
					}
				} else if (haveYear) {
					description += trackItem.year;
				}
				description += ")";
			}
			// The url follows the title part after one space.
			if (trackItem.hasUrl()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += trackItem.url;
			}
		} else if (trackItem != null &&
				trackItem.url != null &&
				trackItem.url.length() > 0) {
			description = trackItem.url;
		}
		return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
	}
	// Hands the newly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// playlist already equals newPlaylist when the receivers call this, so isEqualTo checks
		// whether the service holds the same list object. When it differs, the service list must
		// at least be isSameAs the new one, or the service is left alone. The current index comes
		// from the service list when its item matches the service's item; otherwise the item is
		// looked up in the new list, first as an item and then by url. The player state is copied
		// across before the service receives the new list.
		if (audioService != null && newPlaylist != null) {
			final Playlist pl = audioService.getPlaylist();
			if (pl != null) {
				Playlist.ensureInitialized();
				if (!pl.isEqualTo(playlist)) {
					if (!pl.isSameAs(newPlaylist)) {
						return;
					}
					int index = pl.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(pl.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startTrack = 0;
		}
	}
	/**
	 * Handles the manager's results for this screen's list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalratro.laguarmadaoffline.Audio531306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The flag is computed before the field is replaced, while playlist still holds
				// the old list. It is true when the service has no list or the same list.
				final boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				final Playlist.PlaylistMode playlistMode = getShuffleModeSetting();
				final Playlist playlistNow =
						Audio531306_PlaylistManager.getLoadedPlaylist();
				if (playlistNow != null) {
					// The loaded list takes the stored modes, then goes to the service and the
					// adapter. It is saved back through the manager and the controls are
					// refreshed. A paused service on it restarts the blink.
					playlist = playlistNow;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);
					updateListAdapter();
					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startTrack = 0;
					}
					updateControls();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() ==
							AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.zalratro.laguarmadaoffline.Audio531306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is expanded from resources instead.
				expandPlaylist();
			} else if ("com.zalratro.laguarmadaoffline.Audio531306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a loaded list, without saving, since expandPlaylist
				// already asked the manager to save after expanding; the spinner ends here.
				final boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				final Playlist.PlaylistMode playlistMode = getShuffleModeSetting();
				final Playlist playlistNow =
						Audio531306_PlaylistManager.getLoadedPlaylist();
				if (playlistNow != null) {
					playlist = playlistNow;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);
					updateListAdapter();
					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startTrack = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.zalratro.laguarmadaoffline.Audio531306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.zalratro.laguarmadaoffline.Audio531306.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error changes the screen, by hiding the spinner; save and load
				// errors are ignored.
				final String statusText = intent.getStringExtra(
						"com.zalratro.laguarmadaoffline.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						case ERROR_LOADING: {
							break;
						}
					}
				}
			}
		}
	}
	/**
	 * maxAge is in milliseconds and goes to the manager together with the JSON file name; the
	 * result comes back as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent intent = new Intent("com.zalratro.laguarmadaoffline.Audio531306.PlaylistManager.action.LOAD",
				null, this, Audio531306_PlaylistManager.class);
		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", "Audio531306_playlist.json");
		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	private void savePlaylist() {
		final Intent intent = new Intent("com.zalratro.laguarmadaoffline.Audio531306.PlaylistManager.action.SAVE",
				null, this, Audio531306_PlaylistManager.class);
		intent.putExtra("com.zalratro.laguarmadaoffline.PlaylistManager.extra.FILENAME", "Audio531306_playlist.json");
		// The manager takes the list from its static slot, so the slot is set before the service
		// starts.
		Audio531306_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	private static String getAnalyticsEventName() {
		// Always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	@Override
	public String[] getParentClassNamesArray() {
		final Resources resources = getResources();
		// Parent screens come from a resource string array.
		return resources.getStringArray(R.array.activity_000_classes);
	}
}
