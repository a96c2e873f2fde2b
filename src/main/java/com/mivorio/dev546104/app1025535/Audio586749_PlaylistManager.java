/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each outcome as a PlaylistStatus and reports results through local broadcasts. The
 * status is kept in a field and in private shared preferences, so other components can read it
 * through the static readStatus helpers without binding to the service. A successful load or
 * expansion stores the playlist in a static field, which EXPAND takes as its input and SAVE writes
 * out. CANCEL is handled in onStartCommand on the main thread, where it flags the shared loader,
 * expander and cancelled fields that the worker checks after each step.
 */
package com.mivorio.dev546104.app1025535;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio586749_PlaylistManager extends IntentService {
	/**
	 * Shared between the worker thread and the main-thread cancel and destroy paths, hence
	 * volatile; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * A max age of zero turns off the staleness check in loadPlaylist, so a load started with this
	 * intent accepts a stored playlist however old its timestamp is.
	 */
	static Intent buildLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.action.LOAD", null, ctx, Audio586749_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, cancelled, failed, missing or unreadable. A
	 * cancelled load sets no status here, so the caller's LOADING stays; a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus newStatus;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before the load, so time spent loading does not count toward
				// the age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// A maximum age of zero or less disables the staleness check
					boolean stale = maxAgeMillis > 0 && ((currentTimeMillis - loader.timestamp) < 0 || (currentTimeMillis - loader.timestamp) > maxAgeMillis);
					// Example with maxAgeMillis 1000 and current time 5000: timestamp 3500 gives
					// an age of 1500 and is stale, and timestamp 6000 gives a negative age and is
					// also stale.
					if (stale) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// Only a fresh playlist is converted and passed to AudioService; the caller
					// publishes it.
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Both catch paths end here with NOT_FOUND or ERROR_LOADING, and the method returns
			// null.
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy call cancel on it from the main thread while
	 * the worker is expanding.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand on CANCEL and never cleared in this class, so later LOAD and
	 * EXPAND requests on the same instance report cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, read by broadcastError, the not-loaded broadcast and
	 * onDestroy; setStatus keeps it in step with the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives one service instance; it is set by a load, an expansion or
	 * setLoadedPlaylist, and EXPAND and SAVE read it as their input.
	 */
	private static volatile Playlist loadedPlaylist;

	public Audio586749_PlaylistManager() {
		super("Audio586749_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast,
	 * and nothing is written. Otherwise a new loader wraps the playlist and writes it; success
	 * sets SAVED and broadcasts PLAYLIST_SAVED with the filename, while an IOException sets
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Because this replaces loader while the status is SAVING, onDestroy leaves this save
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveIntent.addCategory("android.intent.category.DEFAULT");
					saveIntent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saveIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right afterward sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("STATUS", newStatus.name());
				prefsEd.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * happened; filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory("android.intent.category.DEFAULT");
		errorIntent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager", Context.MODE_PRIVATE);
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every result goes out through
		// broadcastManager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is skipped while the status is SAVING, so a save in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		Playlist playlist;
		if (intent != null) {
			action = intent.getAction();
			if ("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first so isLoading reports true during the load; if the load
				// is cancelled, LOADING stays until CANCELLED_LOADING replaces it below.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME");
				// A missing max-age extra falls back to 86400000 ms, while buildLoadIntent sends 0
				// to turn the check off.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before a CANCEL is still reported as cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loaded != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							// The playlist is stored before the broadcast, so a receiver that
							// calls getLoadedPlaylist gets the new one.
							loadedPlaylist = loaded;

							loadedIntent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
							broadcastManager.sendBroadcast(loadedIntent);
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory("android.intent.category.DEFAULT");
							// Receivers read the status that loadPlaylist left, to tell stale,
							// missing and unreadable files apart.
							notLoadedIntent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
							return;
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			} else {
				if ("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					String playlistId = null;
					// Expands the playlist from the last load or expansion; without one, the
					// request ends in ERROR_EXPANDING below.
					Playlist currentPlaylist = loadedPlaylist;
					boolean saveAfterExpanding = false;
					if (currentPlaylist != null) {
						playlistId = currentPlaylist.id;
						int titlesResId = 0;
						// A resource id extra left out stays 0, which names no resource, and the
						// expansion ends in ERROR_EXPANDING.
						int filesResId = intent.getIntExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILES_RES_ID", 0);
						titlesResId = intent.getIntExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
						int descriptionsResId = 0;
						descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
						int trackTypesResId = 0;
						trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
						String saveFilename = intent.getStringExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME");
						// A null filename also passes this test, so a save can be requested
						// without a filename and then fails with ERROR_SAVING in savePlaylist.
						if (!"".equals(saveFilename)) {
							saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						}
						playlist = null;
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						} else if (currentPlaylist != null) {
							Resources res = getResources();
							// All four resource arrays are required, and expand receives them in
							// this order.
							if (res != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0) {
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Only the id and folder go through the constructor, so the
									// other four fields are copied across before expand runs.
									expander.creator = currentPlaylist.creator;
									expander.info = currentPlaylist.info;
									expander.annotation = currentPlaylist.annotation;
									expander.image = currentPlaylist.image;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
						// A cancel during expansion takes precedence over any playlist it
						// produced.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						} else if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							Intent expandedIntent = null;
							if (playlist != null) {
								expandedIntent = new Intent();
								expandedIntent.setAction("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory("android.intent.category.DEFAULT");
								// The expanded playlist replaces the static one, so a later SAVE
								// or EXPAND works on it.
								loadedPlaylist = playlist;
								expandedIntent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							if (expandedIntent != null && saveAfterExpanding) {
								// The save runs only after the expanded broadcast, and its SAVED
								// or ERROR_SAVING status replaces EXPANDED.
								savePlaylist(playlist, saveFilename);
								return;
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if ("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.action.SAVE".equals(action)) {
					// SAVING is set here and again inside savePlaylist, which saves whatever
					// loadedPlaylist holds and reports an error if it is null.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME"));
					return;
				}
				if ("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.action.CANCEL".equals(action)) {
					// The cancel work has already been done in onStartCommand when this queued
					// intent arrives, so nothing is left to do.
					return;
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here so they take effect while another intent is being processed
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread while the worker may be busy, and the worker reads
				// the flag after each load or expansion. stopSelf leads to onDestroy, which
				// repeats the cancellation for a loader or expander that is still running.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
