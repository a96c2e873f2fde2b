/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each started by an intent whose extras carry file names, a maximum age or string-array resource
 * ids. Each step's status goes into a field and is also committed to private shared preferences,
 * so other components can poll it through readStatus and the is... helpers even when the service
 * is not running. A loaded or expanded playlist is kept in a static field, and an expand works on
 * that playlist, so a load or setCurrentPlaylist must come first. Results go out as local
 * broadcasts. A cancel request is caught in onStartCommand on the main thread, which sets flags
 * that the worker checks.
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

/**
 * An {@link IntentService} subclass for handling playlists asynchronously.
 */
public class Audio586752_PlaylistManager extends IntentService {

    // Actions this IntentService can perform
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.action.SAVE";
    /**
     * A cancel request never does work in onHandleIntent; onStartCommand acts on it before it is
     * queued.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.action.CANCEL";

    // Name of the shared preferences that hold the status
    private static final String PREFS_NAME = "com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager";

    /**
     * The broadcast action names below are this prefix plus a suffix, so receivers can build the
     * same strings from it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.";
    }

    // Broadcasts related to loading playlists
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * A loaded broadcast carries the file name and playlist id. A not-loaded broadcast carries the
     * status name and file name.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcasts related to saving and expanding playlists
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries only the expanded playlist's id.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";


    // Parameters to control PlaylistManager Intents
    static final String EXTRA_FILE_NAME = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME";
    /**
     * The value is a PlaylistStatus name() string, so receivers can turn it back with valueOf.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.STATUS";
    /**
     * Given in milliseconds. Zero or less accepts a file of any age, and an intent without this
     * extra gets one day (86400000).
     */
    static final String EXTRA_MAX_AGE = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Even when true, saving is skipped if the file name extra is empty. A null name still leads
     * to a save attempt, which ends in ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change the cancel
     * state of the loader or expander that the worker is using. A new object replaces each one on
     * every load, save or expand.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the playlist outlives this service instance and is shared by all code in the
     * process.
     */
    private static volatile Playlist loadedPlaylist;
    /**
     * Mirrored to shared preferences by setStatus. broadcastError reads this copy, not the stored
     * one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    public Audio586752_PlaylistManager() {
        super("Audio586752_PlaylistManager");
    }

    /**
     * Max age is set to 0 here, so the stored file is accepted however old it is, and the one-day
     * default is not used.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio586752_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, (long) 0);
        return intent;
    }


    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns null unless the file was read, was not cancelled, and is young enough. Age is the
     * time taken just before reading minus the timestamp the loader records. With maxAge 86400000
     * and a file saved two days earlier, the age is 172800000, so the status becomes STALE and
     * null is returned. A timestamp later than saveTime gives a negative age, which also counts as
     * stale when maxAge is above 0.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null;

        // Kept in the field so a cancel or onDestroy can reach the loader while it reads.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the read, so the read's own duration is not counted in the age.
                long saveTime = System.currentTimeMillis();
                loader.load(this, fileName); // Sets loader.timestamp
                // An early return leaves the status as set by the caller, so onHandleIntent checks
                // the cancel flags itself before reading the result; a failed read is ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long age = saveTime-loader.timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent stores it and
                    // broadcasts the result.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * If the playlist or file name is null or empty, or the write throws IOException, this falls
     * through to ERROR_SAVING and an error broadcast naming the file.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // While the status is SAVING, onDestroy leaves this loader alone, so a write in
            // progress is not cancelled.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra(EXTRA_FILE_NAME, fileName);
                    broadcastManager.sendBroadcast(notifyIntent);
                    // Returning here skips the error tail below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Reads only the stored value, so it shows the last status committed by any instance, even
     * after the service has stopped. valueOf throws IllegalArgumentException if the stored text is
     * not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * The field is set first, then the preference. commit writes synchronously, so a reader sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor spe = sharedPreferences.edit();

            if (spe != null)
            {
                spe.putString("STATUS",playlistStatus.name());
                spe.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers compare the stored status only, so they report nothing about requests still
     * waiting in the queue.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running loader unless a save is under way. A pending or running
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
              loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
              expander.cancel();
        super.onDestroy();
    }


    /**
     * Includes the current status name so receivers can tell which failure happened. The file name
     * and id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intentResponse = new Intent();
        intentResponse.setAction(BROADCAST_ERROR);
        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
        intentResponse.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intentResponse.putExtra(EXTRA_FILE_NAME, fileName);
        if (playlistId != null)
            intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intentResponse);
    }

    /**
     * IntentService lifecycle method.  Delivers the requests to the background thread.  ACTION_LOAD loads a
     * playlist from a file, ACTION_EXPAND expands the current playlist and ACTION_SAVE saves it.
     *
     * @param intent contains the ACTION being requested.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;

                // Set before anything is checked, so isLoadingOrExpanding is true for the whole
                // request, including the empty-name failure.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName,maxAge);
                    // A cancel overrides whatever status loadPlaylist set. An expander cancelled
                    // by an earlier request in this instance also makes this load count as
                    // cancelled.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null)
                        {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            setCurrentPlaylist(playlist);
                            notifyIntent.putExtra(EXTRA_FILE_NAME, fileName);
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                    } else {
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
                        // loader was cancelled without failing.
                        notifyIntent.putExtra(EXTRA_STATUS,status.name());
                        notifyIntent.putExtra(EXTRA_FILE_NAME,fileName);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);
                // Expanding has nothing to work on unless a load or setCurrentPlaylist has already
                // stored a playlist.
                Playlist sourcePlaylist = getCurrentPlaylist(); // Should've been loaded by now

                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // A missing array id extra stays 0, which is not a valid resource id, and the
                    // expansion ends in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                    // A missing file name leaves this true if the flag is set. savePlaylist then
                    // rejects the null name.
                    boolean saveAfter = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        // All four array ids must be non-zero. Otherwise playlist stays null and
                        // the request ends in ERROR_EXPANDING.
                        if (res!=null && filesResId != 0 && titlesResId != 0 && descriptionResId != 0 && trackTypesResId != 0) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata is copied from the source so the expanded playlist
                                // keeps the creator, info, annotation and image.
                                expander.creator = sourcePlaylist.creator;
                                expander.info = sourcePlaylist.info;
                                expander.annotation = sourcePlaylist.annotation;
                                expander.image = sourcePlaylist.image;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel during expand wins even if a playlist
                    // was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the static playlist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast the expanded playlist

                        if (playlist != null)
                        {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }

                        // Runs on the same worker thread, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter)
                            savePlaylist(playlist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // playlistId comes from the source playlist taken before expanding.
                        broadcastError(null, playlistId); // It may have already been null
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its arguments are valid, so this line
                // covers the early-failure path too.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILE_NAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by the onStartCommand Method
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a loader or
        // expander that the worker is already running. The intent is still passed to super, and
        // the matching branch in onHandleIntent does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            // With no start id, this asks the service to stop without waiting for the rest of the
            // queue.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
