package com.velsafen.ta3alom.logha.alfarancia;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays the tracks of a playlist with MediaPlayer (bundled tracks from the playlist's
 * asset folder, files and URLs by path), driven by action intents and by the screen that binds it
 * with LocalBinder. It reports its state with local broadcasts and at the end of a track moves on
 * by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener {
	public enum PlayerState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.velsafen.ta3alom.logha.alfarancia.";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	/** How many times a remote track that fails is tried again before the error is reported. */
	private static final int MAX_RETRIES = 2;

	/** The running service, which publishPlaylist and notifyExpanded reach on the main thread. */
	private static AudioService instance;

	/** The tries of the current remote track after an error; the screen resets it for each request. */
	public int retryCount;

	private final IBinder binder = new LocalBinder<AudioService>(this);
	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;
	private MediaPlayer player;
	private PlayerState playerState = PlayerState.Stopped;
	private Playlist playlist;
	/** The track the player holds, also after it stopped. */
	private AudioItem currentItem;
	/** Resume when the audio focus comes back after a transient loss. */
	private boolean autoResume;
	/** A PLAY that waits for the manager to publish the playlist with this id, and its track. */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if(instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * START only keeps the service running. PLAY plays TRACK_INDEX, first sending
	 * PLAYLIST_LOAD_INTENT when the service does not hold the playlist named by PLAYLIST_ID.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if(getPlayAction().equals(action)) {
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			if(playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					loadIntent.send();
				} catch(PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
			} else {
				play(index);
			}
		} else if(getPauseAction().equals(action)) {
			autoResume = false;
			pause();
		} else if(getStopAction().equals(action)) {
			stop();
		} else if(getNextAction().equals(action)) {
			if(playlist != null && playlist.next(Playlist.AdvanceTrigger.MANUAL)) {
				moveTo(playlist.getCurrentIndex());
			}
		} else if(getPreviousAction().equals(action)) {
			if(playlist != null && playlist.previous()) {
				moveTo(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/** Hands a playlist that the manager has loaded to the running service; callable from any thread. */
	public static void publishPlaylist(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(instance != null && playlist != null) {
					instance.takePlaylist(playlist);
				}
			}
		});
	}

	/** Hands an expanded playlist to the running service, which takes it when it holds the same playlist. */
	public static void notifyExpanded(final Playlist playlist) {
		publishPlaylist(playlist);
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/** True while a track is preparing, playing or paused. */
	public boolean isActive() {
		return playerState != PlayerState.Stopped;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	/** True when the current track is played from the network. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.hasLink();
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	/** The length of the prepared track in milliseconds, or -1. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** The play position in milliseconds, or -1 when no track is prepared. */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** Seeks the prepared track and broadcasts the new position. */
	public void seekTo(int position) {
		if(isPrepared()) {
			player.seekTo(position);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	/** The title of the current track (its uri when it has none), or "" without one. */
	public String getNowPlayingText() {
		if(currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if(mp == player) {
			start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(mp != player) {
			return;
		}
		if(playlist != null && playlist.next(Playlist.AdvanceTrigger.TRACK_END)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(mp == player) {
			fail();
		}
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if(focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if(autoResume && playerState == PlayerState.Paused) {
				autoResume = false;
				start();
			}
		} else if(playerState == PlayerState.Playing) {
			pause();
			autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	/** Plays the track at index, or resumes it when it is the paused track; the playing track goes on. */
	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if(item == null) {
			return;
		}
		if(!item.equals(currentItem) || playerState == PlayerState.Stopped) {
			playTrack(index);
		} else if(playerState == PlayerState.Paused) {
			start();
		}
	}

	/** Plays the track that next or previous moved to; a stopped player only tells the new current track. */
	private void moveTo(int index) {
		if(playerState == PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		} else {
			playTrack(index);
		}
	}

	/** Prepares the track at index of the playlist and plays it from its beginning once prepared. */
	private void playTrack(int index) {
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		setState(PlayerState.Preparing);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if(currentItem.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					descriptor.close();
				}
			} else {
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
		} catch(IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			fail();
		}
	}

	/** Starts or resumes the prepared track. */
	private void start() {
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(PlayerState.Playing);
	}

	private void pause() {
		if(playerState == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	/** Releases the player; the current track stays. */
	private void stop() {
		releasePlayer();
		audioManager.abandonAudioFocus(this);
		setState(PlayerState.Stopped);
		stopSelf();
	}

	/** Tries a remote track again, or stops and broadcasts ERROR for the current track. */
	private void fail() {
		if(currentItem.hasLink() && retryCount < MAX_RETRIES) {
			retryCount++;
			playTrack(playlist.getCurrentIndex());
			return;
		}
		stop();
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, getNowPlayingText())));
	}

	/**
	 * Plays the track of a PLAY that waited for this playlist, or takes a new copy of the playlist
	 * it holds, keeping the current track.
	 */
	private void takePlaylist(Playlist published) {
		if(published.playlistId != null && published.playlistId.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			playlist = published;
			play(pendingTrackIndex);
		} else if(published != playlist && published.isSameAs(playlist)) {
			for(int i = 0; currentItem != null && i < published.size(); i++) {
				if(AudioItem.isSameTrack(published.getItem(i), currentItem)) {
					published.setCurrentIndex(i);
					break;
				}
			}
			published.playerState = playerState;
			playlist = published;
		}
	}

	private boolean isPrepared() {
		return player != null && (playerState == PlayerState.Playing || playerState == PlayerState.Paused);
	}

	private void releasePlayer() {
		if(player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState state) {
		playerState = state;
		if(playlist != null) {
			playlist.playerState = state;
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name()));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
