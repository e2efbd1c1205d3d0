package com.velsafen.ta3alom.logha.alfarancia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service that owns the current AudioCacheMap, starts the loader, saver,
 * downloader and updater services, and follows their results through local broadcasts. Only one
 * load and one save are tracked at a time, through loadingFilename and savingFilename, where an
 * empty string means none is running.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	// **************************************************************************
	// internal data

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Set back to null whenever its last entry is removed, so every reader checks for null before
	 * using it.
	 */
	private Set<String> pendingDownloads; // URIs of downloads started by this service that have not finished yet
	/**
	 * Raised in startDownload before the cache and network checks, and lowered when a tracked
	 * download ends or when startDownload starts none. It is clamped at zero, and reaching zero
	 * saves the list and leaves the foreground.
	 */
	private int activeDownloads; // number of downloads that are currently running
	/**
	 * Both times start at 0, so hasUnsavedChanges stays false until a status change or a load sets
	 * lastChangeTime.
	 */
	private long lastChangeTime; // time of last change, so we could decide to save the cache if something has been changed
	private long lastSaveTime; // time that we have saved the cache at last
	private String loadingFilename; // the currently loading filename
	private String savingFilename; // the currently saving filename
	private String queuedFilename = ""; // the filename to be loaded after the save process finished
	/**
	 * Package-private because the inner receivers compare download and load results against it.
	 */
	String currentFilename = ""; // keeps track of current file, so receivers can ignore messages for other cache maps

	// **************************************************************************
	// interface methods

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again later.
		return true;
	}
	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	// **************************************************************************
	// service java boilerplate

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before the receivers below are registered and before any status callback
		// broadcasts.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android 8 (API 26). On older versions the
		// builder's channel id is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// the download notification is posted on this channel
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			// The id "audio_cache" must match the one used in getNotificationBuilder.
			NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// never work on the shared empty map
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		// Attached here rather than in the field initializer, so status changes of the chosen map
		// set lastChangeTime and are broadcast.
		cacheMap.statusListener = statusListener;

		// Each null check stops a receiver from being registered twice. onDestroy nulls the
		// fields, so a recreated service registers again.
		if (downloaderReceiver == null) {
			// listen to FileDownloader messages
			IntentFilter downloaderFilter = new IntentFilter("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			// listen to AudioCacheSaver messages
			IntentFilter saverFilter = new IntentFilter("com.velsafen.ta3alom.logha.alfarancia.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Starts empty, so no save counts as running and startSaver's equals check cannot
				// match a stale name.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			// listen to AudioCacheLoader messages
			IntentFilter loaderFilter = new IntentFilter("com.velsafen.ta3alom.logha.alfarancia.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			// listen to AudioCacheUpdater messages
			IntentFilter updaterFilter = new IntentFilter("com.velsafen.ta3alom.logha.alfarancia.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.velsafen.ta3alom.logha.alfarancia.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every start intent must carry an action. With START_NOT_STICKY the system does not
		// redeliver a null intent after the process is killed.
		String action = intent.getAction();
		// START only makes sure the service is created and running.
		if (action.equals("com.velsafen.ta3alom.logha.alfarancia.AudioCache.action.START")) {
		}
		else if (action.equals("com.velsafen.ta3alom.logha.alfarancia.AudioCache.action.SAVE_CACHE")) {
			// save the given list, or the current one when no filename is given
			String filename = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILENAME");
			// If both FILENAME and currentFilename are empty, saveFile does nothing, because
			// startSaver ignores empty names.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED, the save is skipped unless lastChangeTime is later than
			// lastSaveTime.
			boolean only_if_changed = intent.getBooleanExtra("com.velsafen.ta3alom.logha.alfarancia.extra.ONLY_IF_CHANGED", false);
			if (only_if_changed == false || hasUnsavedChanges()) {
				saveFile(filename);
			}
		}
		else if (action.equals("com.velsafen.ta3alom.logha.alfarancia.AudioCache.action.LOAD_CACHE")) {
			// load the given list, or the current one when no filename is given
			String filename = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// loadFile ignores an empty name and a name that is already loading.
			loadFile(filename);
		}
		else if (action.equals("com.velsafen.ta3alom.logha.alfarancia.AudioCache.action.SET_ITEM")) {
			// nothing to do
		}
		else if (action.equals("com.velsafen.ta3alom.logha.alfarancia.AudioCache.action.DOWNLOAD")) {
			startDownload(
					intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI"),
					intent.getBooleanExtra("com.velsafen.ta3alom.logha.alfarancia.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.velsafen.ta3alom.logha.alfarancia.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.velsafen.ta3alom.logha.alfarancia.extra.AUTOPLAY_INTENT")
			);
		}
		else if (action.equals("com.velsafen.ta3alom.logha.alfarancia.AudioCache.action.DELETE")) {
			// the url is used as the key of the item
			String url = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI");
			deleteFile(url);
		}
		// If the process is killed, the service is not recreated until the next start intent.
		return Service.START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final saveIfChanged, so the SAVED result of that
		// last save reaches no receiver here. That save must still run before cacheMap is set to
		// null below, because startSaver needs the map.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// save cache (if it has been changed)
		saveIfChanged();

		// remove reference to listeners
		if (cacheMap != null) {
			// Detach the listeners so that a map still held in the static cacheMaps no longer
			// calls back into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		// call parent
		super.onDestroy();
	}

	// **************************************************************************
	// internal functions

	// save the current list only if it has been changed
	private void saveIfChanged()
	{
		// Saves under currentFilename. Nothing happens if that name is empty or a save of it is
		// already running.
		if (hasUnsavedChanges()) {
			System.currentTimeMillis();
			startSaver(currentFilename, cacheMap);
		}
	}

	// ******************************************************************************
	// static functions for holding and accessing a list of all cache maps that are registered

	// currently registered cache maps, keyed by filename
	private static Map<String, AudioCacheMap> cacheMaps;

	// check if a file has been marked as not found
	static boolean isNotFound(Context context, String filename)
	{
		// filename must not be null, and an empty name returns false. The key matches the one
		// markNotFound writes; for example, "lesson1" is stored as "notfound_lesson1".
		boolean result = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}

	// register a cache map under a filename (a null map removes the registration)
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
	{
		// A null or empty name is ignored. The static map is a ConcurrentHashMap, which rejects
		// null keys and values, so a null cacheMap removes the entry instead of being put.
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	// get the cache map registered under a filename
	public static AudioCacheMap getCacheMap(String filename)
	{
		// Returns null for an empty name or when nothing has been registered yet.
		AudioCacheMap result = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			result = cacheMaps.get(filename);
		}
		return result;
	}

	// mark the given filename as not found
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					// apply() writes asynchronously. This class only ever sets the flag to true.
					editor.apply();
				}
			}
		}
	}

	// check if cache has unsaved changes
	private boolean hasUnsavedChanges()
	{
		// The comparison is strict. For example, a change at 1000 ms and a save at 1000 ms count
		// as saved.
		return lastChangeTime > lastSaveTime;
	}

	// the same builder is reused so the notification gets updated instead of multiplied
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// setOnlyAlertOnce keeps repeated progress updates on this builder from alerting again.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	// remember a download that has been started
	private void addPendingDownload(String fromURI)
	{
		if (pendingDownloads == null) {
			// Created lazily. A set ignores duplicates, so starting the same URI twice leaves a
			// single entry.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromURI);
	}

	// check if a download is in the pending download list
	final boolean isDownloadPending(String fileId)
	{
		// Null-safe. Returns false when no downloads are pending.
		return pendingDownloads != null && fileId != null && pendingDownloads.contains(fileId);
	}

	// broadcasts the result of deleting a cached file
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
	{
		// Reports deletions made through the map: DELETED on success, otherwise ERROR with a
		// message naming the path.
		@Override
		public final void onDeleteResult(String fromURI, String toPath, boolean deleted)
		{
			if (deleted) {
				// file has been deleted
				broadcastDeleted(fromURI, toPath);
			}
			else {
				// file could not be deleted
				broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Java runs field initializers in textual order, so deleteCallback is already set at this
	 * point. statusListener, declared below, is still null here, which is why onCreate attaches
	 * it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback); // list of currently active cache items

	// flags the change and broadcasts status changes of the current cache map
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.State status)
		{
			// flag the change so saveIfChanged() can take action
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.velsafen.ta3alom.logha.alfarancia.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.STATUS", status.name());
			intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILE", fromUri);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	};
	private AudioCacheApi.StatusListener listener;

	// broadcast a message indicating that a file has been downloaded
	final void broadcastDownloaded(String fromURI, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsafen.ta3alom.logha.alfarancia.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI", fromURI);
		intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	// broadcast a message indicating that a list has been loaded
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsafen.ta3alom.logha.alfarancia.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// broadcast a message indicating that a file has been deleted
	final void broadcastDeleted(String fromURI, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsafen.ta3alom.logha.alfarancia.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI", fromURI);
		intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	// broadcast an error without details
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.velsafen.ta3alom.logha.alfarancia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	// broadcast an error with a message
	final void broadcastErrorMessage(String fromURI, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsafen.ta3alom.logha.alfarancia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILE", fromURI);
		localBroadcastManager.sendBroadcast(intent);
	}

	// broadcast a message indicating that loading or saving a list has been cancelled
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsafen.ta3alom.logha.alfarancia.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// **************************************************************************
	// interface functions

	// switch to the cache map of the given file, loading it when it is not registered yet
	final void setCurrentFile(String filename, boolean clearReservations)
	{
		// If no map is registered under filename, an empty map is registered and a load is started
		// for it. currentFilename is set afterwards, which is still before the asynchronous LOADED
		// result can compare against it.
		AudioCacheMap newCache = getCacheMap(filename);
		if (newCache == null) {
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = statusListener;
			registerCacheMap(filename, cacheMap);
			loadFile(filename);
		}
		else {
			// make sure we respond to the changes of the registered cache map
			newCache.deleteCallback = deleteCallback;
			newCache.statusListener = statusListener;
			// With clearReservations, the previous map is merged into the registered one through
			// mergeFrom before the switch.
			if (clearReservations && cacheMap != null && newCache != cacheMap) {
				newCache.mergeFrom(cacheMap);
			}
			cacheMap = newCache;
		}
		currentFilename = filename;
	}

	// save the current cache map to the given file
	final void saveFile(String filename)
	{
		// Always writes the current map, whatever the name. A different name also registers the
		// current map under that name.
		startSaver(filename, cacheMap);
	}

	// start loading the given file, unless it is already loading
	final void loadFile(String filename)
	{
		// An empty name, or the name already loading, is ignored, so repeated requests never start
		// a second loader for it.
		if (filename != null && filename.length() > 0 && filename.equals(loadingFilename) == false) {
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILENAME", filename);
			// Set before startService, so an identical request arriving meanwhile is dropped.
			loadingFilename = filename;
			startService(loader);
			// A queued name that has now started loading is removed from the queue.
			if (filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	// start the saver for the given cache map, unless the same file is already being saved
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		// Only one save per name at a time. Starting a save under another name replaces
		// savingFilename, so the saver receiver then ignores results of the earlier save.
		if (filename != null && filename.length() > 0 && cacheMap != null && filename.equals(savingFilename) == false) {
			Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// keep the map reachable for the saver
			registerCacheMap(filename, cacheMap);
			saver.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILENAME", filename);
			savingFilename = filename;
			// On Android 8 and later, a service started this way must call startForeground shortly
			// after starting.
			ContextCompat.startForegroundService(AudioCacheService.this, saver);
		}
	}

	// check if a file is managed by the current cache map
	public final boolean isManaged(String fromURI)
	{
		// These delegates return false or do nothing while cacheMap is null, which it is after
		// onDestroy.
		return cacheMap != null ? cacheMap.isManaged(fromURI) : false;
	}

	// check if a file is cached
	public final boolean isCached(String fromURI)
	{
		return cacheMap != null ? cacheMap.isCached(fromURI) : false;
	}

	public final void setValue(String fromURI, int value)
	{
		if (cacheMap != null) {
			cacheMap.setValue(fromURI, value);
		}
	}

	// update item status
	public final void setStatus(String fromURI, CacheItem.State status)
	{
		if (cacheMap != null) {
			cacheMap.setStatus(fromURI, status);
		}
	}

	public final void setReserved(String fromURI, boolean reserved)
	{
		if (cacheMap != null) {
			cacheMap.setReserved(fromURI, reserved);
		}
	}

	// start downloading a file
	public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// this file is already being downloaded
		if (isDownloadPending(fromURI)) {
			// Returns before the counter and the notification are touched, so a duplicate request
			// does not count twice.
			return true;
		}

		// The foreground notification and the counter are set up before any cache or network
		// check.
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		++activeDownloads;
		// PROGRESS updates use the same notification id, so they replace this notification instead
		// of adding new ones.
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
			// With overwrite false, a cached entry whose file still exists is answered with
			// ALREADY_IN_CACHE and status READY. If the file is gone, it falls through to a fresh
			// download.
			if (overwrite == false && cacheMap.isCached(fromURI)) {
				// file is already downloaded, so simply notify calling party that it can start playback
				String toPath = cacheMap.getFilePath(fromURI);
				if (new File(toPath).exists() == true) {
					cacheMap.setStatus(fromURI, CacheItem.State.READY);
					Intent intent = new Intent();
					intent.setAction("com.velsafen.ta3alom.logha.alfarancia.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI", fromURI);
					intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(intent);
					// no download was started, so the count goes back, and at zero the notification goes
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
					return true;
				}
			}

			// Without a network the method returns false and leaves the item's status unchanged.
			if (NetworkUtils.isNetworkAvailable()) {
				cacheMap.setStatus(fromURI, CacheItem.State.QUEUED);
				File directoryPath = new File(cacheMap.getDirectory());
				// mkdirs also returns false when the directory already exists, so its result is
				// not checked.
				directoryPath.mkdirs();

				// A new path is generated and stored before it is passed on, so the TO_PATH sent
				// to the downloader is the one the map holds.
				String toPath = cacheMap.generateFilePath(fromURI);
				cacheMap.setFilePath(fromURI, toPath);
				// hand control over to downloader, passing required parameters
				Intent downloader = new Intent(this, FileDownloader.class);
				downloader.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI", fromURI);
				downloader.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TO_PATH", cacheMap.getFilePath(fromURI));
				downloader.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.ACCEPT_HEADER", "audio/*");
				downloader.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.AUTOPLAY", autoplay);
				// Tags the download with the list it was started for. The receiver compares this
				// tag with currentFilename when results arrive, even if the list has changed
				// since.
				downloader.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloader.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloader.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloader.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html"); // in case we received html instead of the file we want
				downloader.putStringArrayListExtra("com.velsafen.ta3alom.logha.alfarancia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(downloader);
				// remember the download to be able to detect when it finishes
				addPendingDownload(fromURI);
				return true;
			}
		}
		// Reached for a null map, a null or empty URI, or no network: no download was started, so
		// the count goes back, and at zero the notification goes.
		--activeDownloads;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
		return false;
	}

	public final boolean downloadFile(String fromURI)
	{
		// Shortcut with no overwrite and no autoplay.
		return startDownload(fromURI, false, false, null);
	}

	// delete the cached file of the given resource
	public final boolean deleteFile(String fromURI)
	{
		// Returns false unless there is a map, a non-empty URI and a network, and the item is
		// cached. A cached item returns true even when it has no path.
		if (cacheMap != null && fromURI != null && fromURI.length() > 0 && NetworkUtils.isNetworkAvailable()) {
			if (cacheMap.isCached(fromURI)) {
				final String toPath = cacheMap.getFilePath(fromURI);
				if (toPath != null && toPath.length() > 0) {
					if (new File(toPath).exists() == true) {
						// the file is deleted in the background
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
						{
							@Override
							public final void onDeleteResult(boolean deleted)
							{
								// Runs when the background delete finishes. The reservation is
								// cleared and the status set to READY only on success.
								if (deleted) {
									// file has been deleted
									cacheMap.setReserved(fromURI, false);
									cacheMap.setStatus(fromURI, CacheItem.State.READY);
									broadcastDeleted(fromURI, toPath);
								}
								else {
									// file could not be deleted
									broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, toPath));
								}
							}
						});
						deleteTask.execute(toPath);
						return true;
					}
					// the file doesn't exist, so just reset the item
					cacheMap.setReserved(fromURI, false);
					// A missing file gets the same reset as a successful delete, but no DELETED
					// broadcast.
					cacheMap.setStatus(fromURI, CacheItem.State.READY);
				}
				return true;
			}
		}
		return false;
	}

	// return cache item with specified ID
	public final CacheItem getItem(String fileId)
	{
		// Returns CacheItem.empty() rather than null when there is no map.
		return cacheMap != null ? cacheMap.getItem(fileId) : CacheItem.empty();
	}

	public final String getFilePath(String fromURI)
	{
		return cacheMap != null ? cacheMap.getFilePath(fromURI) : "";
	}

	// the path of a file name in the cache directory
	public final String getCacheFilePath(String fileName)
	{
		return cacheMap != null ? new File(cacheMap.getDirectory(), fileName).getAbsolutePath() : "";
	}

	// flag the cached file of an item as found on external storage or not
	public final void setOnExternalStorage(String fromURI, boolean onExternalStorage)
	{
		if (cacheMap != null) {
			cacheMap.setOnExternalStorage(fromURI, onExternalStorage);
		}
	}

	// check if a list is registered, or has been marked as not found
	static boolean isCacheFileLoaded(Context context, String filename)
	{
		return getCacheMap(filename) != null || isNotFound(context, filename);
	}

	// **************************************************************************
	// implementation objects

	LocalBroadcastManager localBroadcastManager;

	// **************************************************************************
	// broadcast receivers

	// handles FileDownloader broadcast messages
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A result is handled when its list tag matches the current list, or when the current
			// map manages the URI.
			final String action = intent.getAction();
			// the list the download was started for
			String downloadListFilename = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = downloadListFilename != null && downloadListFilename.equals(AudioCacheService.this.currentFilename);

			if ("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromURI = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && (isCurrentFile || cacheMap.isManaged(fromURI))) {
					final String toPath = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TO_PATH");
					// Also marks downloads this service did not start as pending, without raising
					// activeDownloads.
					cacheMap.setStatus(fromURI, CacheItem.State.DOWNLOADING);
					// mark as pending
					addPendingDownload(fromURI);
					// broadcast downloading event
					Intent info = new Intent();
					info.setAction("com.velsafen.ta3alom.logha.alfarancia.AudioCache.broadcast.DOWNLOADING");
					info.addCategory(Intent.CATEGORY_DEFAULT);
					info.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI", fromURI);
					info.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(info);
				}
			}

			if ("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromURI = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					if (isCurrentFile || cacheMap.isManaged(fromURI)) {
						String toPath = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TO_PATH");
						cacheMap.setReserved(fromURI, true);
						cacheMap.setStatus(fromURI, CacheItem.State.DOWNLOADED);
						// run the autoplay intent if one has been given
						boolean autoPlay = intent.getBooleanExtra("com.velsafen.ta3alom.logha.alfarancia.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsafen.ta3alom.logha.alfarancia.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// file has been downloaded, so unregister it from pending downloads
						boolean decrementActiveDownloads = isCurrentFile || isDownloadPending(fromURI);
						// The decision must be taken before the URI is removed, because
						// isDownloadPending reads this same set.
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromURI);
							if (pendingDownloads.isEmpty()) {
								// Nulling the empty set keeps isDownloadPending false until the
								// next download is added.
								pendingDownloads = null;
							}
						}
						// send the downloaded notification
						broadcastDownloaded(fromURI, toPath);
						// when no downloads are left, save the list and leave the foreground
						if (decrementActiveDownloads) {
							--activeDownloads;
							// The clamp absorbs extra finish messages. At zero the list is saved,
							// and stopForeground(true) removes the notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// the download belongs to another list, so let the updater store it there
					if (isCurrentFile == false) {
						// A download of another list that the current map also manages passes
						// through both branches.
						String toPath = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TO_PATH");
						if (downloadListFilename != null && downloadListFilename.isEmpty() == false) {
							if (fromURI != null && fromURI.isEmpty() == false) {
								if (toPath != null && toPath.isEmpty() == false) {
									Intent updater = new Intent("com.velsafen.ta3alom.logha.alfarancia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null) {
										// copy the extras of the received broadcast
										updater.putExtras(intent.getExtras());
									}
									// Put after putExtras, so these values override any copied
									// extras with the same keys.
									updater.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.AUDIO_CACHE_FILENAME", downloadListFilename);
									updater.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.KEY", fromURI);
									updater.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.PATH", toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, updater);
								}
							}
						}
					}
				}
				return;
			}

			if ("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromURI = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && (isCurrentFile || cacheMap.isManaged(fromURI))) {
					long progressBytes = intent.getLongExtra("com.velsafen.ta3alom.logha.alfarancia.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.TO_PATH");
					// show only the file name of the target path
					String filename = "";
					// Keeps the part after the last separator, for example "audio/x.mp3" becomes
					// "x.mp3". A backslash is looked for only when there is no slash.
					if (toPath != null) {
						filename = toPath;
						int pos = filename.lastIndexOf('/');
						if (pos < 0) {
							pos = filename.lastIndexOf('\\');
						}
						if (pos >= 0) {
							filename = filename.substring(pos + 1);
						}
					}

					// update notification
					Notification notification = getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();
					// Same id as startForeground, so the foreground notification is updated in
					// place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}

			if ("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromURI = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					if (isCurrentFile || cacheMap.isManaged(fromURI)) {
						// The status changes for any managed URI. The counter moves only for the
						// current list or a pending download.
						cacheMap.setStatus(fromURI, CacheItem.State.CANCELLED);

						if (isCurrentFile || isDownloadPending(fromURI)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromURI);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							// when no downloads are left, save the list and leave the foreground
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			if ("com.velsafen.ta3alom.logha.alfarancia.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromURI = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					if (isCurrentFile || cacheMap.isManaged(fromURI)) {
						cacheMap.setStatus(fromURI, CacheItem.State.ERROR);
						String errorMessage = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent info = new Intent();
							info.setAction("com.velsafen.ta3alom.logha.alfarancia.AudioCache.broadcast.ERROR");
							info.addCategory(Intent.CATEGORY_DEFAULT);
							info.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.ERROR_MESSAGE", errorMessage);
							info.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILE", fromURI);
							localBroadcastManager.sendBroadcast(info);
						}
						else {
							broadcastError();
						}

						if (isCurrentFile || isDownloadPending(fromURI)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromURI);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							// when no downloads are left, save the list and leave the foreground
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	// handles AudioCacheSaver broadcast messages
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Results for any name other than savingFilename are ignored. Only SAVED advances
			// lastSaveTime, so after a cancel or an error hasUnsavedChanges stays true.
			if ("com.velsafen.ta3alom.logha.alfarancia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILENAME");
				// only handle the file we are saving
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();

					Intent info = new Intent();
					info.setAction("com.velsafen.ta3alom.logha.alfarancia.AudioCache.broadcast.SAVED");
					info.addCategory(Intent.CATEGORY_DEFAULT);
					info.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(info);

					savingFilename = "";

					// check if there's any pending load operation
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						// Also clears the queue when loadFile skipped the name because it was
						// already loading.
						queuedFilename = "";
					}
				}

				return;
			}

			if ("com.velsafen.ta3alom.logha.alfarancia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);

					savingFilename = "";

					// check if there's any pending load operation
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}

				return;
			}

			if ("com.velsafen.ta3alom.logha.alfarancia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();

					savingFilename = "";

					// check if there's any pending load operation
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}

				return;
			}
		}
	}

	// handles AudioCacheLoader broadcast messages
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// With MERGE_AND_DELETE, the loaded list takes the place of the current one: it
			// absorbs the current entries and is registered under currentFilename. Its own file is
			// then deleted, marked not found and unregistered. Without that flag, only a load of
			// the current list is applied.
			if ("com.velsafen.ta3alom.logha.alfarancia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				boolean mergeAndDelete = false;
				final String filename = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// the load has ended, whether or not its list is applied
					if (filename.equals(loadingFilename)) {
						loadingFilename = "";
					}
					if (intent.getBooleanExtra("com.velsafen.ta3alom.logha.alfarancia.extra.MERGE_AND_DELETE", false)) {
						// merge the loaded list into the current one and delete its file
						if (filename != null && filename.length() > 0 && filename.equals(currentFilename) == false) {
							// This local cacheMap shadows the field, which is written through
							// AudioCacheService.this.
							AudioCacheMap cacheMap = getCacheMap(filename);
							if (cacheMap != null) {
								cacheMap.deleteCallback = deleteCallback;
								cacheMap.statusListener = statusListener;
								if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
									cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
								}
								AudioCacheService.this.cacheMap = cacheMap;
								registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);

								// delete the merged file
								File file = getFileStreamPath(filename);
								final String toPath = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
									{
										@Override
										public final void onDeleteResult(boolean deleted)
										{
										}
									});
									deleteTask.execute(toPath);
								}
								// From now on, isNotFound reports true for the merged list's name.
								markNotFound(AudioCacheService.this, filename);

								// drop the registration of the merged list
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								mergeAndDelete = true;
							}
						}
						if (mergeAndDelete) {
							// Counts as a change, so the next saveIfChanged writes the merged
							// entries under currentFilename.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							return;
						}
					}
					else if (filename.equals(currentFilename)) {
						// Switches to the map registered under filename, merging the previous map
						// into it.
						setCurrentFile(filename, true);
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						// The loaded list counts as changed until the next save.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}

				return;
			}

			if ("com.velsafen.ta3alom.logha.alfarancia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// ignore cancel notifications for other files
				final String filename = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILENAME");
				// Cancel notices for any file other than the one loading are ignored.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}

				return;
			}

			if ("com.velsafen.ta3alom.logha.alfarancia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.velsafen.ta3alom.logha.alfarancia.extra.MERGE_AND_DELETE", false);
				// In merge mode, a missing file is only marked not found. There is no error
				// broadcast and loadingFilename is left as it is.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
				return;
			}

			if ("com.velsafen.ta3alom.logha.alfarancia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.velsafen.ta3alom.logha.alfarancia.extra.MERGE_AND_DELETE", false);
				// Errors in merge mode are not broadcast.
				if (mergeAndDelete == false && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
				return;
			}
		}
	}

	// handles AudioCacheUpdater broadcast messages
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// the downloaded file has been stored in its list
			if ("com.velsafen.ta3alom.logha.alfarancia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromURI = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.KEY");
				if (fromURI != null && fromURI.length() > 0) {
					final String toPath = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.PATH");
					// The autoplay extras arrive here because FileDownloaderReceiver copied the
					// downloader's extras into the updater intent.
					boolean autoPlay = intent.getBooleanExtra("com.velsafen.ta3alom.logha.alfarancia.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsafen.ta3alom.logha.alfarancia.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// DOWNLOADED is broadcast either way, but only a pending download lowers the
					// counter.
					if (isDownloadPending(fromURI)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromURI);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// send the downloaded notification
						broadcastDownloaded(fromURI, toPath);
						// when no downloads are left, save the list and leave the foreground
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						// send the downloaded notification
						broadcastDownloaded(fromURI, toPath);
					}
				}

				return;
			}

			if ("com.velsafen.ta3alom.logha.alfarancia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromURI = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.KEY");
				if (fromURI != null && fromURI.length() > 0) {
					if (isDownloadPending(fromURI)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromURI);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// when no downloads are left, save the list and leave the foreground
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				return;
			}

			if ("com.velsafen.ta3alom.logha.alfarancia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromURI = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.KEY");
				if (fromURI != null && fromURI.length() > 0) {
					if (isDownloadPending(fromURI)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromURI);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// when no downloads are left, save the list and leave the foreground
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				return;
			}
		}
	}

}
