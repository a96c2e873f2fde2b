/*
 * Runs as an Android service that owns the current audio cache map, an AudioCacheMap holding
 * per-URI download state and local paths, and drives helper services around it: AudioCacheLoader
 * reads cache files, AudioCacheSaver writes them, FileDownloader fetches audio, and
 * AudioCacheUpdater records downloads tagged with a cache file that is not current. Requests
 * arrive as ACTION_ intents in onStartCommand or as direct calls on the public methods. Results
 * return as local broadcasts to four receivers registered in onCreate. The receivers update the
 * map, the queued-key set and the active-download counter, then re-broadcast under this service's
 * own actions. Maps are also kept in a static registry keyed by cache filename, so one can be
 * found again across switches and by loader replies. The foreground notification is started by
 * each download and removed once activeDownloads falls to zero, at which point the cache is saved
 * if it changed.
 */
package com.mivorio.dev546104.app1025535;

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
 * Two entry paths reach the same state here: intents carrying the ACTION_ constants, handled in
 * onStartCommand, and direct calls such as download, delete and switchCache. onBind hands this
 * instance to a new ServiceBinder.
 */
public class AudioCacheService extends Service implements CacheLoader
{
	/**
	 * Starts the service without any further work.
	 */
	public static final String ACTION_START = "com.mivorio.dev546104.app1025535.AudioCache.action.START";

	/**
	 * Called when the cache should be saved.
	 */
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev546104.app1025535.AudioCache.action.SAVE_CACHE";

	/**
	 * Called when the cache should be loaded.
	 */
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev546104.app1025535.AudioCache.action.LOAD_CACHE";

	/**
	 * Accepted, but currently ignored.
	 */
	public static final String ACTION_SET_ITEM = "com.mivorio.dev546104.app1025535.AudioCache.action.SET_ITEM";

	/**
	 * Start downloading a file.
	 */
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev546104.app1025535.AudioCache.action.DOWNLOAD";

	/**
	 * Delete a downloaded file.
	 */
	public static final String ACTION_DELETE = "com.mivorio.dev546104.app1025535.AudioCache.action.DELETE";

	/**
	 * The file an item or error refers to.
	 */
	public static final String EXTRA_FILE = "com.mivorio.dev546104.app1025535.extra.FILE";

	/**
	 * The name of the cache file.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app1025535.extra.FILENAME";

	/**
	 * A String message describing the error.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev546104.app1025535.extra.ERROR_MESSAGE";

	/**
	 * Set to the download's source URI on the SET_DOWNLOADED request sent to AudioCacheUpdater,
	 * and read back from that service's replies.
	 */
	public static final String EXTRA_KEY = "com.mivorio.dev546104.app1025535.extra.KEY";

	/**
	 * The local file path paired with EXTRA_KEY in the same updater request and replies.
	 */
	public static final String EXTRA_PATH = "com.mivorio.dev546104.app1025535.extra.PATH";

	/**
	 * Set to true if the file should be overwritten
	 * when downloading because it is already in the cache.
	 */
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev546104.app1025535.extra.OVERWRITE";

	/**
	 * Set to true if the cache should only be saved when it has changed.
	 * Used as an extra parameter of ACTION_SAVE_CACHE.
	 */
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev546104.app1025535.extra.ONLY_IF_CHANGED";

	/**
	 * The URI the file is downloaded from.
	 */
	public static final String EXTRA_FROM_URI = "com.mivorio.dev546104.app1025535.extra.FROM_URI";

	/**
	 * The file path being downloaded to.
	 */
	public static final String EXTRA_TO_PATH = "com.mivorio.dev546104.app1025535.extra.TO_PATH";

	/**
	 * Instructs the loader to merge the loaded cache into the current one and delete it.
	 */
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev546104.app1025535.extra.MERGE_AND_DELETE";

	/**
	 * How much of the file has been downloaded, in bytes.
	 */
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev546104.app1025535.extra.PROGRESS_BYTES";

	/**
	 * The total size of the file, in bytes.
	 */
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev546104.app1025535.extra.TOTAL_BYTES";

	/**
	 * The Accept header to use when downloading.
	 */
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev546104.app1025535.extra.ACCEPT_HEADER";

	/**
	 * Content MIME types that should not be accepted when downloading.
	 */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev546104.app1025535.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * The timestamp when this download was initiated.
	 */
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev546104.app1025535.extra.TIMESTAMP";

	/**
	 * The name of the audio cache filename.
	 */
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev546104.app1025535.extra.AUDIO_CACHE_FILENAME";

	/**
	 * The status code of the item.
	 * Used as an extra parameter of STATUS_CHANGE.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev546104.app1025535.extra.STATUS";

	/**
	 * Set to "true" if the file should be automatically played once downloaded.
	 */
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev546104.app1025535.extra.AUTOPLAY";

	/**
	 * A PendingIntent that should be sent upon successful download of an auto-played item.
	 */
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev546104.app1025535.extra.AUTOPLAY_INTENT";

	/**
	 * Called when the cache has been saved.
	 */
	public static final String BROADCAST_SAVED = "com.mivorio.dev546104.app1025535.AudioCache.broadcast.SAVED";

	/**
	 * Called when the cache has been loaded.
	 */
	public static final String BROADCAST_LOADED = "com.mivorio.dev546104.app1025535.AudioCache.broadcast.LOADED";

	/**
	 * Called when saving or loading the cache has been cancelled.
	 */
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev546104.app1025535.AudioCache.broadcast.CANCELLED";

