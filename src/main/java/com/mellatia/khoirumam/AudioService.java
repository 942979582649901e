package com.mellatia.khoirumam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON (to be written): plays the playlist with MediaPlayer.
 */
public class AudioService extends Service {

	public enum PlayerState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	public int errorCount;
	private Playlist playlist;

	public static void onPlaylistLoaded(Playlist playlist) { }
	public static void onPlaylistExpanded(Playlist playlist) { }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	public PlayerState getState() { return PlayerState.Stopped; }
	public Playlist getPlaylist() { return playlist; }
	public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	public void setPendingResume(boolean pendingResume) { }
	public String getNowPlayingText() { return ""; }
	public boolean isPrepared() { return false; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean isStreaming() { return false; }
	public int getDuration() { return -1; }
	public int getCurrentPosition() { return -1; }
	public void seekTo(int position) { }
	public AudioItem getCurrentItem() { return null; }
	public String getPlayAction() { return "com.mellatia.khoirumam.audio.action.PLAY"; }
	public String getPauseAction() { return "com.mellatia.khoirumam.audio.action.PAUSE"; }
	public String getStopAction() { return "com.mellatia.khoirumam.audio.action.STOP"; }
	public String getNextAction() { return "com.mellatia.khoirumam.audio.action.NEXT"; }
	public String getPreviousAction() { return "com.mellatia.khoirumam.audio.action.PREVIOUS"; }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
}
