package com.mivorio.dev546104.app1025535;

import static com.mivorio.dev546104.app1025535.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService. This will be controlled with startService(Intent) calls.
 * The actions which will be understood are:
 * <ul>
 * <li><b>LOAD - {@link #ACTION_LOAD}</b>: Loads a playlist file and maintains it in memory
 * for later expansion.</li>
 * <li><b>EXPAND - {@link #ACTION_EXPAND}</b>: Expand the stored Playlist and notify
 * the AudioService.</li>
 * <li><b>SAVE - {@link #ACTION_SAVE}</b>: Save the expanded Playlist to a file.</li>
 * <li><b>CANCEL - {@link #ACTION_CANCEL}</b>: Attempts to cancel whatever action is
 * currently in progress.</li>
 * .</ul>
 * This class updates a shared preferences file with its status (a PlaylistStatus object).
 * It also sends local broadcasts to updates listeners when major events have occurred, i.e.,
 * playlist is loaded/not-loaded/error, expanded, saved, or error, along with flags/status
 * indicating the state of the data being broadcasted.
 * The caller should consult the contents of the intent to determine further actions to take.
 * In all cases, the caller should consult the status (getStatus()), which they should check
 * if there is no alternative information.
 */
public class Audio586739_PlaylistManager extends IntentService {

private static final String ACTION_LOAD = "com.mivorio.dev546104.app1025535.Audio586739.PlaylistManager.action.LOAD";
private static final String ACTION_EXPAND = "com.mivorio.dev546104.app1025535.Audio586739.PlaylistManager.action.EXPAND";
private static final String ACTION_SAVE = "com.mivorio.dev546104.app1025535.Audio586739.PlaylistManager.action.SAVE";
private static final String ACTION_CANCEL = "com.mivorio.dev546104.app1025535.Audio586739.PlaylistManager.action.CANCEL";
private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME";
private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.MAX_AGE_MILLISECS";
private static final String EXTRA_STATUS = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.STATUS";
private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.PLAYLIST_ID";
private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILES_RES_ID";
private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.TRACK_TYPES_RES_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
/**
 * Sends the local broadcasts about playlist events.
 */
private LocalBroadcastManager localBroadcastManager;

/**
 * Cancels a running load (unless saving) and a running expansion.
 */
@Override
public void onDestroy() {
    // While saving, the loader holds the playlist being written, so a save is not cancelled on
    // destroy. The expander is cancelled in every state.
    if (status != PlaylistStatus.SAVING) {
		if (loader != null) {
			if (loader.isPending() || loader.isRunning()) {
	    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    	}
		}
    }
    if (expander != null) {
    	if (expander.isPending() || expander.isRunning()) {
    		expander.cancel();
    	}
    }

    super.onDestroy();
}

/**
 * The name is used for the IntentService worker thread.
 */
public Audio586739_PlaylistManager() {
    super("Audio586739_PlaylistManager");
}

/**
 * Static so the playlist outlives each service instance; an IntentService stops once its queue is
 * empty.
 */
private static volatile Playlist currentPlaylist = null;
/**
 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads them
 * on the worker thread.
 */
private volatile Playlist.PlaylistLoader loader = null;
private volatile Playlist.PlaylistExpander expander = null;
private volatile PlaylistStatus status = UNKNOWN;
/**
 * Only ever set to true, so every later intent handled by the same instance is treated as
 * cancelled.
 */
private volatile boolean cancelled = false;

static Playlist getCurrentPlaylist() {
	return currentPlaylist;
}

static boolean isExpanding(ContextWrapper context) {
	return getStatus(context) == PlaylistStatus.EXPANDING;
}

static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return status == LOADING || status == EXPANDING;
}

static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return status == SAVING || status == EXPANDING;
}

static void setCurrentPlaylist(final Playlist newPlaylist) {
	currentPlaylist = newPlaylist;
}

/**
 * Reads the stored status, so any component can ask even when the service is not running. Gives
 * UNKNOWN if nothing was written; valueOf throws on text that is not an enum name.
 */
static PlaylistStatus getStatus(ContextWrapper context) {
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev546104.app1025535.Audio586739.PlaylistManager", Context.MODE_PRIVATE);

	if (settings != null) {
	    if (settings.contains("STATUS")) {
	    	result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	}
	
	return result;
}

static Intent createLoadIntent(final Context context, final String pathname) {
	Intent result = new Intent(ACTION_LOAD, null,
								context, Audio586739_PlaylistManager.class);
	
	result.putExtra(EXTRA_FILENAME, pathname);
	// A max age of 0 turns the age check off, so the file loads however old it is.
	result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	
	return result;
}

/**
 * Keeps the field and the preference in step. commit writes synchronously, so getStatus sees the
 * new value once this returns.
 */
private void setStatus(final PlaylistStatus newStatus) {
	status = newStatus;
	
  	 SharedPreferences settings = getSharedPreferences("com.mivorio.dev546104.app1025535.Audio586739.PlaylistManager", Context.MODE_PRIVATE);
		
	if (settings != null) {
		SharedPreferences.Editor editor = settings.edit();
		
		if (editor != null) {
			editor.putString("STATUS", newStatus.name());
			editor.commit();
		}
	}
}

public static String getPrefsPrefix() {
	return "com.mivorio.dev546104.app1025535.Audio586739.PlaylistManager.";
}

private void broadcastError(final String pathname, final String playlistId) {
	Intent newIntent = new Intent();
	
	newIntent.setAction("com.mivorio.dev546104.app1025535.Audio586739.PlaylistManager.broadcast.ERROR");
	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
	// Sends the status current at send time, so setStatus must come before this call.
	newIntent.putExtra(EXTRA_STATUS, status.name());
	if (pathname != null) {
		newIntent.putExtra(EXTRA_FILENAME, pathname);
	}		
	if (playlistId != null) {
		newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	
	localBroadcastManager.sendBroadcast(newIntent);
}

private Playlist loadPlaylistFile(final String pathname, final long maxAgeMs) {
	Playlist result = null;
	loader = new Playlist.PlaylistLoader();

	if (loader != null) {
		try {
			// Taken before the read, so the age is measured from when loading started.
			long currentTime = System.currentTimeMillis();
			
			loader.load(Audio586739_PlaylistManager.this, pathname);
			// A cancelled read leaves the status as the caller set it; a failed one is ERROR_LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(ERROR_LOADING);
				}
				return null;
			}
			// Example: maxAgeMs 86,400,000 (one day) and a file modified 25 hours earlier gives
			// age 90,000,000, so it is stale. A negative age, a modification time in the future,
			// is stale too.
			long age = currentTime - loader.timestamp;
			if (maxAgeMs > 0L && (age < 0L || age > maxAgeMs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			result = loader.toPlaylist(this);
			setStatus(FRESH);
			
			// AudioService hears of the playlist before the caller stores it in currentPlaylist
			// and broadcasts.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}
	}
	
	return result;
}

private void savePlaylist(final Playlist expandedPlaylist, final String filename) {
	// Fails before the status becomes SAVING, so no SAVING state is stored for this attempt.
	if (expandedPlaylist == null || filename == null || "".equals(filename)) {
		// Nothing to save, or nowhere to save it.
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	setStatus(SAVING);

	// The loader field is reused for writing; onDestroy relies on the SAVING status to leave it
	// running.
	loader = new Playlist.PlaylistLoader(expandedPlaylist);
	if (loader != null) {
		try {
			loader.save(Audio586739_PlaylistManager.this, filename);
			setStatus(SAVED);
			
			Intent newIntent = new Intent();
			
			newIntent.setAction("com.mivorio.dev546104.app1025535.Audio586739.PlaylistManager.broadcast.PLAYLIST_SAVED");
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newIntent.putExtra(EXTRA_FILENAME, filename);
			
			localBroadcastManager.sendBroadcast(newIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}

/*
 * (non-Javadoc)
 * @see android.app.Service#onCreate()
 */
@Override
public void onCreate() {
    super.onCreate();
    
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
}

/*
 * (non-Javadoc)
 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	// onStartCommand runs on the main thread as each intent arrives, so CANCEL takes effect while
	// an earlier intent is still being handled.
	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_CANCEL.equals(action)) {
	    	cancelled = true;
	    	if (loader != null) {
	    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    	}
	    	if (expander != null) {
	    		expander.cancel();
	    	}
	    	stopSelf();
	    }
	}
	
	// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
	return super.onStartCommand(intent, flags, startId);
}

/**
 * @param intent the {@link android.content.Intent Intent} will be interpreted according to the following action:
 *  <ul>
 * <li> <code>{@link #ACTION_LOAD}</code> - loads the playlist from a file into memory.
 * <li> <code>{@link #ACTION_CANCEL}</code> - nothing to do here; cancelling is handled in onStartCommand.
 * <li> <code>{@link #ACTION_EXPAND}</code> - expands the playlist that is stored in memory (fails if not available).
 * <li> <code>{@link #ACTION_SAVE}</code> - saves the playlist that is stored in memory to a file (fails if not available).
 * </ul>
 * Other actions, not understood, will be ignored.
*/
@Override
protected void onHandleIntent(Intent intent) {
    if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(LOADING);
            final String pathname = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day (86,400,000 ms) when the extra is missing; createLoadIntent
            // always sends 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            
            if (pathname == null || "".equals(pathname)) {
            	// Indicate that we can't load this file.
            	setStatus(ERROR_LOADING);
            	broadcastError(pathname, null);
            	return;
            }
            Playlist loadedPlaylist = loadPlaylistFile(pathname, maxAgeMillis);
            // Checked after the load so a cancel during the read wins even if a playlist was
            // produced; that playlist is then not stored.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            	setStatus(CANCELLED_LOADING);
				broadcastError(pathname, null);
				return;
            }
			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent newIntent = new Intent();
					
					newIntent.setAction("com.mivorio.dev546104.app1025535.Audio586739.PlaylistManager.broadcast.PLAYLIST_LOADED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
					// Stored only on success, so a failed load keeps the previous playlist in
					// memory.
					currentPlaylist = loadedPlaylist;
					newIntent.putExtra(EXTRA_FILENAME, pathname);
					newIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					
					localBroadcastManager.sendBroadcast(newIntent);
				}
			} else {
				Intent newIntent = new Intent();

				newIntent.setAction("com.mivorio.dev546104.app1025535.Audio586739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Listeners tell the cause from this: NOT_FOUND, STALE or ERROR_LOADING.
				newIntent.putExtra(EXTRA_STATUS, status.name());
				newIntent.putExtra(EXTRA_FILENAME, pathname);

			    localBroadcastManager.sendBroadcast(newIntent);
			}
        }
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(EXPANDING);
        	// A local copy, so a change to the static field during expansion does not affect this
        	// run.
        	final Playlist sourcePlaylist = currentPlaylist;
        	
        	if (sourcePlaylist != null) {
	        	Playlist expandedPlaylist = null;
	        	final String playlistId = sourcePlaylist.id;
	            // An array id left out stays 0, which names no resource, and the expansion ends in
	            // ERROR_EXPANDING.
	            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // An empty filename turns saving off; a null one does not, and savePlaylist then
	            // reports ERROR_SAVING.
	            final boolean saveFlag = !"".equals(filename)
	            							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            if (cancelled) {
		            setStatus(CANCELLED_EXPANDING);
		            broadcastError(null, sourcePlaylist.id);
		            return;
	            } else if (sourcePlaylist != null) {
					Resources resources = getResources();
					
					if (resources != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
						if (expander != null) {
							expander.creator = sourcePlaylist.creator;
							expander.info = sourcePlaylist.info;
							expander.annotation = sourcePlaylist.annotation;
							expander.image = sourcePlaylist.image;
							expandedPlaylist = expander.expand(resources.getStringArray(filesResId),
															resources.getStringArray(titlesResId),
															resources.getStringArray(descriptionsResId),
															resources.getStringArray(trackTypesResId))
											.build();
						}
					}
	            }
	            // A cancel during expansion discards the result.
	            if (expander != null && expander.isCancelled()) {
	            	setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
	            }
				if (expandedPlaylist != null) {
					setStatus(EXPANDED);
					
					// AudioService, currentPlaylist and the broadcast all get the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent newIntent = new Intent();
						
						newIntent.setAction("com.mivorio.dev546104.app1025535.Audio586739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
						currentPlaylist = expandedPlaylist;
						newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						localBroadcastManager.sendBroadcast(newIntent);
					}
					
					// Runs after the EXPANDED broadcast, so listeners see EXPANDED, then SAVING
					// and SAVED or ERROR_SAVING.
					if (saveFlag) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Indicate that we can't expand this playlist.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
        	} else {
        		// No playlist in memory to expand.
	        	setStatus(ERROR_EXPANDING);
	        	broadcastError(null, null);
        	}
        }
        else if (ACTION_SAVE.equals(action)) {
        	// savePlaylist sets SAVING again; a null playlist or empty filename ends as
        	// ERROR_SAVING.
        	setStatus(SAVING);
         	final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// Handled in onStartCommand.
        }
    }
}
}
