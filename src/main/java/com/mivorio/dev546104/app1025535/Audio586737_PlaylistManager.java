/*
 * Runs playlist load, expand and save jobs on the worker thread of an IntentService, one queued
 * intent at a time, and reports each result through local broadcasts. Every step records a
 * PlaylistStatus both in memory and in a private SharedPreferences file, so other components can
 * query progress through the static readStatus helpers without binding to the service. A loaded or
 * expanded playlist is published in the static sharedPlaylist before its broadcast goes out, and a
 * later expand or save intent reads it from there. Cancel intents are caught in onStartCommand,
 * which runs on the main thread, so they can stop a job that is already running.
 */
package com.mivorio.dev546104.app1025535;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio586737_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread replaces the loader and expander while onStartCommand and
	 * onDestroy read them from the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status;
	/**
	 * Set once by a cancel intent and never cleared, so any job this instance starts afterwards
	 * stops at its next check.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance and lets callers collect the playlist named in
	 * a LOADED or EXPANDED broadcast.
	 */
	private static volatile Playlist sharedPlaylist;

	public Audio586737_PlaylistManager()
	{
		super("Audio586737_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the stored status keeps its previous value
		// until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getPrefix()
	{
		return "com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.";
	}

	private static final String PREFS_FILE = "com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager";
	private static final String FILES_RES_ID = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String FILENAME = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.PLAYLIST_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.STATUS";
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.broadcast.ERROR";

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	/**
	 * Falls back to UNKNOWN when the preferences hold no "STATUS" entry, for example before the
	 * service has run at all.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences savedStatus = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if(savedStatus != null && savedStatus.contains("STATUS"))
			stat = PlaylistStatus.valueOf(savedStatus.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return stat;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader that is saving is left running so the save can finish. Any pending or running
	 * expander is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * commit() writes synchronously, so a component calling readStatus right afterwards sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences savedStatus = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if(savedStatus == null)
			return;
		SharedPreferences.Editor prefEditor = savedStatus.edit();
		if(prefEditor == null)
			return;
		prefEditor.putString("STATUS", newStatus.name());			
		prefEditor.commit();
	}

	/**
	 * Sends the current status name, so a receiver can tell which stage failed, for example
	 * ERROR_SAVING or CANCELLED_LOADING.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * The zero max age turns the age check off in loadPlaylist, so a saved playlist of any age
	 * counts as FRESH.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio586737_PlaylistManager.class);
		i.putExtra(FILENAME, playlistFilename);
		i.putExtra(MAX_AGE_MILLISECS, (long)0);
		return i;
	}
	
	// Returns null when the saved playlist is missing, unreadable or older than maxAgeMillis (if positive).
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null)
		{
			try
			{
				// Captured before loading. The age is this time minus the timestamp stored with
				// the file. Example: a limit of 86400000 ms and a file saved two hours earlier
				// gives 7200000 ms, which passes. A stored timestamp later than now gives a
				// negative difference and counts as STALE.
				long timestamp = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If the loader was cancelled or failed without an exception, null is returned. A
				// failed one sets ERROR_LOADING; a cancelled one leaves the status to the caller.
				if(!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					long timeDiff = timestamp - playlistFile.timestamp;
					if(maxAgeMillis <= 0 || (timeDiff >= 0 && timeDiff <= maxAgeMillis))
					{
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist before the caller's LOADED broadcast
						// is sent.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if(playlistFile.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException exc)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException exc)
			{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if(playlistFile == null)
				return;
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			catch(IOException exc)
			{
				exc.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(FILENAME);
				// Without this extra the limit defaults to 86400000 ms, which is one day.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				if(playlistFilename != null && !"".equals(playlistFilename))
				{
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					// Checked after the load returns, because a cancel intent may arrive from the
					// main thread while the load is running. The loader, the expander or the
					// cancelled flag can each trigger it.
					if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					}
					if(playlist != null)
					{
						if(playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so a receiver can call
							// getSharedPlaylist as soon as it reacts.
							sharedPlaylist = playlist;
							broadcast.putExtra(FILENAME, playlistFilename);
							broadcast.putExtra(PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here may be NOT_FOUND, STALE or ERROR_LOADING.
						broadcast.putExtra(STATUS, status.name());
						broadcast.putExtra(FILENAME, playlistFilename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					// A null or empty filename is reported as a loading error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			else if(ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on a playlist already placed in the static field by an
				// earlier load or expand.
				Playlist playlist = sharedPlaylist;
				if(playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				
				// An array id left out stays 0, which names no resource, and the expansion ends
				// in ERROR_EXPANDING.
				final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent.getStringExtra(FILENAME);
				// A null filename passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				
				Playlist newPlaylist = null;
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if(playlist != null)
				{
					Resources r = getResources();
					if(r != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0)
					{
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if(playlistExpander != null)
						{
							final String [] files = r.getStringArray(filesResId);
							final String [] titles = r.getStringArray(titlesResId);
							final String [] descriptions = r.getStringArray(descriptionsResId);
							final String [] trackTypes = r.getStringArray(trackTypesResId);
							// The expander copies the creator, info, annotation and image of the
							// source playlist, so the expanded playlist keeps them.
							playlistExpander.creator = playlist.creator;
							playlistExpander.info = playlist.info;
							playlistExpander.annotation = playlist.annotation;
							playlistExpander.image = playlist.image;
							// The four string arrays come from app resources and are handed to
							// expand together with the source playlist's id and folder.
							newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Tested after expand returns, so a cancel that arrives during expansion discards
				// the result even when a playlist was built.
				if(playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is told about the expanded playlist before the static
					// field and the broadcast are updated.
					AudioService.onPlaylistExpanded(newPlaylist);
					if(newPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        sharedPlaylist = newPlaylist;
						broadcast.putExtra(PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// The save runs on the same worker thread after the EXPANDED broadcast, so
					// receivers may see EXPANDED before SAVING and SAVED.
					if(saveAfterExpanding)
						savePlaylist(newPlaylist, playlistFilename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE_PLAYLIST.equals(action))
			{
				// Saves whatever sharedPlaylist holds at this point; if it is null, savePlaylist
				// sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra(FILENAME);
				savePlaylist(sharedPlaylist, playlistFilename);
			}
			else if(ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which is the only way a cancel can
	 * reach a job already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL_PLAYLIST.equals(action))
			{
				cancelled = true;
				if(playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf ends the service once the queue is handled, and onDestroy then cancels
				// any loader or expander that is still pending.
				stopSelf();
			}
		}
		// The cancel intent still goes to the queue and later reaches onHandleIntent, where its
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}	
}
