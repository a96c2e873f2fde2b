package com.mivorio.dev546104.app1025535;

import android.Manifest;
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio586746 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean loggingEnabled = true;

    /**
     * Reachability checker
     */
    private static ThemeChecker parentReachability = new ThemeChecker();

    /**
     * Broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Working playlist behind the list and the controls. It stays null until onCreate builds it
     * from resources or a playlist manager broadcast delivers one, and that broadcast replaces the
     * whole object rather than editing it.
     */
    private Playlist playlist;
    /**
     * Last text put in the title view by setTrackTitle. It is saved with the instance state, and
     * several methods compare it with the no_track string to decide whether the title may be
     * overwritten or blanked.
     */
    private String statusText;
    private View trackInfoView;

    /**
     * Resource id of the app name used when sharing
     */
    int appNameResId = -1;

    /**
     * The toolbar background color
     */
    private int toolbarColor;

    /**
     * Audio service
     */
    private AudioService audioService;

    /**
     * Audio service receiver
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set ringtone service
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Playlist manager receiver
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Playlist stuff
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshProgress runs before the options menu has made refreshItem, so
     * onCreateOptionsMenu can show the spinner once the item exists. It is saved across
     * recreation.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean needRefresh;
    /**
     * True when the track resource arrays describe a playlist that must go through the playlist
     * manager. It also decides whether onRestart reloads and onStop saves the playlist.
     */
    private boolean expandable;

    /**
     * For onRequestPermissionsResult
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row the pending ringtone action applies to, kept alongside permissionRequestCode
     * and reset to -1 with it.
     */
    private int pendingTrackIndex = -1;

    /**
     * Track info dialog and task
     */
    boolean showingTrackInfo;
    /**
     * These fields feed track info dialog 2 in onPrepareDialog. They go into the saved instance
     * state so the dialog can be filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, read from the view in
     * onSaveInstanceState and posted back in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as a parcelable
     * so a recreated activity knows a load was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info loader, kept so the progress dialog's cancel, onDestroy and the loader
     * callbacks can cancel or forget it.
     */
    InfoLoader infoTask;

    /**
     * Most recently returned bad html from metadata:
     */
    volatile String lastBadHtml;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True while the activity is retained across a configuration change
     */
    private boolean retained;

    /**
     * The toast
     */
    private Toast toast = null;

    /**
     * Tint colors
     */
    private int activeTint = 0xDFFFFFFF;
    /**
     * Tint for indicators in their off state; applyThemeColors derives it from activeTint.
     */
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * Are we bound to the service?
     */
    private boolean serviceBound = false;

    /**
     * Has binding been requested?
     */
    private boolean bindRequested = false;

    /**
     * Context menu items permissions
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false the share item is removed from the options menu.
     */
    private boolean shareMenuEnabled = true;

    //
    // Player UI stuff
    //
    private SeekBar progressBar;
    /**
     * Views are looked up lazily and cached. onStop clears titleView and progressBar, and
     * playTrack clears titleView, so the next lookup finds them afresh.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Phase of the pause blink; each blinker tick shows or hides the current-time view by this
     * flag and then flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so runnables posted from loader callbacks run on the thread that
     * built the activity, where the dialogs are changed.
     */
    private final Handler handler = new Handler();

    /**
     * Current rotation
     */
    private int lastRotation = -1;

    /**
     * Index of track number to autoplay if intent has a set extra
     */
    private int autoPlayTrack = -1;

    /**
     * True if the first track should be played once the playlist is ready
     */
    private boolean reloadPending;

    /**
     * Service connection
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder wraps a reference to the service; its get() may give null, which is why
            // audioService is tested below before use.
            audioService = (AudioService) ((ServiceBinder) iBinder).reference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                // A paused track of this playlist makes the current-time view blink, the same as a
                // Paused broadcast does.
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            //
            // Set the playlist
            //
            if (playlist != null && audioService != null) {
                Playlist streamingPlaylist = audioService.getPlaylist();
                // A non-empty service playlist means the service already holds a list, perhaps
                // from an earlier visit or another screen.
                if ((streamingPlaylist != null) && (streamingPlaylist.size() != 0)) {
                    //
                    // Take over the playlist of the audio service
                    //
                    if (playlist.isSameAs(streamingPlaylist)) {
                        Playlist localCopy = streamingPlaylist;
                        playlist = localCopy;
                        // Every place in this class that hands a playlist to the service, or
                        // adopts its playlist, resets trackIndex to 0; most of them also turn off
                        // playAfterLoad so nothing starts playing by itself.
                        audioService.trackIndex = 0;
                        audioService.setPlayAfterLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(localCopy);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it gets this screen's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setPlayAfterLoad(false);
                }
                // An explicit autoplay row from the intent wins over reloadPending, and both are
                // cleared so the track is not started again on the next connect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // The indicator icons are set from the stored preferences, which every mode change
            // writes.
            updateShuffleIcon(getPlaylistModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference, so checks on
            // audioService alone still pass after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).reference.get();
            cacheBound = true;
            cacheService.openSharedCache("audio_cache.dat");
            cacheService.openCache("Audio586746_cache.dat");
            cacheTask = new CacheUpdateTask();
            // The task reads the playlist and both services through this activity reference.
            cacheTask.activity = Audio586746.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Clears the pending cache request together with the bound flag.
            cacheRequest = null;
        }
    };

    /**
     * Cache service
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    /**
     * Reset to null when the cache service disconnects.
     */
    private CacheLoader cacheRequest;

    /**
     * Started when playback pauses on this playlist; each tick flips the current-time view between
     * visible and invisible. stopBlinking halts it and leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service, then re-posts itself one second
     * later while the service still reports playing, so the loop ends by itself on pause or stop.
     * It also stops once onStop has cleared progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the time text then shows
                    // 0:00 instead of a formatted -1.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // Track info is offered only for a row that resolves to an item; other rows get a generic
        // header.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone entry is offered only on a device with a phone radio, which hasPhoneService
        // checks.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // The offline cache's actions, for tracks that can be cached, by their cache state.
        PlaylistAdapter.addCacheActions(menu, position, item, cacheService);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position, because onCreateContextMenu adds every entry with
        // the row position as its id. The group id says which action was picked, and -1 means no
        // row was attached.
        int position = item.getItemId();
        // An id of -1 is not a playlist row, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        Intent serviceIntent;
        PendingIntent pending;

        // Most cases return straight away. Case 11 after a successful launch and cases 14 and 15
        // break out of the switch so the analytics calls after it run.
        switch (item.getGroupId()) {
            // Storing pendingItem before showDialog(3) matters: onPrepareDialog for dialog 3 reads
            // pendingItem to pick and start the right loader.
            case 6:
                //
                // Track info, loaded while the progress dialog is shown
                //
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        listItem.trackType.isLiveStream();
                        pendingItem = listItem;
                        showDialog(3);
                    }
                }
                return true;
            // When system settings are already writable the chain goes straight to the storage
            // permission step; otherwise the user is first asked to grant write-settings, and
            // onActivityResult with code 50 resumes the chain.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleWriteStoragePermission(1, position);
                    } else {
                        handleWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleWriteStoragePermission(2, position);
                    } else {
                        handleWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleWriteStoragePermission(3, position);
                    } else {
                        handleWriteSettingsPermission(3, position);
                    }
                }
                return true;
            // Shares a plain-text label of the long-pressed track, or "listening to" with the app
            // name when the track gives no label; missing data produces an error toast and no
            // share.
            case 4:
                if (shareEnabled) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(position);
                        if (listItem != null) {
                            String subject = buildTrackLabel(listItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Queues a download of this track and asks the audio service to play it when the
            // download finishes. Live streams and tracks that are not cacheable are skipped.
            case 11:
                //
                // Automatically play the selected track as soon as it's downloaded.
                //
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null && listItem.isCacheable() && !listItem.trackType.isLiveStream()) {
                        // The play PendingIntent takes this code, and the reload PendingIntent
                        // below takes a separate code from RequestCodes.next, so the two intents
                        // are kept apart.
                        int startPlayingCode = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        String title = listItem.title;
                        intent = new Intent("com.mivorio.dev546104.app1025535.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev546104.app1025535.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            // Playlist id, manager prefs name and title let the service find or
                            // rebuild the playlist when the play intent fires later.
                            intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio586746_PlaylistManager.getPrefsName());
                        if ((title != null) && (!title.isEmpty())) {
                            intent.putExtra("com.mivorio.dev546104.app1025535.extra.TITLE", title);
                        }
                        // The autoplay intent also carries a PendingIntent that reloads the saved
                        // playlist file, so the service can get the playlist back even if this
                        // activity is gone by the time the download finishes. The list is saved
                        // first, so that the load intent finds its file.
                        savePlaylist();
                        serviceIntent = Audio586746_PlaylistManager
                                .createLoadIntent(this, "Audio586746_playlist.json");
                        pending = PendingIntent.getService(this, RequestCodes.next(),
                                serviceIntent, 0);
                        intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYLIST_LOAD_INTENT", pending);

                        pending = PendingIntent.getService(this, startPlayingCode,
                                intent, 0);
                        // On success the switch breaks to the analytics calls; the toast path
                        // below runs only when no PendingIntent was obtained.
                        if (pending != null) {
                            //
                            // Launch the cache download request
                            //
                            if (cacheService != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same URL, autoplay flag and PendingIntent travel in a DOWNLOAD
                                // intent that starts the cache service.
                                cacheService.download(listItem.url, false, true, pending);
                            } else {
                                serviceIntent = new Intent("com.mivorio.dev546104.app1025535.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", listItem.url);
                                serviceIntent.putExtra("com.mivorio.dev546104.app1025535.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev546104.app1025535.extra.AUTOPLAY_INTENT", pending);

                                startService(serviceIntent);
                            }
                            break;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queues a download without autoplay, again skipping live streams and tracks that are
            // not cacheable.
            case 12:
                //
                // Add this track to the list for caching.
                //
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null && listItem.isCacheable() && !listItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(listItem.url);
                        } else {
                            serviceIntent = new Intent("com.mivorio.dev546104.app1025535.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", listItem.url);
                            serviceIntent.putExtra("com.mivorio.dev546104.app1025535.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            case 13:
                //
                // Cancel the download of this track.
                //
                if (playlist != null && cacheService != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        cacheService.cancelDownload(listItem.url);
                    }
                }
                return true;
            // Both play actions start the row through playTrack and then fall through to the
            // analytics calls.
            case 14:
            case 15:
                playTrack(position);
                break;
            // Pauses only when this row is the current track of the playlist the service holds; on
            // any other row the action does nothing.
            case 16:
                //
                // Pause this track if it's currently playing
                //
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.trackIndex = 0;
                    audioService.setPlayAfterLoad(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            case 17:
                //
                // Stop this track if it's currently playing
                //
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.trackIndex = 0;
                    audioService.setPlayAfterLoad(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            // On the playing row this seeks to 0 and resets the stored resume position. On another
            // row only the stored resume position is reset, which needs the cache service. The
            // list is redrawn only when something was reset.
            case 18:
                //
                // Rewind this track to the start
                //
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setPlayAfterLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setResumePosition(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setResumePosition(playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Removes the cached file, through the bound service or through a DELETE intent that
            // starts the cache service.
            case 19:
                //
                // Delete the specified track from the cache.
                //
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(listItem.url);
                        } else {
                            serviceIntent = new Intent("com.mivorio.dev546104.app1025535.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", listItem.url);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        buildEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio586746_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ThemeChecker whether the parent screen can be reached, passing
        // the "material" key.
        return parentReachability.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //
        // Process the result from the WRITE_SETTINGS permission request
        //
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both saved values must still be set; a dialog cancel or a finished request has
                // already reset them to -1.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    handleWriteStoragePermission(permissionRequestCode, pendingTrackIndex);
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
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this playlist to the service and starts at the playlist's current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackNo = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev546104.app1025535.extra.TRACK_INDEX", trackNo);
                    intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            case R.id.next:
                // When the service plays this playlist the service advances; otherwise only the
                // highlighted row moves and nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL counts as shuffled here, so the button toggles
                // between the two.
                Playlist.PlaylistMode mode = getPlaylistModeSetting();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                return;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode each time.
                Playlist.RepeatMode newMode;
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                switch (repeatMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        //
        // Set the title
        //
        setToolbarTitle(R.string.Audio586746_activity_title);

        //
        // Inflate the media controls layout into the view stub
        //
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View ui = stub.inflate();
            if (ui == null) {
                stub.setVisibility(View.GONE);
            }
        }

        //
        // Set callback for the play button
        //
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        //
        // Set callback for the pause button
        //
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        //
        // Set prev
        //
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        //
        // Set next
        //
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        //
        // Set shuffle
        //
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        //
        // Set repeat
        //
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        //
        // Configure the recyclerView
        //
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        //
        // Set up the activity and retrieve the working playlist
        //
        boolean isRotating = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means an info load was under way when the activity went down,
            // which is treated as a rotation.
            isRotating = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text without waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may name a row to play as soon as service and playlist are
            // ready; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        reloadPending = false;
        // While the manager is busy loading or expanding, a second request is not sent; its
        // broadcast will deliver the playlist.
        if (!Audio586746_PlaylistManager.isLoadingOrExpanding(this)) {
            expandable = Playlist.isExpandable(this, R.array.Audio586746_track_types,
                    R.array.Audio586746_track_files);

            if (expandable) {
                needRefresh = true;
                // A normal start loads the saved playlist with a one-day age limit: 1000 * 60 * 60
                // * 24 = 86,400,000 ms. While the info dialog is showing or after a rotation, 0 is
                // passed instead.
                boolean checkModified = !(showingTrackInfo || isRotating);
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(checkModified ? maxAge : 0);
            } else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays and attached to the list at once, with the stored shuffle and repeat
                // modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                final String folder = "Audio586746/playlist_1025535_546104_586746";
                expander.folder = folder;
                Playlist.PlaylistExpander resourceExpander = expander
                        .withResources(this,
                                R.array.Audio586746_track_files,
                                R.array.Audio586746_track_titles,
                                R.array.Audio586746_track_descriptions,
                                R.array.Audio586746_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.playlistMode = getPlaylistModeSetting();
                resourceExpander.repeatMode = getRepeatModeSetting();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                setupRecyclerAdapter();
            }
        } else {
            // After recreation the saved expandable and needRefresh values stand; only a fresh
            // start computes them again.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this, R.array.Audio586746_track_types,
                        R.array.Audio586746_track_files);
                needRefresh = expandable;
            }

            // The spinner only shows once refreshItem exists; until then showRefreshProgress just
            // sets refreshProgressActive.
            if (Audio586746_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Content ad
        //
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);

        //
        // Determine current orientation
        //
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        View view;
        switch (id) {
            case 3:
                //
                // Progress dialog while the track info is loading
                //
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                //
                // If they cancel out of this, let's cancel the pending task
                //
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the loader and forgets the item.
                        // removeDialog makes the next showDialog(3) build a fresh dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            case 2:
                //
                // Track info dialog
                //
                view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = view;
                dialog = new AlertDialog.Builder(this)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Either way of closing clears showingTrackInfo, which
                                // onPrepareDialog and the saved state both rely on.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            // refreshItem is what showRefreshProgress puts the spinner on; a spinner asked for
            // before the menu existed is shown now.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String subject = "";
                // A prepared service supplies the now-playing text, skipping the no_track
                // placeholder, plus the URL of a remote item. Otherwise the playlist's current
                // item is labelled by buildTrackLabel. The app name is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += serviceItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    subject = buildTrackLabel(trackItem);
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry always shows the no_current_track toast, whatever is playing.
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll and playback state before the expansion replaces the playlist.
                savePlaylistState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled when the dialog is not meant to be showing or its view was
                // never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                View subView;
                TextView textView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                subView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                String artist = trackInfoArtist;
                if ((artist != null) && (artist.length() > 0)) {
                    if (subView != null) {
                        subView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subView != null) {
                        subView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                subView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                String album = trackInfoAlbum;
                if ((album != null) && (album.length() > 0)) {
                    if (subView != null) {
                        subView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(album);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subView != null) {
                        subView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                subView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                String year = trackInfoYear;
                if ((year != null) && (year.length() > 0)) {
                    if (subView != null) {
                        subView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(year);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subView != null) {
                        subView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                subView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcast = trackInfoShoutcast;
                if ((shoutcast != null) && (shoutcast.length() > 0)) {
                    if (subView != null) {
                        subView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(shoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subView != null) {
                        subView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                subView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                String description = trackInfoDescription;
                if ((description != null) && (description.length() > 0)) {
                    if (subView != null) {
                        subView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(description);
                        textView.setVisibility(View.VISIBLE);

                        //
                        // Restore the scroll position
                        //
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling at once would find nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (subView != null) {
                        subView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                final AudioItem listItem = pendingItem;
                if (listItem != null) {
                    // Live streams are pinged for station data unless their URL matches
                    // lastBadHtml; such a URL gets the dialog at once with empty stream info.
                    if (listItem.trackType.isLiveStream()) {
                        //
                        // A stream is pinged to get track and station info.
                        //
                        String url = listItem.url;
                        if (isNewTrackInfo(url)) {
                            pendingItem = listItem;
                            StreamInfoTask.TrackLoadListener callback = new StreamInfoTask.TrackLoadListener() {
                                @Override
                                public void onLoadError(String url, int reason) {
                                    infoTask = null;
                                    pendingItem = null;
                                    // Removing the dialog is posted to the handler, so it runs on
                                    // the handler's thread whichever thread reports the error.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onLoaded(ShoutcastInfo info) {
                                    showTrackInfo(listItem, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{url});
                        } else {
                            showTrackInfo(listItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = listItem;
                        // The tags come to the track info dialog through Audio586746TrackInfoListener.
                        TrackInfoListener callback = new Audio586746TrackInfoListener(this, listItem);
                        if (listItem.isAsset()) {
                            AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
                            infoTask = assetLoader;
                            try {
                                String fileName = listItem.url;
                                // A recreated screen may not have its list back yet; its tracks lie in its own folder.
                                String folder = (playlist != null) ? playlist.folder : "Audio586746/playlist_1025535_546104_586746";
                                if ((folder != null) && (!"".equals(folder))) {
                                    fileName = folder + "/" + fileName;
                                }
                                assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{listItem.url});
                        }
                    }
                } else {
                    // With no pending item there is nothing to load, so the spinner is closed
                    // again.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu modeMenu = shuffleMode.getSubMenu();
            if (modeMenu != null) {
                MenuItem item = null;
                boolean checkModeOff = getPlaylistModeSetting() == Playlist.PlaylistMode.SEQUENTIAL;
                int checkId = (checkModeOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = modeMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu modeMenu = repeatMode.getSubMenu();
            if (modeMenu != null) {
                MenuItem item;
                int checkId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatModeSetting();
                switch (mode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }
                item = modeMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        switch (code) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio586746_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the activity as retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // mark.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the info dialog is open and its view
        // exists.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent pendingIntent;

        playerType = PodcastPreferences.getPlayerType(this);

        //
        // Bind to the audio service
        //
        if (!serviceBound) {
            // bindRequested keeps a second onStart from binding again before the first connection
            // arrives.
            if (!bindRequested) {
                bindRequested = true;
                pendingIntent = new Intent("com.mivorio.dev546104.app1025535.audio.action.START", null,
                        this, AudioService.class);
                pendingIntent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYER_TYPE", 0);
                // PLAYER_TYPE 0 is also what every play intent in this class sends.
                bindService(pendingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache bind is guarded only by cacheBound, which is set when the connection arrives.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app1025535.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app1025535.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app1025535.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app1025535.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app1025535.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio586746.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app1025535.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app1025535.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio586746.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio586746.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (expandable) {
            if (!Audio586746_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // A bind still waiting for its connection is undone too. Unbinding also clears
        // bindRequested so the next onStart binds again.
        if (bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are cleared so the next start looks them up again; progressUpdater also
        // stops once progressBar is null.
        titleView = null;
        progressBar = null;

        // Removes the refresh spinner and clears the pending-spinner flag.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bkgColor, int textColor) {
        if (bkgColor != -1) {
            toolbarColor = bkgColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(int textColor) {
        //
        // Set up the text colors for the action buttons and indicator buttons
        //
        int toolbarTheme;
        if (textColor == -1) {
            toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeTint = textColor;
        }
        inactiveTint = activeTint;
        toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to active when a mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Show a string on the screen via Toast
     *
     * @param msg String.
     */
    private void showToast(String msg) {
        // Null or empty messages show nothing. One Toast is reused, so a new message replaces the
        // one on screen instead of queueing behind it.
        if (msg == null) {
            return;
        }
        if (msg.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }


    private boolean isNewTrackInfo(String url) {
        // Returns false for a null URL or one equal to lastBadHtml, so such a stream is not pinged
        // again.
        return (url != null) && (!url.equals(lastBadHtml));
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the load state at once; the dialog work is posted to the handler, so it runs on
        // the handler's thread.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status = "";
                    // Compared by identity: only the shared empty instance counts as no info.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        // A song title is appended after a blank line: item title "Station" and
                        // song "Tune" give "Station", a blank line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow on their own lines.
                        status = getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineSep
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = status;
                    // Stream info has no artist, album or year, so these are blanked and their
                    // rows are hidden in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Update the shuffle icon
     *
     * @param mode Shuffle mode.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        // SHUFFLE only tints the button active. Every other mode resets the plain shuffle drawable
        // and tints it inactive.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist and stores it under
     * PLAYLIST_MODE. Switching to SHUFFLE shuffles the local list, and shuffles the service list
     * only when it does not hold the same tracks as the local one.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastText) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist streamingPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (streamingPlaylist != null) {
            streamingPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean sharedWithManager = (playlist != null) && (streamingPlaylist.hasSameTracks(playlist));
                if (!sharedWithManager) {
                    streamingPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences mPrefs = getPrefs();
        if (mPrefs != null) {
            SharedPreferences.Editor ed = mPrefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously, so a following
                // getPlaylistModeSetting already sees the new mode.
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Update the repeat icon
     *
     * @param mode Repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Chooses the drawable and tint by mode: both repeat modes end with the active tint,
        // ONE_TRACK with its own icon, and OFF or any other value with the plain icon and the
        // inactive tint.
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int resId;

            switch (mode) {
                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(resId));
                    int tint = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(tint);
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(resId));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    resId = R.drawable.ic_repeat_black_24dp;
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(resId));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Sets the mode on the service and the local playlist, redraws the icon and stores it
        // under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences mPrefs = getPrefs();
        if (mPrefs != null) {
            SharedPreferences.Editor ed = mPrefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playback is on and the service holds this playlist; while the
        // service plays another screen's list this screen shows Play.
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTime(String value) {
        // The time views are looked up on first use and cached.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void resetProgress() {
        // Puts the seek bar and the current-time text back to zero.
        if (progressBar == null) {
            progressBar = findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Builds "title (album, artist, year)" with only the non-empty parts. For example, title
     * "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". Remote items get a space
     * and their uri appended. Without a title the uri alone is used. A non-empty result is wrapped
     * in the listening_to string; an empty one stays empty, so that the caller uses the app name.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String tmp = item.title;
            String album;
            String artist;
            String year;
            if ((tmp != null) && (tmp.length() > 0)) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    tmp += " (";
                    if (hasAlbum) {
                        tmp += album;
                        if (hasArtist) {
                            tmp += ", " + artist;
                            if (hasYear) {
                                tmp += ", " + year;
                            }
                        } else if (hasYear) {
                            tmp += ", " + year;
                        }
                    } else if (hasArtist) {
                        tmp += artist;
                        if (hasYear) {
                            tmp += ", " + year;
                        }
                    } else if (hasYear) {
                        tmp += year;
                    }
                    tmp += ")";
                }
                trackLabel = tmp;
                // Remote items also get their URL, after a space.
                if (item.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.url;
                }
            } else {
                // Without a title the URL alone is the label; with neither, the label stays empty.
                tmp = item.url;
                if ((tmp != null) && (tmp.length() > 0)) {
                    trackLabel = item.url;
                }
            }
        }
        String trackText = trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";

        return trackText;
    }

    private static String buildEventName() {
        // Always returns "audio_event".
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";

        return eventName;
    }

    private void setTrackTitle(String title) {
        // The text is stored in statusText even when the view is not available yet, so
        // updatePlayerUi and the saved state still see it.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void playTrack(final int position) {
        // The playlist index is set first so the highlight moves even when nothing can be played.
        // Playback needs both an adapter item at the position and a service reference.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final Playlist managerPlaylist = playlist;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(managerPlaylist);
            audioService.trackIndex = 0;
            audioService.setPlayAfterLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio586746.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app1025535.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes updatePlayerUi look the view up again and set the service's
            // now-playing text.
            titleView = null;
            // A missing binding is requested with the same play intent, and bindRequested is set
            // so onStop later unbinds it.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void expandPlaylist() {
        // The manager is given a playlist built from folder, modes and id but without the resource
        // arrays; the resource ids travel in the intent instead. The manager saves the expansion
        // to the same JSON file, and the spinner stays until PLAYLIST_EXPANDED or an expanding
        // error arrives.
        Intent intent = new Intent("com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio586746_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        final String folder = "Audio586746/playlist_1025535_546104_586746";
        expander.folder = folder;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.playlistMode = getPlaylistModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.playlistId = getClass().getName();
        Audio586746_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio586746_track_files);
        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio586746_track_titles);
        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio586746_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio586746_track_types);
        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME", "Audio586746_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private boolean isPlayingCurrentPlaylist() {
        // Says only whether the service holds this playlist, not whether anything is playing.
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before Android M, apps did not need the write-settings grant, so the result is true.
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasPhoneService() {
        // A device reporting PHONE_TYPE_NONE has no phone; if the telephony service is unavailable
        // a phone is assumed.
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private void handleWriteSettingsPermission(int requestCode, int index) {
        // Stores the action before the dialog, because the system settings screen returns through
        // onActivityResult with code 50 and only these fields carry the action over.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app1025535"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(
                getString(
                        R.string.write_settings_permission_request),
                listener,
                cancelListener
        );
    }

    private void handleWriteStoragePermission(int requestCode, int trackIndex) {
        // A granted permission runs the action at once. Otherwise, if the system says a rationale
        // should be shown, a dialog explains first; else the request goes out directly with the
        // action code as request code, which onRequestPermissionsResult maps back.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio586746.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                        getString(
                                R.string.file_save_permission_request),
                        listener,
                        cancelListener
                );
            } else {
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        } else {
            // Each of the three codes maps to a ringtone type; other codes only clear the pending
            // state.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Show a confirmation dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio586746.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void setRingtone(int trackIndex, int type) {
        // Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
        // and a phone for the ringtone type. Each failure shows its own toast. Only then is
        // SetRingtoneService started with the item, folder and type.
        String externalStorage = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorage)) {
            if (playlist != null) {
                AudioItem listItem = null;
                boolean isValid = playlist.isValidIndex(trackIndex);
                listItem = (isValid ? playlist.getItem(trackIndex) : null);
                if (listItem != null) {
                    if (listItem.trackType.isLiveStream()) {
                        // getSoundTypeName throws for anything other than the three
                        // RingtoneManager types.
                        String soundType = getSoundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, soundType);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        //
                        // If we don't have a phone, then we can't set our item
                        // as a ringtone
                        //
                        boolean setRingtoneFailed = (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE));
                        if (setRingtoneFailed) {
                            int msgId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev546104.app1025535.SetRingtoneService.AUDIO_ITEM", listItem);
                            intent.putExtra("com.mivorio.dev546104.app1025535.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev546104.app1025535.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundType = getSoundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setupRecyclerAdapter() {
        // Creates the adapter on first use, or gives the existing one the new playlist, then
        // scrolls to the row savePlaylistState stored under listIndex.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter == null) {
            recyclerAdapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio586746);
            recyclerView.setAdapter(recyclerAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerAdapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        //
        // If something was preselected, play it
        //
        if (playlist != null && audioService != null) {
            // An autoplay row is played only when the service is stopped, or paused on another
            // playlist; otherwise the current playback is left alone. autoPlayTrack is cleared
            // either way.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (reloadPending) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing preselected and no reload pending: there is nothing more to do.
                    return;
                }
            }
            reloadPending = false;
        }
    }

    private Playlist.RepeatMode getRepeatModeSetting() {
        // Reads REPEAT_MODE from the shared preferences, defaulting to OFF. The fallbacks below
        // run only when getPrefs returns null. valueOf throws IllegalArgumentException for a
        // stored name that is not a constant.
        SharedPreferences mPrefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (mPrefs != null) {
            final Playlist.RepeatMode defValue = Playlist.RepeatMode.OFF;
            mode = Playlist.RepeatMode.valueOf(
                    mPrefs.getString("REPEAT_MODE", defValue.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlaylistMode getPlaylistModeSetting() {
        // Same as getRepeatModeSetting for PLAYLIST_MODE, defaulting to SEQUENTIAL.
        SharedPreferences mPrefs = getPrefs();
        Playlist.PlaylistMode mode = null;
        if (mPrefs != null) {
            final Playlist.PlaylistMode defValue = Playlist.PlaylistMode.SEQUENTIAL;
            mode = Playlist.PlaylistMode.valueOf(
                    mPrefs.getString("PLAYLIST_MODE", defValue.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is saved so setupRecyclerAdapter can scroll back to it;
            // NO_POSITION, as when no row is fully visible, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showRefreshProgress() {
        //
        // If the refreshItem isn't available, set a flag so the activity
        // can display it when ready
        //
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    private void hideRefreshProgress() {
        // Removes the spinner and clears the pending flag, so a menu rebuilt later does not show
        // it again.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshProgressActive = false;
    }

    private SharedPreferences getPrefs() {
        // The shuffle and repeat preferences live in a named file built from the package name plus
        // ".AudioActivity". The list position uses the activity's own getPreferences file instead.
        final String packageName = "com.mivorio.dev546104.app1025535";
        return getSharedPreferences(packageName + ".AudioActivity",
                MODE_PRIVATE);
    }

    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to display strings and throws
        // IllegalArgumentException for any other type.
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                String msg = "Invalid type: " + type;
                throw new IllegalArgumentException(msg);
        }
        return name;
    }

    /**
     * Update the play/pause buttons to reflect the current state
     * of the playback.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up on every call, replacing the one onStop cleared. Controls are
        // enabled only when the service holds this playlist; otherwise everything is reset to the
        // no-track placeholder.
        progressBar = findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the view was not
                    // known yet or the title is empty or the no_track placeholder.
                    if ((titleView == null) || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    int duration;
                    String text;
                    if (position != -1) {
                        progressBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        progressBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormat.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTime(text);
                    // While playing, progressUpdater is started and keeps refreshing the time
                    // every second.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service still holds this
                        // playlist; the time label follows the thumb either way.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                //
                // Update the recycler view
                //
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager loads the JSON file; maxAge is in milliseconds and goes in
        // MAX_AGE_MILLISECS. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        Intent intent = new Intent("com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.action.LOAD", null,
                this, Audio586746_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME",
                "Audio586746_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.action.SAVE", null,
                this, Audio586746_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME",
                "Audio586746_playlist.json");
        // The playlist is handed over through setCurrentPlaylist before the SAVE action starts,
        // and that is what the manager receives; the intent itself carries only the file name.
        Audio586746_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Stops only when the current-time view is known, and makes it visible again so a blink
        // does not leave it hidden.
        if (blinker == null) {
            return;
        }
        if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * current track and playback state of the service's playlist.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Without a service playlist the new playlist is attached directly.
            Playlist streamingPlaylist = audioService.getPlaylist();
            if (streamingPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the current one and is not the same
                // playlist as the new one either, the service is left on its own list.
                if (!streamingPlaylist.contentEquals(playlist)) {
                    if (!streamingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if its item matches the
                    // service's current item; otherwise the item is searched in the new list by
                    // item and then by URL. Example: the service is playing b.mp3 from index 3,
                    // and the new list holds it at 5, so the new list's index becomes 5.
                    int trackIndex = streamingPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            (!AudioItem.areSame(streamingPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the new list shows the service's Playing or
                // Paused state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Cache update task
     **/
    private CacheUpdateTask cacheTask;

    /**
     * Background pass that brings each row's cache state in line with the files on disk and, when
     * the audio service is bound, with what it is playing; onPostExecute redraws the list when
     * anything changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio586746 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean hasUpdate = false;

            //
            // Check the current cache state for the items in the playlist and update as appropriate
            //
            if (playlist != null && activity.cacheService != null) {
                // Read once per pass: whether caching is allowed at all and whether queued
                // downloads may run.
                boolean allowCache = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = null;
                    AudioItem item = null;
                    CacheItem cacheItem = null;
                    String uri;

                    if (isCurrentPlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist an empty item is compared
                        // instead of its current item.
                        current = AudioItem.empty();
                    }
                    boolean isActive;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on each row so that the cancel(true) in onStop ends the pass
                        // early.
                        if (isCancelled()) {
                            return new Boolean(hasUpdate);
                        }
                        item = activity.playlist.getItem(i);
                        cacheItem = null;
                        if (item == null) {
                            continue;
                        }
                        uri = item.url;
                        isActive = item.isSameAs(current);

                        //
                        // Check if a registered item has been downloaded
                        //
                        if (activity.cacheService.contains(uri)) {
                            cacheItem = activity.cacheService.getItem(uri);
                            //
                            // If this is an item using the alternate cache, check for the file to exist
                            //
                            if (cacheItem.cached) {
                                // A row marked cached loses that mark when caching is off or its
                                // cache file is missing.
                                if ((!allowCache) || !(activity.cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists())) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    hasUpdate = true;
                                }
                            } else {
                                // A DOWNLOADED row becomes cached when caching is on and its file
                                // exists; otherwise it is reset to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((allowCache) && (activity.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists())) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasUpdate = true;
                                }
                            }
                            //
                            // Check that a queued item is actually queued or downloading
                            //
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a QUEUED row is handed to download again so
                            // it is really queued; live streams and tracks that are not cacheable
                            // are skipped.
                            if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    activity.cacheService.download(item.url);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    ((!isCurrentPlaylist) || (!isActive))) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                hasUpdate = true;
                            }
                        }

                        //
                        // Check if an item that is the current playlist has started playing
                        //
                        if (isCurrentPlaylist && isActive) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    hasUpdate = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    hasUpdate = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                hasUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded state is reconciled; play
                    // states are left as they are.
                    String uri;

                    //
                    // Check all the items in the playlist and update the state appropriately
                    //
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            return new Boolean(hasUpdate);
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        CacheItem cacheItem = null;
                        if (item == null) {
                            continue;
                        }
                        uri = item.url;

                        //
                        // Check if a registered item has been downloaded
                        //
                        if (activity.cacheService.contains(uri)) {
                            cacheItem = activity.cacheService.getItem(uri);
                            //
                            // If this is an item using the alternate cache, check for the file to exist
                            //
                            if (cacheItem.cached) {
                                if ((!allowCache) || !(activity.cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists())) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    hasUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if ((allowCache) && (activity.cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists())) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                hasUpdate = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(hasUpdate);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean hasUpdate = (Boolean) result;
            // A cancelled pass changes nothing on screen, even if it found updates.
            if (!isCancelled()) {
                if (hasUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Audio service broadcast receiver. Updates the player UI from the
     * state broadcasts of the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //
            // If this isn't the current playlist, ignore the message.
            //
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.mivorio.dev546104.app1025535.broadcast.STATE_CHANGED":
                    String state = intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev546104.app1025535.extra.PLAYER_TYPE", 0);
                    // The state extra is a PlaybackState constant name; valueOf throws for any
                    // other value.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    switch (playbackState) {
                        // Preparing shows the new title and the pause button and zeroes the
                        // progress. Playing redraws everything. Paused starts the blink. Stopped
                        // resets the progress and blanks the title unless it already shows the
                        // placeholder.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    //
                    // Update the recycler view
                    //
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case "com.mivorio.dev546104.app1025535.broadcast.POSITION_CHANGED":
                    if (progressBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev546104.app1025535.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    break;
                // An empty text shows the no_track placeholder. While the service is stopped, a
                // real title already on screen is blanked instead of being replaced.
                case "com.mivorio.dev546104.app1025535.broadcast.NOW_PLAYING_TEXT_CHANGED":
                    String msg = intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.NOW_PLAYING_TEXT");
                    if (msg != null && msg.length() != 0) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            String noTrack = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(noTrack)) {
                                msg = "";
                            }
                        }
                    } else {
                        msg = getString(R.string.no_track);
                    }
                    setTrackTitle(msg);
                    break;
                case "com.mivorio.dev546104.app1025535.broadcast.TRACK_CHANGED":
                    break;
                case "com.mivorio.dev546104.app1025535.broadcast.ERROR":
                    String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                    break;
            }
        }
    }

    /**
     * Set RINGTONE receiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app1025535.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app1025535.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Audio cache service broadcast receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Playlist manager receiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean resume = false;
            Playlist loaded;
            if ("com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // resume is computed before playlist is replaced, so "same" compares with the list
                // shown before this broadcast.
                resume = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.PlaylistMode shuffleMode = getPlaylistModeSetting();

                loaded = Audio586746_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    //
                    // Set up the service to operate with this playlist.
                    //
                    attachPlaylistToService(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIcon(getPlaylistModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    // A freshly loaded list is saved back at once; the expansion path skips this,
                    // since expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                resume = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.PlaylistMode shuffleMode = getPlaylistModeSetting();

                loaded = Audio586746_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    //
                    // Set up the service to operate with this playlist.
                    //
                    attachPlaylistToService(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIcon(getPlaylistModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner is removed even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is a PlaylistStatus constant name; valueOf throws for any
                    // other value.
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                    switch (pStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
}
