/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService for playback
 * and a bound AudioCacheService for downloads. onCreate either builds the playlist from four
 * bundled string arrays or, for an expandable playlist, asks Audio488399_PlaylistManager to load
 * or expand it; the manager answers with local broadcasts that PlaylistManagerReceiver turns into
 * a new playlist, a service sync and a list refresh. onStart binds both services and registers
 * three local receivers, and onStop undoes each of these, so the two calls must stay paired.
 * Playback state comes back through AudioServiceReceiver and a one-second progress runnable, while
 * shuffle and repeat modes are kept in shared preferences and copied onto both the activity's and
 * the service's playlist. Setting a track as a ringtone, notification or alarm sound passes a
 * write-settings check and a storage permission request, with the pending choice held in
 * permissionRequestCode and pendingTrackIndex until it resolves.
 */
package com.velsafen.ta3alom.logha.alfarancia;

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
import android.text.format.DateUtils;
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
 * The activity listens to its own player buttons and receives row clicks and context-menu creation
 * from PlaylistAdapter, which refreshList constructs with this activity in all three listener and
 * context roles.
 */
public class Audio488399 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener {
	private static boolean enabled = true;

	/** Feature availability. */
	private static AndromoActivity.AppFeatures appFeatures = new AndromoActivity.AppFeatures();