	/**
	 * Called when an error occurred.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev546104.app1025535.AudioCache.broadcast.ERROR";

	/**
	 * Called when a file has been downloaded.
	 */
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev546104.app1025535.AudioCache.broadcast.DOWNLOADED";

	/**
	 * Called if a file to be downloaded was already in the cache.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev546104.app1025535.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Called when a downloaded file has been deleted.
	 */
	public static final String BROADCAST_DELETED = "com.mivorio.dev546104.app1025535.AudioCache.broadcast.DELETED";

	/**
	 * Broadcast sent if the status of an item has changed.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev546104.app1025535.AudioCache.broadcast.STATUS_CHANGE";


	/**
	 * The channel created in onCreate on API 26 and later and the notification builder both use
	 * this id, so download notifications post to that channel.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";


	/**
	 * Registry of maps by cache filename. It is static, so it outlives any one service instance.
	 * putCacheMap creates it on the first put with a non-empty name; until then it is null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;


	/**
	 * Set in onCreate. Every broadcast this service sends or receives goes through this in-process
	 * manager.
	 */
	LocalBroadcastManager broadcastManager;


	/**
	 * Turns an AudioCacheMap delete result into BROADCAST_DELETED or BROADCAST_ERROR. It is given
	 * to each map made or adopted here, and onDestroy removes it from the last current map.
	 */
	private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleteResult(String fromUri, String toPath, boolean deleted)
		{
			if(deleted)
			{
				broadcastDeleted(fromUri, toPath);
			}
			else
			{
				// The message is the localized string with the target path filled in; the source
				// URI goes in EXTRA_FILE.
				broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Declared after cacheListener, so that field is already set when this initializer runs.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(this.cacheListener);


	/**
	 * Source URIs handed to FileDownloader whose outcome has not arrived yet. Every removal sets
	 * the field back to null once the set drains, and isQueued treats null as empty.
	 */
	private Set<String> queuedFiles;


	/**
	 * Count of downloads started by download(). Each finished, failed or cancelled reply that
	 * counts decrements it, clamped at zero. Reaching zero saves a changed cache and drops the
	 * foreground state.
	 */
	private int activeDownloads;


	private NotificationManager notificationManager;


	/**
	 * Built once by getNotificationBuilder and then reused, so progress updates change the text
	 * and bar of one notification rather than creating new ones.
	 */
	private NotificationCompat.Builder notificationBuilder;


	/**
	 * Stamped by every status change and by each completed load or merge. hasChangedSinceSave
	 * compares it with lastSaveMillis.
	 */
	private long lastChangeMillis;


	/**
	 * Example: a save starts at 1000 ms, a status change comes at 1500 ms and SAVED arrives at
	 * 2000 ms. lastSaveMillis becomes 1000, and since 1500 > 1000 hasChangedSinceSave stays true.
	 */
	private long lastSaveMillis;


	/**
	 * When the running save started: a change after it is not in the saved file.
	 */
	private long saveStartMillis;


	/**
	 * The four receivers are null until onCreate registers them and are set back to null in
	 * onDestroy after unregistering, so each is registered at most once per instance.
	 */
	private FileDownloaderReceiver downloaderReceiver;


	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Filename of the save in flight, or empty. startSave skips a request for the same name, and
	 * the saver receiver ignores replies for any other name. Starting a save for a different name
	 * overwrites this, after which replies for the earlier name are ignored.
	 */
	private String savingFile;


	/**
	 * A load to run once the current save ends. Each saver outcome calls loadFile on it and clears
	 * it, and loadFile clears it when the same file is loaded directly.
	 */
	private String pendingFile = "";

	/**
	 * Filename of the load in flight. loadFile refuses a second load of the same name, and the
	 * cancel, not-found and error replies act only when their filename matches this one. onCreate
	 * and the loader receiver reset it to empty.
	 */
	private String loadingFile;

	private AudioCacheUpdaterReceiver updaterReceiver;


	/**
	 * Created on first use and then kept. Ongoing makes it non-dismissable while downloads run,
	 * and only-alert-once stops progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (this.notificationBuilder == null)
		{
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}

		return this.notificationBuilder;
	}


	/**
	 * Saves the current map under key, which need not be currentFile. switchCache uses this to
	 * save the outgoing map under its own name.
	 */
	private void saveCache(String key)
	{
		startSave(key, this.cacheMap);
	}


	/**
	 * Does nothing for a null or empty key, a null map, or a key whose save is already running.
	 * The map is put in the registry under key first, and the saver intent carries only the
	 * filename, not the map.
	 */
	private void startSave(String key, AudioCacheMap cacheMap)
	{
		if (key != null && key.length() > 0 && cacheMap != null)
		{
			if (!key.equals(this.savingFile))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(key, cacheMap);
				intent.putExtra(EXTRA_FILENAME, key);
				this.savingFile = key;
				// Stamped before the saver starts, so any change from here on is newer than the
				// lastSaveMillis that a SAVED reply will set.
				this.saveStartMillis = System.currentTimeMillis();
				// ContextCompat uses startForegroundService on API 26 and later and plain
				// startService before that.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}


	/**
	 * The set absorbs duplicates, so a key counts once however often DOWNLOADING replies mark it
	 * again.
	 */
	private void markQueued(String key)
	{
		if (this.queuedFiles == null)
		{
			this.queuedFiles = new ArraySet<>();
		}

		this.queuedFiles.add(key);
	}


	final boolean isQueued(String key)
	{
		return this.queuedFiles != null && key != null && this.queuedFiles.contains(key);
	}


	/**
	 * Starts AudioCacheLoader for filename unless the name is null, empty or already loading. The
	 * result returns as LOADED, FILE_NOT_FOUND, CANCELLED or ERROR to AudioCacheLoaderReceiver. A
	 * LOADED reply is applied only if filename is still currentFile when it arrives.
	 */
	final void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			this.loadingFile = filename;
			startService(intent);

			// A direct load satisfies a deferred load of the same file, so the saver receiver does
			// not start it a second time.
			if (filename.equals(this.pendingFile))
			{
				this.pendingFile = "";
			}
		}
	}


	/**
	 * If no map is registered under filename, a new one becomes current at once and a load is
	 * started. The loader's LOADED broadcast calls this again with setNew true. With setNew, the
	 * map being replaced is passed to newCache.merge, so entries gathered in the meantime are not
	 * dropped; that holds for the new map too.
	 */
	private void selectCache(String filename, boolean setNew)
	{
		// Checks the static registry first, so a map kept there from an earlier switch or load is
		// reused instead of reloaded.
		AudioCacheMap newCache = getCacheMap(filename);

		if (newCache == null)
		{
			// The empty map is registered before loadFile runs, so a later selectCache for this
			// name finds it rather than building another.
			newCache = new AudioCacheMap(this.cacheListener);
			if (setNew && this.cacheMap != null)
			{
				newCache.merge(this.cacheMap);
			}
			this.cacheMap = newCache;
			this.cacheMap.statusListener = this.cacheStatusListener;
			putCacheMap(filename, newCache);
			loadFile(filename);
		}
		else
		{
			// A map from the registry may carry listeners from an earlier service instance, or
			// none, so both are attached to this instance again.
			newCache.deleteListener = this.cacheListener;
			newCache.statusListener = this.cacheStatusListener;

			if (setNew)
			{
				if (this.cacheMap != null)
				{
					// The identity check stops a map from being merged with itself when the loaded
					// file is already current.
					if (newCache != this.cacheMap)
					{
						newCache.merge(this.cacheMap);
					}
				}
			}

			this.cacheMap = newCache;
		}

		// currentFile changes on every call, even while the load for the new name is still
		// pending.
		this.currentFile = filename;
	}


	/**
	 * Called whenever activeDownloads falls to zero and from onDestroy.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave())
		{
			System.currentTimeMillis();
			// startSave ignores this when currentFile is empty or a save of it is already running.
			startSave(this.currentFile, this.cacheMap);
		}
	}


	/**
	 * Strictly greater, so a change stamped in the same millisecond as the recorded save start
	 * does not count as unsaved.
	 */
	private boolean hasChangedSinceSave()
	{
		return this.lastChangeMillis > this.lastSaveMillis;
	}


	/**
	 * Optional outside listener. cacheStatusListener forwards each change to it after broadcasting
	 * that change.
	 */
	private CacheLoader.StatusListener statusListener;


	/**
	 * Each bind gets a new ServiceBinder around this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}


	/**
	 * The broadcast manager and the static cache directory are set before any map or receiver is
	 * used. The four receivers are registered here, before onStartCommand can start a loader,
	 * saver or downloader whose replies they must catch.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		// AudioCacheMap.directory is static, so this one assignment sets the folder for every map
		// and for getCacheFilePath: audio_cache under the app's private files directory.
		AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
		this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26. Low importance with no lights, vibration,
		// badge or lock-screen content keeps the download notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelDescription = getString(R.string.audio_manager_notification_channel);
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelDescription, NotificationManager.IMPORTANCE_LOW);
			chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			chan.setShowBadge(false);
			chan.enableLights(false);
			chan.enableVibration(false);


			this.notificationManager.createNotificationChannel(chan);
		}

		if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
		{
			this.cacheMap = new AudioCacheMap(this.cacheListener);
		}

		// Attached here because cacheStatusListener is declared after the cacheMap initializer and
		// was still null when that map was built.
		this.cacheMap.statusListener = this.cacheStatusListener;

		if (this.downloaderReceiver == null)
		{
			// create the receiver and register it
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev546104.app1025535.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev546104.app1025535.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev546104.app1025535.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev546104.app1025535.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev546104.app1025535.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();

			if (this.downloaderReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
			}
		}

		if (this.saverReceiver == null)
		{
			// create the receiver and register it
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev546104.app1025535.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev546104.app1025535.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev546104.app1025535.AudioCacheSaver.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();

			if (this.saverReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.saverReceiver, filter);
				this.savingFile = "";
			}
		}

		if (this.loaderReceiver == null)
		{
			// create the receiver and register it
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev546104.app1025535.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev546104.app1025535.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev546104.app1025535.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev546104.app1025535.AudioCacheLoader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();

			if (this.loaderReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFile = "";
			}
		}

		if (this.updaterReceiver == null)
		{
			// create the receiver and register it
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev546104.app1025535.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev546104.app1025535.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev546104.app1025535.AudioCacheUpdater.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();

			if (this.updaterReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
	}


	/**
	 * Receivers are unregistered first, so no late reply reaches the map after its listeners are
	 * cleared below.
	 */
	@Override
	public void onDestroy()
	{
		if (this.downloaderReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFile = "";
		}

		if (this.loaderReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFile = "";
		}

		if (this.updaterReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// Runs before cacheMap is set to null because the save needs the map. startSave also puts
		// the map in the static registry under currentFile, where it stays after this instance
		// drops its reference.
		saveIfChanged();

		if (this.cacheMap != null)
		{
			// Clearing both listeners keeps the registered map, which outlives this instance, from
			// calling back into a destroyed service.
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}

		this.cacheMap = null;

		super.onDestroy();
	}


	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Expects a non-null intent with an action. With START_NOT_STICKY returned below, the
		// system does not restart a killed service with a null intent.
		String action = intent.getAction();

		if(action.equals(ACTION_START))
		{
			// nothing to do
		}
		else if(action.equals(ACTION_SAVE_CACHE))
		{
			// An empty or missing filename falls back to currentFile. If both are empty, saveCache
			// gets an empty key and startSave ignores it.
			String key = intent.getStringExtra(EXTRA_FILENAME);
			if((key == null || key.length() == 0) && this.currentFile != null && this.currentFile.length() > 0)
			{
				key = this.currentFile;
			}

			// With ONLY_IF_CHANGED the save runs only when lastChangeMillis is newer than
			// lastSaveMillis. Without it the save always starts, unless startSave finds that key
			// already saving.
			if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave())
			{
				saveCache(key);
			}
		}
		else if(action.equals(ACTION_LOAD_CACHE))
		{
			// Same fallback to currentFile as for saving. loadFile ignores a name that is still
			// empty.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0)
			{
				filename = this.currentFile;
			}

			loadFile(filename);
		}
		else if(action.equals(ACTION_SET_ITEM))
		{
			// ignored
		}
		else if(action.equals(ACTION_DOWNLOAD))
		{
			String urlString = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// The PendingIntent may be absent; null is then passed on, and the downloader request
			// carries no autoplay intent.
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			download(urlString, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals(ACTION_DELETE))
		{
			// Deletion is keyed by the source URI, as in the map, not by the local path.
			String deleteKey = intent.getStringExtra(EXTRA_FROM_URI);

			delete(deleteKey);
		}

		return START_NOT_STICKY;
	}


	/**
	 * Returning true asks the system to call onRebind when a client binds again later.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}


	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}


	/**
	 * The single-key form: no overwrite, no autoplay, no play intent.
	 */
	@Override
	public final boolean download(String key)
	{
		return download(key, false, false, null);
	}

	/**
	 * Attached to each map this service adopts. Every change stamps lastChangeMillis, so even a
	 * QUEUED or DOWNLOADING change makes the next saveIfChanged write the cache.
	 */
	private CacheLoader.StatusListener cacheStatusListener = new CacheLoader.StatusListener()
		{
			@Override
			public final void onStatusChanged(String key, CacheItem.CacheState status)
			{
				AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
				broadcastStatusChange(key, status);

				if (AudioCacheService.this.statusListener != null)
				{
					AudioCacheService.this.statusListener.onStatusChanged(key, status);
				}
			}
		};


	/**
	 * Makes filename the current cache; filename must not be null. The same name as currentFile
	 * does nothing. With no current file yet, the map built so far is passed to the new map's
	 * merge, so items gathered before any cache was chosen carry over. Otherwise the outgoing map
	 * is registered and saved under its own name, and the new map is selected without merging.
	 * With no map at all, it goes straight to selectCache.
	 */
	public final void switchCache(String filename)
	{
		if(filename.length() > 0)
		{
			if(this.cacheMap != null)
			{
				if(filename.equals(this.currentFile))
				{
					return;
				}

				if(this.currentFile == null || this.currentFile.length() <= 0)
				{
					selectCache(filename, true);
					return;
				}

				putCacheMap(this.currentFile, this.cacheMap);
				saveCache(this.currentFile);
			}

			selectCache(filename, false);
		}
	}


	/**
	 * This returns true at once for a key that is already queued, so the counter and foreground
	 * state are not touched twice. The foreground notification starts and activeDownloads is
	 * incremented only when the downloader is started. Every later outcome broadcast is expected
	 * to decrement the counter.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent playIntent)
	{
		if (isQueued(key))
		{
			return true;
		}

		if (this.cacheMap != null && key != null && key.length() > 0)
		{
			// Unless overwrite is set, a key marked downloaded whose file still exists gets READY
			// and BROADCAST_ALREADY_IN_CACHE, and counts as success without starting anything. If
			// the file is gone, a fresh download follows.
			if(!overwrite && this.cacheMap.isDownloaded(key))
			{
				String downloadPath = this.cacheMap.getPath(key);

				if(new File(downloadPath).exists())
				{
					this.cacheMap.setStatus(key, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(EXTRA_FROM_URI, key);
					intent.putExtra(EXTRA_TO_PATH, downloadPath);
					this.broadcastManager.sendBroadcast(intent);

					return true;
				}
			}

			// With caching disabled in CachePrefs, no download starts and the method returns
			// false.
			if(CachePrefs.isCacheEnabled())
			{
				this.cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
				// The folder is created on each request; mkdirs leaves an existing folder as it
				// is.
				new File(this.cacheMap.getDirectory()).mkdirs();
				// The path is made and stored in the map before the intent reads it back with
				// getPath, so the downloader and the map name the same target file.
				String filePath = this.cacheMap.makePath(key);
				this.cacheMap.setPath(key, filePath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, key);
				intent.putExtra(EXTRA_TO_PATH, this.cacheMap.getPath(key));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The current cache filename travels with the request and comes back on the
				// downloader broadcasts. FileDownloaderReceiver compares it with currentFile to
				// tell whether a reply belongs to the current map.
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

				if (playIntent != null)
				{
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
				}

				// The downloader is never asked to overwrite, even when this call's overwrite flag
				// skipped the already-in-cache check.
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

				Notification notification = getNotificationBuilder().setContentText("").build();
				// The counter rises and foreground starts before the downloader is started, so its
				// first reply finds the count at one or more.
				this.activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				markQueued(key);

				return true;
			}
		}

		return false;
	}


	/**
	 * Returns true for any key the current map marks downloaded while caching is enabled, whether
	 * the file is deleted, already missing or has no path; otherwise false. An existing file is
	 * removed by a FileDeleteTask, and the map changes only in its callback. A missing file is
	 * cleared from the map at once, with no broadcast.
	 */
	public final boolean delete(String key)
	{
		if(this.cacheMap != null && key != null && key.length() > 0 && CachePrefs.isCacheEnabled() && this.cacheMap.isDownloaded(key))
		{
			final String path = this.cacheMap.getPath(key);
			final AudioCacheMap map = this.cacheMap;
			if (path != null && path.length() > 0)
			{
				if (new File(path).exists())
				{
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public final void onDeleteFinished(boolean result)
							{
								if (result)
								{
									// The map that held the file is updated, even once the
									// service is gone.
									map.setDownloaded(key, false);
									map.setStatus(key, CacheItem.CacheState.READY);

									broadcastDeleted(key, path);
								}
								else
								{
									broadcastError(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						});

					task.execute(new String[]
							{
								path
							});

					return true;
				}
				else
				{
					this.cacheMap.setDownloaded(key, false);
					this.cacheMap.setStatus(key, CacheItem.CacheState.READY);
				}
			}

			return true;
		}

		return false;
	}


	/**
	 * These accessors forward to the current map. When there is none, as after onDestroy, they
	 * return false, an empty string or CacheItem.empty().
	 */
	public final boolean contains(String key)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.contains(key);
		}

		return false;
	}


	public final boolean isDownloaded(String key)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.isDownloaded(key);
		}

