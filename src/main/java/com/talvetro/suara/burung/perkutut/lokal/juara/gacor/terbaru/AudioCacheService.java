/*
 * Keeps a current cache map that links audio URLs to files on local storage and hands the real
 * work to helper services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader
 * write and read maps by file name, and AudioCacheUpdater records downloads made for a map that is
 * no longer current. Commands come in through onStartCommand actions or direct calls on a bound
 * instance, and each helper reports back through local broadcasts that the four inner receivers,
 * registered in onCreate and unregistered in onDestroy, turn into map updates and this service's
 * own BROADCAST_ actions. A static registry keyed by file name holds the maps, and startSaver puts
 * the map in it before the saver starts. The fields savingFileName and loadingFileName stop a
 * second save or load of the same name while one runs. pendingUrls and activeDownloads count
 * running downloads, keeping the service in the foreground until the last one ends; at that point
 * it saves the map if a status changed after the last save.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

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
 * Works both as a started service driven by intents and as a bound one whose public methods act on
 * currentMap directly; every change to an item's status goes through cacheStatusListener.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
	/**
	 * Actions handled by onStartCommand; SET_ITEM and START are accepted there but take no action,
	 * and any other action is ignored.
	 */
	static final String ACTION_SAVE_CACHE = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCache.action.SAVE_CACHE";
	static final String ACTION_LOAD_CACHE = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCache.action.LOAD_CACHE";
	static final String ACTION_DOWNLOAD = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCache.action.DOWNLOAD";
	static final String ACTION_SET_ITEM = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCache.action.SET_ITEM";
	public static final String ACTION_START = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCache.action.START";
	static final String ACTION_DELETE = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCache.action.DELETE";
	
	/**
	 * Preferences file for the not-found flags, each stored under NOT_FOUND_PREFIX followed by the
	 * string passed to markNotFound, which this class passes a map file name.
	 */
	private static final String PREFS_NAME = "AudioCacheService";
	/**
	 * Passed as the first constructor argument to every AudioCacheMap created here and returned by
	 * getMaxCacheSize.
	 */
	private static final int MAX_CACHE_SIZE_MB = 1024;
	private static final String NOT_FOUND_PREFIX = "notfound_";

	/**
	 * Prefix of every action this service sends out through the local broadcast manager.
	 */
	public static final String BROADCAST_PREFIX = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCache.broadcast.";

	public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
	static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
	static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
	static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
	static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
	static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys shared by the requests sent to the helper services and the results they broadcast
	 * back.
	 */
	static final String EXTRA_FROM_URI = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.TO_PATH";
	
	static final String EXTRA_OVERWRITE = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.OVERWRITE";
	static final String EXTRA_AUTOPLAY = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.AUTOPLAY_INTENT";

	public static final String EXTRA_ERROR_MESSAGE = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILENAME = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_STATUS = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.STATUS";
	public static final String EXTRA_FILE = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.FILE";

	static final String EXTRA_ACCEPT_HEADER = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.ACCEPT_HEADER";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_TIMESTAMP = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.TIMESTAMP";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_PROGRESS_BYTES = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.TOTAL_BYTES";
	static final String EXTRA_KEY = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.KEY";
	static final String EXTRA_PATH = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.PATH";
	static final String EXTRA_MERGE_AND_DELETE = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.extra.MERGE_AND_DELETE";

	public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";

	/**
	 * Result actions from the download helper, matched by the filter built in onCreate for
	 * FileDownloaderReceiver.
	 */
	private static final String DOWNLOADER_DOWNLOADED = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_DOWNLOADING = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_PROGRESS = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_CANCELLED = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_ERROR = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.FileDownloader.broadcast.ERROR";

	private static final String SAVER_SAVED = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_CANCELLED = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_ERROR = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCacheSaver.broadcast.ERROR";

	private static final String LOADER_LOADED = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_FILE_NOT_FOUND = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_CANCELLED = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_ERROR = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCacheLoader.broadcast.ERROR";

	private static final String UPDATER_SAVED = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCacheUpdater.broadcast.SAVED";
	private static final String UPDATER_CANCELLED = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String UPDATER_ERROR = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCacheUpdater.broadcast.ERROR";
	private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED";

	/**
	 * Static, so registered maps outlive any one service instance; created lazily by putCacheMap
	 * and backed by a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheByName;
	/**
	 * URLs whose downloads this service started or saw begin; set back to null whenever the last
	 * one is removed, so every reader checks for null.
	 */
	private Set<String> pendingUrls;
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Taken from the timestamp the saver returns, which is the time the save was started, not when
	 * it ended.
	 */
	private long lastSaveTime;
	/**
	 * Set on every status change and after a load or merge; hasUnsavedChanges is true only while
	 * it is later than lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * An empty value means no current file; saves and loads requested without a name fall back to
	 * this one.
	 */
	String currentFileName = "";
	/**
	 * Name of the save in progress, or empty; startSaver ignores a second request for the same
	 * name while it is set.
	 */
	private String savingFileName;
	/**
	 * Name of the load in progress, or empty; startLoader ignores a second request for the same
	 * name while it is set.
	 */
	private String loadingFileName;
	/**
	 * A load queued behind a running save; every saver result starts it if it is not empty, then
	 * clears it.
	 */
	private String pendingLoadName = "";

	/**
	 * Turns deletions that the map reports into DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public void onFileDeleted(String url, String path, boolean success) {
			if (success) {
				broadcastDeleted(url, path);
			} else {
				broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Replaced in onCreate if it is null or the shared EMPTY map, and set to null in onDestroy.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(MAX_CACHE_SIZE_MB, mapListener);
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised once for each download started by startDownload and lowered when a result for a
	 * pending URL arrives; clamped at zero, and reaching zero saves and leaves the foreground.
	 */
	private int activeDownloads;
	
	/**
	 * Receives each status change after the local broadcast has been sent; ignored while null.
	 */
	private AudioCacheListener.StatusListener listener;


	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets a new ServiceBinder built around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when a client binds again.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only on API 26 and later; the id "audio_cache" must match the one used in
		// getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer normally sets the map already; this covers a null map or the
		// shared EMPTY one.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(MAX_CACHE_SIZE_MB, mapListener);
		}
		// Without this listener, status changes would neither set lastChangeTime nor be broadcast.
		currentMap.statusListener = cacheStatusListener;

		// Each receiver is registered only while its field is null, and onDestroy unregisters it
		// and nulls the field, so registrations never pile up.
		if (downloaderReceiver == null) {
			final IntentFilter download_filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
			download_filter.addAction(DOWNLOADER_DOWNLOADING);
			download_filter.addAction(DOWNLOADER_PROGRESS);
			download_filter.addAction(DOWNLOADER_CANCELLED);
			download_filter.addAction(DOWNLOADER_ERROR);
			download_filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, download_filter);
		}
		
		if (saverReceiver == null) {
			final IntentFilter save_filter = new IntentFilter(SAVER_SAVED);
			save_filter.addAction(SAVER_CANCELLED);
			save_filter.addAction(SAVER_ERROR);
			save_filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, save_filter);
			// A fresh saver receiver starts with no save in progress.
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			final IntentFilter load_filter = new IntentFilter(LOADER_LOADED);
			load_filter.addAction(LOADER_FILE_NOT_FOUND);
			load_filter.addAction(LOADER_CANCELLED);
			load_filter.addAction(LOADER_ERROR);
			load_filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, load_filter);
			loadingFileName = "";
		}
		if (updaterReceiver == null) {
			final IntentFilter update_filter = new IntentFilter(UPDATER_SAVED);
			update_filter.addAction(UPDATER_CANCELLED);
			update_filter.addAction(UPDATER_ERROR);
			update_filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, update_filter);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Unknown actions fall through and only the START_NOT_STICKY result is returned.
		String intent_action = intent.getAction();
		if (intent_action.equals(ACTION_START)) {
		} else if (intent_action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If both the extra and currentFileName are empty, the name stays empty and startSaver
			// does nothing.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) filename = currentFileName;
			// With EXTRA_ONLY_IF_CHANGED set, the save runs only if a status changed after the
			// last completed save.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
				saveFile(filename);
			}
		} else if (intent_action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) filename = currentFileName;
			// EXTRA_MERGE_AND_DELETE defaults to false, giving a plain load.
			startLoader(filename, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		} else if (intent_action.equals(ACTION_SET_ITEM)) {
		} else if (intent_action.equals(ACTION_DOWNLOAD)) {
			final String url = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// The pending intent is passed on to the downloader and fired once the file is in
			// place, if autoplay is set.
			final PendingIntent autoplay_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(url, overwrite, autoplay, autoplay_intent);
		} else if (intent_action.equals(ACTION_DELETE)) {
			final String url = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(url);
		}
		// START_NOT_STICKY keeps the system from restarting the service on its own after it is
		// killed.
		return START_NOT_STICKY;
	}

	/**
	 * Each download calls startForeground with the same notification id, so one notification is
	 * shared and later progress updates replace its content.
	 */
	private void startDownloadForeground(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves under the current name; the map is written only when hasUnsavedChanges is true.
	 */
	private void saveCurrentIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, currentMap);
		}
	}

	final void saveFile(String filename) {
		startSaver(filename, currentMap);
	}

	private void startSaver(String filename, AudioCacheMap map) {
		// Requests with an empty name or a null map are dropped. A save for a different name
		// replaces savingFileName, so only the newest save's result is matched by the saver
		// receiver: with A running and B requested, A's SAVED result is ignored.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
			final Intent save_intent = new Intent(this, AudioCacheSaver.class);
			// Registers the map under the name first, so getCacheMap can find it by that name once
			// the saver starts.
			putCacheMap(filename, map);
			save_intent.putExtra(EXTRA_FILENAME, filename);
			// Changes after this time are not in the saved file, whenever the save ends.
			save_intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			savingFileName = filename;
			// ContextCompat calls startForegroundService on API 26 and later and plain
			// startService before that.
			ContextCompat.startForegroundService(this, save_intent);
		}
	}

	final void startLoader(String filename) {
		startLoader(filename, false);
	}

	/**
	 * With mergeAndDelete, the loaded map absorbs the current one and its file is deleted.
	 */
	final void startLoader(String filename, boolean mergeAndDelete) {
		// An empty name or a load already running for the same name is ignored; a different name
		// replaces loadingFileName, so only its result is acted on.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			final Intent load_intent = new Intent(this, AudioCacheLoader.class);
			load_intent.putExtra(EXTRA_FILENAME, filename);
			load_intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
			loadingFileName = filename;
			startService(load_intent);
			// The queued load is now running, so it must not be started again when a save ends.
			if (filename.equals(pendingLoadName)) pendingLoadName = "";
		}
	}

	/**
	 * A null map removes the entry for that name, and a null or empty name is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheByName == null) cacheByName = new ConcurrentHashMap<>();
			if (cacheMap != null) {
				cacheByName.put(filename, cacheMap);
			} else {
				cacheByName.remove(filename);
			}
		}
	}

	/**
	 * Returns null when the name is empty or the registry was never created.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheByName != null) {
			return cacheByName.get(filename);
		}
		return null;
	}

	/**
	 * If no map is registered under the name, a new empty map becomes current, is registered and a
	 * load for it starts; otherwise the registered map is adopted and takes this service's
	 * listeners. With copyFromCurrent, the entries of the previous current map are merged into it
	 * first. currentFileName changes in either case.
	 */
	final void setCurrentFile(String filename, boolean copyFromCurrent) {
		final AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			currentMap = new AudioCacheMap(MAX_CACHE_SIZE_MB, mapListener);
			currentMap.statusListener = cacheStatusListener;
			putCacheMap(filename, currentMap);
			startLoader(filename);
		} else {
			map.mapListener = mapListener;
			map.statusListener = cacheStatusListener;
			if (copyFromCurrent && currentMap != null && map != currentMap) {
				map.mergeFrom(currentMap);
			}
			currentMap = map;
		}
		currentFileName = filename;
	}

	/**
	 * Example: a change at 1000 and a save started at 1500 leave nothing unsaved; a further change
	 * at 1600, while that save is still running, still counts as unsaved after it ends.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	private void addPendingUrl(String url) {
		// Created lazily because the receivers set it back to null when it empties; an ArraySet
		// ignores duplicate URLs.
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	final boolean isPendingUrl(String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	/**
	 * Requests a download with no overwrite and no autoplay; the return value means the same as in
	 * startDownload.
	 */
	public final boolean requestDownload(String url) {
		return startDownload(url, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused so all downloads update the same notification; setOnlyAlertOnce
		// keeps progress updates silent after the first.
		if (notificationBuilder == null) {
			final String title = getString(R.string.status_downloading);
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(title)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true if the URL is already pending, already cached with its file present, or a new
	 * download started. Returns false for a null or empty URL, a null currentMap, or unavailable
	 * storage.
	 */
	public final boolean startDownload(final String from_url, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
		boolean success = false;

		// A repeated request while the first is still running neither starts a second download nor
		// raises activeDownloads.
		if (isPendingUrl(from_url)) return true;

		boolean downloaded = false;
		if (currentMap != null && from_url != null && from_url.length() > 0) {
			// With overwrite, the cache check is skipped and the file is always downloaded again.
			if (!overwrite) {
				if (currentMap.isCached(from_url)) {
					final String local_path = currentMap.getFilePath(from_url);
					// A cached entry whose file is gone from disk falls through and is downloaded
					// again.
					if (new File(local_path).exists()) {
						currentMap.setStatus(from_url, CacheItem.Status.READY);
						broadcastAlreadyCached(from_url, local_path);
						success = true;
						downloaded = true;
					}
				}
			}
			if (!downloaded) {
				if (StorageAvailability.isAvailable()) {
					success = true;
					currentMap.setStatus(from_url, CacheItem.Status.QUEUED);
					// Makes sure the cache directory exists before the downloader writes into it.
					new File(currentMap.getCacheDir()).mkdirs();
					final String local_name = currentMap.generateFileName(from_url);
					// The generated name is stored in the map before the destination path is
					// built, so getFilePath below already returns the new file's path.
					currentMap.setFileName(from_url, local_name);
					final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, from_url);
					intent.putExtra(EXTRA_TO_PATH, currentMap.getFilePath(from_url));
					intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
					intent.putExtra(EXTRA_AUTOPLAY, autoplay);
					// Lets the receiver tell whether a result belongs to the map that is current
					// when it arrives or to an earlier one.
					intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
					intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
					if (autoplay_intent != null) {
						intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplay_intent);
					}
					// The downloader is always told not to overwrite; the caller's flag only
					// decided above whether the cache check was skipped.
					intent.putExtra(EXTRA_OVERWRITE, false);
					final ArrayList<String> forbidden_types = new ArrayList<>();
					// A response of type text/html is listed as unacceptable for an audio file.
					forbidden_types.add("text/html");
					intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, forbidden_types);
					// Counted only for a download that starts, since only its result gives
					// the count back.
					final NotificationCompat.Builder builder = getNotificationBuilder();
					startDownloadForeground(builder.setContentText("").build());
					startService(intent);
					addPendingUrl(from_url);
				}
			}
		}
		return success;
	}

	/**
	 * Returns true once a cached URL is found with storage available, even if its path is empty or
	 * the file deletion is still running; the deletion result arrives later as a DELETED or ERROR
	 * broadcast.
	 */
	public final boolean deleteCached(final String url) {
		boolean deleted = false;
		// The callback may come after onDestroy has nulled currentMap.
		final AudioCacheMap map = currentMap;
		if (currentMap != null && url != null && url.length() > 0) {
			if (StorageAvailability.isAvailable()) {
				if (currentMap.isCached(url)) {
					final String path = currentMap.getFilePath(url);
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							// FileDeleteTask runs the deletion in the background and calls
							// onComplete with its result.
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onComplete(boolean success) {
									if (success) {
										map.setPinned(url, false);
										map.setStatus(url, CacheItem.Status.READY);
										broadcastDeleted(url, path);
									} else {
										broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						} else {
							// The file is already gone from disk, so only the item's state is
							// reset and no broadcast is sent.
							currentMap.setPinned(url, false);
							currentMap.setStatus(url, CacheItem.Status.READY);
						}
					}
					deleted = true;
				}
			}
		}
		return deleted;
	}

	/**
	 * These accessors all delegate to currentMap and return an empty or false default once
	 * onDestroy has set it to null.
	 */
	public final String getCacheDirPath() {
		return (currentMap != null) ? currentMap.getCacheDir() : "";
	}

	public final CacheItem getItem(final String from_url) {
		return (currentMap != null) ? currentMap.getItem(from_url) : CacheItem.empty();
	}

	public final boolean isDownloaded(final String from_url) {
		return (currentMap != null) && currentMap.isDownloaded(from_url);
	}

	public final boolean isCached(final String from_url) {
		return (currentMap != null) && currentMap.isCached(from_url);
	}

	public final void setPinned(final String from_url, final boolean pinned) {
		if (currentMap != null) currentMap.setPinned(from_url, pinned);
	}

	public final void setProgress2(final String from_url, final int progress2) {
		if (currentMap != null) currentMap.setProgress2(from_url, progress2);
	}

	public final void setStatus(final String from_url, final CacheItem.Status status) {
		if (currentMap != null) currentMap.setStatus(from_url, status);
	}

	public final void setProgressStatus(final String from_url, final int progress2, final CacheItem.Status status) {
		if (currentMap != null) currentMap.setProgressStatus(from_url, progress2, status);
	}

	public final String getFilePath(final String from_url) {
		return (currentMap != null) ? currentMap.getFilePath(from_url) : "";
	}

	public final String getFileName(final String from_url) {
		return (currentMap != null) ? currentMap.getFileName(from_url) : "";
	}


	/**
	 * Every status change marks the map as changed, broadcasts the URL and the status by enum
	 * name, then tells the optional listener.
	 */
	private AudioCacheListener.StatusListener cacheStatusListener = new AudioCacheListener.StatusListener() {
		@Override
		public void onStatusChanged(String url, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Sent as the enum's name, so receivers compare strings, for example "DOWNLOADED".
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, url);
			localBroadcastManager.sendBroadcast(intent);

			if (listener != null) listener.onStatusChanged(url, status);
		}
	};

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so that save's result is never
		// received and lastSaveTime is not updated.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFileName here means the final save below is not blocked when a save
			// of the same name was still running.
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Starts a save under the current name, only if a status changed after the last completed
		// save.
		saveCurrentIfChanged();

		if (currentMap != null) {
			// Detached so the old map can no longer call back into a service that is going away.
			currentMap.statusListener = null;
			currentMap.mapListener = null;
		}
		currentMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	/**
	 * Each broadcast helper sends through LocalBroadcastManager, so only receivers inside this
	 * app's process get it.
	 */
	final void broadcastDownloaded(String url, String path) {
		final Intent result_intent = new Intent();
		result_intent.setAction(BROADCAST_DOWNLOADED);
		result_intent.addCategory(Intent.CATEGORY_DEFAULT);
		result_intent.putExtra(EXTRA_FROM_URI, url);
		result_intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(result_intent);
	}

	private void broadcastAlreadyCached(String url, String path) {

		final Intent result_intent = new Intent();
		result_intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		result_intent.addCategory(Intent.CATEGORY_DEFAULT);
		result_intent.putExtra(EXTRA_FROM_URI, url);
		result_intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(result_intent);
	}

	final void broadcastLoaded(String filename) {

		final Intent result_intent = new Intent();
		result_intent.setAction(BROADCAST_LOADED);
		result_intent.addCategory(Intent.CATEGORY_DEFAULT);
		result_intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(result_intent);
	}

	final void broadcastCancelled(String filename) {

		final Intent result_intent = new Intent();
		result_intent.setAction(BROADCAST_CANCELLED);
		result_intent.addCategory(Intent.CATEGORY_DEFAULT);
		result_intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(result_intent);
	}

	final void broadcastDeleted(String from_url, String to_path) {

		final Intent result_intent = new Intent();
		result_intent.setAction(BROADCAST_DELETED);
		result_intent.addCategory(Intent.CATEGORY_DEFAULT);
		result_intent.putExtra(EXTRA_FROM_URI, from_url);
		result_intent.putExtra(EXTRA_TO_PATH, to_path);
		localBroadcastManager.sendBroadcast(result_intent);
	}

	/**
	 * Sends an error with an empty EXTRA_FILE and no message.
	 */
	final void broadcastError() {

		final Intent result_intent = new Intent();
		result_intent.setAction(BROADCAST_ERROR);
		result_intent.addCategory(Intent.CATEGORY_DEFAULT);
		result_intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(result_intent);
	}

	final void broadcastErrorFor(String url, String message) {

		final Intent result_intent = new Intent();
		result_intent.setAction(BROADCAST_ERROR);
		result_intent.addCategory(Intent.CATEGORY_DEFAULT);
		result_intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		result_intent.putExtra(EXTRA_FILE, url);
		localBroadcastManager.sendBroadcast(result_intent);
	}

	/**
	 * apply() writes the flag to disk in the background; a null or empty string is ignored.
	 */
	private static void markNotFound(Context context, String url) {
		if (url != null && url.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(NOT_FOUND_PREFIX + url, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns false for an empty string or when the flag was never set.
	 */
	final static boolean isMarkedNotFound(Context context, String url) {
		if (url.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean(NOT_FOUND_PREFIX + url, false);
			}
		}
		return false;
	}

	final static int getMaxCacheSize() { return MAX_CACHE_SIZE_MB; }


	/**
	 * A result counts for the current map when its EXTRA_AUDIO_CACHE_FILENAME equals
	 * currentFileName, or when the current map already reports the URL as downloaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean is_current = (filename != null && filename.equals(currentFileName));
			if (DOWNLOADER_DOWNLOADING.equals(action)) {
				final String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0 && (is_current || currentMap.isDownloaded(url))) {
					final String dest_path = intent.getStringExtra(EXTRA_TO_PATH);
					currentMap.setStatus(url, CacheItem.Status.DOWNLOADING);
					// Adds URLs whose download was started elsewhere as well, so their results are
					// matched as pending later.
					addPendingUrl(url);
					final Intent result_intent = new Intent();
					result_intent.setAction(BROADCAST_DOWNLOADING);
					result_intent.addCategory(Intent.CATEGORY_DEFAULT);
					result_intent.putExtra(EXTRA_FROM_URI, url);
					result_intent.putExtra(EXTRA_TO_PATH, dest_path);
					localBroadcastManager.sendBroadcast(result_intent);
				}
			}
			if (DOWNLOADER_DOWNLOADED.equals(action)) {
				final String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					if (is_current || currentMap.isDownloaded(url)) {
						final String dest_path = intent.getStringExtra(EXTRA_TO_PATH);
						// A finished download is pinned and marked DOWNLOADED.
						currentMap.setPinned(url, true);
						currentMap.setStatus(url, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							final PendingIntent autoplay_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplay_intent != null) {
								try {
									// A cancelled autoplay intent is ignored; the download still
									// counts as done.
									autoplay_intent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignore
								}
							}
						}

						// Computed before the URL is removed below, since isPendingUrl would be
						// false afterwards.
						boolean is_pending = (is_current || isPendingUrl(url));
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						broadcastDownloaded(url, dest_path);

						// The last running download saves the map if it changed, then leaves the
						// foreground; stopForeground(true) also removes the notification.
						if (is_pending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}

					// the file belongs to another cache map: let the updater record it there
					if (!is_current) {
						final String dest_path = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && dest_path != null && !dest_path.isEmpty()) {
							// Sent with the whole downloader result, then
							// EXTRA_AUDIO_CACHE_FILENAME, EXTRA_KEY and EXTRA_PATH are set so the
							// updater knows which map, key and path to record.
							final Intent update_intent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								update_intent.putExtras(intent.getExtras());
							}
							update_intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
							update_intent.putExtra(EXTRA_KEY, url);
							update_intent.putExtra(EXTRA_PATH, dest_path);
							ContextCompat.startForegroundService(AudioCacheService.this, update_intent);
						}
					}
				}
			} else if (DOWNLOADER_PROGRESS.equals(action)) {
				final String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0 && (is_current || currentMap.isDownloaded(url))) {
					final long progress_bytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					final long total_bytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
					final String dest_path = intent.getStringExtra(EXTRA_TO_PATH);
					// Shows only the last path part: "/x/cache/a1.mp3" becomes "a1.mp3"; a path
					// with no separator is shown whole.
					String shown_name = "";
					if (dest_path != null) {
						int slash_index = dest_path.lastIndexOf('/');
						if (slash_index < 0) slash_index = dest_path.lastIndexOf('\\');
						if (slash_index >= 0) {
							shown_name = dest_path.substring(slash_index + 1);
						} else {
							shown_name = dest_path;
						}
					}
					final NotificationCompat.Builder builder = getNotificationBuilder();
					final Notification notification = builder
						.setContentText(shown_name)
						.setProgress((int)total_bytes, (int)progress_bytes, false)
						.build();
					// Uses the same id as startForeground, so it updates the foreground
					// notification instead of adding one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if (DOWNLOADER_CANCELLED.equals(action)) {
				final String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					// The status changes only for a result that counts for the current map, but a
					// pending URL is released either way.
					if (is_current || currentMap.isDownloaded(url)) currentMap.setStatus(url, CacheItem.Status.CANCELLED);
					boolean is_pending = (is_current || isPendingUrl(url));
					if (is_pending) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if (DOWNLOADER_ERROR.equals(action)) {
				final String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					// The error is broadcast with its message if the downloader sent one, and
					// without it otherwise.
					if (is_current || currentMap.isDownloaded(url)) {
						currentMap.setStatus(url, CacheItem.Status.ERROR);
						final String error_message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (error_message != null && error_message.length() > 0) {
							broadcastErrorFor(url, error_message);
						} else {
							broadcastError();
						}
					}
					// As with a cancel, the slot is released even when the result belongs to
					// another map.
					boolean is_pending = (is_current || isPendingUrl(url));
					if (is_pending) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Acts only on the result for the save named in savingFileName; after a save ends in any way,
	 * the queued load, if any, is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SAVER_SAVED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					// Example: a save started at 1500 and a change at 1600 during the save leave
					// lastChangeTime later than lastSaveTime, so that change is written by the
					// next save.
					lastSaveTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					final Intent result_intent = new Intent();
					result_intent.setAction(BROADCAST_SAVED);
					result_intent.addCategory(Intent.CATEGORY_DEFAULT);
					result_intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(result_intent);
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			} else if (SAVER_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			} else if (SAVER_ERROR.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}
	}

	/**
	 * Applies loader results: a plain load for the current file adopts its map, and a merge load
	 * folds the current entries into the loaded map and removes its file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (LOADER_LOADED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					// Merging runs only when the loaded name differs from currentFileName and a
					// map is registered under that name.
					boolean delete_and_mark = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if (delete_and_mark) {
						boolean merged = false;
						if (!filename.equals(currentFileName)) {
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								// adopt the loaded map with the current entries merged in, then discard its file
								map.mapListener = mapListener;
								map.statusListener = cacheStatusListener;
								if (map != currentMap && currentMap != null) {
									map.mergeFrom(currentMap);
								}
								currentMap = map;
								// The merged map replaces whatever was registered under the
								// current name.
								putCacheMap(currentFileName, currentMap);
								// getFileStreamPath resolves the name inside this app's private
								// files directory.
								File target_file = getFileStreamPath(filename);
								final String to_path = target_file.getAbsolutePath();
								if (target_file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onComplete(boolean success) {
											// do nothing
										}
									}).execute(to_path);
								}
								// Flags the name so isMarkedNotFound reports it from now on.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheByName != null) {
									cacheByName.remove(filename);
								}
								merged = true;
							}
						}
						if (merged) {
							// Marks the merged map as changed, so the next save writes it under
							// the current name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A loaded file that is no longer current is not applied; only
						// loadingFileName is cleared below.
						if (filename.equals(currentFileName)) {
							// Adopts the registered map for this name and merges in entries the
							// current map gained while loading.
							setCurrentFile(filename, true);
							if (filename.equals(pendingLoadName)) {
								pendingLoadName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFileName = "";
						}
					}
					if (filename.equals(loadingFileName)) loadingFileName = "";
				}
			} else if (LOADER_FILE_NOT_FOUND.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean delete_and_mark = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (delete_and_mark) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if (LOADER_CANCELLED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if (LOADER_ERROR.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean delete_and_mark = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors in merge mode are not broadcast.
				if (!delete_and_mark) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles results from the updater, which records a finished download in a map other than the
	 * current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UPDATER_SAVED.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra(EXTRA_PATH);

					// Autoplay is fired here too, because the downloaded receiver skips it for
					// results that do not count for the current map.
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						final PendingIntent autoplay_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplay_intent != null) {
							try {
								autoplay_intent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignore
							}
						}
					}

					// A pending URL releases its download slot; either way the download is
					// broadcast as done.
					if (isPendingUrl(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if (UPDATER_CANCELLED.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				// Only a pending URL gives back its slot; nothing is broadcast for a cancel.
				if (key != null && key.length() > 0 && isPendingUrl(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			} else if (UPDATER_ERROR.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				// Only a pending URL gives back its slot; nothing is broadcast for this error.
				if (key != null && key.length() > 0 && isPendingUrl(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
