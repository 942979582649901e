package com.mellatia.khoirumam;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a playlist with MediaPlayer. Audio602238 binds it and drives it with the PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS intents; the state, the now-playing text, seeks, track changes and
 * errors go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	public enum PlayerState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String ACTION_PREFIX = "com.mellatia.khoirumam.audio.action.";
	private static final String BROADCAST_PREFIX = "com.mellatia.khoirumam.broadcast.";
	private static final String EXTRA_PREFIX = "com.mellatia.khoirumam.extra.";

	// The running service, which the playlist manager's hooks hand their playlists to.
	private static AudioService instance;

	/** Consecutive tracks that failed; once every track has failed, playback stops. */
	public int errorCount;
	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	private MediaPlayer player;
	private boolean prepared;
	// The track the player holds, which may no longer be at the playlist's current index.
	private AudioItem currentItem;
	private boolean pendingResume;
	// A PLAY intent waiting for its playlist to be loaded.
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;

	/** Called by the playlist manager, on its worker thread, with a playlist it loaded. */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist, false);
	}

	/** Called by the playlist manager, on its worker thread, with a playlist it expanded. */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist, true);
	}

	private static void handOver(final Playlist playlist, final boolean expanded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;

				if (service != null && playlist != null) {
					service.receivePlaylist(playlist, expanded);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		audioManager.abandonAudioFocus(this);

		if (instance == this) {
			instance = null;
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;

		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");

			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Not our playlist: have it loaded, then play once the manager hands it over.
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;

				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			// The user's pause outlasts a loss of audio focus.
			pendingResume = false;
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != -1) {
				startTrack();
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous() != -1) {
				startTrack();
			}
		}

		return START_NOT_STICKY;
	}

	private void receivePlaylist(Playlist loaded, boolean expanded) {
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
			pendingPlaylistId = null;
			setPlaylist(loaded);
			errorCount = 0;
			play(pendingTrackIndex);
		} else if (expanded && playlist != null && EqualsHelper.areEqual(playlist.id, loaded.id)) {
			// The expanded list replaces ours; the track being played keeps its place in it.
			for (int i = 0; i < loaded.size(); ++i) {
				if (AudioItem.isSame(loaded.getItem(i), currentItem)) {
					loaded.setCurrentIndex(i);
					break;
				}
			}

			setPlaylist(loaded);
		}
	}

	/** Plays the track at index, or the current or first one for -1; a paused track resumes. */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}

		if (index == -1) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}

		if (state == PlayerState.Paused && index == playlist.getCurrentIndex()
				&& AudioItem.isSame(currentItem, playlist.getItem(index))) {
			resume();
		} else if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			startTrack();
		}
	}

	/** Opens the playlist's current track and prepares it; it starts once prepared. */
	private void startTrack() {
		AudioItem item = playlist.getCurrentItem();

		releasePlayer();
		currentItem = item;
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		try {
			if (item.isAsset()) {
				String from = item.uri;

				if (playlist.folder != null && !"".equals(playlist.folder)) {
					from = playlist.folder + "/" + from;
				}

				AssetFileDescriptor fd = getAssets().openFd(from);

				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
		} catch (Exception e) {
			e.printStackTrace();
			fail();
			return;
		}

		setState(PlayerState.Preparing);
		broadcastManager.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
				.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
		broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
		player.prepareAsync();
	}

	/** The current track failed: the next one is tried until every track has failed once. */
	private void fail() {
		Intent error = newBroadcast("ERROR");

		error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, getNowPlayingText()));
		++errorCount;

		if (playlist != null && errorCount < playlist.size() && playlist.next(Playlist.AdvanceReason.MANUAL) != -1) {
			broadcastManager.sendBroadcast(error);
			startTrack();
		} else {
			stop();
			broadcastManager.sendBroadcast(error);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		errorCount = 0;

		// A pause while preparing leaves the track paused.
		if (state == PlayerState.Preparing) {
			mediaPlayer.start();
			setState(PlayerState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC) != -1) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			if (state == PlayerState.Playing) {
				pause();
				pendingResume = true;
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			pause();
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && pendingResume) {
			pendingResume = false;
			resume();
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
		}

		if (state == PlayerState.Playing || state == PlayerState.Preparing) {
			setState(PlayerState.Paused);
		}
	}

	private void resume() {
		if (state != PlayerState.Paused) {
			return;
		}

		if (prepared) {
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			player.start();
			setState(PlayerState.Playing);
		} else {
			setState(PlayerState.Preparing);
		}
	}

	private void stop() {
		releasePlayer();
		audioManager.abandonAudioFocus(this);
		pendingResume = false;
		setState(PlayerState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}

		prepared = false;
	}

	private void setState(PlayerState newState) {
		state = newState;

		if (playlist != null) {
			playlist.playerState = newState;
		}

		Intent intent = newBroadcast("STATE_CHANGED");

		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
		broadcastManager.sendBroadcast(intent);
	}

	/** A local broadcast in category DEFAULT, as the activity's receiver filters them. */
	private Intent newBroadcast(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	public PlayerState getState() { return state; }
	public Playlist getPlaylist() { return playlist; }

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;

		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	public void setPendingResume(boolean pendingResume) { this.pendingResume = pendingResume; }

	/** The current track's title, or "" without one. */
	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	public boolean isPrepared() { return prepared; }
	public boolean isPlaying() { return state == PlayerState.Playing; }
	public boolean isPaused() { return state == PlayerState.Paused; }
	public boolean isStopped() { return state == PlayerState.Stopped; }
	public boolean isStreaming() { return currentItem != null && currentItem.trackType.isStream(); }
	public int getDuration() { return prepared ? player.getDuration() : -1; }
	public int getCurrentPosition() { return prepared ? player.getCurrentPosition() : -1; }

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			broadcastManager.sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
		}
	}

	public AudioItem getCurrentItem() { return currentItem; }
	public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }
	public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }
	public String getStopAction() { return ACTION_PREFIX + "STOP"; }
	public String getNextAction() { return ACTION_PREFIX + "NEXT"; }
	public String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }
	public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
	public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}
}