	// ------------------------------------------------------------
	// Data
	// ------------------------------------------------------------
	/** The background color of the music controls, taken from the toolbar swatch. */
	private int toolbarColor;
	/**
	 * Always holds a PlaylistAdapter once refreshList has run; playTrack and onServiceConnected
	 * cast the adapter to PlaylistAdapter, so setting any other adapter type would make those
	 * casts fail.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Kept as a field because refreshList scrolls it to the saved "listIndex" and
	 * savePlaybackState reads the first completely visible row from it.
	 */
	protected LinearLayoutManager layoutManager;
	/** The station ID, used to build the share text when there is no track text. */
	int stationId = -1;
	/** The reference to the refresh menu command, for starting and stopping the progress animation. */
	private MenuItem refreshMenuItem;
	/** The flag that indicates if the refresh progress animation is to be started. */
	private boolean startProgressWhenActionReady;
	/** The flag that indicates if the refresh action is to be displayed. */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) should be on screen. showTrackInfo sets it, the
	 * dialog's OK and cancel handlers clear it, and onCreate treats a restored true value as track
	 * info being restored, which changes the maximum playlist age passed to loadPlaylist.
	 */
	boolean showingTrackInfo;
	/**
	 * Null until onCreate builds it or PlaylistManagerReceiver delivers one. onServiceConnected
	 * may replace it with the service's own instance when isSameAs matches, after which the
	 * activity and the service share one Playlist object.
	 */
	private Playlist playlist;
	private AudioCacheApi holder;
	/** The code to identify a permission request, or -1 otherwise. */
	private int permissionRequestCode = -1;
	/** The index of the track for which a permission request has been made, or -1 otherwise. */
	private int pendingTrackIndex = -1;
	/** The player type. */
	private PlayerType playerType = PlayerType.STREAM;
	/** The text in the status bar (usually the track information). */
	private String statusText;
	/** The toast to use for showing popup messages fast. */
	private Toast toast = null;
	/**
	 * Tint for the play, pause, previous and next buttons and for the title and time texts, and
	 * the active tint for shuffle and repeat; applyThemeColors overwrites it, starting from
	 * onCreate.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Inactive tint for the shuffle and repeat indicators; applyThemeColors first copies
	 * primaryColor into it and then replaces it from the toolbar theme when one is set.
	 */
	private int secondaryColor = 0xdfffffff;
	/** The audio service. */
	private AudioService audioService;
	/** Flags that control the state of the audio service. */
	private boolean serviceBound = false,
			serviceBinding = false,
			cacheBound;
	/** Menu option flags. */
	private boolean ringtoneMenuEnabled = true,
			notificationMenuEnabled = true,
			alarmMenuEnabled = true,
			shareMenuEnabled = true,
			shareActionEnabled = true;
	/** Blink controls */
	private boolean blinkVisible = false;
	/** UI controls */
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily by the set*Text, setTrackTitle and updatePlayPauseButtons
	 * helpers; onStop nulls trackTitleView and seekBar so they are found again after the next
	 * start.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/** The cache service. */
	private AudioCacheService audioCacheService;
	/** The broadcast receiver to recover playback status and display the player UI. */
	private AudioServiceReceiver audioServiceReceiver;
	/** The broadcast receiver to get the set ringtone notifications. */
	private SetRingtoneReceiver ringtoneReceiver;
	/** The broadcast receiver to get the playlist manager notifications. */
	private PlaylistManagerReceiver playlistReceiver;
	/** The local broadcast manager for the audio related receivers. */
	private LocalBroadcastManager localBroadcastManager;
	/** The async task used to sync the audio playlist with the cache map. */
	private CacheSyncTask cacheSyncTask;
	/** The layout that shows the track info. */
	private View trackInfoView;
	/** Info about the track shown in the track info dialog. */
	int trackInfoScrollY;
	/**
	 * Copied into the rows of dialog 2 by onPrepareDialog, where a null or empty value hides the
	 * row; all of them are saved in onSaveInstanceState and restored in onCreate.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/** The UI handler. */
	private final Handler mainHandler = new Handler();
	/** The track item for which we are running a task to get the track info when showing a progress dialog. */
	AudioItem pendingTrackItem;
	/** The latest task that is fetching track info. It can be null if there isn't one being executed. */
	TrackInfoTask trackInfoTask;
	/** The last page that has been handled for track info. */
	volatile String lastFetchedHtml;
	/** Whether or not the playlist can be expanded. */
	private boolean playlistExpandable,
			autoPlayPending,
			instanceRetained;
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, with -1 meaning no autoplay. It is
	 * consumed and reset to -1 by whichever of refreshList or onServiceConnected first finds both
	 * a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/** Save/restore keys. */
	private static final String
			SHOWING_TRACK_INFO = "ShowingTrackInfo",
			LAST_BAD7_HTML = "LastBad7Html",
			GETTING_TRACK_INFO = "GettingTrackInfo",
			TRACK_INFO_TITLE = "TrackInfoTitle",
			TRACK_INFO_ALBUM = "TrackInfoAlbum",
			TRACK_INFO_ARTIST = "TrackInfoArtist",
			TRACK_INFO_YEAR = "TrackInfoYear",
			TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
			TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
			TRACK_INFO_SCROLL_Y = "TrackInfoScrollY",
			STATUS_TEXT = "StatusText",
			START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady",
			NEED_REFRESH_ACTION = "NeedRefreshAction",
			PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// ------------------------------------------------------------
	// Lifecycle
	// ------------------------------------------------------------

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only defers to the base class; every value this activity saves is read back in onCreate
		// from the same bundle.
		super.onRestoreInstanceState(savedInstanceState);
	}

	// ------------------------------------------------------------
	// Activity inherited methods
	// ------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create the local broadcast manager for the audio related receivers
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Audio488399_activity_title);

		// Inflate the player controls using a view stub
		ViewStub viewStub = findViewById(R.id.music_controls);
		// The stub may be missing from the layout; then none of the player controls below are
		// found and every following null check simply skips them.
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with whatever id its own layout declares instead of
			// replacing it with an inflated id.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View view = viewStub.inflate();
			if(view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The field is null on a fresh instance, so this looks the button up once;
		// updatePlayPauseButtons uses the same lazy lookup later.
		if(playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Previous, next, shuffle and repeat buttons are kept only as locals; applyThemeColors and
		// the update*Icon methods find them again by id each time.
		ImageButton prevButton = findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Get the recycler view
		recyclerView = findViewById(R.id.recycler);

		// Improve performance if the content does not change the recycler layout size
		recyclerView.setHasFixedSize(true);

		// Use a layout manager
		layoutManager = new LinearLayoutManager(this);
		// The layout manager must be attached before refreshList asks it to scroll to the saved
		// position.
		recyclerView.setLayoutManager(layoutManager);

		// ------------------------------------------------------------
		// Initialize data
		// ------------------------------------------------------------
		// Get the station ID
		if(stationId == -1) {
			// -1 marks the station as not fetched yet; the share actions use it to build a
			// "listening to" text from the station name when no track text is available.
			stationId = StationInfo.getStationId(this);
		}

		// Becomes true when the restored state had dialog 2 open or a track info fetch pending;
		// its only effect is to make expireTime 0 below instead of one day.
		boolean gettingTrackInfo = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			gettingTrackInfo = showingTrackInfo;
			// Restored so isNewHtml keeps comparing live stream uris against the same value after
			// recreation.
			lastFetchedHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			// Present only when a fetch was still pending at save time, because
			// onSaveInstanceState writes this key only for a non-null item; it lets
			// onPrepareDialog for dialog 3 find the item again.
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if(pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// setTrackTitle also stores the text back into statusText and puts it on the title
			// view if that view exists.
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Get the parameters
		final Intent intent = getIntent();
		if(intent != null) {
			// Defaults to -1, meaning no track should start automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load the playlist
		autoPlayPending = false;
		// A manager operation is still running for this playlist, so this branch starts no new
		// load and relies on the manager's broadcast to deliver the playlist later.
		if(Audio488399_PlaylistManager.isLoading(this)) {
			if(savedInstanceState == null) {
				// On a fresh start the expandable flag is read from Playlist; after recreation the
				// flags restored from the bundle are kept as they are.
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			// refreshMenuItem is still null on a new instance, so startRefreshAnimation only sets
			// startProgressWhenActionReady and the animation begins in onCreateOptionsMenu.
			if(Audio488399_PlaylistManager.isExpanding(this)) {
				// If there is an ongoing task, make sure we display the progress action
				startRefreshAnimation();
			}
		} else {
			// No operation is running: an expandable playlist is requested from the manager,
			// otherwise the playlist is built right here from the bundled arrays.
			playlistExpandable = Playlist.isExpandable(this);
			// On a normal start the maximum age is DateUtils.DAY_IN_MILLIS, which is 86,400,000
			// ms.
			if(playlistExpandable) {
				needRefreshAction = true;

				// Unless track info is being restored, only accept a saved playlist that is less than one day old
				long expireTime = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				// When track info is being restored, 0 is passed instead.
				loadPlaylist(expireTime);
			} else {
				// Create a playlist builder and configure it to use the bundled track arrays
				final Playlist.Builder builder = new Playlist.Builder(this);
				// expandPlaylist sets the same path, mode and id, so playlists built either way
				// carry the same identifying fields.
				builder.path = "Audio488399/playlist_450216_437239_488399";
				builder.state = Playlist.Builder.BuildState.BUILDING;

				// The four arrays are parallel: element i of each describes track i.
				final String[] TRACK_FILES = this.getResources().getStringArray(R.array.Audio488399_track_files);
				final String[] TRACK_TITLES = this.getResources().getStringArray(R.array.Audio488399_track_titles);
				final String[] TRACK_DESCRIPTIONS = this.getResources().getStringArray(R.array.Audio488399_track_descriptions);
				final String[] TRACK_TYPES = this.getResources().getStringArray(R.array.Audio488399_track_types);

				// items stays null unless the array check below passes.
				builder.items = null;
				builder.state = Playlist.Builder.BuildState.BUILDING;
				// The labelled block lets a cancellation leave before the timestamp and FINISHED
				// state are set; nothing in this method sets CANCELLED, so here the loop always
				// runs to the end.
				buildItems:
				{
					// All four arrays must be non-null and of equal length. With 5 files but 4
					// titles, for example, no items are created and the playlist is still built,
					// just without items.
					if(TRACK_FILES != null && TRACK_TITLES != null && TRACK_DESCRIPTIONS != null && TRACK_TYPES != null && TRACK_FILES.length == TRACK_TITLES.length
							&& TRACK_FILES.length == TRACK_DESCRIPTIONS.length && TRACK_FILES.length == TRACK_TYPES.length) {

						builder.items = new ArrayList<AudioItem>(TRACK_FILES.length);
						for(int i = 0, size = TRACK_FILES.length; i < size; i++) {
							if(builder.state == Playlist.Builder.BuildState.CANCELLED) {
								break buildItems;
							}
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = TRACK_FILES[i];
							itemBuilder.title = TRACK_TITLES[i];
							itemBuilder.description = TRACK_DESCRIPTIONS[i];
							// Enum.valueOf throws IllegalArgumentException when a type string does
							// not exactly match an AudioItem.Type constant name, which would abort
							// onCreate.
							itemBuilder.type = AudioItem.Type.valueOf(TRACK_TYPES[i]);
							AudioItem audioItem = itemBuilder.build();
							builder.items.add(audioItem);
						}
					}
					// Reached whenever the loop completes, including when items stayed null.
					builder.timestamp = System.currentTimeMillis();
					builder.state = Playlist.Builder.BuildState.FINISHED;
				}

				// Configure the rest of properties
				builder.mode = Playlist.PlaylistMode.AUTOMATIC;
				// Modes come from the saved preferences, so a freshly built playlist keeps the
				// user's last shuffle and repeat choices.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// The activity class name serves as the playlist id.
				builder.id = this.getClass().getName();

				// Build the playlist
				playlist = builder.build();
				// On a fresh instance audioService is still null, because binding starts in
				// onStart, so refreshList only binds the list and scrolls; autoplay waits for
				// onServiceConnected.
				refreshList();
			}
		}

		// Volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the ad
		final LinearLayout adView = findViewById(R.id.contentAdLayout);
		// The same ad setup runs again from onDelayedAdLoad.
		AdHelper.loadAd(this, adView);

		// Remember the display rotation
		Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// Configure the UI theme
		applyThemeColors(-1);
	}

	/**
	 * Supplies the layout that every findViewById in this class searches.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Repeats the ad setup from onCreate once the base class reports that delayed ad loading may
	 * happen.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Set up the ad
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Creates the two managed dialogs: id 2 shows track info and id 3 is the wait dialog while
	 * track info is fetched. onPrepareDialog fills them each time showDialog is called.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2:
				// ------------------------------------------------------------
				// Track info dialog
				// ------------------------------------------------------------
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its rows
				// and scroll view; it is replaced whenever dialog 2 is created again.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear the flag, so updateTrackViews and
						// onSaveInstanceState stop treating the dialog as open.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				return builder.create();
			// The wait dialog is indeterminate; onPrepareDialog starts the fetch that later
			// removes it through showTrackInfo.
			case 3:
				// Display progress indicator
				ProgressDialog waitDialog = new ProgressDialog(this);
				waitDialog.setMessage(getString(R.string.getting_track_info));
				waitDialog.setIndeterminate(true);
				// Cancelling the wait dialog interrupts a running fetch and forgets its item;
				// without a task nothing is cleared here.
				waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return waitDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Re-syncs the seek bar, times, title and play/pause buttons with the service. The seek bar is
	 * looked up on every call because onStop clears the field, and nothing is updated when the
	 * layout has no seek bar.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if(seekBar != null) {
			// The progress controls are enabled only when the service is playing our playlist
			if(this.audioService != null && this.isServiceUsingOurPlaylist()) {
				seekBar.setEnabled(true);

				if(this.audioService.isActive()) {
					seekBar.setMax(this.audioService.getDuration());

					// The title is replaced only when no title view is known yet, no text is set,
					// or the "no track" placeholder shows, so an error text set by
					// AudioServiceReceiver stays visible.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int currentPosition = this.audioService.getCurrentPosition();
					// -1 from the service means the position is unknown, which is shown as 0:00.
					if(currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// The same -1 convention applies to the duration.
					int totalTime = this.audioService.getDuration();
					String totalTimeString = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
					setTotalTimeText(totalTimeString);

					// Update with fixed interval if audio playback is active
					if(this.audioService.isPlaying()) {
						// Starts progressUpdater, which reposts itself every 1000 ms for as long
						// as the service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Add a seek bar listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser filters out the setProgress calls this class makes itself, so
						// only a drag by the user seeks.
						if(fromUser && Audio488399.this.audioService != null) {
							if(Audio488399.this.isServiceUsingOurPlaylist()) {
								Audio488399.this.audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				// Goes through updatePlayPauseButtons, which shows pause only while the service
				// plays our playlist.
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				// No service, or the service plays another playlist: the controls are reset to an
				// idle state with the "no track" title.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Update the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The parent is reachable only when the "material" feature is reported as supported.
	 */
	@Override
	protected boolean isParentReachable() {
		return appFeatures.isSupported(this, "material");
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Parent activity class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio488399_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Handles the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission with request code 50.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The permission is checked again with canWriteSettings rather than by the result code.
		// When it is granted and a request is pending, the flow continues to the storage
		// permission step; otherwise the pending request is dropped.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(permissionRequestCode != -1 && pendingTrackIndex != -1) {
					startSetAsSound(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		// Stores the list position so refreshList can scroll back to it later.
		super.onPause();

		// Save the last scroll position in the list
		savePlaybackState();

		instanceRetained = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		instanceRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed on restart, guided by the manager's last state:
		// EXPANDED triggers a new expansion, SAVED reloads the saved file with a one-day age
		// limit, and any other state does nothing.
		if(playlistExpandable) {
			AdHelper.resume();

			// Refresh the playlist
			PlaylistState state = Audio488399_PlaylistManager.getState(this);
			if(state == PlaylistState.EXPANDED) {
				this.expandPlaylist();
			} else if(state == PlaylistState.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		final Intent playerIntent;
		// serviceBinding keeps a second bindService from being issued while one is pending;
		// playTrack sets the same flag when it binds.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			playerIntent = new Intent("com.velsafen.ta3alom.logha.alfarancia.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.PLAYER_TYPE", 0);
			this.bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound) {
			// cacheBound takes bindService's return value, so it is true once the bind request is
			// accepted, before the connection arrives; onStop relies on it to decide whether to
			// unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so calls to onStart and onStop stay balanced.
		if(audioServiceReceiver == null) {
			IntentFilter serviceReceiverIntentFilter = new IntentFilter("com.velsafen.ta3alom.logha.alfarancia.broadcast.STATE_CHANGED");
			serviceReceiverIntentFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceReceiverIntentFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.broadcast.POSITION_CHANGED");
			serviceReceiverIntentFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.broadcast.TRACK_CHANGED");
			serviceReceiverIntentFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.broadcast.ERROR");
			serviceReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Registered with LocalBroadcastManager, so only broadcasts sent through the same
			// manager inside this process reach it.
			localBroadcastManager.registerReceiver(audioServiceReceiver, serviceReceiverIntentFilter);
		}

		if(ringtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.velsafen.ta3alom.logha.alfarancia.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
		}

		if(playlistReceiver == null) {
			IntentFilter managerIntentFilter = new IntentFilter("com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerIntentFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerIntentFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerIntentFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerIntentFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.broadcast.ERROR");
			managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, managerIntentFilter);
		}

		// Usually runs before the service connects and shows the idle state; onServiceConnected
		// calls it again once audioService is set.
		refreshPlaybackUi();
	}

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int lightVibrantColor) {
		// -1 means no muted swatch colour was found, and then the controls' background is left
		// unchanged; the light vibrant colour goes to applyThemeColors, which treats -1 as "use
		// the toolbar theme".
		if(mutedColor != -1) {
			this.toolbarColor = mutedColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		// Configure the UI theme
		applyThemeColors(lightVibrantColor);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving.
		if(playlistExpandable && !Audio488399_PlaylistManager.isSaving(this)) {
			// Even if the playlist has not changed, it is saved
			// to update the timestamp of the object info
			savePlaylist();
		}

		// Cache sync
		if(cacheSyncTask != null) {
			// Cancels with interruption and forgets the task.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only after a connection was made; both flags are cleared so the next onStart
		// binds again. audioService itself is kept until onDestroy.
		if(serviceBound) {
			this.unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheBound) {
			this.unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister the local broadcast receivers
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Reset reference to UI elements
		trackTitleView = null;
		seekBar = null;

		// Reset the refresh action animation
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// onSaveInstanceState has already run by now, so a pending item cleared here is still in
		// the saved bundle.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only when non-null, so after restore getParcelable returns null when no fetch
		// was pending.
		if(pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(LAST_BAD7_HTML, lastFetchedHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read from the live scroll view only while dialog 2 is open;
		// otherwise the key is left out and onCreate restores 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2: fills each row from the trackInfo fields. showTrackInfo always sets artist,
		// album and year to "", so for dialogs it opens only the title, shoutcast and description
		// rows can be visible.
		if(id == 2) {
			if(showingTrackInfo && trackInfoView != null) {
				// Set the track title
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if(titleTextView != null) {
					// An empty title falls back to the "track has no title" string.
					titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Traverse the other labels and set them if they have content or hide them if not
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLeaderLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if(artistLeaderLineView != null) {
						artistLeaderLineView.setVisibility(View.VISIBLE);
					}
					if(artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if(artistLeaderLineView != null) {
						artistLeaderLineView.setVisibility(View.GONE);
					}
					if(artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLeaderLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if(albumLeaderLineView != null) {
						albumLeaderLineView.setVisibility(View.VISIBLE);
					}
					if(albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if(albumLeaderLineView != null) {
						albumLeaderLineView.setVisibility(View.GONE);
					}
					if(albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLeaderLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if(yearLeaderLineView != null) {
						yearLeaderLineView.setVisibility(View.VISIBLE);
					}
					if(yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if(yearLeaderLineView != null) {
						yearLeaderLineView.setVisibility(View.GONE);
					}
					if(yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLeaderLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				// The shoutcast text is the multi-line status and listener summary built in
				// showTrackInfo.
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if(shoutcastLeaderLineView != null) {
						shoutcastLeaderLineView.setVisibility(View.VISIBLE);
					}
					if(shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if(shoutcastLeaderLineView != null) {
						shoutcastLeaderLineView.setVisibility(View.GONE);
					}
					if(shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLeaderLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if(descriptionLeaderLineView != null) {
						descriptionLeaderLineView.setVisibility(View.VISIBLE);
					}
					if(descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Scroll to the last position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog has laid out its
						// content and the target offset can be reached.
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if(descriptionLeaderLineView != null) {
						descriptionLeaderLineView.setVisibility(View.GONE);
					}
					if(descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// Dialog 3: starts the fetch that matches the item's kind. The item is copied to a
			// final local so the listeners below capture it.
			final AudioItem audioItem = pendingTrackItem;
			if(audioItem != null) {
				// Live streams fetch stream metadata from the uri; other items read their tags
				// from an asset or a file.
				if(audioItem.type.isLiveStream()) {
					// Live stream: fetch the stream metadata unless this page was already handled
					// A live stream is fetched only when its uri differs from lastFetchedHtml;
					// otherwise empty info is shown at once.
					if(isNewHtml(audioItem.uri)) {
						// The pending item is kept while the task runs so onSaveInstanceState can
						// store it.
						pendingTrackItem = audioItem;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfoAvailable(TrackInfo trackInfo) {
								showTrackInfo(audioItem, trackInfo);
							}
						};
						// The listener calls showTrackInfo, which posts its UI work to
						// mainHandler, so the thread the task reports on does not matter.
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] {audioItem.uri});
					} else {
						// An already handled uri shows only the item's own title and description,
						// with the shoutcast row hidden.
						showTrackInfo(audioItem, TrackInfo.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfoAvailable(TrackInfo trackInfo) {
							showTrackInfo(audioItem, trackInfo);
						}
					};
					// Assets are opened relative to the playlist folder: folder "music" and uri
					// "a.mp3" give "music/a.mp3", while a null or empty folder gives "a.mp3".
					if(audioItem.isAsset()) {
						// Local asset file, read from the app assets
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = audioItem.uri;
							String folder = playlist.folder;
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							// openFd throws IOException for a missing asset or one stored
							// compressed; the catch then shows empty info instead.
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch(IOException e) {
							// The failed task is forgotten before the empty info is posted.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, TrackInfo.empty());
									}
								});
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] {audioItem.uri});
					}
				}
			} else {
				// Without an item there is nothing to fetch, so the wait dialog is removed once
				// its preparation has finished.
				if(mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Called from the fetch listeners and the asset error path. It clears the task state at once,
	 * so a cancel of dialog 3 afterwards finds no task, and then on the main thread swaps dialog 3
	 * for dialog 2 filled from trackInfo and the item.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;

		// Show the dialog in the UI thread
		if(mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Setup the proper track info dialog that will be created
					if(trackInfo != null && trackInfo != TrackInfo.empty()) {
						String newLine = System.getProperty("line.separator");

						// A metadata title is appended after a blank line: item "Morning" with
						// metadata "News" gives "Morning", two line separators, then "News".
						trackInfoTitle = trackInfo.getTitle().length() > 0
								? audioItem.title + newLine + newLine + trackInfo.getTitle()
								: audioItem.title;
						// Five lines: online or offline status (non-zero status means online),
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate.
						trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
								+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// The artist, album and year rows are always hidden for dialogs filled here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					// Show the track info
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/** Refills dialog 2 from the trackInfo fields while it is shown. */
	void updateTrackViews() {
		// Calling showDialog on the managed dialog again runs onPrepareDialog, which rewrites the
		// rows from the current fields.
		if(showingTrackInfo && trackInfoView != null) {
			showDialog(2);
		}
	}

	/**
	 * Returns true only for a non-null uri that differs from lastFetchedHtml; the method only
	 * compares and never records the uri.
	 */
	private boolean isNewHtml(final String html) {
		if(html == null || html.equals(lastFetchedHtml)) {
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------
	// Menu methods
	// ------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();

		// Inflate the menu
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// This is used to program the menu items that could be shown in the action bar
		if(shareActionEnabled) {
			// When enabled, share is pinned to the action bar with the share icon; otherwise the
			// item is removed from the menu.
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. Its reference is kept so a start
		// requested before the menu existed (startProgressWhenActionReady) can run now.
		if(needRefreshAction) {
			// The refresh item exists only for expandable playlists; a progress start requested
			// earlier is carried out now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true means the item was handled here; false passes the item on to the base class as
		// well.
		boolean executed = true;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the playlist.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				// executed stays false, so the base class also receives the shuffle item after the
				// mode changes.
				setPlaylistMode(item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
				executed = false;
				break;
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				// Repeat items do nothing without a playlist and are then passed to the base
				// class.
				if(playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					switch(item.getItemId()) {
						case R.id.repeat_mode_single:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							break;
						case R.id.repeat_mode_all:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							break;
						case R.id.repeat_mode_off:
							repeatMode = Playlist.RepeatMode.OFF;
							break;
					}
					setRepeatMode(repeatMode, null);
				} else {
					executed = false;
				}
				break;
			case R.id.share:
				// Share text priority: the service's now-playing text plus the current item's link
				// while the service is active, otherwise the label of the playlist's current item,
				// and finally the station name.
				String currentText = "";
				// For example, now playing "Track A" on an item with a link yields the "listening
				// to" text for "Track A", a space, then the item's uri.
				if(audioService != null && audioService.isActive()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						currentText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasLink()) {
						if(currentText.length() > 0) {
							currentText += " ";
						}
						currentText += currentItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when the playlist has a current track, meaning getCurrentIndex is
					// not -1.
					currentText = buildTrackLabel(playlist.getCurrentItem());
				}
				// Empty text falls back to the station name looked up with stationId.
				if(currentText.length() == 0) {
					currentText = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentText);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				if(audioService != null) {
					// The service is stopped through its own stop action delivered by
					// startService.
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				executed = false;
				break;
		}
		return executed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Configure the shuffle mode item
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry that matches the saved mode; setPlaylistMode and setRepeatMode
		// invalidate the menu so this runs again after a change.
		if(shuffleModeItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if(shuffleModeSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = shuffleModeSubMenu.findItem(shuffleModeItemId);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		// Configure the repeat mode item
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if(repeatModeSubMenu != null) {
				// OFF and any other mode fall back to the "repeat off" entry.
				int repeatModeItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = repeatModeSubMenu.findItem(repeatModeItemId);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// For context items, the item id carries the track position and the group id the action,
		// matching the menu.add calls in onCreateContextMenu.
		int position = item.getItemId();
		// -1 is not a track position, so the item goes to the base class.
		if(position == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem currentItem;
		Intent intent;
		switch(item.getGroupId()) {
			// Groups 1 to 3 share one flow: with write-settings access the storage permission step
			// starts, otherwise the user is asked to grant write settings first. The group number
			// travels on as the request code that startSetAsSound maps to a RingtoneManager type.
			case 1:
				// Ringtone
				if(this.ringtoneMenuEnabled) {
					if(this.canWriteSettings()) {
						// The break inside the if skips the permission request.
						this.startSetAsSound(1, position);
						break;
					}
					this.requestWriteSettingsPermission(1, position);
				}
				break;
			case 2:
				// Notification
				if(this.notificationMenuEnabled) {
					if(this.canWriteSettings()) {
						this.startSetAsSound(2, position);
						break;
					}
					this.requestWriteSettingsPermission(2, position);
				}
				break;
			case 3:
				// Alarm
				if(this.alarmMenuEnabled) {
					if(this.canWriteSettings()) {
						this.startSetAsSound(3, position);
						break;
					}
					this.requestWriteSettingsPermission(3, position);
				}
				break;
			case 4:
				// Share
				if(this.shareMenuEnabled) {
					// intent stays null when the item or the playlist is missing, and then only
					// the error toast is shown.
					intent = null;
					if(this.playlist != null) {
						currentItem = this.playlist.getItem(position);
						if(currentItem != null) {
							String currentText = this.buildTrackLabel(currentItem);
							if(currentText.length() == 0) {
								currentText = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, currentText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			case 6:
				// Track info
				if(this.playlist != null) {
					// The item is stored for onPrepareDialog, which showDialog(3) calls to start
					// the fetch.
					currentItem = this.playlist.getItem(position);
					if(currentItem != null) {
						currentItem.type.isLiveStream();
						this.pendingTrackItem = currentItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download and play
				if(this.playlist != null) {
					// Only cacheable, non-live items can be downloaded.
					currentItem = this.playlist.getItem(position);
					if(currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
						// The two PendingIntents get separate request codes from
						// RequestCodes.next(), so the system does not treat them as one and
						// replace one with the other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = currentItem.title;
						// The PLAY intent is wrapped in a PendingIntent and handed to the cache
						// service together with the download as its autoplay intent.
						Intent playIntent = new Intent("com.velsafen.ta3alom.logha.alfarancia.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null) {
							playIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.PLAYLIST_ID", currentPlaylist.playlistId);
						}
						playIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.PLAYLIST_MANAGER_PREFIX", Audio488399_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) {
							playIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TITLE", title);
						}
						// A PendingIntent for the manager's load intent on the same JSON file
						// travels with the PLAY intent as PLAYLIST_LOAD_INTENT.
						Intent loadIntent = Audio488399_PlaylistManager.createLoadIntent(this, "Audio488399_playlist.json");
						playIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// If no PendingIntent is returned, the user is told and the download is
						// not started.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the DOWNLOAD action
						// is sent through startService with the same uri and autoplay intent.
						if(this.audioCacheService != null) {
							this.audioCacheService.startDownload(currentItem.uri, false, true, autoplayIntent);
						} else {
							intent = new Intent("com.velsafen.ta3alom.logha.alfarancia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI", currentItem.uri);
							intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.AUTOPLAY", true);
							intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.AUTOPLAY_INTENT", autoplayIntent);
							this.startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download
				if(this.playlist != null) {
					currentItem = this.playlist.getItem(position);
					// Download only: the same checks as above, but nothing is played afterwards.
					if(currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
						if(this.audioCacheService != null) {
							this.audioCacheService.downloadFile(currentItem.uri);
						} else {
							intent = new Intent("com.velsafen.ta3alom.logha.alfarancia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI", currentItem.uri);
							intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancel a queued or running download
				if(this.playlist != null && this.audioCacheService != null) {
					// Cancelling needs the bound cache service, since it supplies the cache map
					// state and the current cache filename.
					currentItem = this.playlist.getItem(position);
					if(currentItem != null) {
						AudioCacheService cacheService = this.audioCacheService;
						String fromUri = currentItem.uri;
						if(cacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
							CacheItem.State state = cacheService.cacheMap.getState(fromUri);
							// Only a queued or running download can be cancelled; the request goes
							// to FileDownloader with the uri, the current time and the cache
							// filename.
							if(state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI", fromUri);
								cancelIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both start the track at this position.
				this.playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause, and stop in group 17, act only when the row is the service's current
				// track in this same playlist; auto-resume is switched off first.
				if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.retryCount = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.retryCount = 0;
					this.audioService.setAutoResume(false);
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			case 18:
				if(this.audioService != null && this.playlist != null) {
					boolean updated = false;
					// Resetting the position: for the current track the service seeks to 0 and the
					// stored value is reset, while other tracks only get their stored value set to
					// 0 in the cache service; the list is redrawn when either happened.
					if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.retryCount = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if(this.audioCacheService != null) {
							this.audioCacheService.setValue(this.playlist.getItemUri(position), 0);
						}
						updated = true;
					} else if(this.audioCacheService != null) {
						this.audioCacheService.setValue(this.playlist.getItemUri(position), 0);
						updated = true;
					}
					if(updated) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(this.playlist != null) {
					currentItem = this.playlist.getItem(position);
					if(currentItem != null) {
						if(this.audioCacheService != null) {
							this.audioCacheService.deleteFile(currentItem.uri);
						} else {
							intent = new Intent("com.velsafen.ta3alom.logha.alfarancia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI", currentItem.uri);
							this.startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports true, even when its checks let nothing happen.
		return true;
	}

	// ------------------------------------------------------------
	// View.OnClickListener implementation
	// ------------------------------------------------------------
	@Override
	public void onClick(View view) {
		if(view != null) {
			int viewId = view.getId();
			// Play hands our playlist to the service and starts it at the playlist's current
			// index, or 0 when there is no playlist.
			if(viewId == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0)
							.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.PLAYER_TYPE", 0));
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(viewId == R.id.pause) {
				if(audioService != null) {
					this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(viewId == R.id.stop) {
				if(audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(viewId == R.id.prev) {
				// When the service plays our playlist it moves to the previous track itself;
				// otherwise only the list's current track changes and nothing plays.
				if(isServiceUsingOurPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else {
					// Without a playlist there is nothing to move.
					if(playlist != null) {
						// Just change the current track without playing
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(viewId == R.id.next) {
				if(isServiceUsingOurPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else {
					if(playlist != null) {
						// Just change the current track without playing
						playlist.next(Playlist.AdvanceTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
				// mode.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 are the group numbers startSetAsSound passes as request codes, mapped here
		// to the matching RingtoneManager type; a denial does nothing.
		switch(requestCode) {
			case 1:
				// Set ringtone requires WRITE_EXTERNAL_STORAGE
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingTrackIndex was stored by startSetAsSound before the request.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// Set notification sound requires WRITE_EXTERNAL_STORAGE
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// Set alarm sound requires WRITE_EXTERNAL_STORAGE
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes handed to the base
		// class.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// ------------------------------------------------------------
	// Helper methods
	// ------------------------------------------------------------
	private void loadPlaylist(long expireTime) {
		// Asks the manager to load the saved JSON playlist no older than expireTime; the answer
		// arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
		// expandPlaylist.
		Intent playlistIntent = new Intent("com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.action.LOAD", null, this, Audio488399_PlaylistManager.class);
		playlistIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.FILENAME", "Audio488399_playlist.json");
		// 0 is passed when track info is being restored and DAY_IN_MILLIS otherwise.
		playlistIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTime);
		startService(playlistIntent);
	}

	/** Requests the expansion of the playlist in the background and shows the refresh progress. */
	private void expandPlaylist() {
		// The application context starts the service, so the request does not depend on this
		// activity instance.
		Intent playlistIntent = new Intent("com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488399_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio488399/playlist_450216_437239_488399";
		builder.mode = Playlist.PlaylistMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// A playlist with no items but the same path, mode, modes and id is placed in the
		// manager's static slot before the service starts.
		Audio488399_PlaylistManager.setLoadedPlaylist(builder.build());
		// The manager receives resource ids rather than the arrays themselves, so it reads the
		// same four parallel arrays that onCreate uses.
		playlistIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488399_track_files);
		playlistIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488399_track_titles);
		playlistIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488399_track_descriptions);
		playlistIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488399_track_types);
		playlistIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.FILENAME", "Audio488399_playlist.json");
		// The manager is asked to save after expanding, so PLAYLIST_EXPANDED in
		// PlaylistManagerReceiver does not call savePlaylist.
		playlistIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		// Starts at once if the refresh item exists, otherwise once the menu is created.
		startRefreshAnimation();
	}

	/** Binds the playlist to the list, restores the scroll position and handles a pending autoplay. */
	void refreshList() {
		// Can run before onCreate has set the list up, for example from a broadcast, so a missing
		// list is tolerated.
		if(recyclerView == null) {
			return;
		}
		// The first call creates the adapter; later calls reuse it and only swap its playlist.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			// The position written by savePlaybackState, or 0 when none was saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if(playlist != null && audioService != null) {
			// An explicit autoPlayTrack takes precedence and is consumed even when nothing plays.
			if(autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||: playback starts when the service is stopped, or when
				// it is paused on a different playlist. A service that is playing, or paused on
				// this playlist, is left alone.
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an explicit track, the first track plays only when autoPlayPending is
				// set.
				if(!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private String buildTrackLabel(AudioItem item) {
		String currentText = "";
		// A null item gives the "listening to" text with an empty track part.
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				// Example: title "Song", artist "A" and year "1999" with no album give "Song (A,
				// 1999)"; with only an album it is "Song (Album)", and with none of the three just
				// "Song".
				boolean hasArtist = artist != null && artist.length() > 0, hasAlbum = album != null && album.length() > 0, hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					currentText = title + " (";
					if(hasArtist) {
						currentText += artist;
						if(hasAlbum) {
							currentText += ", " + album;
						}
						if(hasYear) {
							currentText += ", " + year;
						}
					} else if(hasAlbum) {
						currentText += album;
						if(hasYear) {
							currentText += ", " + year;
						}
					} else if(hasYear) {
						currentText += year;
					}
					currentText += ")";
				} else {
					currentText = title;
				}
				// An item with a link gets its uri appended after a space.
				if(item.hasLink()) {
					if(currentText.length() > 0) {
						currentText += " ";
					}
					currentText += item.uri;
				}
			} else if(item.uri != null && item.uri.length() > 0) {
				// Last resort if we do not have a title
				currentText = item.uri;
			}
		}
		// The built text is always wrapped in the "listening to" string.
		return getString(R.string.listening_to, currentText);
	}

	private String getSetAsLabel(int type) {
		int labelResId;
		// Maps a RingtoneManager type to the label used in the error toasts; any other value
		// throws IllegalArgumentException, and setAsSound is only called with these three types.
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE /*1*/:
				labelResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION /*2*/:
				labelResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM /*4*/:
				labelResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelResId);
	}

	/**
	 * Sets the specified track as a sound.
	 *
	 * @param trackIndex The track index.
	 * @param type The type of sound, either {@link RingtoneManager#TYPE_ALARM}, {@link RingtoneManager#TYPE_RINGTONE} or
	 *  {@link RingtoneManager#TYPE_NOTIFICATION}.
	 */
	private void setAsSound(int trackIndex, int type) {
		// Check the state of external storage
		String externalStorageState = Environment.getExternalStorageState();
		// Checks run in order: mounted external storage, a playlist, a valid index, not a live
		// stream, and for ringtones a phone radio. Each failure shows its own toast; success hands
		// the item, the folder and the type to SetRingtoneService.
		if(Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			// If the playlist and selected track are valid
			if(playlist != null) {
				AudioItem currentItem = null;
				// An invalid index leaves currentItem null, which is reported as "could not get
				// selected item".
				if(playlist.isValidIndex(trackIndex)) {
					currentItem = playlist.getItem(trackIndex);
				}
				if(currentItem != null) {
					// Live streams can not be set as a sound
					if(currentItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						// Only ringtones need a phone radio; notification and alarm sounds are
						// allowed on devices without one.
						if(!this.isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneServiceIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.SetRingtoneService.AUDIO_ITEM", currentItem);
							setRingtoneServiceIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneServiceIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(setRingtoneServiceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void applyThemeColors(int color) {
		// With -1 the primary color is taken from the toolbar theme, if there is one
		if(color == -1) {
			// With no toolbar theme, a -1 call keeps the current primaryColor.
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			this.primaryColor = color;
		}
		// The secondary colour defaults to the primary one and is replaced below only when a
		// toolbar theme exists, with the primary colour passed as its fallback.
		this.secondaryColor = this.primaryColor;

		// Get the secondary color from the toolbar theme, if there is one
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		// The toolbar theme id is looked up again here for the secondary colour.
		if(themeId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
		}

		// Primary tints the play, pause, previous and next buttons and the title and time texts;
		// secondary tints shuffle and repeat, which updateShuffleIcon and updateRepeatIcon retint
		// later according to the mode.
		ImageView playImageView = findViewById(R.id.play);
		if(playImageView != null) {
			playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = findViewById(R.id.pause);
		if(pauseImageView != null) {
			pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = findViewById(R.id.track_title);
		if(trackTitleTextView != null) {
			trackTitleTextView.setTextColor(this.primaryColor);
		}
		TextView currentTimeTextView = findViewById(R.id.time_current);
		if(currentTimeTextView != null) {
			currentTimeTextView.setTextColor(this.primaryColor);
		}

		ImageView prevImageView = findViewById(R.id.prev);
		if(prevImageView != null) {
			prevImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = findViewById(R.id.next);
		if(nextImageView != null) {
			nextImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
		if(shuffleImageView != null) {
			shuffleImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = findViewById(R.id.indicator_repeat);
		if(repeatImageView != null) {
			repeatImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = findViewById(R.id.time_total);
		if(totalTimeTextView != null) {
			totalTimeTextView.setTextColor(this.primaryColor);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL shows the shuffle icon in the inactive secondary colour; SHUFFLE keeps the
		// current drawable and uses the primary colour as its active tint.
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			int color;
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Our playlist gets the mode first and is reshuffled when SHUFFLE is chosen.
		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// The service's playlist is then brought to the same mode.
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Reuse our shuffled order when it fits the service playlist, otherwise shuffle it on its own
				boolean copied = false;
				Playlist current = this.playlist;
				// Our shuffled order is copied when the service playlist has no items or the same
				// number of items, so both follow one order; with 10 items each it is copied, but
				// with 10 against 12 the service playlist shuffles on its own.
				if(current != null && current.shuffledItems != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
						|| current.shuffledItems.size() == servicePlaylist.items.size())) {
					servicePlaylist.shuffledItems = new ArrayList<>(current.shuffledItems);
					copied = true;
				}
				if(!copied) {
					servicePlaylist.shuffle();
				}
			}
		}
		// The icon, the menu checks, the stored preference and the optional toast follow in that
		// order.
		updateShuffleIcon(shuffleMode);
		// The menu's shuffle items are checked in onPrepareOptionsMenu.
		supportInvalidateOptionsMenu();
		SharedPreferences preferences = getPrefs();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				// Stored by enum name, which getShuffleMode reads back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// OFF uses the plain repeat icon in the secondary colour; ONE_TRACK uses the repeat-one
		// icon and ALL_TRACKS the plain repeat icon, both ending with the primary colour from the
		// final setColorFilter call.
		ImageView repeatImageView = findViewById(R.id.indicator_repeat);
		if(repeatImageView != null) {
			int color;
			switch(repeatMode) {
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service, our playlist, the icon, the menu and the preference are updated in that
		// order; the toast appears only for a non-empty message.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		supportInvalidateOptionsMenu();
		SharedPreferences preferences = getPrefs();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				// Stored by enum name for getRepeatMode.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode repeatMode;
		if(preferences != null) {
			// Defaults to OFF when nothing is stored; a stored string that is not a RepeatMode
			// constant name makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		// null arises only without a preferences object; then the playlist's mode, then the
		// service's mode, then OFF is used.
		if(repeatMode == null) {
			if(playlist != null) {
				return playlist.repeatMode;
			}
			if(audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if(preferences != null) {
			// Defaults to SEQUENTIAL; the same valueOf rule as getRepeatMode applies to the stored
			// string.
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		// Same fallback order as getRepeatMode: the playlist, then the service, then SEQUENTIAL.
		if(shuffleMode == null) {
			if(playlist != null) {
				return playlist.shuffleMode;
			}
			if(audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, which tells them apart by the which argument;
		// back or touching outside goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			// One Toast is reused, so quick successive messages replace its text rather than queue
			// up.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even without a view, so onSaveInstanceState still saves the latest
		// title.
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTimeText(String time) {
		if(totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if(currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/** Starts blinking the current time to show that playback is paused. */
	private void startBlinking() {
		// The running flag keeps a second first-post from being scheduled while blinking is
		// already active.
		if(blinkHider != null) {
			if(!blinkHider.running) {
				blinkHider.handler.postDelayed(blinkHider.runnable, blinkHider.delay);
				blinkHider.running = true;
			}
		}
	}

	/** Stops blinking the current time and leaves it visible. */
	void stopBlinking() {
		// Does nothing until currentTimeView has been looked up by setCurrentTimeText.
		if(blinkHider != null && currentTimeView != null) {
			blinkHider.handler.removeCallbacks(blinkHider.runnable);
			blinkHider.running = false;
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playing counts only when the service uses our playlist; exactly one of play and pause is
		// visible.
		boolean isPlaying = playing && isServiceUsingOurPlaylist();

		if(playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if(pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/** Whether the audio service is using our playlist. */
	private boolean isServiceUsingOurPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no runtime write-settings switch, so access is reported as
		// granted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isCellularAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports a device
		// without a phone radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		// startProgressWhenActionReady works as a deferred request: when true, onCreateOptionsMenu starts the
		// animation once the item exists. It is also saved across recreation.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		} else {
			// Started once the menu item is available
			startProgressWhenActionReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Also drops any deferred start, so a menu created later does not start the animation.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenActionReady = false;
	}

	/** Saves the list scroll position and the playback state. */
	private void savePlaybackState() {
		if(layoutManager != null) {
			// NO_POSITION means no item is fully visible, such as an empty list, and is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// Stored as 0 in that case.
			if(position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			// getPreferences is this activity's private preferences file, separate from the named
			// file returned by getPrefs.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", position);
					// The playlist's player state and current index are stored only when a
					// playlist exists.
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Hands the given playlist to the audio service, keeping the service's current track when the playlists differ. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist; a service with no playlist just
		// receives the new one.
		if(audioService != null && newPlaylist != null) {
			final Playlist audioServicePlaylist = audioService.getPlaylist();
			if(audioServicePlaylist != null) {
				Playlist.checkConsistency();
				Playlist current = this.playlist;
				boolean sameStructure = true;
				// Both callers pass this.playlist after replacing it, so current and newPlaylist
				// are normally the same object and the comparison is between the new playlist and
				// the service's. The same object, or all ten fields equal, counts as the same
				// structure.
				if(current != audioServicePlaylist) {
					if(current instanceof Playlist) {
						Playlist other = current;
						if(!ObjectUtils.equal(audioServicePlaylist.path, other.path)
								|| !ObjectUtils.equal(audioServicePlaylist.playlistId, other.playlistId)
								|| !ObjectUtils.equal(audioServicePlaylist.mode, other.mode)
								|| !ObjectUtils.equal(audioServicePlaylist.folder, other.folder)
								|| !ObjectUtils.equal(audioServicePlaylist.shuffleMode, other.shuffleMode)
								|| !ObjectUtils.equal(audioServicePlaylist.timestamp, other.timestamp)
								|| !ObjectUtils.equal(audioServicePlaylist.repeatMode, other.repeatMode)
								|| !ObjectUtils.equal(audioServicePlaylist.title, other.title)
								|| !ObjectUtils.equal(audioServicePlaylist.items, other.items)
								|| !ObjectUtils.equal(audioServicePlaylist.shuffledItems, other.shuffledItems)) {
							sameStructure = false;
						}
					} else {
						sameStructure = false;
					}
				}
				// For a different structure, a service playlist that is not isSameAs the new one
				// is left as it is and the method returns.
				if(!sameStructure) {
					if(!audioServicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Find the track the service is on, first by item and then by URI
					int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
					// The service's index is kept when its item is still the service's current
					// item; otherwise the current item is searched in the new items, first with
					// equals and then by uri ignoring case.
					if(currentTrackIndex == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						currentTrackIndex = -1;
						if(currentAudioItem != null) {
							if(newPlaylist.items != null) {
								for(int i = 0, size = newPlaylist.items.size(); i < size; i++) {
									if(currentAudioItem.equals(newPlaylist.items.get(i))) {
										currentTrackIndex = i;
										break;
									}
								}
							}
							// Example: the service plays "Song.MP3" at index 3 of the old list and
							// the new list has "song.mp3" at index 5; the uri search finds 5.
							if(currentTrackIndex == -1) {
								String uri = currentAudioItem.uri;
								if(newPlaylist.items != null && uri != null) {
									for(int i = 0, size = newPlaylist.items.size(); i < size; i++) {
										if(uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											currentTrackIndex = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index that stayed -1 or is out of range leaves the new playlist's current
					// index unchanged.
					if(newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The service's player state is copied so the list shows the correct playing or
				// paused state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Group ids select the action and the item id carries the position; onContextItemSelected
		// reads both back. Track info is offered only when the item exists.
		if(this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem currentItem = this.playlist.getItem(position);
			if(currentItem != null) {
				menu.setHeaderTitle(currentItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Like setAsSound, ringtone setting is offered only on devices with a phone radio.
			if(ringtoneMenuEnabled && isCellularAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.velsafen.ta3alom.logha.alfarancia.AudioActivity", Context.MODE_PRIVATE);
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Plays the specified track.
	 *
	 * @param index The track index.
	 */
	private void playTrack(int index) {
		// Marks the track as current in our playlist first, so the index changes even when nothing
		// can play.
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is read from the adapter's playlist, which refreshList and onServiceConnected
		// point at the same playlist object.
		AudioItem audioItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		// Playing needs both an item at that index and a service reference.
		if(audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TRACK_INDEX", index);
			this.startService(playIntent);
			// Forces setTrackTitle to look the title view up again.
			trackTitleView = null;
			// Without a connection the service is bound with the same intent and the UI refresh
			// waits for onServiceConnected.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void savePlaylist() {
		// Asks the manager to save the current playlist to the JSON file; the playlist is handed
		// over through the manager's static slot before the service starts.
		Intent playlistIntent = new Intent("com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.action.SAVE", null, this, Audio488399_PlaylistManager.class);
		playlistIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.FILENAME", "Audio488399_playlist.json");
		Audio488399_PlaylistManager.setLoadedPlaylist(playlist);
		startService(playlistIntent);
	}

	private void startSetAsSound(int type, int position) {
		// The pending choice is stored first, because the permission callbacks read it back.
		this.permissionRequestCode = type;
		this.pendingTrackIndex = position;
		// Without storage permission the user sees a rationale dialog when the system asks for
		// one; its OK requests the permission with the stored code, and any other answer clears
		// the pending choice.
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Audio488399.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio488399.this.permissionRequestCode);
							return;
						}
						Audio488399.this.permissionRequestCode = -1;
						Audio488399.this.pendingTrackIndex = -1;
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Audio488399.this.permissionRequestCode = -1;
						Audio488399.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			// Without a rationale the permission is requested directly, using the group number as
			// request code; onRequestPermissionsResult finishes the work.
			ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Perform the action directly
		switch(type) {
			// With permission already granted, groups 1, 2 and 3 map to ringtone, notification and
			// alarm, and the pending choice is cleared.
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
		}
		this.permissionRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int type, int position) {
		// The pending choice is kept until onActivityResult, after the system write-settings
		// screen, decides whether to continue.
		this.permissionRequestCode = type;
		this.pendingTrackIndex = position;
		showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE) {
					// Opens the system write-settings screen for this app's package; the request
					// code 50 is what onActivityResult checks.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.velsafen.ta3alom.logha.alfarancia"));
					Audio488399.this.startActivityForResult(intent, 50);
					return;
				}
				Audio488399.this.permissionRequestCode = -1;
				Audio488399.this.pendingTrackIndex = -1;
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				Audio488399.this.permissionRequestCode = -1;
				Audio488399.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The receiver for the audio service broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service plays our playlist, so playback started from
		 * another playlist does not change this screen.
		 */
		@Override
		public void onReceive(Context context, Intent data) {
			final String action = data.getAction();
			if(!Audio488399.this.isServiceUsingOurPlaylist()) {
				return;
			}
			if("com.velsafen.ta3alom.logha.alfarancia.broadcast.STATE_CHANGED".equals(action)) {
				// A STATE extra that is missing or not an AudioService.PlayerState name makes
				// valueOf throw.
				String state = data.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.STATE");
				data.getIntExtra("com.velsafen.ta3alom.logha.alfarancia.extra.PLAYER_TYPE", 0);
				switch(AudioService.PlayerState.valueOf(state)) {
					// Preparing shows the now-playing title, the pause button and a zero position.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the position and the buttons and clears a real title, keeping
					// the "no track" placeholder when it shows.
					case Stopped:
						if(seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing re-syncs through refreshPlaybackUi, which also restarts the
					// one-second progress updates.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and blinks the current time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// In all cases we update the visible elements in the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn for every state change.
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.velsafen.ta3alom.logha.alfarancia.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while the seek bar is known.
				if(seekBar != null) {
					int seekPosition = data.getIntExtra("com.velsafen.ta3alom.logha.alfarancia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if("com.velsafen.ta3alom.logha.alfarancia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = data.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.NOW_PLAYING_TEXT");
				// Empty text shows the "no track" placeholder; while the service is stopped and a
				// real title shows, the title is cleared instead.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if(!"com.velsafen.ta3alom.logha.alfarancia.broadcast.TRACK_CHANGED".equals(action)
					&& "com.velsafen.ta3alom.logha.alfarancia.broadcast.ERROR".equals(action)) {
				// Show the error message reported by the service
				String text = data.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.ERROR_MESSAGE");
				// TRACK_CHANGED takes no action; ERROR shows the service's message as the title
				// when one is given.
				if(text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.velsafen.ta3alom.logha.alfarancia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.velsafen.ta3alom.logha.alfarancia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED take a new playlist from the manager's static
			// slot and install it; PLAYLIST_NOT_LOADED starts an expansion, and ERROR may stop the
			// refresh progress.
			final String action = intent.getAction();
			if("com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or already plays one that isSameAs the old one, so it should follow the new
				// playlist.
				boolean audioItemIsInPlaylist = Audio488399.this.audioService != null
						&& (Audio488399.this.audioService.getPlaylist() == null
						|| Audio488399.this.audioService.getPlaylist().isSameAs(Audio488399.this.playlist));
				// The stored modes override whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode = Audio488399.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio488399.this.getShuffleMode();

				// Get the new playlist
				final Playlist loadedPlaylist = Audio488399_PlaylistManager.getLoadedPlaylist();

				// If the new playlist is valid we initialize the UI.
				if(loadedPlaylist != null) {
					// A null loaded playlist leaves the current playlist and UI as they are.
					Audio488399.this.playlist = loadedPlaylist;
					Audio488399.this.playlist.repeatMode = repeatMode;
					Audio488399.this.playlist.shuffleMode = shuffleMode;
					// The service is synced before refreshList so a pending autoplay sees the
					// service's playlist after the sync.
					syncServicePlaylist(Audio488399.this.playlist);
					refreshList();

					// Configure the rest of UI aspects
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Saved again right after loading.
					savePlaylist();

					// A service that followed the old playlist is handed the new one.
					if(audioItemIsInPlaylist) {
						Audio488399.this.audioService.setPlaylist(Audio488399.this.playlist);
						Audio488399.this.audioService.retryCount = 0;
					}

					// Force an UI refresh even if we are not playing, to show the right play position and play/pause buttons
					refreshPlaybackUi();
					// Restores the paused blinking that refreshPlaybackUi does not start on its
					// own.
					if(audioService != null && isServiceUsingOurPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if("com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist could not be loaded, so run the expansion service
				Audio488399.this.expandPlaylist();
			} else if("com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that the playlist is not saved here, since
				// expandPlaylist asked the manager to save after expanding.
				boolean audioItemIsInPlaylist = Audio488399.this.audioService != null
						&& (Audio488399.this.audioService.getPlaylist() == null
						|| Audio488399.this.audioService.getPlaylist().isSameAs(Audio488399.this.playlist));
				Playlist.RepeatMode repeatMode = Audio488399.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio488399.this.getShuffleMode();

				// Get the new playlist
				final Playlist loadedPlaylist = Audio488399_PlaylistManager.getLoadedPlaylist();

				// If the new playlist is valid we initialize the UI.
				if(loadedPlaylist != null) {
					Audio488399.this.playlist = loadedPlaylist;
					Audio488399.this.playlist.repeatMode = repeatMode;
					Audio488399.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio488399.this.playlist);
					refreshList();

					// Configure the rest of UI aspects
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if(audioItemIsInPlaylist) {
						Audio488399.this.audioService.setPlaylist(Audio488399.this.playlist);
						Audio488399.this.audioService.retryCount = 0;
					}
				}

				// The refresh progress stops even when no playlist was delivered.
				Audio488399.this.stopRefreshAnimation();
			} else if(!"com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing status is ignored; one that is not a PlaylistState name makes valueOf
				// throw.
				String statusString = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					PlaylistState status = PlaylistState.valueOf(statusString);
					// Only an expansion error stops the refresh progress; save and load errors
					// change nothing.
					switch(status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio488399.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The task that syncs the playlist with the cache map of the audio cache service.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from the worker thread.
		 */
		Audio488399 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reconciles each track's cache entry with the storage and the service: checks that
			// cached files still exist, starts queued downloads when online, and mirrors the
			// current track's play state. It returns whether any entry changed.
			boolean updated = false;
			boolean samePlaylist;
			if(activity.playlist != null && activity.audioCacheService != null) {
				// Check the state of external storage. This will affect whether the cached files can be found
				boolean externalStorageAvailable;
				// Mounted read-only storage still counts as available, because existing cached
				// files only need to be read.
				String externalStorageState = Environment.getExternalStorageState();
				if(Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
					externalStorageAvailable = true;
				} else {
					externalStorageAvailable = false;
				}
				// Network availability only decides whether QUEUED items start downloading now.
				boolean canDownload = NetworkUtils.isConnected();

				AudioItem audioItem;
				CacheItem cacheItem;
				if(activity.audioService != null) {
					samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, currentItem is AudioItem.empty()
					// and samePlaylist is false, so no track is treated as the current one below.
					final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int TRACKS_COUNT = activity.playlist.size();

					boolean isCurrentTrack;
					String fromUri;
					CacheItem.State cacheState;
					for(int i = 0; i < TRACKS_COUNT && !isCancelled(); i++) {
						audioItem = activity.playlist.getItem(i);
						if(audioItem != null) {
							fromUri = audioItem.uri;
							// Uris are normalized and compared ignoring case.
							isCurrentTrack = currentItem != null && audioItem.uri != null && currentItem.uri != null
									&& AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							// Tracks the cache service does not manage skip straight to the
							// current-track check below.
							if(activity.audioCacheService.isManaged(fromUri)) {
								cacheItem = activity.audioCacheService.getItem(fromUri);

								// A file on external storage must still exist, otherwise it is removed from the map
								if(cacheItem.onExternalStorage) {
									// A file flagged as on external storage keeps the flag only
									// while storage is available, it has a non-empty file name and
									// the file exists.
									if(!externalStorageAvailable || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
											|| !new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setOnExternalStorage(fromUri, false);
										updated = true;
									}
								} else if(cacheItem.state == CacheItem.State.DOWNLOADED) {
									// A DOWNLOADED entry without the flag gets the flag when its
									// file exists and is reset to NONE otherwise; either way it
									// counts as an update.
									if(externalStorageAvailable && activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setOnExternalStorage(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.State.NONE);
									}
									updated = true;
								}

								cacheState = cacheItem.state;

								// If the download never started we start it now if we have network
								if(canDownload && cacheState == CacheItem.State.QUEUED) {
									// Queued live streams and uncacheable items are not
									// downloaded.
									if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING) // If we are not running the current track, set to STOPPED state
										&& (!samePlaylist || !isCurrentTrack)) {
									// A PLAYING or STREAMING state left on a track that is not
									// current is reset to STOPPED.
									activity.audioCacheService.setStatus(fromUri, CacheItem.State.STOPPED);
									updated = true;
								}
							}

							// The current track state follows the service
							if(samePlaylist && isCurrentTrack) {
								// The current track mirrors the service: STREAMING or PLAYING
								// while playing, PAUSED while paused, and its state is left
								// unchanged otherwise.
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.State.STREAMING);
										updated = true;
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.State.PLAYING);
										updated = true;
									}
								} else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.State.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service only the storage checks run.
					final int tracksCount = activity.playlist.size();
					AudioItem audioItem2;
					CacheItem cacheItem2;
					String fromUri2;
					for(int i = 0; i < tracksCount && !isCancelled(); i++) {
						audioItem2 = activity.playlist.getItem(i);
						if(audioItem2 != null) {
							fromUri2 = audioItem2.uri;
							if(activity.audioCacheService.isManaged(fromUri2)) {
								cacheItem2 = activity.audioCacheService.getItem(fromUri2);

								// A file on external storage must still exist, otherwise it is removed from the map
								if(cacheItem2.onExternalStorage) {
									// continue skips the DOWNLOADED check for entries whose file
									// was confirmed or unflagged here.
									if(externalStorageAvailable && (activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0)
											&& new File(activity.audioCacheService.getCacheFilePath(cacheItem2.fileName)).exists()) {
										continue;
									}

									activity.audioCacheService.setOnExternalStorage(fromUri2, false);
									updated = true;
									continue;
								}

								if(cacheItem2.state == CacheItem.State.DOWNLOADED) {
									if(externalStorageAvailable
											&& (activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0)
											&& new File(activity.audioCacheService.getCacheFilePath(cacheItem2.fileName)).exists()) {
										activity.audioCacheService.setOnExternalStorage(fromUri2, true);
									} else {
										activity.audioCacheService.setStatus(fromUri2, CacheItem.State.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			// The flag is boxed because this AsyncTask is declared without type parameters.
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// The list is redrawn only for a task that was not cancelled and changed something.
			if(!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/** The listener for the service binder. */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Get the binder scoped audio service
			LocalBinder localBinder = (LocalBinder)service;
			// The binder exposes the service through serviceRef; the null checks below cover an
			// empty reference.
			audioService = (AudioService)localBinder.serviceRef.get();
			serviceBound = true;

			// Request to synchronize the UI controls
			refreshPlaybackUi();

			// Restores the paused blinking that refreshPlaybackUi does not start.
			if(audioService != null && isServiceUsingOurPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// Get the current and new playlists and decide what to do
			if(playlist != null && audioService != null) {
				// An empty service takes our playlist; a service already on the same playlist
				// wins, and its instance replaces ours, including in the adapter; a service on a
				// different non-empty playlist is left alone.
				Playlist currentPlaylist = audioService.getPlaylist();
				if(currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else if(playlist.isSameAs(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// Handle a pending autoplay request
				if(autoPlayTrack >= 0) {
					// Unlike refreshList, autoplay here starts the track without checking whether
					// the service is playing.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update the playlist mode
			updateShuffleIcon(getShuffleMode());
			// The icons are refreshed now that the service's modes can be read.
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The audioService reference is kept; only the bound flag changes.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Get the binder scoped cache service
			LocalBinder localBinder = (LocalBinder)service;
			// Switches the cache service to the shared "audio_cache.dat" map, then asks
			// AudioCacheLoader to merge this activity's own cache file into it.
			audioCacheService = (AudioCacheService)localBinder.serviceRef.get();
			cacheBound = true;

			// Switch the service to the cache map of this activity, saving the current one first
			String newFileName = "audio_cache.dat";
			if(newFileName.length() > 0) {
				if(audioCacheService.cacheMap != null) {
					// A map under another non-empty name is registered and saved before the
					// switch; a map without a name is simply switched.
					if(!newFileName.equals(audioCacheService.currentFilename)) {
						if(audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
							audioCacheService.setCurrentFile(newFileName, true);
						} else {
							AudioCacheService.registerCacheMap(audioCacheService.currentFilename, audioCacheService.cacheMap);
							audioCacheService.saveFile(audioCacheService.currentFilename);
							audioCacheService.setCurrentFile(newFileName, false);
						}
					}
				} else {
					audioCacheService.setCurrentFile(newFileName, false);
				}
			}

			// Merge the cache file of this activity, if it has not been loaded yet
			String activityCacheFilename = "Audio488399_cache.dat";
			// The merge runs only when this activity's file is not loaded yet and is not the
			// service's current file; MERGE_AND_DELETE is set on the request.
			if(activityCacheFilename.length() > 0 && !AudioCacheService.isCacheFileLoaded(audioCacheService, activityCacheFilename) && !activityCacheFilename.equals(audioCacheService.currentFilename)) {
				Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
				loadIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILENAME", activityCacheFilename);
				loadIntent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(loadIntent);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the bound flag so the next onStop does not unbind again.
			cacheBound = false;
			holder = null;
		}
	};

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Ends once onStop has nulled seekBar or no service is known.
			if(audioService == null || seekBar == null) {
				// Nothing to update
				return;
			}
			// -1 means the position is unknown and the time text shows 0:00.
			int currentPosition = audioService.getCurrentPosition();
			if(currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}
			if(audioService.isPlaying()) {
				// Reposts itself only while playing, so pausing or stopping ends the updates.
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * blinkVisible holds the visibility for the next run, and stopBlinking leaves the time visible
	 * afterwards.
	 */
	private ControlsAutoHider blinkHider = new ControlsAutoHider(new Runnable() {
		@Override
		public void run() {
			// Every update we flip the visibility of the current time
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
}
