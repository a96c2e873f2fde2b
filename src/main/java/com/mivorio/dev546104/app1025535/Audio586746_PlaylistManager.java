package com.mivorio.dev546104.app1025535;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles operations on the Playlist in a background service with
 * dedicated worker thread and broadcast results to listeners.
 */
public class Audio586746_PlaylistManager extends IntentService {

    // action names
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.action.LOAD";
    /**
     * Action strings are matched with equals() in onStartCommand and onHandleIntent, so a sender
     * must use these exact values.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.action.EXPAND";

    // broadcast action names
    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR
            = "com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.broadcast.ERROR";

    // parameter names
    private static final String EXTRA_FILENAME
            = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME";
    /** maximum age (in milliseconds) of file before it's considered stale and not loaded */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID
            = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS
            = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.STATUS";

    // optional parameter names to include in Expand intent
    private static final String EXTRA_FILES_RES_ID
            = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** if true, then save own playlist when playlist is done expanding */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is kept in SharedPreferences as well as in memory, so the static queries below can
     * read it without a reference to the running service.
     */
    private static final String PREFS_NAME
            = "com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /** maximum age of file (one day) before it's considered stale and not loaded */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /** in memory reference of the currently loaded Playlist */
    private static volatile Playlist currentPlaylist;

    /** local broadcaster to broadcast events to listeners */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /** marked as volatile because it might be modified by multiple threads */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** might be modified by multiple threads */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates the intent to load a Playlist from a file.
     * @param context Context used to create the Intent
     * @param filename Name of the file containing the Playlist to be loaded
     * @return the Intent to load a Playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio586746_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so intents built here load a file of any
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio586746_PlaylistManager() {
        super("Audio586746_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is no longer used and is being destroyed.
     */
    @Override
    public void onDestroy() {
        // if status is currently saving, continue saving and then cancel
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent; there is nothing to do then.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // IntentService runs these actions one at a time on its worker thread, so a load, expand
        // or save never overlaps another.
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding() reports true for the whole load,
            // including the error paths below.
            saveStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

            if (filename == null || "".equals(filename)) {
                saveStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);

            // Any of these ends the load as CANCELLED_LOADING, even when a playlist was built.
            if (cancelled || (playlistLoader != null && playlistLoader.isFailed())
                    || (expander != null && expander.isCancelled())) {
                saveStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before broadcasting, so receivers that call
                    // getCurrentPlaylist() get the new one.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                // status now holds the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            saveStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the static playlist, so a load must have succeeded
            // first.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured now, so the error broadcasts below carry the source id.
            String playlistId = sourcePlaylist.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename still reaches savePlaylist,
            // which answers with ERROR_SAVING.
            boolean saveAfterExpanding
                    = !("".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            if (cancelled) {
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                expandedPlaylist = null;
                return;
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();
                // An array id left out stays 0, which names no resource: ERROR_EXPANDING follows.
                if (resources != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0) {
                    expander = new Playlist.PlaylistExpander(
                            sourcePlaylist.id
                            , sourcePlaylist.folder);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] description = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // copy settings from current playlist
                        expander.creator = sourcePlaylist.creator;
                        expander.info = sourcePlaylist.info;
                        expander.annotation = sourcePlaylist.annotation;
                        expander.image = sourcePlaylist.image;

                        expandedPlaylist = expander.expand(files, titles, description, trackTypes)
                                .build();
                    }
                }
            } else {
                expandedPlaylist = null;
            }

            // if cancelled during expanding, then ignore the results
            if (expander != null && expander.isCancelled()) {
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                // EXPANDED is stored before the broadcast, so receivers see it in the stored
                // status.
                saveStatus(PlaylistStatus.EXPANDED);
                // update the Playlist in AudioService
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before listeners are told.
                    setCurrentPlaylist(expandedPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // save playlist to storage
                if (saveAfterExpanding) {
                    // Saving runs after the EXPANDED broadcast, so the status then goes on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // With status SAVING, onDestroy leaves the loader running.
            saveStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // if it was cancelled, continue saving
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
     * at once and does not wait behind work on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Read by onHandleIntent on the worker thread; the field is volatile for that
                // reason.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still handed to IntentService, so it also reaches onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // saves a Playlist to a file
    private void savePlaylist(Playlist playlist, String filename) {
        // Either a missing playlist or a missing filename is reported as ERROR_SAVING with no file
        // written.
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        saveStatus(PlaylistStatus.SAVING);
        // Stored in the field, so onDestroy and a cancel can reach the loader that is in use.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            saveStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // returns a Playlist loaded from a file
    private Playlist loadPlaylist(String filename, long maxAge) {
        // This replaces any earlier loader, so cancel and onDestroy act on this load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before reading, so the file age is measured from the start of the load.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            // Returns null and leaves status at LOADING; the caller checks hasFailed() itself.
            if (playlistLoader.isFailed() || playlistLoader.isCancelled()) {
                return playlist;
            }
            // a file older than maxAge (or dated in the future) is considered stale
            long age = now - playlistLoader.timestamp;
            // For example, with maxAge 86400000 a file written two days earlier has an age of
            // 172800000, which is more than maxAge, so it is STALE.
            if (maxAge > 0) {
                if (age < 0 || age > maxAge) {
                    saveStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            playlist = playlistLoader.toPlaylist(this);
            saveStatus(PlaylistStatus.FRESH);
            // Only a fresh playlist is handed to AudioService.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            saveStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            saveStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Broadcasts an error together with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously, so getStoredStatus() sees the new value as soon as this
     * returns.
     */
    private void saveStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns status of PlaylistManager.
     * @param context ContextWrapper needed to get status from SharedPreferences
     * @return status of PlaylistManager
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            // valueOf needs the stored text to be an exact PlaylistStatus name, as saveStatus
            // writes it.
            storedStatus = PlaylistStatus.valueOf(settings.getString(PREF_STATUS
                    , PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    /**
     * Returns if PlaylistManager is expanding.
     * @param context ContextWrapper needed to get status from SharedPreferences
     * @return if PlaylistManager is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns if PlaylistManager is loading or expanding.
     * @param context ContextWrapper needed to get status from SharedPreferences
     * @return if PlaylistManager is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus storedStatus = getStoredStatus(context);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns if PlaylistManager is saving or expanding.
     * @param context ContextWrapper needed to get status from SharedPreferences
     * @return if PlaylistManager is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus storedStatus = getStoredStatus(context);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the currently loaded Playlist.
     * @return the currently loaded Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the currently loaded Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

}