		return false;
	}


	public final String getPath(String key)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.getPath(key);
		}

		return "";
	}


	public final CacheItem getItem(String key)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.getItem(key);
		}

		return CacheItem.empty();
	}


	public final void setDownloaded(String key, boolean downloaded)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setDownloaded(key, downloaded);
		}
	}


	public final void setResumePosition(String key, int position)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setResumePosition(key, position);
		}
	}


	/**
	 * The path of a cached file by its name, in the cache folder.
	 */
	public final String getCacheFilePath(String fileName)
	{
		// Only the last name segment of fileName is kept, so "a/b/c.dat" resolves to "c.dat"
		// inside the cache folder.
		return new File(AudioCacheMap.directory, new File(fileName).getName()).getPath();
	}


	/**
	 * Opens the cache file that the screens share; the next openCache merges it into its own.
	 */
	public final void openSharedCache(String filename)
	{
		// Only records the name; nothing is loaded until the next openCache passes it to
		// mergeCache.
		this.sharedFile = filename;
	}


	/**
	 * Opens a screen's own cache file, and merges the shared one into it.
	 */
	public final void openCache(String filename)
	{
		// The switch comes first, so currentFile is already the screen's own file when mergeCache
		// compares against it; a shared file equal to the current one is not merged.
		switchCache(filename);
		if (this.sharedFile != null)
		{
			mergeCache(this.sharedFile);
		}
	}


	/**
	 * Null until openSharedCache. It is kept across openCache calls, so each later openCache asks
	 * for the merge again unless the file's not-found flag is set.
	 */
	private String sharedFile;


	public final void setStatus(String key, CacheItem.CacheState status)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setStatus(key, status);
		}
	}


	/**
	 * Starts AudioCacheLoader with MERGE_AND_DELETE for key unless key is empty, equals
	 * currentFile or has its not-found flag set in preferences. The flag is set when the loader
	 * reports the file missing or after a merge has taken it in. That limits each file to one
	 * merge until the preference is cleared. key must not be null.
	 */
	public final void mergeCache(String key)
	{
		if (key.length() > 0)
		{
			boolean notFound = false;

			if (key.length() > 0)
			{
				SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

				if (pref != null)
				{
					notFound = pref.getBoolean(NOTFOUND_KEY + key, false);
				}
			}

			if (!notFound && !key.equals(this.currentFile))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, key);
				intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);

				startService(intent);
			}
		}
	}


	public final void setError(String file, int error)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setError(file, error);
		}
	}


	final void broadcastLoaded(String file)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_FILENAME, file);
		this.broadcastManager.sendBroadcast(localIntent);
	}


	/**
	 * The same action is sent for a cancelled save and a cancelled load of the file.
	 */
	final void broadcastCancelled(String file)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_CANCELLED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_FILENAME, file);
		this.broadcastManager.sendBroadcast(localIntent);
	}


	final void broadcastDeleted(String fromUri, String path)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DELETED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_TO_PATH, path);
		this.broadcastManager.sendBroadcast(localIntent);
	}


	/**
	 * For download and delete errors, file is the source URI.
	 */
	final void broadcastError(String file, String error)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
		localIntent.putExtra(EXTRA_FILE, file);
		this.broadcastManager.sendBroadcast(localIntent);
	}


	/**
	 * The state travels as its enum name, so it can be rebuilt with CacheItem.CacheState.valueOf.
	 */
	private void broadcastStatusChange(String file, CacheItem.CacheState status)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_STATUS_CHANGE);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILE, file);

		this.broadcastManager.sendBroadcast(localIntent);
	}


	/**
	 * An error broadcast with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE. It is sent for saver
	 * errors, loader not-found and error replies, and downloader errors that carry no message.
	 */
	final void notifyError()
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_FILE, "");
		this.broadcastManager.sendBroadcast(localIntent);
	}


	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DOWNLOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_TO_PATH, toPath);
		this.broadcastManager.sendBroadcast(localIntent);
	}


	/**
	 * Registers map under file, or removes the entry when map is null; a null or empty name is
	 * ignored. ConcurrentHashMap rejects null keys and values, which is why both are checked
	 * before put.
	 */
	public static void putCacheMap(String file, AudioCacheMap map)
	{
		if (file != null && file.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}

			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(file, map);
				}
				else
				{
					cacheMaps.remove(file);
				}
			}
		}
	}


	/**
	 * Returns null for a null or empty name, before the first put, or when nothing is registered
	 * under the name.
	 */
	public static AudioCacheMap getCacheMap(String file)
	{
		if (file != null && file.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(file);
		}

		return null;
	}


	/**
	 * Name of the cache file the current map belongs to. While it is empty, saves are skipped and
	 * downloads are tagged with an empty cache name.
	 */
	private String currentFile = "";


	private static final String PREFS_NAME = "AudioCacheService";


	/**
	 * Prefix for per-file flags in the private preferences; a file "x" gets the flag "notfound_x".
	 */
	private static final String NOTFOUND_KEY = "notfound_";


	/**
	 * Written with apply, which commits in the background. A mergeCache right afterwards still
	 * sees the flag, because the in-memory preferences update at once.
	 */
	private static void setNotFound(Context context, String file)
	{
		if (file != null && file.length() > 0)
		{
			SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

			if (pref != null)
			{
				SharedPreferences.Editor editor = pref.edit();

				if (editor != null)
				{
					editor.putBoolean(NOTFOUND_KEY + file, true);
					editor.apply();
				}
			}
		}
	}


	/**
	 * Replies for any file other than savingFile are ignored. Each outcome clears savingFile and
	 * then starts the load that was deferred in pendingFile. Only SAVED advances lastSaveMillis, to
	 * the time the save started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev546104.app1025535.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String savedCache = intent.getStringExtra(EXTRA_FILENAME);

				if (savedCache != null && savedCache.equals(AudioCacheService.this.savingFile))
				{
					AudioCacheService.this.lastSaveMillis = AudioCacheService.this.saveStartMillis;

					Intent localIntent = new Intent();
					localIntent.setAction(AudioCacheService.BROADCAST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					localIntent.putExtra(EXTRA_FILENAME, savedCache);
					broadcastManager.sendBroadcast(localIntent);

					AudioCacheService.this.savingFile = "";

					// loadFile clears pendingFile itself when the names match; the reset after it
					// covers a loadFile call that skipped because that file was already loading.
					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0)
					{
						loadFile(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev546104.app1025535.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String savedCache = intent.getStringExtra(EXTRA_FILENAME);

				if (savedCache != null && savedCache.equals(AudioCacheService.this.savingFile))
				{
					broadcastCancelled(savedCache);
					AudioCacheService.this.savingFile = "";

					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0)
					{
						loadFile(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev546104.app1025535.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String savedCache = intent.getStringExtra(EXTRA_FILENAME);

				if (savedCache != null && savedCache.equals(AudioCacheService.this.savingFile))
				{
					notifyError();
					AudioCacheService.this.savingFile = "";

					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0)
					{
						loadFile(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}
			}
		}
	}


	/**
	 * Handles loader replies in two modes, chosen by MERGE_AND_DELETE on the reply. A merge reply
	 * adopts the loaded file's map as current, merges the old current map into it, registers it
	 * under currentFile, deletes the source file and flags it not found. A plain reply applies
	 * only to currentFile, so a LOADED for a file switched away from in the meantime is dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev546104.app1025535.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String loadedCache = intent.getStringExtra(EXTRA_FILENAME);

				if (loadedCache != null && loadedCache.length() > 0)
				{
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						if (loadedCache != null && loadedCache.length() > 0 && !loadedCache.equals(AudioCacheService.this.currentFile))
						{
							// The merged file's map is looked up in the static registry. If none
							// is there, the reply is ignored and the file is neither deleted nor
							// flagged.
							AudioCacheMap source = getCacheMap(loadedCache);

							if (source != null)
							{
								if (source != null)
								{
									source.deleteListener = AudioCacheService.this.cacheListener;
									source.statusListener = cacheStatusListener;

									if (source != cacheMap && cacheMap != null)
									{
										// source is given the current map through merge and then
										// becomes current, registered under currentFile instead of
										// under its own name.
										source.merge(cacheMap);
									}

									cacheMap = source;
									putCacheMap(currentFile, cacheMap);
								}

								// getFileStreamPath resolves loadedCache in the app's private
								// files directory, not in the audio_cache folder.
								File file = getFileStreamPath(loadedCache);
								String path = file.getAbsolutePath();

								if (file.exists())
								{
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public final void onDeleteFinished(boolean result)
										{
											// nothing to do once the merged file is deleted
										}
									});

									// Remove the merged cache file.
									task.execute(new String[]
											{
												path
											});

								}

								// The flag stops later mergeCache calls from loading this file
								// again, even if the delete fails.
								setNotFound(AudioCacheService.this, loadedCache);

								if (loadedCache != null && loadedCache.length() > 0)
								{
									if (cacheMaps != null)
									{
										// After this, the adopted map is registered only under
										// currentFile.
										cacheMaps.remove(loadedCache);
									}
								}

								// Stamping a change makes the merged map count as unsaved, so the
								// next saveIfChanged writes it out.
								AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();

								broadcastLoaded(loadedCache);
							}
						}
					}
					else
					{
						if (loadedCache.equals(AudioCacheService.this.currentFile))
						{
							selectCache(loadedCache, true);

							if (loadedCache.equals(AudioCacheService.this.pendingFile))
							{
								AudioCacheService.this.pendingFile = "";
							}

							// As after a merge, the loaded map then counts as changed for the next
							// saveIfChanged.
							AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();

							broadcastLoaded(loadedCache);
							AudioCacheService.this.loadingFile = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev546104.app1025535.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String loadedCache = intent.getStringExtra(EXTRA_FILENAME);

				if (loadedCache != null && loadedCache.equals(AudioCacheService.this.loadingFile))
				{
					broadcastCancelled(loadedCache);
					AudioCacheService.this.loadingFile = "";
				}
			}
			else if ("com.mivorio.dev546104.app1025535.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String loadedCache = intent.getStringExtra(EXTRA_FILENAME);

				// A missing merge source is only flagged, which stops mergeCache from asking for
				// it again; no error is broadcast.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					setNotFound(AudioCacheService.this, loadedCache);
				}
				else if (loadedCache != null && loadedCache.equals(AudioCacheService.this.loadingFile))
				{
					notifyError();
					AudioCacheService.this.loadingFile = "";
				}
			}
			else if ("com.mivorio.dev546104.app1025535.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String loadedCache = intent.getStringExtra(EXTRA_FILENAME);

				// Errors on merge loads are ignored and leave the not-found flag unset, so the
				// merge is tried again on the next openCache.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) && loadedCache != null &&
					loadedCache.equals(AudioCacheService.this.loadingFile))
				{
					notifyError();
					AudioCacheService.this.loadingFile = "";
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;


	/**
	 * Sends a CANCEL request to FileDownloader only for a key in QUEUED or DOWNLOADING state. The
	 * queue entry and the counter are cleared later, when the CANCELLED broadcast arrives. Other
	 * states, or no map, do nothing.
	 */
	public final void cancelDownload(String file)
	{
		if(this.cacheMap != null && file != null && file.length() > 0)
		{
			CacheItem.CacheState status = this.cacheMap.getStatus(file);

			if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.mivorio.dev546104.app1025535.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, file);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
				startService(intent);
			}
		}
	}


	/**
	 * Handles replies from AudioCacheUpdater for downloads recorded in a cache file that was not
	 * current. For a key still queued here, each outcome removes it from the queue and decrements
	 * activeDownloads, ending foreground state at zero. SAVED also broadcasts the download, queued
	 * or not, and fires the autoplay intent when the reply asks for it.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev546104.app1025535.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);

				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra(EXTRA_PATH);

					if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
					{
						PendingIntent playIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

						if (playIntent != null)
						{
							// A cancelled PendingIntent is caught and playback is skipped.
							try
							{
								playIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{

							}
						}
					}

					if (isQueued(key))
					{
						if (AudioCacheService.this.queuedFiles != null)
						{
							AudioCacheService.this.queuedFiles.remove(key);

							if (AudioCacheService.this.queuedFiles.isEmpty())
							{
								AudioCacheService.this.queuedFiles = null;
							}
						}

						broadcastDownloaded(key, path);

						AudioCacheService.this.activeDownloads--;

						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.mivorio.dev546104.app1025535.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);

				if (key != null && key.length() > 0 && isQueued(key))
				{
					if (AudioCacheService.this.queuedFiles != null)
					{
						AudioCacheService.this.queuedFiles.remove(key);

						if (AudioCacheService.this.queuedFiles.isEmpty())
						{
							AudioCacheService.this.queuedFiles = null;
						}
					}

					AudioCacheService.this.activeDownloads--;

					if (AudioCacheService.this.activeDownloads <= 0)
					{
						AudioCacheService.this.activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.mivorio.dev546104.app1025535.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);

				if (key != null && key.length() > 0 && isQueued(key))
				{
					if (AudioCacheService.this.queuedFiles != null)
					{
						AudioCacheService.this.queuedFiles.remove(key);

						if (AudioCacheService.this.queuedFiles.isEmpty())
						{
							AudioCacheService.this.queuedFiles = null;
						}
					}

					AudioCacheService.this.activeDownloads--;

					if (AudioCacheService.this.activeDownloads <= 0)
					{
						AudioCacheService.this.activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}


	/**
	 * A reply counts as current when its cache filename equals currentFile or the current map
	 * already holds its URI; other replies are ignored, except DOWNLOADED. A DOWNLOADED reply
	 * tagged with another non-empty cache file is also passed to AudioCacheUpdater. PROGRESS only
	 * redraws the notification; the other actions set the item status.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// Example: a download started while currentFile was "a" and finishing after a switch
			// to "b" gives currentCache false.
			boolean currentCache = cacheFilename != null && cacheFilename.equals(currentFile);

			if ("com.mivorio.dev546104.app1025535.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String path = intent.getStringExtra(EXTRA_FROM_URI);

				if (path != null && path.length() > 0 && (currentCache || cacheMap.contains(path)))
				{
					String savePath = intent.getStringExtra(EXTRA_TO_PATH);

					cacheMap.setStatus(path, CacheItem.CacheState.DOWNLOADING);
					markQueued(path);
					broadcastDownloading(path, savePath);
				}
			}

			if ("com.mivorio.dev546104.app1025535.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String path = intent.getStringExtra(EXTRA_FROM_URI);

				if (path != null && path.length() > 0)
				{
					if(currentCache || cacheMap.contains(path))
					{
						String savePath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setDownloaded(path, true);
						cacheMap.setStatus(path, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
						{
							PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

							if (playIntent != null)
							{
								try
								{
									playIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{

								}
							}
						}

						// A reply for the current cache always counts against activeDownloads,
						// even if its key was not queued. For another cache, it counts only while
						// the key is still queued here.
						boolean queued = currentCache || isQueued(path);

						// The key leaves the queue in either case.
						if (AudioCacheService.this.queuedFiles != null)
						{
							AudioCacheService.this.queuedFiles.remove(path);

							if (AudioCacheService.this.queuedFiles.isEmpty())
							{
								AudioCacheService.this.queuedFiles = null;
							}
						}

						broadcastDownloaded(path, savePath);

						if (queued)
						{
							AudioCacheService.this.activeDownloads--;

							if (AudioCacheService.this.activeDownloads <= 0)
							{
								AudioCacheService.this.activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Runs even when the block above applied, so a URI held by the current map is
					// also recorded in the cache file it was downloaded for.
					if(!currentCache)
					{
						String savePath = intent.getStringExtra(EXTRA_TO_PATH);

						// the download belongs to another cache file, so let the updater record it there
						if (cacheFilename != null && !cacheFilename.isEmpty() && path != null &&
							!path.isEmpty() && savePath != null && !savePath.isEmpty())
						{
							Intent service = new Intent("com.mivorio.dev546104.app1025535.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null)
							{
								// All downloader extras, including any autoplay intent, are copied
								// first; the updater-specific extras set after them take
								// precedence.
								service.putExtras(intent.getExtras());
							}

							// A download recorded above has already started its playback.
							if (cacheMap.contains(path))
							{
								service.putExtra(EXTRA_AUTOPLAY, false);
							}

							service.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
							service.putExtra(EXTRA_KEY, path);
							service.putExtra(EXTRA_PATH, savePath);
							ContextCompat.startForegroundService(AudioCacheService.this, service);
						}
					}
				}
			}
			else if ("com.mivorio.dev546104.app1025535.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String path = intent.getStringExtra(EXTRA_FROM_URI);

				if (path != null && path.length() > 0 && (currentCache || cacheMap.contains(path)))
				{
					final long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					final long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
					final String savePath = intent.getStringExtra(EXTRA_TO_PATH);

					// Clip it to the last part.
					String message = "";

					// Example: "/files/audio_cache/ep1.mp3" gives "ep1.mp3"; a path with no
					// separator is shown whole.
					if (savePath != null)
					{
						int index = savePath.lastIndexOf('/');

						if (index < 0)
						{
							// The backslash is tried only when the path has no forward slash.
							index = savePath.lastIndexOf('\\');
						}

						if (index < 0)
						{
							message = savePath;
						}
						else
						{
							message = savePath.substring(index + 1);
						}
					}

					// setProgress takes ints, so the long byte counts are cast. Both default to 0
					// when their extras are missing.
					Notification notification = getNotificationBuilder()
							.setContentText(message)
							.setProgress((int)total, (int)progress, false)
							.build();
					// Reposting under the id given to startForeground updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.mivorio.dev546104.app1025535.FileDownloader.broadcast.ERROR".equals(action))
			{
				String path = intent.getStringExtra(EXTRA_FROM_URI);

				if (path != null && path.length() > 0 && (currentCache || cacheMap.contains(path)))
				{
					cacheMap.setStatus(path, CacheItem.CacheState.ERROR);

					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

					// A message from the downloader is passed on with the URI. Without one,
					// notifyError sends the generic error, which carries no URI.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_ERROR);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
						localIntent.putExtra(EXTRA_FILE, path);
						broadcastManager.sendBroadcast(localIntent);
					}
					else
					{
						notifyError();
					}

					boolean queued = isQueued(path);

					// As with DOWNLOADED, a reply for the current cache decrements the counter
					// even when its key was not queued.
					if (currentCache || queued)
					{
						if (AudioCacheService.this.queuedFiles != null)
						{
							AudioCacheService.this.queuedFiles.remove(path);

							if (AudioCacheService.this.queuedFiles.isEmpty())
							{
								AudioCacheService.this.queuedFiles = null;
							}
						}

						AudioCacheService.this.activeDownloads--;

						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev546104.app1025535.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String path = intent.getStringExtra(EXTRA_FROM_URI);

				if (path != null && path.length() > 0 && (currentCache || cacheMap.contains(path)))
				{
					cacheMap.setStatus(path, CacheItem.CacheState.CANCELLED);

					boolean queued = isQueued(path);

					if (currentCache || queued)
					{
						if (AudioCacheService.this.queuedFiles != null)
						{
							AudioCacheService.this.queuedFiles.remove(path);

							if (AudioCacheService.this.queuedFiles.isEmpty())
							{
								AudioCacheService.this.queuedFiles = null;
							}
						}

						AudioCacheService.this.activeDownloads--;

						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}


	/**
	 * Re-sends the downloader's DOWNLOADING reply under this service's own action, with the source
	 * URI and the target path.
	 */
	private void broadcastDownloading(String path, String savePath)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DOWNLOADING);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_FROM_URI, path);
		localIntent.putExtra(EXTRA_TO_PATH, savePath);
		this.broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Sent when the downloader reports that a file of the current cache, or one the current map
	 * holds, has started downloading.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev546104.app1025535.AudioCache.broadcast.DOWNLOADING";
}
