/*
 * Shows one screen's audio playlist, drives playback through a bound AudioService and offline
 * caching through a bound AudioCacheService, and binds both in onStart and unbinds them in onStop
 * together with three local broadcast receivers. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio586749_PlaylistManager, which hands the result
 * back through a static slot and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Shuffle and
 * repeat modes live in shared preferences and are mirrored into both the local and the service's
 * playlist. Context menu actions set ringtones after a write-settings step and then a storage
 * permission step, show track info through dialogs 3 then 2, share, and drive the cache.
 */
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
import android.os.Build;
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

/**
 * Playlist screen: the player buttons report to onClick, list rows report taps and context menus
 * through the PlaylistAdapter listener interfaces, and service and manager results arrive through
 * the inner receivers. Most state is kept in fields because bindings, dialogs, permission results
 * and broadcasts call back at different times and must all find the same playlist, service and
 * pending request.
 */
public class Audio586749 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true; // Enabled flag
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * material key.
     */
    private static ThemeChecker parentChecker = new ThemeChecker();
    /**
     * Only replaced when onToolbarSwatchReady receives a color other than -1.
     */
    private int toolbarColor; // Music controls background color
    /**
     * Last status passed to setStatusText, kept even when the title view cannot be found;
     * updatePlayerUi and the service receiver compare it with the no_track string to decide
     * whether to overwrite it, and it survives recreation through the saved state.
     */
    private String statusText;
    /**
     * Set when the player binding connects and nulled only in onDestroy, so it can still be
     * non-null after onStop has unbound; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection until onStop unbinds or the service disconnects; onStart
     * binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Null while unbound, in which case the cache actions fall back to starting AudioCacheService
     * with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager; // Local broadcast manager
    /**
     * Started on each cache connection and cancelled in onStop, so no sync outlives the binding
     * whose service it reads.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView; // Track info dialog view
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied when
     * dialog 2 is prepared; reset to 0 for each newly loaded track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed dialog 2: onTrackInfoReady or the tag listener fills them,
     * onPrepareDialog shows each non-empty one in its own section, and onSaveInstanceState keeps
     * them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the track info menu choice until its loader finishes, fails or is cancelled;
     * preparing dialog 3 reads it to choose a loader, and it is saved as a parcelable so that a
     * recreated screen starts the load again.
     */
    AudioItem pendingItem; // Item currently being examined
    /**
     * Cancelled when dialog 3 is cancelled and in onDestroy.
     */
    InfoLoader infoTask; // Async info task
    /**
     * Stream URL whose info request returned nothing; isNewFailedUrl compares against it so the
     * same stream is not queried again and shows empty info at once. It is written from the loader
     * callback, hence volatile.
     */
    volatile String lastFailedUrl; // Last URL that failed to get info
    /**
     * True when the resource arrays describe a playlist that the manager must expand; decides
     * whether the screen loads, expands and saves through the manager or builds the list directly.
     */
    private boolean playlistExpandable; // Indicates that the playlist can be expanded
    /**
     * Request to play track 0 once both the playlist and the service are available;
     * onServiceConnected and refreshPlaylistAdapter consume and clear it.
     */
    private boolean autoPlayPending; // Indicates that a song in the new playlist should be played
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean wasRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when the menu lacks the refresh item or has not been created yet; while expanding, its
     * action view is swapped for a progress layout.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation was requested but no menu item existed to show it;
     * onCreateOptionsMenu starts the animation then. Saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Set only for expandable playlists and kept across recreation in the saved state.
     */
    private boolean needRefresh; // Indicates that the action bar should have a refresh item
    /**
     * True while dialog 2 is meant to be visible; onPrepareDialog fills the dialog only when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Can be replaced by the manager's loaded or expanded list, or by the service's own copy when
     * both describe the same list.
     */
    private Playlist playlist;
    private CacheLoader cacheClient;
    private SeekBar seekBar; // Seek bar
    private TextView currentTimeView; // Current time text view
    private TextView totalTimeView; // Total time text view
    private TextView titleView; // Title view
    private ImageButton playButton; // Play button
    private ImageButton pauseButton; // Pause button
    /**
     * Resource id for the app name, looked up in onCreate while still -1; the share actions pass
     * it to AppInfo.getName for their fallback text.
     */
    int iconRes = -1;
    /**
     * Both pending values are set before any permission step and reset to -1 when a step is
     * refused, cancelled or finished, so later callbacks know which track and sound type to use.
     * Codes 1, 2 and 3 mean ringtone, notification sound and alarm sound.
     */
    private int pendingRequestCode = -1; // Last permission request code
    private int pendingTrackIndex = -1; // Last permission request track index
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM; // Default player type
    /**
     * Reusing one toast makes a new message replace the text of the visible one instead of
     * queueing another toast.
     */
    private Toast toast = null; // Current status toast, if any
    /**
     * Initial color until applyThemeColors sets it; used for the player controls and for the
     * shuffle and repeat indicators in their active modes.
     */
    private int normalColor = -536870913;
    /**
     * Starts at the same value; applyThemeColors derives it from the toolbar theme, and the
     * indicators use it in their off state.
     */
    private int accentColor = -536870913;
    /**
     * True from a player connection until onServiceDisconnected or onStop; playTrack rebinds when
     * it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called for the player; the connection does not clear it, so it
     * stays set until onStop unbinds, and onStart skips binding while either flag is true.
     */
    private boolean bindPending = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context entries and their
     * handlers; shareMenuEnabled gates the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean timeHidden = false; // Indicates that the current time is hidden while blinking
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it,
     * including dialog changes from loader callbacks, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Taken from the launching intent's AutoPlayTrack extra; whichever of onServiceConnected and
     * refreshPlaylistAdapter first sees both a playlist and a service consumes it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1; // Track index to auto play when player loads the playlist

    // Service connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection: takes the service from the binder, refreshes the controls, starts the
        // paused blink when the service is paused on this list, reconciles the two playlists, runs
        // any pending autoplay and redraws the mode indicators.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder exposes the service through a reference; the null checks below cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) iBinder).reference.get();
            serviceBound = true;

            // Update UI
            updatePlayerUi();

            // A service paused on this screen's list makes the current time blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Reconciles only when the screen already has a playlist; a list that arrives later
            // goes through syncWithServicePlaylist instead.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An idle service with no list or an empty one receives this screen's list without
                // starting playback. When the service already holds the same list, the screen
                // adopts the service's copy so its current index and playback state show, and the
                // adapter is pointed at it. A service playing some other list is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setPlayAfterLoad(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    // Update our copy
                    playlist = serviceList;
                    audioService.trackIndex = 0;
                    audioService.setPlayAfterLoad(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // A pending autoplay runs here when the playlist was built before the service
                // connected; an explicit track wins over the generic request for track 0, and both
                // are cleared so they run only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    // Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Opens the shared cache file and this screen's own one before starting CacheSyncTask,
        // which reads their entries and so needs them open.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).reference.get();
            cacheBound = true;
            cacheService.openSharedCache("audio_cache.dat");
            cacheService.openCache("Audio586749_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio586749.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    // Toggles visibility of the current time view
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Builds now playing text from specified audio item.
     *
     * @param item Audio item
     *
     * @return Now playing text
     */
    private String getNowPlayingText(AudioItem item) {
        // Without a title the URL alone is used and metadata is skipped. With one, non-empty
        // artist, album and year go in brackets, then the URL if the item has one. Example: title
        // Song, artist Band, year 1999, URL u gives Song (Band, 1999) u inside the listening_to
        // string. A null item, or one with neither title nor URL, gives an empty text, so that the
        // caller uses the app name.
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.url;
                if (title != null && title.length() > 0)
                    title = item.url;
                else
                    title = "";
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // Only remote items get their URL appended, so a titled local item yields its
                // title and metadata alone.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.url;
                }
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    } // END getNowPlayingText

    /**
     * Runs the storage step of a sound request. The pending code and track are stored first
     * because the rationale dialog and onRequestPermissionsResult read them later; with the
     * permission already granted the request is carried out at once. Example: requestCode 2 and
     * track 5 with permission granted set track 5 as the notification sound and reset both pending
     * values to -1.
     */
    private void requestStorageAndSet(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.
                permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first: OK
            // requests the permission with the stored code, while Cancel, back or any other button
            // drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.
                    permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio586749.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Without a rationale the system dialog appears directly, and its answer arrives
                // in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.
                        WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // A code other than 1, 2 or 3 sets nothing, but the pending values are still cleared.
            int type = RingtoneManager.TYPE_RINGTONE;
            switch (requestCode) {
                case 1: // Ringtone request
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromTrack(trackIndex, type);
                    break;
                case 2: // Notification sound request
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromTrack(trackIndex, type);
                    break;
                case 3: // Alarm sound request
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromTrack(trackIndex, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    } // END requestStorageAndSet

    /**
     * Asks the playlist manager service to read the saved playlist file, passing maxAge as its
     * maximum age extra in milliseconds. The answer comes back to PlaylistManagerReceiver as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.action.LOAD",
                        null, Audio586749.this, Audio586749_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME",
                "Audio586749_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    } // END loadPlaylist

    /**
     * Fills the track info fields for a stream. Only a non-null info other than the shared empty
     * instance adds a status block, and ShoutcastInfo.empty() is compared by identity. Example:
     * item title Radio and song title News give Radio, two line breaks, then News; an empty song
     * title leaves just Radio.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String line = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? (item.title + line + line + info.getSongTitle()) : item.title;

            StringBuilder sb = new StringBuilder();
            // Status 0 reads as offline and any other value as online; the lines for listeners,
            // peak, maximum and bitrate follow, separated by the system line separator.
            sb.append(getString(
                    info.status == 0 ? R.string.metadata_status_offline
                            : R.string.metadata_status_online)).append(line);
            sb.append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(line);
            sb.append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(line);
            sb.append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(line);
            sb.append(getString(R.string.metadata_bitrate,
                    info.bitrate));

            trackInfoShoutcast = sb.toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Stream info carries no artist, album or year, so those fields are emptied and
        // onPrepareDialog hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // END showTrackInfo

    /**
     * Replaces the pending info dialog with the track info dialog.
     */
    private void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
        // Called from the stream loader callback, possibly off the UI thread. The task and pending
        // item are cleared at once so onSaveInstanceState no longer saves a running load, and the
        // dialog swap is posted to the handler. There the progress dialog is removed before the
        // fields are filled, and showingTrackInfo is set before showDialog(2) because
        // onPrepareDialog fills the dialog only while that flag is true.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    } // END onTrackInfoReady

    /**
     * Sequential mode tints the shuffle icon with the accent color, shuffle mode uses the normal
     * color, and any other mode falls back to the shuffle icon with the accent tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    } // END updateShuffleIndicator

    /**
     * Sets the mode on the local list and on the service's list, shuffling each one when shuffle
     * is turned on, then updates the indicator, stores the mode name and shows the message if one
     * is given; the options menu passes null to stay silent.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.playlistMode = playlistMode;
            // The service's list is not shuffled again when hasSameTracks reports the same tracks
            // as the local list, which was already shuffled above; with no local list it is
            // shuffled.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameTracks(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit writes synchronously, so getPlaylistMode reads the new value straight
                // afterwards.
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    } // END setPlaylistMode

    /**
     * Off shows the repeat icon with the accent color, one-track the repeat-one icon with the
     * normal color, all-tracks the repeat icon with the normal color; any other mode gets the
     * repeat icon with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    } // END updateRepeatIndicator

    /**
     * Pushes the mode to the service, then to the local playlist, updates the indicator and stores
     * the mode name under REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    } // END setRepeatMode

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside calls the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    } // END showConfirmDialog

    /**
     * Updates play and pause button visibility.
     *
     * @param playingOrPaused Indicates that player is either playing or paused
     */
    private void updatePlayPauseButtons(boolean playingOrPaused) {
        // Pause is shown only when the caller reports playing and the service plays this screen's
        // list; in every other case play is shown. Both buttons are looked up lazily and then
        // kept.
        boolean playing = false;
        if (playingOrPaused && isPlayingPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // END updatePlayPauseButtons

    /**
     * Indicates that the cached file with the specified name exists.
     */
    private boolean cacheFileExists(String fileName) {
        // False without a cache service or with an empty or null name; otherwise the cache service
        // supplies the file's path and the file is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    } // END cacheFileExists

    /**
     * Indicates that specified URL is new and probably not retry.
     *
     * @param url The URL to check.
     *
     * @return <b>true if the URL is new</b>; otherwise, <b>false</b>.
     */
    private boolean isNewFailedUrl(String url) {
        // A null URL also counts as not new, so onPrepareDialog shows empty stream info for it
        // without a request.
        if (url == null || url.equals(lastFailedUrl))
            return false;
        return true;
    } // END isNewFailedUrl

    private static String getTimeText(int millisecs) {
        return TimeFormat.format(millisecs);
    } // END getTimeText

    /**
     * Runs the write-settings step. OK opens the system screen for this package's write-settings
     * permission with request code 50; onActivityResult then re-checks the permission and, if
     * granted, continues with the storage step for the stored code and track. Cancel, back or any
     * other button clear the pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app1025535"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    } // END requestWriteSettingsAndSet

    /**
     * Hands the specified playlist to the audio service, keeping the service's current track and state.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Called with the manager's new list, which callers have already stored in playlist,
        // before the adapter refresh. If the service's list has equal content, only its playback
        // state is copied over. If it differs but isSameAs the new list, the service's current
        // track is located in the new list first. If it is neither, the method returns and the
        // service keeps its list. Otherwise the new list is handed to the service; with no service
        // list it is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.contentEquals(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = serviceList.getCurrentIndex();
                    // The service's own index is kept while it still points at the service's
                    // current item; otherwise that item is looked up in the new list by item and
                    // then by URL, and -1 means it was not found.
                    if (serviceIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        // Fall back to item compare
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1)
                                serviceIndex = newPlaylist.indexOf(serviceItem.url);
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(serviceIndex))
                        newPlaylist.setCurrentIndex(serviceIndex);
                }
                // Copy playback state in any case
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    } // END syncWithServicePlaylist

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    } // END showToast

    /**
     * Apply color theme.
     *
     * @param color Color to use, or -1 to use the toolbar theme's primary color
     */
    private void applyThemeColors(int color) {
        // With -1 the normal color comes from the toolbar theme's text color, or keeps its earlier
        // value when that theme attribute is absent. The accent color is the theme's secondary
        // text color derived from the normal one, or equals the normal color without a toolbar
        // theme. Normal tints play, pause, previous, next and the title and time texts; accent
        // tints the shuffle and repeat indicators until updateModeIndicators recolors them.
        if (color == -1) {
            // Set default primary color
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.normalColor = color;
        }
        this.accentColor = this.normalColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.normalColor);
        }

        // Apply colors

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(normalColor);
        }
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(normalColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(normalColor);
        }
    } // END applyThemeColors

    /**
     * Sets ringtone of specified type to selected track.
     *  @param trackIndex Track index to set as ringtone
     * @param type Type of ringtone
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        // Checks in order that external storage is mounted, that a playlist exists, that the index
        // names an item, that the item is not a live stream and, for ringtones only, that the
        // device has a phone; each failure shows a long toast and stops. SetRingtoneService does
        // the work and receives the item, the playlist folder and the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds skip this check; only a ringtone needs a phone
                // radio.
                if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // Start set ringtone service
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev546104.app1025535.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev546104.app1025535.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev546104.app1025535.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    } // END setRingtoneFromTrack

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    } // END setTotalTime

    /**
     * Plays a track by handing this screen's list to the service and starting its play action with
     * the index. The item comes from the adapter, so nothing plays with no adapter, an index it
     * cannot resolve or no service. audioService stays set after onStop unbinds, so a lost binding
     * is restored here with the same intent; otherwise the controls refresh at once.
     */
    private void playTrack(int trackIndex) {
        // The local current index moves even when playback then cannot start.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setPlayAfterLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app1025535.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached view makes the next status write look the title view up again.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    } // END playTrack

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    } // END setCurrentTime

    /**
     * Lowercasing the prefix gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    } // END getEventName

    /**
     * Gets type name for specified type of ringtone type constant.
     *
     * @param type Ringtone type
     *
     * @return Type localized name
     */
    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to their localized names; any other value throws
        // IllegalArgumentException, so callers pass only those three.
        int nameResId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    } // END getRingtoneTypeName

    /**
     * The text is stored even when the title view cannot be found, so later comparisons still see
     * it.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    } // setStatusText

    /**
     * Starts expansion from the resource arrays: a playlist built with only this screen's folder,
     * the stored modes and the class name as id is placed in the manager's static slot, then the
     * EXPAND intent names the four arrays and asks for a save afterwards. The result returns as a
     * PLAYLIST_EXPANDED broadcast, and the refresh animation runs until that broadcast, an
     * expansion error or onStop.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio586749_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio586749/playlist_1025535_546104_586749";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist expandingPlaylist = expander.build();
        Audio586749_PlaylistManager.setLoadedPlaylist(expandingPlaylist);
        expandIntent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio586749_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio586749_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio586749_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio586749_track_types);
        expandIntent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME",
                "Audio586749_playlist.json");
        expandIntent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    } // END expandPlaylist

    /**
     * Creates the adapter on first use with this screen as its click and context menu listener,
     * and afterwards only swaps its playlist. The list scrolls to the row savePlaybackState stored
     * in the activity's own preferences. A pending autoplay then runs only when the service is
     * stopped, or paused on another list, and is cleared either way. Example: AutoPlayTrack 2
     * while the service is playing plays nothing and resets autoPlayTrack to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = null;

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this,
                    Audio586749.this,
                    Audio586749.this,
                    playlist,
                    R.layout.audio_list_row_audio586749);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean fromSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !fromSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean fromSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !fromSameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    } // refreshPlaylistAdapter

    /**
     * The modes are kept in this fixed preferences file, separate from the activity's own
     * preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app1025535.AudioActivity", Context.MODE_PRIVATE);
    } // END getPrefs

    /**
     * Reads the stored mode name with OFF as default; Enum.valueOf throws IllegalArgumentException
     * if the stored name is not a RepeatMode. The fallback to the playlist, the service or OFF
     * applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    } // END getRepeatMode

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE as key and SEQUENTIAL as default.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(playlistModeName);
        }
        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.playlistMode;
            else if (audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    } // END getPlaylistMode

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state name and current index; nothing is saved without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Use top item
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState",
                                playlist.playbackState.name());
                        edit.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    } // END savePlaybackState

    /**
     * Indicates that the audio service is using this activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        // Gates the broadcasts and controls that must affect only this screen's list; false
        // whenever the service or the playlist is absent.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    } // END isPlayingPlaylist

    /**
     * Indicates that application can change system settings.
     *
     * @return <b>true if system settings can be changed</b>; otherwise, <b>false</b>.
     */
    private boolean canWriteSettings() {
        // Below API level M there is no separate write-settings permission, so true is returned.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    } // END canWriteSettings

    /**
     * Indicates that we have cellular support.
     *
     * @return <b>true if cellular is available</b>; otherwise, <b>false</b>.
     */
    private boolean hasCellular() {
        // With no telephony service the device is taken to have a phone; PHONE_TYPE_NONE means no
        // voice radio, which hides the ringtone entry and blocks setting a ringtone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return true;

        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } // END hasCellular

    /**
     * When the menu item exists the progress view replaces it and the flag is cleared; otherwise
     * the flag stays set so onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        refreshAnimating = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
    } // END startRefreshAnimation

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    } // END resetSeekBar

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshAnimating = false;
    } // END stopRefreshAnimation

    /**
     * Updates player UI when opening Activity.
     */
    private void updatePlayerUi() {
        // Rebuilds the player controls from the service. The seek bar is looked up every time
        // because onStop drops it. While the service plays this screen's list, a prepared player
        // sets the bar's range and position, and the progress updater is scheduled one second
        // ahead when playing; otherwise everything resets to 0:00 with the no_track text, blinking
        // stops and the list is redrawn to clear its current-track mark.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                // Set up event handlers
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now playing text replaces the status only when none is shown
                    // yet or it still reads no_track, so an error text set by the receiver is
                    // kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    String progressText;
                    // A position of -1 shows as 0:00 with the bar at 0, and a duration of -1
                    // likewise shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        progressText = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTime(progressText);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this list; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(getTimeText(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } // END audio service connected
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));

                stopTimeBlink();

                // Clear any current track indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    } // END updatePlayerUi

    /**
     * Saves playlist in background task.
     */
    private void savePlaylist() {
        // Publishes the current list in the manager's static slot and then starts the SAVE action
        // for the playlist file; the manager answers with PLAYLIST_SAVED or an ERROR broadcast.
        Intent serviceIntent =
                new Intent("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.action.SAVE",
                        null, Audio586749.this, Audio586749_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME",
                "Audio586749_playlist.json");
        Audio586749_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    } // END savePlaylist

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    } // END startTimeBlink

    /**
     * Stopping needs the time view, which is made visible so the time shows again after blinking.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    } // END stopTimeBlink

    /**
     * Both indicators follow the stored modes, not the service's.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    } // END updateModeIndicators

    /**
     * Handles all click events for playlist list view.
     */
    @Override
    public void onItemClick(final int position) {
        // Negative positions are ignored; any other row plays at once.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    } // END onItemClick

    /**
     * The track index becomes each entry's item id and the group id names the action, matching the
     * groups handled in onContextItemSelected. Track info appears only when the row has an item,
     * the ringtone entry also needs a phone, and the flags gate the rest; cache actions are
     * appended last.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem selectedItem = playlist.getItem(id);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellular()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }

            // The offline cache's actions, for tracks that can be cached, by their cache state.
            PlaylistAdapter.addCacheActions(menu, id, selectedItem, cacheService);
        }
    } // END onCreateContextMenu

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio586749_activity_title);
    } // END getActivityTitleForAnalytics

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    } // END getActivityTypeForAnalytics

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
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. The permission is re-checked rather than
     * read from resultCode; when granted and a request is pending, the storage step follows,
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    } // END onActivityResult

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // END onBackPressed

    /**
     * Play hands this screen's list to the service and plays its current index, or 0 without a
     * list. Pause and stop forward to the service. Previous and next go to the service while it
     * plays this list; otherwise they only move the local current index and redraw the list. The
     * indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent serviceIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev546104.app1025535.extra.TRACK_INDEX", currentIndex);
                serviceIntent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
            // toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String message;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
            }
        }
    } // END onClick

    /**
     * Dispatches context menu choices by group, with the track index carried in the item id; an id
     * of -1 belongs to another menu and goes to the superclass. Handled groups that break out
     * instead of returning still end with true, so the choice counts as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the item and shows progress dialog 3; preparing that dialog
        // starts the loader whose result fills dialog 2.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                final AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    selectedItem.trackType.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Each sound group runs the write-settings step first when needed and then the storage
            // step, which sets the sound once both are granted.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, index);
                    }
                    else {
                        requestWriteSettingsAndSet(1, index);
                    }
                    return true;
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, index);
                    }
                    else {
                        requestWriteSettingsAndSet(2, index);
                    }
                    return true;
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, index);
                    }
                    else {
                        requestWriteSettingsAndSet(3, index);
                    }
                    return true;
                }
                break;
            // Shares the row's now playing text, falling back to the listening_to text with the
            // app name when the item yields none.
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String itemText = getNowPlayingText(selectedItem);
                            if (itemText.length() == 0)
                                itemText = getString(R.string.listening_to, AppInfo.getName(this, iconRes));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            default: {
                switch (groupId) {
                    // Download and play: builds a play intent for AudioService with the track,
                    // playlist id, manager prefix and title, plus a pending intent that reloads
                    // the saved playlist, and wraps it all in a pending intent sent with the
                    // download. Separate codes from RequestCodes.next keep the two pending intents
                    // distinct, since Android treats pending intents that differ only in extras as
                    // the same one.
                    case 11: // Download and play
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist queuePlaylist = playlist;
                                String queueTitle = selectedItem.title;
                                Intent serviceIntent =
                                        new Intent("com.mivorio.dev546104.app1025535.audio.action.PLAY",
                                                null, this, AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev546104.app1025535.extra.TRACK_INDEX", index);
                                serviceIntent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYER_TYPE", 0);
                                if (queuePlaylist != null)
                                    serviceIntent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYLIST_ID", queuePlaylist.id);
                                serviceIntent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYLIST_MANAGER_PREFIX", Audio586749_PlaylistManager.getActionPrefix());
                                if (queueTitle != null && !queueTitle.isEmpty())
                                    serviceIntent.putExtra("com.mivorio.dev546104.app1025535.extra.TITLE", queueTitle);
                                // The list is saved first, so that the load intent finds its file.
                                savePlaylist();
                                Intent loadIntent = Audio586749_PlaylistManager.buildLoadIntent(this, "Audio586749_playlist.json");
                                PendingIntent playlistIntent =
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                serviceIntent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

                                PendingIntent notify = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                if (notify != null) {
                                    // With a bound cache service the download starts directly;
                                    // otherwise AudioCacheService is started with a DOWNLOAD
                                    // intent carrying the pending intent as AUTOPLAY_INTENT.
                                    if (cacheService != null) {
                                        boolean autoPlay = false;
                                        boolean keep = true;
                                        cacheService.download(selectedItem.url, autoPlay, keep, notify);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev546104.app1025535.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", selectedItem.url);
                                        intent.putExtra("com.mivorio.dev546104.app1025535.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev546104.app1025535.extra.AUTOPLAY_INTENT", notify);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                // A null pending intent only shows an error toast; the choice
                                // still counts as handled.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    // Plain download, through the bound service or, when unbound, a DOWNLOAD
                    // intent with AUTOPLAY false; live streams and items that cannot be cached
                    // fall through.
                    case 12: // Download
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.url);
                                    return true;
                                }
                                Intent intent = new Intent("com.mivorio.dev546104.app1025535.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.mivorio.dev546104.app1025535.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    // Cancelling needs the bound service; without it the choice falls through and
                    // is still reported as handled.
                    case 13: // Cancel download
                        if (playlist != null && cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.url);
                                return true;
                            }
                        }
                        break;
                    case 14: // Play
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause and stop act only when the row is the service's current track within
                    // this screen's list.
                    case 16: // Pause
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setPlayAfterLoad(false);
                            Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        break;
                    case 17: // Stop
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setPlayAfterLoad(false);
                            Intent stopIntent =
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        break;
                    // Cancel resume rewinds the service when the row is its current track here and
                    // zeroes the stored resume position; for other rows only the stored position
                    // is zeroed, which needs the cache service. The list is redrawn when either
                    // happened.
                    case 18: // Cancel resume
                        if (audioService != null && playlist != null) {
                            boolean updated = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.trackIndex = 0;
                                audioService.setPlayAfterLoad(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setResumePosition(playlist.getUri(index), 0);
                                }
                                updated = true;
                            } else if (cacheService != null) {
                                cacheService.setResumePosition(playlist.getUri(index), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file through the bound service or, when unbound, through
                    // a DELETE intent.
                    case 19: // Delete cached file
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                if (cacheService != null) {
                                    cacheService.delete(selectedItem.url);
                                    return true;
                                }
                                Intent intent = new Intent("com.mivorio.dev546104.app1025535.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", selectedItem.url);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
        }

        return true;
    } // END onContextItemSelected

    /**
     * Inflates the music controls, wires the buttons, prepares the list, restores saved state,
     * reads the autoplay extra and then obtains the playlist. With the manager idle, an expandable
     * list is loaded from the saved file and a fixed list is built directly from the resource
     * arrays; while the manager is busy, its coming broadcast supplies the list. Theme colors are
     * applied last, once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio586749_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null)
                stub.setVisibility(View.GONE);
        }

        // Add click listeners to player control buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib;
        ib = findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Initialize list view and its adapter
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconRes == -1)
            iconRes = AppInfo.getAppNameResId(this);

        // Records that a track info dialog or its load was in progress before recreation; it makes
        // the playlist load below use a maximum age of 0.
        boolean infoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoPending = showingTrackInfo;
            // LastBad7Html is the saved key for lastFailedUrl.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                infoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            infoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to play once the list and the service are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding no new request is made; the broadcast
        // it sends delivers the list.
        if (!Audio586749_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio586749_track_types,
                    R.array.Audio586749_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 milliseconds is one day; an age of 0 is passed when a track info dialog
                // is being restored.
                loadPlaylist(!showingTrackInfo && !infoPending ? 86400000L : 0L);
            } else {
                // Create playlist from resource
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A fixed list is built synchronously from the four resource arrays with the
                // stored modes and the class name as id, and shown at once.
                expander.folder = "Audio586749/playlist_1025535_546104_586749";
                expander = expander.withResources(this, R.array.Audio586749_track_files,
                        R.array.Audio586749_track_titles, R.array.Audio586749_track_descriptions, R.array.Audio586749_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.playlistMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } // END  PlaylistManager not loading
        else {
            // On a fresh start the expandable flag comes from the resources; after recreation the
            // value from the bundle stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio586749_track_types,
                        R.array.Audio586749_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio586749_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Ensure volume slider changes music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ad layout if needed
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdSettings.AdPosition.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    } // END onCreate

    /**
     * Creates each managed dialog once per id; onPrepareDialog refills it on every show. Dialog 2
     * inflates the track info layout and keeps it in trackInfoView, and its OK or cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the
     * loader and removes the dialog so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;

        switch (id) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3: // Pending track info
                final ProgressDialog pendingInfoDialog = new ProgressDialog(this);
                pendingInfoDialog.setMessage(getString(R.string.getting_track_info));
                pendingInfoDialog.setIndeterminate(true);
                pendingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return pendingInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    } // END onCreateDialog

    /**
     * Keeps the share action always shown or removes it, and keeps the refresh item only for
     * expandable lists, starting any animation requested before the menu existed.
     */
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
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    } // END onCreateOptionsMenu

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdSettings.AdPosition.CONTENT);
    } // END onDelayedAdLoad

    /**
     * Cancels a running track info loader and drops the service reference before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    } // END onDestroy

    /**
     * Share prefers the service's now playing text while it has a prepared track, adding the URL
     * of a remote item; otherwise it uses the local current item, and finally the listening_to
     * text with the app name. Repeat choices count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += serviceItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, iconRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                break;
            }
            case R.id.refresh:
                // Saving first keeps the scroll position that refreshPlaylistAdapter restores
                // after the expansion.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // No scrolling is done; this entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    } // END onOptionsItemSelected

    /**
     * Scroll position and playback state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        wasRetained = false;
    } // END onPause

    /**
     * Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set. Dialog 3
     * starts the loader for the pending item: stream info for live streams, tag info from an asset
     * file descriptor for asset items, and FileInfoTask by URL for all others.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title shows the track_has_no_title text.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(text);
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a divider line and a text; all three show for a
                    // non-empty value and are gone otherwise, so empty sections take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the new text is laid out, since
                            // a ScrollView clamps scrollTo to its current content height.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // Pending track info
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A stream that has not failed before is queried; one that failed before,
                        // or has a null URL, shows empty info immediately.
                        if (isNewFailedUrl(item.url)) {
                            pendingItem = item;
                            StreamInfoTask.TrackLoadListener listener = new StreamInfoTask.TrackLoadListener() {
                                @Override
                                public void onLoaded(ShoutcastInfo info) {
                                    // A null info marks the URL as failed before the dialog swap;
                                    // load errors go through the same path with null.
                                    if (info == null) {
                                        lastFailedUrl = item.url;
                                    }
                                    onTrackInfoReady(item, info);
                                }

                                @Override
                                public void onLoadError(String url, int reason) {
                                    onLoaded(null);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                            return;
                        }
                        onTrackInfoReady(item, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    // Dialog changes are posted to handler, created with the activity on its
                    // thread, so they run there whichever thread calls the listener.
                    // The tags come to the track info dialog through Audio586749TrackInfoListener.
                    TrackInfoListener listener = new Audio586749TrackInfoListener(this, item);
                    // Asset items are read through a file descriptor from the app's assets;
                    // failing to open it drops the pending load and removes the progress dialog.
                    if (item.isAsset()) {
                        AssetInfoLoader assetInfoTask = new AssetInfoLoader(listener);
                        infoTask = assetInfoTask;
                        try {
                            String url = item.url;
                            // A recreated screen may not have its list back yet; its tracks lie in its own folder.
                            String folder = playlist != null ? playlist.folder : "Audio586749/playlist_1025535_546104_586749";
                            // A null or empty folder uses the URL alone; otherwise the path is
                            // folder, slash, URL. Example: folder a/b and URL c.mp3 give
                            // a/b/c.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            // Removal is posted so it happens after the current showDialog call
                            // has finished preparing the dialog.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    FileInfoTask remoteInfoTask = new FileInfoTask(listener);
                    infoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.url});
                }
                else {
                    // Without a pending item there is nothing to load, so the progress dialog is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
        }
    } // END onPrepareDialog

    /**
     * Checks the submenu entries for the stored modes: any shuffle mode other than sequential
     * checks shuffle on, and any repeat mode other than all or one checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeItem != null) {
            MenuItem selectedItem = null;
            SubMenu sm = playlistModeItem.getSubMenu();
            if (sm != null) {
                int modeId = R.id.shuffle_mode_off;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                if (playlistMode != Playlist.PlaylistMode.SEQUENTIAL)
                    modeId = R.id.shuffle_mode_on;
                selectedItem = sm.findItem(modeId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            MenuItem selectedItem = null;
            SubMenu sm = repeatModeItem.getSubMenu();
            if (sm != null) {
                int modeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                selectedItem = sm.findItem(modeId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    } // END onPrepareOptionsMenu

    /**
     * Finishes the storage step for codes 1 to 3 with the stored track index; an empty or denied
     * result sets nothing. Other codes go to the superclass, and the pending request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int type = RingtoneManager.TYPE_RINGTONE;
        switch (requestCode) {
            case 1: // Ringtone request
                type = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, type);
                }
                break;
            case 2: // Notification sound request
                type = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, type);
                }
                break;
            case 3: // Alarm sound request
                type = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    } // END onRequestPermissionsResult

    /**
     * Only for expandable lists: a manager status of EXPANDED runs expansion again and SAVED
     * reloads the file with a one-day maximum age; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio586749_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    } // END onRestart

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // END onRestoreInstanceState

    @Override
    protected void onResume() {
        super.onResume();
    } // END onResume

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // END onRetainCustomNonConfigurationInstance

    /**
     * Saves the pending load, failed URL, dialog fields and flags under the keys onCreate reads.
     * The scroll offset is read from the live dialog and saved only while it shows; otherwise none
     * is saved and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    } // END onSaveInstanceState

    /**
     * Binds the player with a START intent unless a binding exists or is pending, binds the cache
     * service, registers the three local receivers and refreshes the controls from whatever
     * service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind service
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev546104.app1025535.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep a receiver from being registered twice; onStop unregisters each one
        // and resets its field.
        if (audioServiceReceiver == null) {
            // Register broadcast receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app1025535.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app1025535.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app1025535.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app1025535.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app1025535.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app1025535.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app1025535.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    } // END onStart

    /**
     * Saves an expandable list unless the manager is already saving, cancels the sync task,
     * unbinds both services, unregisters every receiver and drops cached views so the next start
     * looks them up again; audioService itself is kept.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save playlist if we've expanded it
            if (!Audio586749_PlaylistManager.isSaving(this)) {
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

        // A binding is undone whether or not it has connected; bindPending is cleared with it.
        if (bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    } // END onStop

    /**
     * Colors the music controls with the swatch's text color when it is not -1, then reapplies
     * theme colors from the status bar color, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int textColor, int statusBarColor) {
        if (textColor != -1) {
            toolbarColor = textColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusBarColor);
    } // END onToolbarSwatchReady

    @Override
    protected void onUserLeaveHint() {
        return;
    } // END onUserLeaveHint

    /**
     * Sets content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    } // END setContentView

    /**
     * Updates the seek bar and time once, then schedules itself again 1000 ms later only while the
     * service is still playing, so the loop ends by itself on pause or stop. A -1 position shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int msecs = audioService.getPosition();
                if (msecs != -1) {
                    seekBar.setProgress(msecs);
                    setCurrentTime(getTimeText(msecs));
                }
                else {
                    seekBar.setProgress(msecs);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        } // END run
    }; // END progressUpdater

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app1025535.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev546104.app1025535.SetRingtoneService.ERROR".equals(action)) {
            }
        } // END onReceive
    } // END SetRingtoneReceiver

    /**
     * LOADED and EXPANDED adopt the list from the manager's static slot with the stored modes,
     * sync it with the service and redraw; NOT_LOADED starts expansion; an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced: true when the service has
                // no playlist or one that isSameAs the current list, false without a service.
                // Example: a bound service with no playlist gives true, so the new list is handed
                // to it below.
                boolean fromSameList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    fromSameList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist expandingPlaylist = Audio586749_PlaylistManager.getLoadedPlaylist();
                if (expandingPlaylist != null) {
                    playlist = expandingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Save the playlist
                    savePlaylist();

                    // A service that had no list or this screen's list receives the adopted list
                    // here as well.
                    if (fromSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved list could not be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED but without saving, since the expand request already
                // asked the manager to save afterwards.
                boolean fromSameList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    fromSameList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist expandingPlaylist = Audio586749_PlaylistManager.getLoadedPlaylist();
                if (expandingPlaylist != null) {
                    playlist = expandingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (fromSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev546104.app1025535.Audio586749.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws for a status name that PlaylistStatus does not define; only
                // an expansion error changes anything here.
                String playlistStatusName = intent.getStringExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        } // END onReceive
    } // END PlaylistManagerReceiver

    /**
     * Receives events from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        } // END onReceive
    } // END AudioCacheServiceReceiver

    /**
     * Handles events from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast unless the service plays this screen's list, then updates the
         * controls by action; after each state change the list is redrawn so its current-track
         * mark follows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingPlaylist() == false) {
                // Ignore all other players
                return;
            }

            if ("com.mivorio.dev546104.app1025535.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app1025535.extra.PLAYER_TYPE", 0);
                // valueOf throws for an unknown state name, and a missing name fails the same way.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button and the now playing text and resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // A stop clears a shown title to an empty string but leaves the no_track text
                    // in place.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        // Playing rebuilds the whole player UI, which also restarts the one-second
                        // progress updater.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev546104.app1025535.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int msecs = intent.getIntExtra("com.mivorio.dev546104.app1025535.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msecs);
                    setCurrentTime(getTimeText(msecs));
                }
            }
            else if ("com.mivorio.dev546104.app1025535.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.NOW_PLAYING_TEXT");
                // An empty text means no track; a new title arriving while the service is stopped
                // and a title is already shown is replaced with an empty string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Clear any previous title
                        nowPlayingText = "";
                    }
                }

                setStatusText(nowPlayingText);
            }
            else if ("com.mivorio.dev546104.app1025535.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev546104.app1025535.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        } // END onReceive
    } // END AudioServiceReceiver

    /**
     * Synchronizes cache state of the items in the current playlist in the background.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set before execute; doInBackground reads the activity's playlist and services directly
         * from its worker thread, and onPostExecute redraws its list.
         */
        Audio586749 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean anySynced = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Cleanup state of any downloaded tracks that have been deleted
                final boolean isKeepingCache = CachePrefs.isCacheEnabled();
                final boolean isAutoDownloading = CachePrefs.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean fromSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list an empty placeholder stands in; every
                    // use of isCurrentItem below is also gated on fromSameList.
                    AudioItem currentItem = fromSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.url;
                        final boolean isCurrentItem = item.isSameAs(currentItem);
                        boolean exists = activity.cacheService.contains(uri);
                        if (exists) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean cacheExists = isKeepingCache && activity.cacheFileExists(cacheItem.fileName);
                                if (!cacheExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    anySynced = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = isKeepingCache && activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anySynced = true;
                                }
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a QUEUED entry is downloaded now if it can be
                            // cached and is not a live stream; in every other case a PLAYING or
                            // STREAMING mark on an item that is not the service's current track is
                            // reset to STOPPED.
                            if (!isAutoDownloading || state != CacheItem.CacheState.QUEUED) {
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!fromSameList || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        anySynced = true;
                                    }
                                }
                            }
                            else {
                                if (item.isCacheable() && !item.trackType.isLiveStream())
                                    activity.cacheService.download(item.url);
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing and
                        // PAUSED while paused, so the list shows its live status.
                        if (fromSameList && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState state =
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING;
                                activity.cacheService.setStatus(uri, state);
                                anySynced = true;
                            } else if (activity.audioService.isPaused()) {
                                CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                activity.cacheService.setStatus(uri, state);
                                anySynced = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.url;
                        boolean exists = activity.cacheService.contains(uri);
                        if (exists) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean cacheExists = isKeepingCache && activity.cacheFileExists(cacheItem.fileName);
                                if (!cacheExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    anySynced = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = isKeepingCache && activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anySynced = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The result says whether any entry changed, so onPostExecute redraws the list only
            // then; starting a queued download alone does not count.
            return new Boolean(anySynced);
        } // END doInBackground

        @Override
        protected void onCancelled() {
        } // END onCancelled

        /**
         * Skips the redraw when cancelled, as onStop does.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean anySynced = (Boolean) result;
            if (!isCancelled()) {
                if (anySynced && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        } // END onPostExecute
    }; // END CacheSyncTask

}
