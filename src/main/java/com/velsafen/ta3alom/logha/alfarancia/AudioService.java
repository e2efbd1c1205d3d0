package com.velsafen.ta3alom.logha.alfarancia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: signatures fixed; behaviour to be completed.
public class AudioService extends Service {
	public enum PlayerState {
		Preparing, Playing, Paused, Stopped
	}

	public int retryCount;

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	public static void publishPlaylist(Playlist playlist) { }
	public static void notifyExpanded(Playlist playlist) { }

	public String getPlayAction() { return "com.velsafen.ta3alom.logha.alfarancia.audio.action.PLAY"; }
	public String getPauseAction() { return "com.velsafen.ta3alom.logha.alfarancia.audio.action.PAUSE"; }
	public String getStopAction() { return "com.velsafen.ta3alom.logha.alfarancia.audio.action.STOP"; }
	public String getNextAction() { return "com.velsafen.ta3alom.logha.alfarancia.audio.action.NEXT"; }
	public String getPreviousAction() { return "com.velsafen.ta3alom.logha.alfarancia.audio.action.PREVIOUS"; }

	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public void setAutoResume(boolean autoResume) { }
	public boolean isActive() { return false; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean isStreaming() { return false; }
	public PlayerState getPlayerState() { return PlayerState.Stopped; }
	public int getDuration() { return -1; }
	public int getCurrentPosition() { return -1; }
	public void seekTo(int position) { }
	public String getNowPlayingText() { return ""; }
	public AudioItem getCurrentItem() { return null; }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
}
