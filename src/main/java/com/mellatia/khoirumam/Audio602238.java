/*
 * Shows a playlist of audio tracks and controls playback through a bound audio service, while a
 * bound cache service tracks downloaded copies of the tracks. onCreate either builds the playlist
 * at once from four resource arrays or, when the playlist is expandable, asks
 * Audio602238_PlaylistManager to load it from a JSON file; the manager's broadcasts then deliver
 * the result to PlaylistManagerReceiver. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes all of this. Playback state returns as broadcasts that
 * drive the seek bar, title, time views and play/pause buttons. Shuffle and repeat modes are
 * stored in a shared preferences file and applied to both the activity's playlist and the
 * service's playlist. Context menu actions set ringtones after permission checks, share tracks,
 * fetch track info into dialogs and start or cancel cache downloads.
 */
package com.mellatia.khoirumam;

import android.Manifest;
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
import android.content.res.Resources;
import android.graphics.Color;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens for clicks on the music control buttons and takes the two PlaylistAdapter callbacks:
 * playItem for row taps and buildContextMenu for long presses. Most state lives in fields shared
 * between lifecycle methods, service connections, receivers and the background CacheSyncTask.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Audio602238 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
		PlaylistAdapter.PlaylistContextMenuListener {
	// Position of this class's name in the activity_000_classes array, found once in onCreate. It
	// stays -1 when no entry matches, and it is passed to ActivityTitles.getTitle to build share
	// text.
	int activityIndex = -1;
	// pendingPermissionRequest holds the ringtone kind (1 ringtone, 2 notification, 3 alarm),
	// which doubles as the permission request code. -1 means nothing is pending.
	private int pendingPermissionRequest = -1;
	// Playlist index of the track waiting to become a ringtone. It is set and reset together with
	// pendingPermissionRequest, so both are -1 or both hold a pending job.
	private int pendingTrackIndex = -1;

	// Audio
	private AudioService audioService;
	// The activity's playlist. onServiceConnected may replace it with the service's own instance
	// when both are the same playlist, and the manager receiver replaces it with a loaded copy. It
	// stays null for an expandable playlist until the manager reports back.
	private Playlist playlist;
	// Read again from PodcastPreferences on every onStart.
	private PodcastPlaybackMode playbackMode = PodcastPlaybackMode.STREAM;
	private TextView currentTimeView;
	private TextView totalTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private TextView trackTitleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlaylistManagerReceiver playlistManagerReceiver;
	// True when the playlist comes from the playlist manager rather than straight from the
	// resource arrays. It is kept across recreation, and it decides whether onStop saves the
	// playlist and whether onRestart refreshes it.
	private boolean playlistExpandable;
	// Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true only
	// for expandable playlists.
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	// Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	private boolean retainingInstance;
	// Records that the refresh spinner was requested before the refresh menu item existed, so
	// onCreateOptionsMenu can start it once the menu is built. It is saved in instance state.
	private boolean startProgressWhenReady;

	private static boolean enabled = true;
	// One static checker shared by all instances; isParentReachable asks it with the "material"
	// key.
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Theming
	private int activeColor = ~0x20000000;
	// Tint for the shuffle and repeat icons when their mode is off; applyThemeColor derives it
	// from activeColor.
	private int inactiveColor = ~0x20000000;
	// Background for the music controls, taken from the dark palette swatch in
	// onToolbarSwatchReady.
	private int toolbarColor;

	// A single reused Toast, so quick taps on shuffle or repeat replace the shown text instead of
	// queuing more toasts.
	private Toast toast = null;
	// Created with the activity, so it posts to the main thread. Track info callbacks use it to do
	// their dialog work there.
	private final Handler handler = new Handler();

	// Set once the audio service has connected. It is cleared in onServiceDisconnected and in
	// onStop.
	private boolean serviceBound = false;
	// Set as soon as bindService is called. onStop unbinds when this or serviceBound is set, so a
	// bind that has not connected yet is still released. Nothing here clears it when the
	// connection completes.
	private boolean serviceBinding = false;

	// Context Menu
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	// Audio cache
	private AudioCacheService cacheService;
	// Background reconciliation started each time the cache service connects and cancelled in
	// onStop.
	private Audio602238.CacheSyncTask cacheSyncTask;
	// Takes bindService's return value, so it becomes true when the bind request is accepted,
	// before the connection callback runs.
	private boolean cacheBound;
	// Visibility to give the current time view on the next blink tick.
	private boolean blinkVisible = false;

	// Track info
	private View trackInfoView;
	// Scroll offset of the track info dialog. onSaveInstanceState reads it from the view, and
	// refreshTrackInfo reapplies it.
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Track whose info is being fetched. It is saved as "GettingTrackInfo", and a restored value
	// tells onCreate that a fetch was running.
	AudioItem pendingTrackItem;
	// The running fetch task. It is cancelled when the progress dialog is cancelled or the
	// activity is destroyed.
	TrackInfoTask trackInfoTask;
	// A stream uri whose info is never requested over HTTP; onPrepareDialog shows basic info for
	// it instead. It is kept across recreation.
	volatile String lastBad7HtmlUri;
	// True while dialog 2 shows track info. Its OK button and cancel clear it. A restored true
	// value makes onCreate load the playlist with a maximum age of 0.
	boolean showingTrackInfo;

	// Display rotation recorded in onCreate; -1 when no display was returned.
	private int displayRotation = -1;
	// Track index from the "AutoPlayTrack" intent extra. It is used once both the service and the
	// playlist are present, in onServiceConnected or updateListView, and then reset to -1.
	private int autoPlayTrack = -1;
	// When set and no autoPlayTrack is given, track 0 is played at the same points.
	private boolean autoPlayPending;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder wraps a reference to the service, so audioService may still be null after
			// this line; the code below checks for that.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			// This runs before the playlist hand-off below, so isPlaylistPlaying compares against
			// the playlist the service already held when the bind completed.
			updateMusicControls();

			// Resume blinking the time indicator when playback is paused
			if (audioService != null && isPlaylistPlaying()) {
				AudioService.PlayerState state = audioService.getState();

				if (state == AudioService.PlayerState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();

				// There are three cases. An empty service adopts this playlist. A service holding
				// the same playlist keeps it, and the activity adopts that instance so both share
				// the current index and order. A service playing some other playlist is left
				// alone.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// The service has no playlist yet
					audioService.setPlaylist(playlist);
					// Resets the service's error counter and any pending resume before this
					// playlist takes over.
					audioService.errorCount = 0;
					audioService.setPendingResume(false);
				} else if (playlist.isSameAs(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.errorCount = 0;
					audioService.setPendingResume(false);

					// Ensure the list view is synced with the audio service playlist
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(currentPlaylist);
					}
				}

				// Auto-play waits until now so the service already holds the reconciled playlist.
				// A given index wins over the generic pending flag, which plays track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons are refreshed from the stored modes because the adopted playlist may carry
			// different ones.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;

			// Makes "audio_cache.dat" the active cache. If the service holds a cache under another
			// file name, that cache is registered and saved before the switch. selectCache
			// receives true only when the service holds a cache but has no current file name.
			String cacheFilename = "audio_cache.dat";

			if (cacheFilename.length() > 0) {
				if (cacheService.cache != null) {
					if (!cacheFilename.equals(cacheService.currentFile)) {
						if (cacheService.currentFile != null && cacheService.currentFile.length() > 0) {
							AudioCacheService.registerCache(cacheService.currentFile, cacheService.cache);
							cacheService.saveCache(cacheService.currentFile);
							cacheService.selectCache(cacheFilename, false);
						} else {
							cacheService.selectCache(cacheFilename, true);
						}
					}
				} else {
					cacheService.selectCache(cacheFilename, false);
				}
			}

			// A per-activity cache file that exists and is not the active one is handed to
			// AudioCacheLoader with MERGE_AND_DELETE, which merges it into the active cache.
			cacheFilename = "Audio602238_cache.dat";

			if (cacheFilename.length() > 0 && !AudioCacheService.isNotFound(cacheService, cacheFilename) &&
					!cacheFilename.equals(cacheService.currentFile)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.mellatia.khoirumam.extra.FILENAME", cacheFilename);
				intent.putExtra("com.mellatia.khoirumam.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// Reconciles the cache records with the files once the cache is at hand.
			cacheSyncTask = new CacheSyncTask();
			// The task reads playlist, cacheService and audioService through this back reference
			// instead of taking them as arguments.
			cacheSyncTask.activity = Audio602238.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// Also drops pendingServiceConnection, which no shown code sets to anything but null.
			pendingServiceConnection = null;
		}
	};

	private PendingServiceConnection pendingServiceConnection;

	// Toggles the current time view while playback is paused
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// blinkVisible names the visibility for this tick and is then flipped, so
				// successive ticks alternate visible and invisible.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	// Receives the playlist manager's results. A loaded or expanded playlist replaces the current
	// one, a load failure triggers a fresh expansion, a saved notice is ignored, and an expansion
	// error stops the refresh spinner.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mellatia.khoirumam.Audio602238.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It tells whether the service was
				// playing the old playlist or had none, and only then is the new playlist pushed
				// to it below.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The manager passes the playlist through a static holder, not through the intent.
				Playlist currentPlaylist = Audio602238_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					// The stored modes override whatever modes the loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// applyLoadedPlaylist moves the new playlist's current index onto the track
					// the service is playing before the list is redrawn.
					applyLoadedPlaylist(playlist);
					updateListView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// Writes the loaded playlist, now carrying the stored modes, back to the JSON
					// file.
					savePlaylist();

					// Hand the reloaded playlist to the service when it is playing this one
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					// The play buttons may be disabled if they were started before the
					// playlist was loaded, so reupdate the music controls
					updateMusicControls();

					if (audioService != null && isPlaylistPlaying()) {
						AudioService.PlayerState state = audioService.getState();

						if (state == AudioService.PlayerState.Paused) {
							startBlinking();
						}
					}

				}
			} else if ("com.mellatia.khoirumam.Audio602238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed or expired load falls back to a fresh expansion from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mellatia.khoirumam.Audio602238.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, with two differences: no save is sent here, since
				// expandPlaylist already asks the manager to save after expanding, and the music
				// controls are not refreshed.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist currentPlaylist = Audio602238_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);
					updateListView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// Hand the expanded playlist to the service when it is playing this one
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The spinner stops whether or not the manager provided a playlist.
				stopRefreshAnimation();
			} else if ("com.mellatia.khoirumam.Audio602238.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mellatia.khoirumam.Audio602238.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mellatia.khoirumam.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistManagerStatus constant.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							// Only expansion errors end the spinner; load and save errors change
							// nothing here.
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	// Registered in onStart, but neither RINGTONE_SET nor ERROR changes anything in this activity.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mellatia.khoirumam.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mellatia.khoirumam.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Mirrors the audio service's broadcasts into the controls. Every broadcast is dropped unless
	// the service currently holds this activity's playlist, so playback of another playlist leaves
	// this screen alone.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.mellatia.khoirumam.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mellatia.khoirumam.extra.STATE");

				// Expects the STATE extra to name a PlayerState constant; valueOf throws on any
				// other value.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

				// Paused shows Play and blinks the time. Playing refreshes the controls, which
				// also restarts progress polling, and stops blinking. Preparing shows the new
				// track's text and resets to 0:00. Stopped resets the bar and times and clears the
				// title.
				switch (state) {
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Playing:
						updateMusicControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							// onStop sets seekBar to null, so it is looked up again here.
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is cleared only when it shows track text; the "no track"
						// message stays in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					default:
						break;
				}

				// Every state change redraws the list, so rows can show the new play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mellatia.khoirumam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar's maximum, which
					// updateMusicControls sets from getDuration.
					int seekPosition = intent.getIntExtra("com.mellatia.khoirumam.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mellatia.khoirumam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String description = intent.getStringExtra("com.mellatia.khoirumam.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the "no track" string. Text that arrives while the service is
				// stopped becomes empty, unless the title already reads "no track", which matches
				// the Stopped branch above.
				if (description == null || description.length() == 0) {
					description = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlayerState state = audioService.getState();

					if (state == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							description = "";
						}
					}
				}

				setTrackTitle(description);
			} else if ("com.mellatia.khoirumam.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mellatia.khoirumam.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mellatia.khoirumam.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Has no behavior; onReceive ignores every intent.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The same array that onCreate searches to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio602238_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad into the content ad layout after the base class's delayed load.
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used to receive local broadcasts regarding playback
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio602238_activity_title);

		// Initialize music controls
		ViewStub stub = findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// On the first onCreate the field is null. The button is cached for
		// updatePlayPauseButtons, which uses the same lookup.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = findViewById(R.id.prev);

		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = findViewById(R.id.next);

		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

        // Initialize playlist recyclerView
        recyclerView = findViewById(R.id.recycler);
        // The list's size does not depend on its content, so the RecyclerView can skip some layout
        // passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// We need to know our index
		if (activityIndex == -1) {
			// Entries are class names relative to the package. With package
			// com.mellatia.khoirumam, an entry Audio602238 would match because the package name, a
			// dot and the entry together equal getClass().getName().
			String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String match = getPackageName() + ".";

			for (int i = 0, n = activityClasses.length; i < n; ++i) {
				if (className.equals(match + activityClasses[i])) {
					activityIndex = i;
					break;
				}
			}
		}

		boolean playlistHasTrackInfo = false;

		// Restores the track info dialog state, the status text and the refresh flags written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			// Restore track info state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7HtmlUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null) {
				// A fetch was running, so the playlist is loaded without a maximum age below.
				playlistHasTrackInfo = true;
			}

			// Restore track info state
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore status
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				// The status text is shown again right away, before any service broadcast arrives.
				setTrackTitle(statusText);
			}

			// Restore playlist state
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get arguments
		Intent callerIntent = getIntent();

		if (callerIntent != null) {
			// Stays -1 when the extra is absent.
			autoPlayTrack = callerIntent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// If the manager is already loading or expanding, no new job starts; that job's broadcast
		// delivers the playlist, and only the refresh flags and spinner are set in the else
		// branch.
		if (!Audio602238_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);

			// For an expandable playlist, the playlist field stays null until PLAYLIST_LOADED or
			// PLAYLIST_EXPANDED arrives, so the list and the controls wait for it.
			if (playlistExpandable) {
				needRefreshAction = true;

				boolean shouldExpandPlaylist = (!showingTrackInfo && !playlistHasTrackInfo);

				// The maximum age is one day, as in onRestart. It is 0 while track info is showing
				// or being fetched.
				loadPlaylistFromFile(shouldExpandPlaylist ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				// A non-expandable playlist is built synchronously from four parallel string
				// arrays: files, titles, descriptions and types. It uses the same id that
				// expandPlaylist gives to its builder.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

				playlistBuilder.id = "Audio602238/playlist_1043323_591227_602238";
				playlistBuilder.sourceType = Playlist.PlaylistBuilder.PlaylistSourceType.RESOURCES;

				Resources resources = getResources();
				String[] playlistTrackFiles = resources.getStringArray(R.array.Audio602238_track_files);
				String[] playlistTrackTitles = resources.getStringArray(R.array.Audio602238_track_titles);
				String[] playlistTrackDescriptions = resources.getStringArray(R.array.Audio602238_track_descriptions);
				String[] playlistTrackTypes = resources.getStringArray(R.array.Audio602238_track_types);

				playlistBuilder.setTracks(
						playlistTrackFiles,
						playlistTrackTitles,
						playlistTrackDescriptions,
						playlistTrackTypes
				);

				playlistBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getSavedShuffleMode();
				playlistBuilder.repeatMode = getSavedRepeatMode();
				playlistBuilder.className = getClass().getName();
				playlist = playlistBuilder.build();

				// Creates the adapter. Auto-play can happen here only if the audio service is
				// already connected; binding starts later, in onStart.
				updateListView();
			}
		} else {
			// On a fresh start the flags come from Playlist.isExpandable; on recreation the
			// restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			// Shows the spinner only when the running job is an expansion, not a load.
			if (Audio602238_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set ad layout
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// WHITE means no swatch in applyThemeColor, so the toolbar theme's colors are used until a
		// palette swatch arrives.
		applyThemeColor(Color.WHITE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field for refreshTrackInfo and for saving the scroll offset in
				// onSaveInstanceState.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag stops onSaveInstanceState from saving the scroll
						// offset and makes refreshTrackInfo do nothing.
						showingTrackInfo = false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				return builder.create();
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface paramDialogInterface) {
						// Cancelling the spinner abandons the fetch. removeDialog discards the
						// dialog, so the next showDialog(3) builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onToolbarSwatchReady(int darkVibrantColor, int lightVibrantColor) {
		// A WHITE dark swatch counts as none, so the controls keep their layout background. The
		// light swatch is always passed on and becomes activeColor unless it too is WHITE.
		if (darkVibrantColor != Color.WHITE) {
			toolbarColor = darkVibrantColor;

			LinearLayout layout = findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(lightVibrantColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// Kept so startRefreshAnimation and stopRefreshAnimation can swap its action view.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem;
		SubMenu subMenu;

		subMenuItem = menu.findItem(R.id.shuffle_mode);

		if (subMenuItem != null) {
			subMenu = subMenuItem.getSubMenu();

			if (subMenu != null) {
				int idToCheck = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(idToCheck);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);

		if (subMenuItem != null) {
			subMenu = subMenuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// The default covers a mode missing from the switch: the "off" entry is checked.
				int idToCheck = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF:
						idToCheck = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						idToCheck = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						idToCheck = R.id.repeat_mode_single;
						break;
				}

				MenuItem menuItem = subMenu.findItem(idToCheck);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();

		switch (itemId) {
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				Intent intent;
				String metaTitle = "";

				// Worked example: the service is prepared, playing "Song" with a shareable uri U.
				// The text becomes the listening_to format applied to "Song", then a space and U.
				// A title equal to the "no track" text is left out, leaving just U.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						metaTitle = getString(R.string.listening_to, title);
					}

					AudioItem mediaItem = audioService.getCurrentItem();

					if (mediaItem != null && mediaItem.hasShareableUri()) {
						if (metaTitle.length() > 0) {
							metaTitle += " ";
						}

						metaTitle += mediaItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					metaTitle = formatNowPlaying(audioItem);
				}

				// Falls back to the activity's title so the shared text is never empty.
				if (metaTitle.length() == 0) {
					String activityTitle = ActivityTitles.getTitle(this, activityIndex);
					metaTitle = getString(R.string.listening_to, activityTitle);
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, metaTitle);
				startActivity(intent);

				break;
			}
			case R.id.goto_current_track:
				// This entry only shows a toast; it does not scroll the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			case R.id.refresh:
				// Stores the list position before the expansion replaces the playlist.
				savePlaybackState();
				expandPlaylist();

				break;
			case R.id.stop:
				if (audioService != null) {
					// The stop action comes from the service itself, so the intent matches
					// whatever service class is bound.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId != -1) {
			AudioItem selectedAudioItem;
			Intent segueIntent = null;
			int groupId = item.getGroupId();
			int menuItemPosition = item.getItemId();

			switch (groupId) {
				case 1: {
					if (showRingtoneMenu) {
						// The write-settings permission is checked first. Without it, the system
						// settings screen is opened and the job resumes in onActivityResult with
						// request code 50. With it, the storage permission is checked next.
						if (canWriteSettings()) {
							ensureStoragePermissionAndSet(1, menuItemPosition);
						} else {
							requestWriteSettingsPermission(1, menuItemPosition);
						}
					}

					break;
				}
				case 2: {
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							ensureStoragePermissionAndSet(2, menuItemPosition);
						} else {
							requestWriteSettingsPermission(2, menuItemPosition);
						}
					}

					break;
				}
				case 3: {
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							ensureStoragePermissionAndSet(3, menuItemPosition);
						} else {
							requestWriteSettingsPermission(3, menuItemPosition);
						}
					}

					break;
				}
				case 4: {
					if (showShareMenu) {
						if (playlist != null) {
							// The menu item id is the playlist index of the long-pressed row.
							selectedAudioItem = playlist.getItem(menuItemPosition);

							if (selectedAudioItem != null) {
								// Share the selected item.
								String shareText = formatNowPlaying(selectedAudioItem);

								if (shareText.length() == 0) {
									String activityTitle = ActivityTitles.getTitle(this, activityIndex);
									shareText = getString(R.string.listening_to, activityTitle);
								}

								Intent intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);

								segueIntent = intent;
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (segueIntent != null) {
							startActivity(segueIntent);
						}
					}

					break;
				}
				case 6: {
					if (playlist != null) {
						selectedAudioItem = playlist.getItem(menuItemPosition);

						if (selectedAudioItem != null) {
							// Must be set before showDialog, because onPrepareDialog(3) reads it
							// to choose and start the fetch.
							pendingTrackItem = selectedAudioItem;
							showDialog(3);
						}
					}

					break;
				}
				case 11: {
					if (playlist != null) {
						selectedAudioItem = playlist.getItem(menuItemPosition);

						// Only cacheable items that are not live streams can be downloaded.
						if (selectedAudioItem != null && selectedAudioItem.isCacheable() && !selectedAudioItem.trackType.isStream()) {
							// The PLAY intents differ only in extras, which PendingIntent matching
							// ignores. A fresh request code per call keeps an earlier pending
							// intent for another track from being reused with its old extras.
							int requestCode = RequestCodeGenerator.next();

							String itemTitle = selectedAudioItem.title;
							PendingIntent contentIntent = null;
							Intent intent = new Intent("com.mellatia.khoirumam.audio.action.PLAY", null, this, AudioService.class);

							intent.putExtra("com.mellatia.khoirumam.extra.TRACK_INDEX", menuItemPosition);
							intent.putExtra("com.mellatia.khoirumam.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								intent.putExtra("com.mellatia.khoirumam.extra.PLAYLIST_ID", playlist.id);
							}

							intent.putExtra("com.mellatia.khoirumam.extra.PLAYLIST_MANAGER_PREFIX",
									Audio602238_PlaylistManager.getActionPrefix());

							if (itemTitle != null && !itemTitle.isEmpty()) {
								intent.putExtra("com.mellatia.khoirumam.extra.TITLE", itemTitle);
							}

							// The play intent also carries a pending intent that runs the
							// manager's load of the JSON file, stored under PLAYLIST_LOAD_INTENT.
							Intent loadIntent = Audio602238_PlaylistManager.createLoadIntent(this, "Audio602238_playlist.json");

							intent.putExtra("com.mellatia.khoirumam.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

							contentIntent = PendingIntent.getService(this, requestCode, intent, 0);

							if (contentIntent != null) {
								// The bound service is called directly. Without a binding, a
								// DOWNLOAD intent starts the service with AUTOPLAY true and the
								// same PLAY pending intent.
								if (cacheService != null) {
									cacheService.download(selectedAudioItem.uri, false, true, contentIntent);
								} else {
									segueIntent = new Intent("com.mellatia.khoirumam.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									segueIntent.putExtra("com.mellatia.khoirumam.extra.FROM_URI", selectedAudioItem.uri);
									segueIntent.putExtra("com.mellatia.khoirumam.extra.AUTOPLAY", true);
									segueIntent.putExtra("com.mellatia.khoirumam.extra.AUTOPLAY_INTENT", contentIntent);
									startService(segueIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}
				case 12: {
					// Like group 11, but only queues the download and asks for no playback
					// afterwards.
					if (playlist != null) {
						selectedAudioItem = playlist.getItem(menuItemPosition);

						if (selectedAudioItem != null && selectedAudioItem.isCacheable() && !selectedAudioItem.trackType.isStream()) {
							if (cacheService != null) {
								cacheService.enqueueDownload(selectedAudioItem.uri);
							} else {
								segueIntent = new Intent("com.mellatia.khoirumam.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								segueIntent.putExtra("com.mellatia.khoirumam.extra.FROM_URI", selectedAudioItem.uri);
								segueIntent.putExtra("com.mellatia.khoirumam.extra.AUTOPLAY", false);
								startService(segueIntent);
							}
						}
					}

					break;
				}
				case 13: {
					// Needs the bound cache service to read the item's state. A CANCEL goes to
					// FileDownloader only while the item is QUEUED or DOWNLOADING, with the time
					// and the active cache file name.
					if (playlist != null && cacheService != null) {
						selectedAudioItem = playlist.getItem(menuItemPosition);

						if (selectedAudioItem != null) {
							AudioCacheService cacheService = this.cacheService;
							String streamUri = selectedAudioItem.uri;

							if (cacheService.cache != null && streamUri != null && streamUri.length() > 0) {
								CacheItem.CacheState itemState = cacheService.cache.getState(streamUri);

								if (itemState == CacheItem.CacheState.QUEUED || itemState == CacheItem.CacheState.DOWNLOADING) {
									segueIntent = new Intent("com.mellatia.khoirumam.FileDownloader.action.CANCEL", null,
											cacheService.getApplicationContext(), FileDownloader.class);
									segueIntent.putExtra("com.mellatia.khoirumam.extra.FROM_URI", streamUri);
									segueIntent.putExtra("com.mellatia.khoirumam.extra.TIMESTAMP", System.currentTimeMillis());
									segueIntent.putExtra("com.mellatia.khoirumam.extra.AUDIO_CACHE_FILENAME",
											cacheService.currentFile);
									cacheService.startService(segueIntent);
								}
							}
						}
					}

					break;
				}
				case 14:
				case 15: {
					// Both groups start the selected track through playTrack.
					playTrack(menuItemPosition);
					break;
				}
				case 16: {
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();

						// Acts only when the service holds this playlist and the selected row is
						// its current track; for any other row the entry does nothing.
						if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(menuItemPosition)) {
							// Pause the selected track, which is the current one
							audioService.errorCount = 0;
							audioService.setPendingResume(false);
							Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(playIntent);
						}
					}

					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();

						if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(menuItemPosition)) {
							// Stop the selected track, which is the current one
							audioService.errorCount = 0;
							audioService.setPendingResume(false);
							Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(playIntent);
						}
					}

					break;
				}
				case 18: {
					// Clears the stored progress for the selected track. Only when it is the
					// service's current track does playback also seek to 0. Without a bound cache
					// service, other tracks are left unchanged.
					boolean updateList = false;

					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();

						if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(menuItemPosition)) {
							// The selected track is the current one, so rewind it too
							audioService.errorCount = 0;
							audioService.setPendingResume(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(menuItemPosition), 0);
							}

							updateList = true;
						} else {
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(menuItemPosition), 0);
								updateList = true;
							}
						}

						if (updateList) {
							// Redraw item to reflect the removed progress
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}
				case 19: {
					if (playlist != null) {
						selectedAudioItem = playlist.getItem(menuItemPosition);

						if (selectedAudioItem != null) {
							// Deletes through the bound service, or through a DELETE intent when
							// not bound.
							if (cacheService != null) {
								cacheService.deleteCachedFile(selectedAudioItem.uri);
							} else {
								segueIntent = new Intent("com.mellatia.khoirumam.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								segueIntent.putExtra("com.mellatia.khoirumam.extra.FROM_URI", selectedAudioItem.uri);
								startService(segueIntent);
							}
						}
					}

					break;
				}
				default: {
					// Groups not listed above go to the base class; every listed group returns
					// true even when its checks skipped the action.
					return super.onContextItemSelected(item);
				}
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void buildContextMenu(ContextMenu contextMenu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && isPhoneAvailable()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationMenu) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareMenu) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void playItem(int index) {
		// Negative indices from the adapter are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						ensureStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 are the ringtone kinds. An
		// empty grantResults counts as denied. Pending values are cleared for every code.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The index was already passed to setAsRingtone above, so clearing afterwards is safe for
		// codes 1 to 3.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list position and playlist state while the activity is still visible.
		savePlaybackState();
		retainingInstance = false;

	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// A null playlist starts index 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

					playIntent.putExtra("com.mellatia.khoirumam.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mellatia.khoirumam.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF, each step with a toast.
				Playlist.ShuffleMode mode = getSavedShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getSavedRepeatMode();

				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding; an expansion saves on its own through
		// SAVE_AFTER_EXPANDING.
		if (playlistExpandable && !Audio602238_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Also unbinds a bind that has not connected yet.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed. An EXPANDED status re-expands; a SAVED one
		// reloads the file with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistManagerStatus playlistManagerStatus = Audio602238_PlaylistManager.getStatus(this);

			if (playlistManagerStatus == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistManagerStatus == PlaylistManagerStatus.SAVED) {
				loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Each key written here is read back in onCreate under the same name.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// Written even when null; getString then restores null.
		outState.putString("LastBad7Html", lastBad7HtmlUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save track info state
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is saved only while dialog 2 shows. Otherwise the key is absent
			// and onCreate restores 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save track info state
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save playlist state
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Passes the base class's return value through unchanged.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// Manage audio service
		if (!serviceBound && !serviceBinding) {
			// Set before bindService, so onStop unbinds even if the connection never completes.
			serviceBinding = true;

			Intent playIntent = new Intent("com.mellatia.khoirumam.audio.action.START", null, this, AudioService.class);

			playIntent.putExtra("com.mellatia.khoirumam.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not already running.
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The audio cache service is bound beside the audio service; onStop unbinds it even if it
		// has not connected yet.
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mellatia.khoirumam.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for Audio Service messages
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mellatia.khoirumam.broadcast.STATE_CHANGED");

			filter.addAction("com.mellatia.khoirumam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mellatia.khoirumam.broadcast.POSITION_CHANGED");
			filter.addAction("com.mellatia.khoirumam.broadcast.TRACK_CHANGED");
			filter.addAction("com.mellatia.khoirumam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register for SetRingtoneService messages
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mellatia.khoirumam.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mellatia.khoirumam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mellatia.khoirumam.Audio602238.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mellatia.khoirumam.Audio602238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mellatia.khoirumam.Audio602238.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mellatia.khoirumam.Audio602238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mellatia.khoirumam.Audio602238.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Initialize the music controls
		updateMusicControls();
	}

	private void applyThemeColor(int swatchColor) {
		// Worked example: a WHITE swatch with a toolbar_theme attribute takes activeColor from
		// that theme, then derives inactiveColor from the theme and activeColor. Any other swatch
		// becomes activeColor directly. Without the attribute, inactiveColor equals activeColor.
		if (swatchColor == Color.WHITE) {
			int attrID = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (attrID != 0) {
				activeColor = ThemeAttrs.getActiveColor(ThemeAttrs.obtainTheme(this, attrID));
			}
		} else {
			activeColor = swatchColor;
		}

		inactiveColor = activeColor;

		int attrID = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (attrID != 0) {
			inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, attrID), activeColor);
		}

		ImageView image;
		TextView text;

		image = findViewById(R.id.play);
		if (image != null) {
			// SRC_IN replaces the icon's colors with the tint while keeping its shape.
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		text = findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}

		text = findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}

		image = findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = findViewById(R.id.indicator_shuffle);
		// The mode icons start inactive; updateShuffleIcon and updateRepeatIcon switch them to the
		// active tint when their mode is on.
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		text = findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels a running fetch so its callback finds no pending item, and drops the service
		// reference before the base class tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);

		switch (id) {
			case 2:
				refreshTrackInfo();
				break;
			case 3:
				final AudioItem itemForGetTrackInfo = pendingTrackItem;

				if (itemForGetTrackInfo != null) {
					if (itemForGetTrackInfo.trackType.isStream()) {
						// A stream is queried over HTTP only when its uri differs from
						// lastBad7HtmlUri. Otherwise empty metadata is shown.
						if (isNotLastBad7Html(itemForGetTrackInfo.uri)) {
							pendingTrackItem = itemForGetTrackInfo;

							final TrackInfoHttpTask trackInfoHttpTask = new TrackInfoHttpTask(
									new StreamInfoListener(this, itemForGetTrackInfo));
							trackInfoTask = trackInfoHttpTask;
							trackInfoHttpTask.execute(itemForGetTrackInfo.uri);
						} else {
							// Basic info is shown through a post instead of directly, since this
							// runs while dialog 3 is being prepared.
							handler.post(new ShowBasicTrackInfo(this, itemForGetTrackInfo));
						}
					} else {
						pendingTrackItem = itemForGetTrackInfo;

						TrackTagsListener trackInfoListener = new TrackTagsDialogListener(this, itemForGetTrackInfo);

						if (itemForGetTrackInfo.isAsset()) {
							TrackInfoAssetTask trackInfoTask = new TrackInfoAssetTask(trackInfoListener);

							this.trackInfoTask = trackInfoTask;

							try {
								String from = itemForGetTrackInfo.uri;
								// Example: folder "audio" and uri "a.mp3" give the asset path
								// "audio/a.mp3"; a null or empty folder uses the uri alone.
								String folder = playlist.folder;

								if (folder != null && !"".equals(folder)) {
									from = folder + "/" + from;
								}

								trackInfoTask.execute(getAssets().openFd(from));
							} catch (IOException e) {
								e.printStackTrace();
								// Both fields are cleared so no later callback treats this item as
								// pending.
								this.trackInfoTask = null;
								pendingTrackItem = null;

								// The removal and its toast are posted because this code runs while
								// dialog 3 is being prepared.
								if (handler != null) {
									handler.post(new ShowTrackInfoError(this));
								}
							}
						} else {
							// Non-asset files go to TrackInfoFetcher by their uri.
							final TrackInfoFetcher trackInfoTask = new TrackInfoFetcher(trackInfoListener);
							this.trackInfoTask = trackInfoTask;
							trackInfoTask.execute(itemForGetTrackInfo.uri);
						}
					}
				} else {
					if (handler != null) {
						// Posted because dialog 3 cannot be removed while it is being prepared.
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	// Puts the trackInfo* fields into the track info dialog's views.
	void refreshTrackInfo() {
		// Does nothing unless dialog 2 is showing. Each optional field (artist, album, year,
		// stream status, description) shows its heading, divider and text only when non-empty;
		// otherwise all three are GONE. The title falls back to the no-title string.
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleText = trackInfoView.findViewById(R.id.title_text);

			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						// Posted so the scroll runs after the description text is set, restoring
						// the saved or reset offset.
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
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	// Clears the running fetch and the item it was for.
	void stopTrackInfoLoading() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	// Readies the track info dialog for a new track: it opens scrolled to the top.
	void prepareTrackInfoDialog() {
		// Resetting the field also sends refreshTrackInfo's posted scroll back to the top.
		trackInfoScrollY = 0;

		if (trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				scrollView.scrollTo(0, 0);
			}
		}
	}

	// Called from the stream fetch's listener. The fields are cleared at once, and the UI work is
	// posted to the main handler, closing the spinner and opening dialog 2.
	void onTrackInfoReceived(final AudioItem itemForGetTrackInfo, final MetadataInfo metadataInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String s;

					// MetadataInfo.empty() is compared by reference. Example: item title "Station"
					// and song title "X" give "Station", a blank line, then "X". The status line
					// reads online for any nonzero status value.
					if (metadataInfo != null && metadataInfo != MetadataInfo.empty()) {
						String newLine = System.getProperty("line.separator");

						if (metadataInfo.getSongTitle().length() > 0) {
							trackInfoTitle = itemForGetTrackInfo.title + newLine + newLine + metadataInfo.getSongTitle();
						} else {
							trackInfoTitle = itemForGetTrackInfo.title;
						}

						s = getString(metadataInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, metadataInfo.currentListeners, metadataInfo.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, metadataInfo.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, metadataInfo.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, metadataInfo.bitrate);
					} else {
						trackInfoTitle = itemForGetTrackInfo.title;
						s = "";
					}

					trackInfoShoutcast = s;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// The description always comes from the playlist item, not from the stream
					// metadata.
					trackInfoDescription = itemForGetTrackInfo.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The fields are set first because showDialog(2) leads to onPrepareDialog,
					// which calls refreshTrackInfo with them.
					showDialog(2);
					isNotLastBad7Html(itemForGetTrackInfo.uri);
				}
			});
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Applies the mode to the activity's playlist, then to the service's playlist, the icon
		// and the stored preference. A toast follows only when a message is given, as from the
		// shuffle button but not from the menu.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service copies the activity's shuffle order when the sizes agree or it has
				// no items, so both lists play in the same order. Example: 5 items in each reuses
				// the order; 5 against 6 reshuffles the service's playlist on its own.
				boolean usePlaylistOrdering = playlist != null && playlist.shuffleOrder != null &&
						(servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
								playlist.shuffleOrder.size() == servicePlaylist.items.size());

				if (usePlaylistOrdering) {
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences dataSource = getModePreferences();

		if (dataSource != null) {
			SharedPreferences.Editor editor = dataSource.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getSavedShuffleMode reads the new value right
				// away.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service receives the mode through its own setter rather than through a playlist
		// field.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences dataSource = getModePreferences();

		if (dataSource != null) {
			SharedPreferences.Editor editor = dataSource.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateListView() {
		// The first call creates the adapter, and later calls swap its playlist. Then the saved
		// list position is restored, and a pending auto-play runs if the service is connected.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// Initialize the list
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			// Update the list
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences dataSource = getPreferences(MODE_PRIVATE);

		if (dataSource != null) {
			int listIndex = dataSource.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.isSameAs(servicePlaylist);
				boolean stopped = audioService.isStopped();

				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist, so playback that is already running is not interrupted. The request is
				// cleared either way.
				if (stopped || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.isSameAs(servicePlaylist);
				boolean stopped = audioService.isStopped();

				if (stopped || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	// Hands a loaded playlist to the audio service, keeping the current track when possible
	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		// Called after the receiver has set playlist to the loaded one, so "unchanged" compares
		// the loaded playlist's fields with the service's. If they differ and the service holds
		// this same playlist, the loaded copy's current index moves to the track the service is
		// playing. A service playing another playlist ends the method before the hand-off.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// Playlist.ensureInitialized runs before the field comparison below.
				Playlist.ensureInitialized();

				boolean unchanged = true;

				if (playlist != servicePlaylist) {
					if (playlist != null) {
						if (!EqualsHelper.areEqual(servicePlaylist.className, playlist.className)
								|| !EqualsHelper.areEqual(servicePlaylist.id, playlist.id)
								|| !EqualsHelper.areEqual(servicePlaylist.sourceType, playlist.sourceType)
								|| !EqualsHelper.areEqual(servicePlaylist.folder, playlist.folder)
								|| !EqualsHelper.areEqual(servicePlaylist.shuffleMode, playlist.shuffleMode)
								|| !EqualsHelper.areEqual(servicePlaylist.expandMode, playlist.expandMode)
								|| !EqualsHelper.areEqual(servicePlaylist.repeatMode, playlist.repeatMode)
								|| !EqualsHelper.areEqual(servicePlaylist.currentIndex, playlist.currentIndex)
								|| !EqualsHelper.areEqual(servicePlaylist.items, playlist.items)
								|| !EqualsHelper.areEqual(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
							unchanged = false;
						}
					} else {
						unchanged = false;
					}
				}

				if (!unchanged) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}

					// Example: service index 3 whose item matches the service's current item keeps
					// 3. Otherwise the loaded items are searched by equals, then by uri ignoring
					// case.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						index = -1;

						if (currentItem != null) {
							// Look for the playing item first, then for its uri
							if (loadedPlaylist.items != null) {
								int size = loadedPlaylist.items.size();

								for (int i = 0; i < size; i++) {
									if (currentItem.equals(loadedPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}

							if (index == -1) {
								String uri = currentItem.uri;

								if (loadedPlaylist.items != null && uri != null) {
									int size = loadedPlaylist.items.size();

									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}

					// A result of -1 or an index outside the loaded playlist leaves its current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				// The loaded copy records the service's player state, which savePlaybackState
				// stores later.
				loadedPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.errorCount = 0;
		}
	}

	private void savePlaylist() {
		// The playlist goes to the manager through its static holder; the intent carries only the
		// file name.
		Intent saveIntent = new Intent("com.mellatia.khoirumam.Audio602238.PlaylistManager.action.SAVE", null,
				this, Audio602238_PlaylistManager.class);
		saveIntent.putExtra("com.mellatia.khoirumam.PlaylistManager.extra.FILENAME", "Audio602238_playlist.json");
		Audio602238_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// request is the ringtone kind 1 to 3. Both it and the track index are stored before any
	// asynchronous request so the result callbacks can finish the job. They are cleared once the
	// ringtone is set directly.
	private void ensureStoragePermissionAndSet(int request, int trackIndex) {
		// With the storage permission missing, a rationale dialog is shown when Android asks for
		// one and the request is made from its OK button; otherwise the request is made at once.
		// Both finish in onRequestPermissionsResult, keyed by the ringtone kind.
		pendingPermissionRequest = request;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio602238.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						request);
			}

			return;
		}

		switch (request) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int request, int trackIndex) {
		// The OK button opens the system write-settings screen for this package with request code
		// 50, and onActivityResult continues from there. Any other button or a cancel drops the
		// pending job.
		pendingPermissionRequest = request;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

								intent.setData(Uri.parse("package:com.mellatia.khoirumam"));
								startActivityForResult(intent, 50);

								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean isPhoneAvailable() {
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE makes this false.
		boolean available = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				available = false;
			}
		}

		return available;
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check, so writing settings is treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean isPlaylistPlaying() {
		// Means the service holds this same playlist, not that audio is sounding.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean cacheFileExists(String filename) {
		// Looks for the file in the cache's directory. An empty or null name gives false without
		// touching the file system.
		return cacheService != null && filename != null && filename.length() > 0 &&
				new File(cacheService.cache.getDirectory(), filename).exists();
	}

	private void savePlaybackState() {
		// Stores the first fully visible row, or 0 when none is fully visible. Player state and
		// current index are added only when there is a playlist. Nothing is written before the
		// layout manager exists.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences dataSource = getPreferences(MODE_PRIVATE);

			if (dataSource != null) {
				SharedPreferences.Editor editor = dataSource.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// A single named file, so these modes are shared by every activity that reads it. List
	// position and player state use the per-activity getPreferences instead.
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.mellatia.khoirumam.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		// Unset preferences default to SEQUENTIAL. valueOf throws for a stored name that is not a
		// constant. The playlist and service fallbacks apply only when no preferences object was
		// returned.
		SharedPreferences dataSource = getModePreferences();
		Playlist.ShuffleMode shuffleMode = null;

		if (dataSource != null) {
			String shuffleModeName = dataSource.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		// Same scheme as getSavedShuffleMode, with OFF as the default.
		SharedPreferences dataSource = getModePreferences();
		Playlist.RepeatMode repeatMode = null;

		if (dataSource != null) {
			String repeatModeName = dataSource.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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

	private void playTrack(int index) {
		// The item is looked up through the adapter's playlist, so nothing plays before the
		// adapter exists, for example while an expandable playlist is still loading. A play intent
		// with the index is sent, and the service is bound again if needed.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedAudioItem = null;

		if (adapter != null && adapter.playlist != null) {
			selectedAudioItem = adapter.playlist.getItem(index);
		}

		if (selectedAudioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setPendingResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			playIntent.putExtra("com.mellatia.khoirumam.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateMusicControls();
			}
		}
	}

	private void updateMusicControls() {
		// The seek bar is enabled only while the service holds this playlist. Duration, position
		// and time texts are read from a prepared player, and one-second progress polling starts
		// when it is playing. Otherwise every control shows the idle state.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					int value;

					value = audioService.getDuration();
					seekBar.setMax(value);

					// The title is replaced only when no view is cached, no text is shown, or the
					// text is "no track"; a newer broadcast title is kept.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					value = audioService.getCurrentPosition();
					if (value != -1) {
						seekBar.setProgress(value);
						setCurrentTimeText(TimeFormatter.format(value));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					value = audioService.getDuration();
					if (value != -1) {
						setTotalTimeText(TimeFormatter.format(value));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service holds this playlist;
						// the time text follows the thumb in either case.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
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
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Runnable progressRunnable = new Runnable() {
		// Re-posts itself every 1000 ms while the service reports playing. It stops once playback
		// stops, the service is gone or onStop sets seekBar to null.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int value = audioService.getCurrentPosition();
					if (value != -1) {
						seekBar.setProgress(value);
						setCurrentTimeText(TimeFormatter.format(value));
					} else {
						// setProgress keeps the value within the bar's range, so -1 shows as the
						// start.
						seekBar.setProgress(value);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of the two buttons is visible. Pause shows only when the player is playing
		// and the service holds this playlist.
		isPlaying = isPlaying && isPlaylistPlaying();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		// Empty or null messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			int color;

			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				// SHUFFLE keeps whatever drawable the button has and only switches to the active
				// tint.
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeat = findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			switch (repeatMode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// ONE_TRACK is the only mode with the repeat-one drawable; the others use the
					// plain repeat icon.
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void startBlinking() {
		if (blinkHandler != null) {
			BlinkHandler blinker = blinkHandler;

			// The running flag keeps a second call from scheduling a second ticker. The first
			// toggle comes after one interval.
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	private void stopBlinking() {
		if (blinkHandler != null) {
			// Acts only once the current time view exists; the view is left visible.
			if (currentTimeView != null) {
				blinkHandler.handler.removeCallbacks(blinkHandler.runnable);
				blinkHandler.running = false;
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClick,
										DialogInterface.OnCancelListener onCancel) {
		// The same listener serves both buttons, and callers tell them apart by the which
		// argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onClick);
		builder.setNegativeButton(android.R.string.cancel, onClick);
		builder.setOnCancelListener(onCancel);

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	private void setAsRingtone(int index, int ringtoneType) {
		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and a phone present for the ringtone kind. Each failure shows a toast. Only when
		// all pass is SetRingtoneService started with the item, the playlist's folder and the
		// type.
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (mounted) {
			if (playlist != null) {
				AudioItem audioItem = null;
				boolean validIndex = playlist.isValidIndex(index);

				if (validIndex) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.mellatia.khoirumam.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mellatia.khoirumam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mellatia.khoirumam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String title) {
		// The text is kept even when the view is missing, so onSaveInstanceState and later checks
		// against "no track" still see it.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private String getTypeLabel(int ringtoneType) {
		// Only the three RingtoneManager kinds have labels; any other value throws.
		String label;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return label;
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private String formatNowPlaying(AudioItem audioItem) {
		// Worked example: title "Song", singer "A", poet "C" give "Song (A, C)"; a shareable uri U
		// adds " U". Credits keep the order singer, songwriter, poet. Without a title, the uri
		// alone is used. The result is always wrapped in the listening_to string.
		String nowPlaying = "";

		if (audioItem != null) {
			String uri;
			String songTitle = audioItem.title;

			if (songTitle != null && songTitle.length() > 0) {
				String singer = audioItem.singer;
				String songwriter = audioItem.songwriter;
				String poet = audioItem.poet;

				boolean hasSinger = singer != null && singer.length() > 0;
				boolean hasSongwriter = songwriter != null && songwriter.length() > 0;
				boolean hasPoet = poet != null && poet.length() > 0;

				if (hasSinger || hasSongwriter || hasPoet) {
					String creditsString = songTitle + " ";
					creditsString += "(";

					if (hasSinger) {
						creditsString += singer;

						if (hasSongwriter) {
							creditsString += ", " + songwriter;
						}
						if (hasPoet) {
							creditsString += ", " + poet;
						}
					} else if (hasSongwriter) {
						creditsString += songwriter;

						if (hasPoet) {
							creditsString += ", " + poet;
						}
					} else if (hasPoet) {
						creditsString += poet;
					}

					creditsString += ")";
					songTitle = creditsString;
				}

				boolean appendUri = audioItem.hasShareableUri();

				if (appendUri) {
					uri = audioItem.uri;

					nowPlaying = songTitle;

					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}

					nowPlaying += uri;
				} else {
					nowPlaying = songTitle;
				}
			} else {
				uri = audioItem.uri;

				if (uri != null && uri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	private void startRefreshAnimation() {
		// If the menu has no refresh item yet, the flag stays set, and onCreateOptionsMenu starts
		// the spinner later.
		startProgressWhenReady = true;

		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	private void expandPlaylist() {
		// The builder holds only the id, modes and class name. The manager fills in tracks from
		// the four array resource ids, saves to the JSON file afterwards, and broadcasts
		// PLAYLIST_EXPANDED.
		Context context = getApplicationContext();
		Intent expandIntent = new Intent("com.mellatia.khoirumam.Audio602238.PlaylistManager.action.EXPAND",
				null, context, Audio602238_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.id = "Audio602238/playlist_1043323_591227_602238";
		builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.className = getClass().getName();
		Audio602238_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.mellatia.khoirumam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602238_track_files);
		expandIntent.putExtra("com.mellatia.khoirumam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602238_track_titles);
		expandIntent.putExtra("com.mellatia.khoirumam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602238_track_descriptions);
		expandIntent.putExtra("com.mellatia.khoirumam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602238_track_types);
		expandIntent.putExtra("com.mellatia.khoirumam.PlaylistManager.extra.FILENAME", "Audio602238_playlist.json");
		expandIntent.putExtra("com.mellatia.khoirumam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	private void loadPlaylistFromFile(long expireAfterMilliseconds) {
		// The manager reports PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is missing or
		// older than the maximum age; 0 is passed when track info is showing or pending.
		Intent loadIntent = new Intent("com.mellatia.khoirumam.Audio602238.PlaylistManager.action.LOAD", null,
				this, Audio602238_PlaylistManager.class);

		loadIntent.putExtra("com.mellatia.khoirumam.PlaylistManager.extra.FILENAME", "Audio602238_playlist.json");
		loadIntent.putExtra("com.mellatia.khoirumam.PlaylistManager.extra.MAX_AGE_MILLISECS", expireAfterMilliseconds);
		startService(loadIntent);
	}

	private boolean isNotLastBad7Html(String uri) {
		// True only for a non-null argument that differs from lastBad7HtmlUri.
		return uri != null && !uri.equals(lastBad7HtmlUri);
	}

	// Runs off the main thread and compares each playlist item's cache record with the files on
	// storage and, when the service is bound, with the player. It returns whether any record
	// changed, and onPostExecute then redraws the list.
	final class CacheSyncTask extends AsyncTask {
		Audio602238 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dataChanged = false;

			// With no playlist or no cache service the task changes nothing and returns false.
			if (activity.playlist != null && activity.cacheService != null) {
				String state = Environment.getExternalStorageState();
				// A read-only mount still counts, since the checks only need to see whether files
				// exist.
				boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean networkAvailable = NetworkChecker.isAvailable();

				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, playlistPlaying is false, so the
					// selection-based updates below never run.
					AudioItem currentItem = playlistPlaying ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();

					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;
							// Uris are compared after normalizeUri and ignoring case, so small
							// spelling differences still match the playing item.
							boolean itemIsSelected = currentItem != null && audioItem.uri != null &&
									currentItem.uri != null && AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(
											AudioItem.normalizeUri(currentItem.uri));

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// A record flagged downloaded whose file is gone loses the flag. A
								// record in state DOWNLOADED without the flag gets the flag if its
								// file exists, or falls back to NONE.
								if (cacheItem.downloaded) {
									boolean fileExists = externalStorageAvailable &&
											activity.cacheFileExists(cacheItem.filename);

									if (!fileExists) {
										activity.cacheService.markDownloaded(uri, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = externalStorageAvailable &&
											activity.cacheFileExists(cacheItem.filename);

									if (fileExists) {
										activity.cacheService.markDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									dataChanged = true;
								}

								// Start queued downloads once the network is available
								CacheItem.CacheState cacheState = cacheItem.state;

								// With a network, queued items are enqueued again. Without one,
								// the else-if checks the same record for a stale PLAYING or
								// STREAMING state, which becomes STOPPED for any track other than
								// the playing one.
								if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.trackType.isStream()) {
										activity.cacheService.enqueueDownload(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!playlistPlaying || !itemIsSelected)) {
									// Stop other playing items
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}

							// The playing item's record follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (playlistPlaying && itemIsSelected) {
								if (activity.audioService.isPlaying()) {
									boolean streaming = activity.audioService.isStreaming();

									if (streaming) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									dataChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded-file check runs. Each continue
					// skips an item whose record is already correct, so dataChanged is set only
					// after a correction.
					int n = activity.playlist.size();

					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.downloaded) {
									if (externalStorageAvailable && activity.cacheFileExists(cacheItem.filename)) {
										continue;
									}

									activity.cacheService.markDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (externalStorageAvailable && activity.cacheFileExists(cacheItem.filename)) {
										activity.cacheService.markDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								dataChanged = true;
							}
						}
					}
				}
			}

			return dataChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast matches it.
			boolean dataChanged = (Boolean) result;

			// No redraw after cancellation in onStop, or once the list view is gone.
			if (!isCancelled() && dataChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
