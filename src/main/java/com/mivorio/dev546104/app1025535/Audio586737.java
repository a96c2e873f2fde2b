/*
 * Runs a screen that lists a fixed set of audio tracks under a player bar with seek, play, pause,
 * previous, next, shuffle and repeat controls. Playback is delegated to a bound AudioService, and
 * offline copies to a bound AudioCacheService. The track list is obtained either straight from
 * resource arrays or through the Audio586737_PlaylistManager service, whose answers arrive as
 * local broadcasts. onCreate picks the playlist source, onStart binds both services and registers
 * the receivers, and onStop saves, unbinds and unregisters in turn. A per-track context menu can
 * show track info in managed dialogs, set a track as a system sound after a settings and storage
 * permission chain, share it, or drive cache downloads.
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
 * Acts as its own click listener for the player bar, and as PlaylistAdapter's listener for row
 * taps and long-press context menus, so every user action is routed through this class.
 */
public class Audio586737 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the current theme is the
     * "material" one.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and the share actions use it to
     * name the app when a track yields no text.
     */
    int appNameResId = -1;

    /**
     * Every receiver in this class is registered and unregistered through this one local broadcast
     * manager, so the broadcasts it handles never leave the process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Its adapter is a PlaylistAdapter created by refreshAdapter; many handlers call
     * notifyDataSetChanged on it so row icons follow playback and cache state.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * Null whenever the receiver is not registered; onStart registers it only while null and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by audioConnection when the bind completes and cleared in onDestroy; nearly every player
     * action checks it for null first.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Available only between cacheConnection's onServiceConnected and onStop's unbind; callers
     * without it fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Started each time the cache service connects and cancelled in onStop so a pass does not
     * outlive the binding.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoader cacheLoader;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The playlist shown in the list. It may be a different object from the service's playlist;
     * isPlayingThisPlaylist decides with isSameAs whether the two refer to the same list.
     */
    private Playlist currentPlaylist;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * audioBound turns true in onServiceConnected and false on disconnect or in onStop.
     */
    private boolean audioBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds, so onStop also undoes a
     * bind whose connection has not arrived yet, and onStart does not bind twice.
     */
    private boolean audioBinding = false;
    private boolean cacheBound;

    /**
     * Primary color from onToolbarSwatchReady, painted behind the player bar.
     */
    private int toolbarColor;
    /**
     * Both colors are replaced by applyThemeColors; selectedColor tints active controls and text,
     * normalColor tints the shuffle and repeat indicators when they are off.
     */
    private int selectedColor = 0xDFFFFFFF;
    private int normalColor = 0xDFFFFFFF;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set when a progress spinner is asked for before the refresh menu item exists;
     * onCreateOptionsMenu applies it once the item is created. Saved in instance state so the
     * spinner survives recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for playlists
     * that need expansion.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist's resource arrays need expansion by the manager service; only then
     * does onStop save the list and onRestart reload or re-expand it.
     */
    private boolean playlistIsExpandable;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several checks
     * compare it with the no_track string to tell an idle bar from one showing a title.
     */
    private String statusText;

    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the matching
     * managed dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Each flag gates both adding its context menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean showRingtoneMenu=true;
    private boolean showNotificationMenu=true;
    private boolean showAlarmMenu=true;
    private boolean showShareMenu=true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareAction =true;

    /**
     * Remembers which sound to set, 1 ringtone, 2 notification, 3 alarm, and for which row, across
     * a permission dialog, the system settings screen or a runtime permission request. -1 in
     * either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * autoPlayTrack holds the row from the launch intent's "AutoPlayTrack" extra, -1 for none. It
     * is consumed by whichever of audioConnection or refreshAdapter sees both a playlist and a
     * service first.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Flipped on every timeBlinker tick, so the current time label alternates between visible and
     * invisible while paused.
     */
    private boolean timeBlinkVisible=false;

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread; the loader callbacks post through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Overridden with an empty body, so no superclass handling runs when the user leaves the
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int lastRotation = -1;

    /**
     * OK and Cancel share clickListener, which must tell them apart by its which argument;
     * cancelListener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
        .show();
    }

    /**
     * First step for sounds when WRITE_SETTINGS is missing. The pending request is stored before
     * the dialog opens, OK sends the user to the system settings screen with request code 50, and
     * onActivityResult resumes from there; Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {

        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                // Only the positive button falls out of the switch to launch settings; every other
                // button clears the pending request and returns.
                switch(which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                }

                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI scopes the settings screen to this app's own write-settings
                // toggle.
                intent.setData(Uri.parse("package:com.mivorio.dev546104.app1025535"));
                // Request code 50 is the value onActivityResult matches to resume the sound
                // request.
                startActivityForResult(intent, 50);

            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }

        });

    }

    /**
     * From API 23 writing system settings needs the special grant checked here; on older releases
     * it is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Starts from true and only PHONE_TYPE_NONE yields false. Unknown phone types fall into the
     * default case with GSM, and a missing TelephonyManager also counts as telephony.
     */
    private boolean hasTelephony() {

        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if(tm != null) {

            switch (tm.getPhoneType()) {
                default:
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_SIP:
                    hasTelephony = true;
                    break;

                // No phone means it's a WiFi-only device
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasTelephony = false;
                    break;
            }

        }

        return hasTelephony;
    }

    /**
     * Second step for sounds, reached once WRITE_SETTINGS is granted. Without storage write
     * permission it either explains first or asks directly, using requestType as the request code
     * so onRequestPermissionsResult knows which sound to set. With permission it sets the sound at
     * once and clears the pending request.
     */
    private void startSetSoundWithPermission(int requestType, int trackIndex) {

        boolean allowed = true;

        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            allowed = false;
        }

        if(!allowed) {
            // When the system advises a rationale, the user sees the explanation dialog first and
            // the permission request is made only from its OK button.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestType at click time instead of the
                                // requestType parameter; both hold the same value because it was
                                // stored on entry.
                                ActivityCompat.requestPermissions(Audio586737.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                        }

                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRequestType = -1;
                        pendingTrackIndex = -1;

                    }

                });

                return; // waiting on dialog
            }
            else {
                // Request code equals requestType, e.g. a notification sound request asks with
                // code 2 and comes back as case 2 in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                return; // waiting on permission
            }
        }

        // request types 1, 2, 3 map to the ringtone, notification and alarm types
        switch(requestType) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Only the direct path clears here; the permission paths leave the pending values for
        // onRequestPermissionsResult, which clears them itself.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reads the track from pendingTrackIndex stored earlier, since the result carries only the
     * request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch(requestCode) {

            // Request codes 1, 2 and 3 are the request types passed to requestPermissions. They
            // map to the ringtone, notification and alarm types, exactly as in startSetSoundWithPermission.
            // Permission is granted only when the first result is PERMISSION_GRANTED; an empty
            // result array counts as denied.
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, and also after codes handed to the
        // superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the state of the track info dialogs and the menu and title flags so onCreate can
     * rebuild them; a track whose info is still loading is saved whole and its load restarts after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Stored under the key onCreate reads back into lastBadHtml.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate falls back to 0.
        if(showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if(scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Only delegates; every field saved in onSaveInstanceState is read back in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Contents of the track info dialog. They are filled by showTrackInfo or the tag listener,
     * survive recreation through saved state, and drive the sections shown in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Set just before DIALOG_TRACK_INFO is shown and cleared by its OK and cancel handlers, so a
     * recreated screen knows whether to show it again.
     */
    boolean showingTrackInfo;

    /**
     * Non-null while a track's info is wanted or being loaded; onPrepareDialog for the loading
     * dialog reads it, and the loader callbacks clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader, kept so it can be cancelled when the loading dialog is cancelled or
     * the activity is destroyed.
     */
    InfoLoader trackInfoTask;
    /**
     * Declared volatile, so a write from any thread is visible to the UI thread's read in
     * isNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * A null URL gives false; any other URL gives true unless it equals lastBadHtml. Example: with
     * lastBadHtml null, "x" gives true; with lastBadHtml "x", "x" gives false and the stream's
     * info fetch is skipped.
     */
    private boolean isNewBadHtml(String html) {

        if(html == null) {
            return false;
        }

        return !html.equals(lastBadHtml);
    }

    /**
     * Inflated anew whenever DIALOG_TRACK_INFO is created, then filled by onPrepareDialog before
     * each showing.
     */
    private View trackInfoView;

    /**
     * Managed dialogs are created once per id and reused until removeDialog drops them; the
     * loading dialog is always removed after use, so each info request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id){
            case DIALOG_LOADING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running loader and forgets its item, so a
                // late result cannot open the info dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if(trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }

                    }

                });

                return dialog;
            }

            case DIALOG_TRACK_INFO:
            {
                int resId = R.layout.audio_track_info;

                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent, because the AlertDialog becomes its container through
                // setView.
                trackInfoView = inflater.inflate(resId, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops onCreate from reopening the dialog after
                        // recreation.
                        showingTrackInfo=false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo=false;
                    }

                });

                return builder.create();
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs before every showing. For the info dialog it copies the track fields into the view; for
     * the loading dialog it picks and starts the loader that will later replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);


        switch (id){
            case DIALOG_TRACK_INFO:
            {
                // The dialog is filled only while showingTrackInfo is set, so a stale dialog being
                // shown again keeps whatever it last held.
                if(showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        // A null or empty title falls back to the track_has_no_title string, so
                        // the title row is never blank.
                        titleText.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : Audio586737.this.getString(R.string.track_has_no_title));
                    }

                    // Each optional field has a heading, a divider and a text view, shown or
                    // hidden together. Example: trackArtist "" hides all three artist views, while
                    // "Band" shows them with that text.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if((trackArtist != null) && (trackArtist.length() > 0)) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }

                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if((trackYear != null) && (trackYear.length() > 0)) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if((trackDescription != null) && (trackDescription.length() > 0)) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description is laid
                            // out; otherwise scrollTo could be clamped against the old content
                            // height.
                            final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                            if(scroller != null) {
                                scroller.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_LOADING_TRACK_INFO:
            {
                // Copied into a final local so the callbacks below keep this item even after the
                // field is cleared.
                final AudioItem currentItem = trackInfoItem;
                if(currentItem != null) {

                    // Live streams get station data from StreamInfoTask, unless their URL matches
                    // lastBadHtml, in which case they show an empty record straight away.
                    if(currentItem.trackType.isLiveStream()) {

                        if(isNewBadHtml(currentItem.url)) {

                            trackInfoItem = currentItem;

                            StreamInfoTask.TrackLoadListener callback = new StreamInfoTask.TrackLoadListener() {

                                @Override
                                public void onLoaded(ShoutcastInfo shoutcastInfo) {

                                    showTrackInfo(currentItem, shoutcastInfo);
                                }

                                @Override
                                public void onLoadError(String url, int reason) {

                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    if(handler != null) {
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {

                                                removeDialog(DIALOG_LOADING_TRACK_INFO);

                                                showToast(String.format(getString(R.string.error_getting_track_info), currentItem.title));
                                            }

                                        });
                                    }

                                }

                            };

                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(currentItem.url);
                        }
                        else {
                            // With the empty record, showTrackInfo takes its no-station branch and
                            // shows only the item's title and description.
                            ShoutcastInfo shoutcastInfo = ShoutcastInfo.empty();
                            showTrackInfo(currentItem, shoutcastInfo);
                        }

                    }
                    else {

                        trackInfoItem = currentItem;

                        // The tags come to the track info dialog through Audio586737TrackInfoListener.
                        TrackInfoListener callback = new Audio586737TrackInfoListener(this, currentItem);

                        // Bundled assets are opened as file descriptors for AssetInfoLoader; any
                        // other URL is passed as a string to FileInfoTask.
                        if(currentItem.isAsset()) {

                            AssetInfoLoader task = new AssetInfoLoader(callback);
                            trackInfoTask = task;

                            try {
                                String url = currentItem.url;
                                // A recreated screen may not have its list back yet; its tracks lie in its own folder.
                                String audioFolder = (currentPlaylist != null) ? currentPlaylist.folder : "Audio586737/playlist_1025535_546104_586737";
                                // Example: folder "F" and url "a.mp3" give "F/a.mp3"; a null or
                                // empty folder uses the url alone.
                                String assetPath = ((audioFolder != null) && !"".equals(audioFolder)) ? (audioFolder + "/" + url) : url;
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which sends control to the failure branch below.
                                task.execute(getAssets().openFd(assetPath));

                            }
                            catch(IOException ex) {

                                // Mirrors the stream failure path: clear the loader state, then
                                // dismiss the spinner and show the error on the UI thread.
                                ex.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if(handler != null) {

                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            removeDialog(DIALOG_LOADING_TRACK_INFO);

                                            showToast(String.format(getString(R.string.error_getting_track_info), currentItem.title));
                                        }

                                    });
                                }
                            }

                        }
                        else {

                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;

                            String url = currentItem.url;
                            task.execute(url);

                        }

                    }

                }
                else {

                    // No item to load, for instance after the loading dialog is reshown with
                    // nothing pending; the dismissal is posted so it runs after the current
                    // showDialog call returns.
                    if(handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                removeDialog(DIALOG_LOADING_TRACK_INFO);

                                showToast(getString(R.string.internal_error));
                            }

                        });
                    }
                }
                break;
            }

        }

    }

    /**
     * Clears the loader state and then, on the UI thread, dismisses the spinner, rebuilds every
     * info field from the item and the station record, and shows DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {

        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    String shoutcast = "";
                    // Station data is used only when the record is non-null and is not the same
                    // object that ShoutcastInfo.empty() returns.
                    if((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {

                        String delimiter = System.getProperty("line.separator");

                        // Title
                        trackTitle = (shoutcastInfo.getSongTitle().length() > 0) ? (item.title + delimiter + delimiter + shoutcastInfo.getSongTitle()) : item.title;

                        // Shoutcast metadata
                        StringBuilder sb = new StringBuilder();

                        // A non-zero status selects the online string and zero the offline one;
                        // the lines after it add listener counts, the peak, the maximum and the
                        // bitrate, each on its own line.
                        int statusResId = (shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        sb.append(getString(statusResId));
                        sb.append(delimiter);

                        sb.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
                        sb.append(delimiter);

                        sb.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
                        sb.append(delimiter);

                        sb.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
                        sb.append(delimiter);

                        sb.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                        shoutcast = sb.toString();
                    }
                    else {
                        trackTitle = item.title;
                    }

                    trackShoutcast = shoutcast;
                    // Streams carry no tags, so artist, album and year are blanked and
                    // onPrepareDialog hides their sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = item.description;

                    // A freshly loaded dialog starts scrolled to the top; only a recreated one
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }


            });
        }
    }

    /**
     * Returning from the settings screen opened with code 50. The outcome is judged by
     * canWriteSettings rather than resultCode; with the grant and a pending request, the flow
     * continues to the storage permission step, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    startSetSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Syncs the player bar with the service. Without a seek bar it does nothing; without a
     * service, or while the service plays another playlist, it shows the idle state; otherwise it
     * copies position, duration and title from the service and keeps polling while playing.
     */
    private void updatePlayerUi() {

        // Register seek bar notifications
        seekBar = findViewById(R.id.seekbar);
        if(seekBar == null) {
            return; // we're in between layouts
        }

        // Idle state: disabled seek bar at 0, play button shown, both times "0:00", title set to
        // no_track and blinking stopped.
        if((audioService == null) || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTimeBlink();

            // Tell adapter data set has changed, so we can update icons, etc
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        if(audioService.isPrepared()) {

            // Max and progress both come from the service in the same units that TimeFormat.format
            // turns into "m:ss" text.
            seekBar.setMax(audioService.getDuration());

            // The service's now-playing text is used only when no title view is cached or the bar
            // shows nothing or no_track, so a title set by a broadcast is not overwritten.
            // playTrack clears trackTitleView precisely to force this refresh.
            if((trackTitleView == null)
                || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {

                setTrackTitle(audioService.getNowPlayingText());

            }

            // -1 means the service has no position yet, shown as 0 and "0:00".
            int pos = audioService.getPosition();
            if(pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormat.format(pos));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            String totalTime = (duration != -1) ? TimeFormat.format(duration) : "0:00";
            setTotalTime(totalTime);

            if(audioService.isPlaying()) {
                // Starts the one-second polling loop; progressRunnable reposts itself for as long
                // as the service reports playing.
                seekBar.postDelayed(progressRunnable, 1000);
            }

        }
        else {
            seekBar.setProgress(0);
        }

        // Seeking is driven only by user drags. The service seeks only while it plays this
        // playlist, but the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(fromUser && (audioService != null))
                {
                    if(isPlayingThisPlaylist())
                    {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormat.format(progress));
                }
            }

        });

        // Update play buttons
        updatePlayButtons(audioService.isPlaying());

    }

    /**
     * Reports "playing" only when the service plays this playlist. When both buttons exist,
     * exactly one is visible: pause while playing, play otherwise. The views are looked up on
     * first use and cached.
     */
    private void updatePlayButtons(boolean isPlaying) {

        isPlaying = isPlaying && isPlayingThisPlaylist();

        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it;
     * null or empty messages are dropped.
     */
    private void showToast(final String message) {

        if((message == null) || (message.length() == 0)) {
            return;
        }

        if(toast == null) {
            toast = android.widget.Toast.makeText(Audio586737.this, "", android.widget.Toast.LENGTH_SHORT);
        }

        if(toast != null) {
            toast.setText(message);
            toast.show();
        }

    }

    private android.widget.Toast toast = null;

    /**
     * SEQUENTIAL, and any mode not listed, resets the shuffle icon with the normal tint; SHUFFLE
     * only switches the tint to the selected color.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {

        ImageButton imgView = findViewById(R.id.indicator_shuffle);

        if(imgView != null) {

            switch(mode) {
                default:
                case SEQUENTIAL:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imgView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }

    }

    /**
     * Applies the mode to the shown list and to the service's list. The service's list is shuffled
     * only when there is no shown list or its tracks differ from the shown list's. The mode is
     * then persisted under KEY_PLAYLIST_MODE and any non-empty message is toasted.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {

        if(currentPlaylist != null) {

            currentPlaylist.playlistMode = mode;
            if(mode == Playlist.PlaylistMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }

        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(audioPlaylist != null) {

            audioPlaylist.playlistMode = mode;
            if(mode == Playlist.PlaylistMode.SHUFFLE) {
                if(currentPlaylist == null) {
                    audioPlaylist.shuffle();
                }
                else if(!audioPlaylist.hasSameTracks(currentPlaylist)) {
                    audioPlaylist.shuffle();
                }
            }

        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if(prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {

                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the new mode is on disk before the next
                // getShuffleMode read.
                editor.commit();

            }

        }

        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Keys in the getPrefs file; their values are enum constant names read back with valueOf.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Puts the progress layout into the refresh item when it exists; otherwise it records the
     * request for onCreateOptionsMenu, since the menu may not be built yet.
     */
    private void updateRefreshAction() {

        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        }
        else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Restores the plain refresh icon and cancels any deferred spinner request.
     */
    private void hideRefreshAction() {

        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Starts the manager's EXPAND action with an empty expander carrying the fixed asset folder,
     * the stored modes and this class's name as playlist id, together with the resource arrays of
     * the track list. The expanded list comes back as PLAYLIST_EXPANDED, and the refresh spinner
     * runs in the meantime.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio586737_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio586737/playlist_1025535_546104_586737";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        // The expander is handed over through the manager's static shared slot rather than the
        // intent, before the service is started.
        Audio586737_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586737_track_files);
        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586737_track_titles);
        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586737_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio586737_track_types);
        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME", "Audio586737_playlist.json");
        // Asks the manager to save the expanded list under the same file name that loadPlaylist
        // and savePlaylist use.
        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON list within maxAgeMillis. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver expand
     * afresh.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.action.LOAD",
                null,
                this,
                Audio586737_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME", "Audio586737_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One private preferences file holds both the repeat and shuffle modes; it is distinct from
     * the activity's default preferences used by savePlaylistState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app1025535.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF. The playlist, service and OFF fallbacks are reached only
     * when getPrefs returns null, and a stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            String name = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if(repeatMode == null) {

            if(currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }

        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and the shown list, updates the indicator and persists the
     * mode, so the next getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {

                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }

        }

        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }

    }

    /**
     * OFF uses the plain repeat icon with the normal tint; ONE_TRACK uses the repeat-one icon and
     * the selected tint. ALL_TRACKS uses the plain icon and ends with the selected tint, since the
     * second setColorFilter call replaces the first.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView imgView = findViewById(R.id.indicator_repeat);

        if(imgView != null) {

            switch(mode) {

                default:
                case OFF: {
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imgView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                }
                break;

            }

        }

    }

    /**
     * Like setTotalTime and setTrackTitle, it looks its view up lazily and caches it, so onStop
     * must clear these caches when the layout can change.
     */
    private void setCurrentTime(String time) {

        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {

        if(totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text is remembered even when no title
     * view exists.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-stream track and,
     * for ringtones only, telephony, with a long toast for each failure. It then hands the item,
     * the playlist folder and the sound type to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {

        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            AudioItem item = null;

            if(currentPlaylist != null) {

                if(currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                }

                if(item != null) {

                    if(item.trackType.isLiveStream()) {

                        // getRingtoneTypeName accepts only the three sound types, which all
                        // callers pass.
                        Toast.makeText(Audio586737.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                        Toast.makeText(Audio586737.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio586737.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev546104.app1025535.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev546104.app1025535.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev546104.app1025535.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);

                }
                else {
                    Toast.makeText(Audio586737.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            }
            else {
                Toast.makeText(Audio586737.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else {
            Toast.makeText(Audio586737.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws IllegalArgumentException,
     * so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int resId;

        switch(ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Each entry's group id picks the action and its item id carries the row, e.g. long-pressing
     * row 3 adds "track info" as group 6, id 3. onContextItemSelected reads both back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if((currentPlaylist != null) && currentPlaylist.isValidIndex(position))
        {
            AudioItem item = currentPlaylist.getItem(position);

            if(item != null) {

                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, matching the check
            // setAsSound makes later.
            if(showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The offline cache's actions, for tracks that can be cached, by their cache state.
            PlaylistAdapter.addCacheActions(menu, position, item, audioCacheService);

        }
    }

    /**
     * The row index comes from getItemId, so -1 marks an item this class did not add. Every
     * handled group returns true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        int position = item.getItemId();
        if(position == -1) {
            // not ours
            return super.onContextItemSelected(item);
        }

        Intent intent;

        switch(item.getGroupId()) {

            // Groups 1 to 3 share one chain: WRITE_SETTINGS first, through the settings screen
            // when missing, then storage permission in startSetSoundWithPermission.
            case 1: // ringtone
                if(showRingtoneMenu) {

                    if(canWriteSettings()) {
                        startSetSoundWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }

                }
                break;

            case 2: // notification sound
                if(showNotificationMenu) {

                    if(canWriteSettings()) {
                        startSetSoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }

                }
                break;

            case 3: // alarm sound
                if(showAlarmMenu) {

                    if(canWriteSettings()) {
                        startSetSoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }

                }
                break;

            case 4: //share
                if(showShareMenu) {

                    if(currentPlaylist != null) {

                        AudioItem currentItem = currentPlaylist.getItem(position);
                        if(currentItem != null) {

                            String text = buildTrackText(currentItem);
                            // An empty text, e.g. an item with neither title nor URL, falls back
                            // to "listening to" plus the app name.
                            if(text.length() == 0) {

                                String name = AppInfo.getName(this, appNameResId);
                                text = getString(R.string.listening_to, name);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            intent = null;
                            Toast.makeText(Audio586737.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    }
                    else {
                        Toast.makeText(Audio586737.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }

                    if(intent != null) {

                        startActivity(intent);
                    }

                }

                break;

            case 6: // track info
            {
                if(currentPlaylist != null) {

                    AudioItem currentItem = currentPlaylist.getItem(position);
                    if(currentItem != null) {

                        currentItem.trackType.isLiveStream();

                        // The loading dialog's onPrepareDialog reads this field to decide which
                        // loader to start.
                        this.trackInfoItem = currentItem;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }

                }
            }
            break;

            // Download and then play. A PLAY intent for AudioService naming this row, playlist and
            // manager prefix is wrapped as a PendingIntent and given to the cache service for
            // autoplay, through the bound service or, when not bound, through a DOWNLOAD start
            // intent.
            case 11: //download
                if(currentPlaylist != null) {

                    AudioItem currentItem = currentPlaylist.getItem(position);
                    if((currentItem != null) && currentItem.isCacheable() && !currentItem.trackType.isLiveStream()) {

                        // Fresh request codes keep this PendingIntent, and the playlist load one
                        // below, from matching and being reused in place of earlier ones built
                        // from equal intents.
                        int pendingIntentCode = RequestCodes.next();

                        Playlist playlist = currentPlaylist;
                        String title = currentItem.title;

                        intent = new Intent("com.mivorio.dev546104.app1025535.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev546104.app1025535.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYLIST_MANAGER_PREFIX", Audio586737_PlaylistManager.getPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev546104.app1025535.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent that can reload this
                        // screen's saved playlist file through the manager.
                        Intent loadIntent = Audio586737_PlaylistManager.createLoadIntent(this, "Audio586737_playlist.json");
                        intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent notificationIntent = PendingIntent.getService(this, pendingIntentCode, intent, 0);
                        if (notificationIntent != null) {

                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.url, false, true, notificationIntent);
                            } else {

                                intent = new Intent("com.mivorio.dev546104.app1025535.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", currentItem.url);
                                intent.putExtra("com.mivorio.dev546104.app1025535.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev546104.app1025535.extra.AUTOPLAY_INTENT", notificationIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            // Without a PendingIntent nothing is downloaded; the item is still
                            // reported as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                    }

                }
                break;


            // Queues the download with no autoplay, through the bound service or a DOWNLOAD start
            // intent with AUTOPLAY false.
            case 12: //queue download
                if(currentPlaylist != null) {

                    AudioItem currentItem = currentPlaylist.getItem(position);
                    if((currentItem != null) && currentItem.isCacheable() && !currentItem.trackType.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.download(currentItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev546104.app1025535.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", currentItem.url);
                            intent.putExtra("com.mivorio.dev546104.app1025535.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            // Cancelling works only through the bound cache service; without it the item is still
            // reported as handled.
            case 13: // cancel download
                if((currentPlaylist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if(audioItem != null) {

                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            case 14:
            case 15: // play
            {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Pause and stop act only on the row the service is playing in this playlist; for any
            // other row nothing happens but the item is still reported as handled.
            case 16: // pause
            {
                boolean playingThis = (audioService != null)
                    && (currentPlaylist != null)
                    && (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
                ;

                if(playingThis) {
                    audioService.trackIndex = 0;
                    audioService.setPlayAfterLoad(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;

            case 17: // stop
            {
                boolean playingThis = (audioService != null)
                    && (currentPlaylist != null)
                    && (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
                    ;

                if(playingThis) {
                    audioService.trackIndex = 0;
                    audioService.setPlayAfterLoad(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;

            // Resets the row's saved resume position to 0. If the row is the one playing, it also
            // seeks the service to 0; without a cache service that seek alone counts as a change.
            case 18: // priority
            {
                if((audioService != null) && (currentPlaylist != null)) {

                    boolean playingThis = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);

                    boolean changed = false;
                    if(playingThis) {
                        audioService.trackIndex = 0;
                        audioService.setPlayAfterLoad(false);
                        audioService.seekTo(0);

                        if(audioCacheService != null) {
                            audioCacheService.setResumePosition(currentPlaylist.getUri(position), 0);
                        }

                        changed = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setResumePosition(currentPlaylist.getUri(position), 0);
                        changed = true;
                    }

                    if(changed) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {

                            adapter.notifyDataSetChanged();
                            return true;
                        }

                    }
                }

            }
            break;

            // Deletes the cached copy through the bound service, or with a DELETE start intent
            // when not bound.
            case 19: // delete cache
                if(currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if(audioItem != null) {
                        if(audioCacheService != null) {

                            audioCacheService.delete(audioItem.url);
                            return true;
                        }
                        else {

                            intent = new Intent("com.mivorio.dev546104.app1025535.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", audioItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            default: // can't handle it
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The order matters: controls are inflated and wired before saved state is restored, because
     * restoring the title writes into the track title view; the playlist source is chosen only
     * after the saved flags are read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio586737_activity_title);

        // setup controls
        ViewStub viewStub = findViewById(R.id.music_controls);
        // The controls layout is inflated in place of the stub; setInflatedId(-1) is View.NO_ID,
        // so the inflated root keeps the id from its own layout.
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);

            View inflated = viewStub.inflate();
            if(inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imgButton = findViewById(R.id.prev);
        if(imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        imgButton = findViewById(R.id.next);
        if(imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        imgButton = findViewById(R.id.indicator_shuffle);
        if(imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        imgButton = findViewById(R.id.indicator_repeat);
        if(imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        // Setup list
        recyclerView = findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself, which lets it skip relayout of
        // its own bounds.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1)
        {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean startLoading = false;

        // Restores what onSaveInstanceState wrote. startLoading becomes true when the info dialog
        // was showing or a track's info was still loading.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startLoading = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {

                startLoading = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if(intent != null) {

            // Only the row number is kept; refreshAdapter or audioConnection plays it once both a
            // playlist and a service are present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);

        }

        this.autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file and a plain
        // list is built straight from the resource arrays and shown at once. When the manager is
        // busy, its result arrives by broadcast after onStart registers the receiver.
        if(!Audio586737_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio586737_track_types, R.array.Audio586737_track_files);

            if(playlistIsExpandable) { // We can expand the playlist

                needRefreshAction = true;

                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; when track info is involved, 0 is
                // passed, as the trailing comment explains.
                long maxAge = showingTrackInfo || startLoading ? 0 : 1000 * 60 * 60 * 24; // if loading track info, or track info showing, don't need to check age, just load local playlist
                loadPlaylist(maxAge);
            }
            else { // playlist is not expandable

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio586737/playlist_1025535_546104_586737";
                builder = builder.withResources(this, R.array.Audio586737_track_files, R.array.Audio586737_track_titles, R.array.Audio586737_track_descriptions, R.array.Audio586737_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();

                currentPlaylist = builder.build();

                refreshAdapter();
            }

        }
        else { // playlist is loading or expanding

            // A fresh start decides expandability here; a recreated screen keeps the flags
            // restored from saved state.
            if(savedInstanceState == null) {

                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio586737_track_types, R.array.Audio586737_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if(Audio586737_PlaylistManager.isExpanding(this)) {

                updateRefreshAction();
            }

        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);

        // Get initial display orientation
        Display deviceDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(deviceDisplay != null) {
            lastRotation = deviceDisplay.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /* Register for broadcast intents */
    @Override
    protected void onStart() {

        // Binds AudioService with a START action unless a bind is done or pending, binds the cache
        // service, registers each receiver once, then syncs the player bar. The bar may still show
        // idle here, since the bind completes later in audioConnection.
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if(!audioBound && !audioBinding) {

            audioBinding = true;

            Intent intent = new Intent("com.mivorio.dev546104.app1025535.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app1025535.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app1025535.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app1025535.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app1025535.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app1025535.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {

                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app1025535.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app1025535.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {

                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {

                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * On connect it takes the service from the binder's reference, opens the shared cache file and
     * this screen's own cache file, then starts a CacheSyncTask to reconcile the list with the
     * cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName in, IBinder service) {

            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.reference.get();
            cacheBound = true;

            audioCacheService.openSharedCache("audio_cache.dat");
            audioCacheService.openCache("Audio586737_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio586737.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            cacheLoader = null;
        }

    };

    /**
     * Stopping a blink can leave the label hidden, so it is made visible again explicitly.
     */
    private void stopTimeBlink() {

        if((timeBlinker != null) && (currentTimeView != null)) {

            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current time label; started while paused and stopped when playback
     * resumes, stops or prepares.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {

            if(currentTimeView != null) {

                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * True only when both sides exist and isSameAs reports the service's playlist as the shown
     * one; broadcasts and controls use it to ignore another screen's playback.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (currentPlaylist != null) && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /* True if the cache service reports an existing file for the given cache path */
    private boolean hasCacheFile(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /* Update SeekBar */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            if(audioService != null) {

                if(seekBar != null) {

                    int pos = audioService.getPosition();
                    if(pos != -1) {

                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else {

                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {

                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                }
            }

        }

    };

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the row current in the shown list, gives the service that list and sends PLAY with the
     * row index. If the service is not bound, the same intent is used to bind, and the player bar
     * updates on connect instead of here.
     */
    private void playTrack(int position)
    {
        if(currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter; when the adapter has no item at that row, nothing is
        // played.
        AudioItem currentItem = (adapter != null) ? adapter.getItem(position) : null;
        if(currentItem != null) {
            if(audioService != null) {

                audioService.setPlaylist(currentPlaylist);
                audioService.trackIndex = 0;
                audioService.setPlayAfterLoad(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

                intent.putExtra("com.mivorio.dev546104.app1025535.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes updatePlayerUi take the title from the
                // service's now-playing text.
                this.trackTitleView = null; // next broadcast update will set the title

                if(!audioBound) {

                    audioBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }

            }
        }

    }

    /* Moves the current track of the given playlist to the track the service is playing, then hands it to the service */
    private void syncServicePlaylist(Playlist playlist) {

        // Adopting a list whose tracks the service is already playing keeps the playing track
        // current: it is found by item, then by URL, and set as the current row. The playback
        // state is copied over, and only then is the list handed to the service. A service playing
        // a different list keeps its own list.
        if((audioService != null) && (playlist != null)) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {

                Playlist.prepare();

                // When the service already holds the shown list object, its current row is already
                // right and the search is skipped.
                if(servicePlaylist != currentPlaylist) {

                    if(!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem serviceItem = audioService.getCurrentItem();
                        if(serviceItem != null) {

                            index = playlist.indexOf(serviceItem);
                            if(index == -1) {
                                index = playlist.indexOf(serviceItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if(playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * After binding, the bar is synced and a paused track blinks. An empty service receives the
     * shown list; a service already playing the same list has its object adopted. A pending
     * autoplay then runs, and both indicators are refreshed from the stored modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName in, IBinder service) {

            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.reference.get();
            audioBound = true;

            updatePlayerUi();

            boolean sameList = (Audio586737.this.audioService != null) && Audio586737.this.isPlayingThisPlaylist();

            if(sameList
                && (audioService.getState() == AudioService.PlaybackState.Paused)
                ) {

                if(timeBlinker!=null) {
                    timeBlinker.start();
                }

            }

            if((currentPlaylist != null) && (audioService != null)) {

                Playlist audioPlaylist = audioService.getPlaylist();

                if((audioPlaylist == null) || (audioPlaylist.size() == 0)) {

                    audioService.setPlaylist(currentPlaylist);
                    audioService.trackIndex = 0;
                    audioService.setPlayAfterLoad(false);
                }
                else if(currentPlaylist.isSameAs(audioPlaylist)) { // make sure playlists are set up correctly

                    // Sharing the service's own object lets track changes made by the service show
                    // up directly in the list rows.
                    currentPlaylist = audioPlaylist;
                    audioService.trackIndex = 0;
                    audioService.setPlayAfterLoad(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }

                }

                // An explicit row from the launch intent takes precedence over autoPlayPending,
                // which plays row 0.
                if(autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {

                    playTrack(0);

                    autoPlayPending = false;
                }

            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            audioBound = false;
        }
    };

    /* Registered broadcast receiver */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(!isPlayingThisPlaylist())
            {
                return;
            }

            if("com.mivorio.dev546104.app1025535.broadcast.STATE_CHANGED".equals(action)) {

                String audioState = intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app1025535.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(audioState)) {

                    // Preparing counts as playing for the buttons, so pause shows right away, and
                    // the seek bar and time restart from zero.
                    case Preparing: {

                        if(Audio586737.this.audioService != null) {

                            setTrackTitle(Audio586737.this.audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTimeBlink();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                    }
                    break;

                    case Stopped: {

                        if(seekBar == null) {

                            seekBar = findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {

                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        stopTimeBlink();

                        // The title is blanked unless the bar already shows no_track, so a stopped
                        // player shows an empty bar.
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");
                        }

                    }
                    break;

                    case Paused: {

                        // Paused shows the play button and starts blinking the current time.
                        updatePlayButtons(false);

                        if(timeBlinker != null) {

                            timeBlinker.start();
                        }
                    }
                    break;

                    case Playing: {

                        // Playing runs the full refresh, which also restarts the one-second
                        // polling.
                        updatePlayerUi();

                        updatePlayButtons(true);
                        stopTimeBlink();
                    }
                    break;

                    default:
                        break;

                }

                // Rows reflect playback state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {

                    adapter.notifyDataSetChanged();
                }

            }
            else if("com.mivorio.dev546104.app1025535.broadcast.POSITION_CHANGED".equals(action)) {

                if(seekBar != null) {

                    // The SEEK_POSITION extra defaults to 0 when absent.
                    int pos = intent.getIntExtra("com.mivorio.dev546104.app1025535.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }

            }
            else if("com.mivorio.dev546104.app1025535.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String audioTitle = intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped with some other title showing, the
                // bar is blanked instead, matching the Stopped handling above.
                if((audioTitle == null) || (audioTitle.length() == 0)) {

                    audioTitle = getString(R.string.no_track);
                }
                else if(audioService != null) {
                    if((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {

                        audioTitle = "";
                    }
                }

                setTrackTitle(audioTitle);
            }
            else if("com.mivorio.dev546104.app1025535.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if("com.mivorio.dev546104.app1025535.broadcast.ERROR".equals(action)) {

                // Error messages replace the title, so they also become statusText and are saved
                // with the instance state.
                String audioError = intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.ERROR_MESSAGE");
                if(audioError != null) {

                    setTrackTitle(audioError);
                }
            }

        }
    }

    /**
     * Click Listener
     *
     * <pre>
     * Elements:
     *
     *    1. Play
     *    2. Pause
     *    3. Stop
     *    4. Previous
     *    5. Next
     *    6. Shuffle
     *    7. Repeat
     * </pre>
     */
    @Override
    public void onClick(View v)
    {
        // Play hands the shown list to the service and plays its current row, or row 0 when there
        // is no list. Previous and next go through the service only while it plays this list;
        // otherwise they only move the list's selection.
        if(v == null) {
            return;
        }

        Intent intent;
        int id = v.getId();

        if(id == R.id.play) // Play
        {
            if(audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.trackIndex = 0;

                intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

                // The PLAYER_TYPE extra 0 matches the value sent when binding in onStart.
                int trackIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;

                intent.putExtra("com.mivorio.dev546104.app1025535.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        }
        else if(id == R.id.pause) // Pause
        {
            if(audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());

                startService(intent);
            }

        }
        else if(id == R.id.stop) // Stop
        {
            if(audioService != null)
            {
                intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());

                startService(intent);
            }

        }
        else if(id == R.id.prev) //  Previous
        {
            if(isPlayingThisPlaylist()) {

                intent = new Intent(audioService.getPrevAction(),
                    null,
                    this,
                    audioService.getClass());

                startService(intent);
            }
            else if(currentPlaylist != null) {

                // Without playback on this list, previous only moves the selection and redraws the
                // rows; nothing starts playing.
                currentPlaylist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else {
                Toast.makeText(Audio586737.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else if(id == R.id.next) // Next
        {
            if(isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());

                startService(intent);
            }
            else if(currentPlaylist != null) {

                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else {
                Toast.makeText(Audio586737.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else if(id == R.id.indicator_shuffle) // Shuffle
        {
            // Toggles between SEQUENTIAL and SHUFFLE from the stored mode and toasts the result.
            Playlist.PlaylistMode mode = getShuffleMode();

            if(mode == Playlist.PlaylistMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) // Repeat
        {
            // Cycles the stored mode OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting each change.
            Playlist.RepeatMode mode = getRepeatMode();

            switch(mode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;
            }
        }

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The stored name defaults to SEQUENTIAL. The other fallbacks run only when getPrefs returns
     * null, and an unknown stored name makes valueOf throw.
     */
    private Playlist.PlaylistMode getShuffleMode() {

        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            String name = prefs.getString(KEY_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(name);
        }

        if(playlistMode == null) {

            if(currentPlaylist != null) {
                playlistMode = currentPlaylist.playlistMode;
            }
            else if(audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            }
            else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }

        }

        return playlistMode;
    }

    /**
     * Written to the activity's default preferences, not to getPrefs. It stores the first fully
     * visible row, 0 when none is fully visible, plus the list's playback state and current row;
     * refreshAdapter scrolls back to listIndex.
     */
    private void savePlaylistState() {

        if(layoutManager != null) {

            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {

                    editor.putInt("listIndex", position);

                    if(currentPlaylist != null) {

                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }

            }

        }

    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * saved row. A pending autoplay runs only when the service is stopped, or paused on another
     * list, so a paused track of this list is not restarted. Example: autoPlayTrack 2 while paused
     * on this list plays nothing but still clears the request.
     */
    private void refreshAdapter() {

        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio586737);
            recyclerView.setAdapter(adapter);
        }
        else {

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }

        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if((currentPlaylist != null) && (audioService != null)) {

            if(autoPlayTrack >= 0) {

                boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());

                if((audioService.isStopped()) || ((audioService.isPaused()) && !sameList)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if(autoPlayPending) {

                boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());

                if((audioService.isStopped()) || ((audioService.isPaused()) && !sameList)) {

                    playTrack(0);
                }

            }
            else {
                // With nothing pending there is nothing to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    private void applyThemeColors(int color) {

        // -1 takes the selected color from the toolbar theme's text color, leaving the current
        // value when the theme attribute is missing.
        if(color == -1) {

            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {

                selectedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }

        }
        else {

            selectedColor = color;
        }

        // normalColor defaults to the selected color and becomes the theme's secondary text color
        // when a toolbar theme exists.
        normalColor = selectedColor;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {

            normalColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), selectedColor);
        }

        ImageView img = findViewById(R.id.play);
        if(img != null) {
            img.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.pause);
        if(img != null) {
            img.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = findViewById(R.id.track_title);
        if(txt != null) {
            txt.setTextColor(selectedColor);
        }

        txt = findViewById(R.id.time_current);
        if(txt != null) {
            txt.setTextColor(selectedColor);
        }

        img = findViewById(R.id.prev);
        if(img != null) {
            img.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.next);
        if(img != null) {
            img.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the normal tint; their update methods switch to the
        // selected tint when a mode is on.
        img = findViewById(R.id.indicator_shuffle);
        if(img != null) {
            img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.indicator_repeat);
        if(img != null) {
            img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        txt = findViewById(R.id.time_total);
        if(txt != null) {
            txt.setTextColor(selectedColor);
        }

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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Reports a reachable parent only when themeChecker matches the "material" theme.
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The superclass resolves the up button's parent from this string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // action bar home button
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio586737_activity_title);
    }

    @Override
    protected void onPause() {

        // The list position and playback state are saved on every pause, so refreshAdapter can
        // restore the scroll row later.
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists the manager's saved status decides what happens: EXPANDED expands
        // again, and SAVED reloads the file if it is under a day old (86,400,000 ms).
        if(playlistIsExpandable) {

            AdManager.onActivityRestart();

            PlaylistStatus status = Audio586737_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {

                loadPlaylist(1000 * 60 * 60 * 24);
            }

        }

    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    protected void onDestroy() {

        // Cancelling the loader stops a late callback from touching dialogs of a destroyed
        // activity.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable list is saved through the manager unless the manager is already saving or
        // expanding.
        if(playlistIsExpandable) {

            if(!Audio586737_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }

        }

        if(cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(cacheBound) {

            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // A bind still waiting for its connection is undone too.
        if(audioBinding) {

            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        if(audioServiceReceiver != null) {

            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {

            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {

            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drops cached views so that lookups after a restart find the views of the current layout.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Hands the shown list to the manager through the static shared slot, then starts its SAVE
     * action for the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.action.SAVE",
            null,
            this,
            Audio586737_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME", "Audio586737_playlist.json");

        Audio586737_PlaylistManager.setSharedPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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
     * Handles the manager's answers. LOADED and EXPANDED adopt the shared playlist, apply the
     * stored modes, sync the service and redraw. NOT_LOADED starts an expansion, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before currentPlaylist is replaced. Examples: no service gives false; a
                // service with no list gives true; a service list that isSameAs the old shown list
                // gives true; any other list gives false.
                boolean updateService = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist playlist = Audio586737_PlaylistManager.getSharedPlaylist();
                if(playlist != null) {

                    currentPlaylist = playlist;
                    // The loaded list's own modes are replaced by the stored ones, so the user's
                    // latest choice wins over the saved file.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = playlistMode;

                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written back through the manager.
                    savePlaylist();

                    if(updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.trackIndex = 0;
                    }

                    updatePlayerUi();

                    // A track of this list left paused resumes blinking once the loaded list is in
                    // place.
                    if((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {

                        if(timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }

                return;
            }

            if("com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();
                return;
            }

            if("com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same test as for LOADED, made before the expanded list replaces the shown one.
                boolean updateService = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist playlist = Audio586737_PlaylistManager.getSharedPlaylist();
                if(playlist != null) {

                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = playlistMode;

                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner started by expandPlaylist stops once the expanded list has arrived,
                // even if the shared playlist was null.
                hideRefreshAction();
                return;
            }

            // True only for the ERROR action. Its STATUS extra must name a PlaylistStatus
            // constant; only ERROR_EXPANDING changes anything, by hiding the spinner.
            if(!"com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.STATUS");
                if(status != null) {

                    switch(PlaylistStatus.valueOf(status)) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * A primary color of -1 leaves the player bar background unchanged; the body text color always
     * passes to applyThemeColors, where -1 means using the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {

        if(primaryColor != -1) {

            toolbarColor = primaryColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

        }

        applyThemeColors(bodyTextColor);

    }

    /**
     * The share item is pinned to the toolbar with its icon or removed. The refresh item is kept
     * only when needRefreshAction is set, and a spinner requested before the menu existed is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction) {

            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }

        }
        else {

            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {

            refreshItem = menu.findItem(R.id.refresh);

            if(startProgressWhenActionReady) {

                updateRefreshAction();
            }

        }
        else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the stored modes each time the menu opens: shuffle off
     * or on, and repeat off, single or all, with off as the fallback.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {

            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if(shuffleMenu != null) {

                Playlist.PlaylistMode mode = getShuffleMode();

                int itemResId = (mode == Playlist.PlaylistMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem modeMenuItem = shuffleMenu.findItem(itemResId);

                if(modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }

            }

        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {

            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if(repeatMenu != null) {

                Playlist.RepeatMode mode = getRepeatMode();

                int itemResId = R.id.repeat_mode_off;

                switch(mode) {

                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;

                }

                MenuItem modeMenuItem = repeatMenu.findItem(itemResId);
                if(modeMenuItem != null) {

                    modeMenuItem.setChecked(true);
                }

            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = false;

        switch(item.getItemId()) {

            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh: {

                // The scroll row is saved first, so the list returns to it after expansion
                // replaces the adapter's playlist.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
            }
            break;

            // The shuffle cases leave processed false, so the item also reaches the superclass
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            // The repeat entries act only when a playlist is shown; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }

                break;

            case R.id.repeat_mode_single:
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }

                break;

            case R.id.repeat_mode_all:
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }

                break;

            case R.id.share: {

                String msg = "";
                AudioItem currentItem = null;

                // With a prepared service, the message uses the now-playing text, skipping
                // no_track, plus the URL of a remote item. Otherwise it is built from the shown
                // list's current row, and an empty result falls back to the app name.
                if((Audio586737.this.audioService != null) && Audio586737.this.audioService.isPrepared()) {

                    String title = Audio586737.this.audioService.getNowPlayingText();
                    if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && currentItem.isRemote()) {
                        if(msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.url;
                    }

                }
                else if((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    currentItem = currentPlaylist.getCurrentItem();
                    msg = buildTrackText(currentItem);
                }

                if(msg.length() == 0) {

                    String name = AppInfo.getName(Audio586737.this, appNameResId);
                    msg = getString(R.string.listening_to, name);
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(i);
                processed = true;
            }
            break;

            case R.id.stop: {

                if(audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        Audio586737.this,
                        audioService.getClass());

                    startService(intent);
                }

                processed = true;
            }
            break;

            default: {
                break;
            }


        }

        // The superclass is consulted only for items not handled above, and its answer becomes the
        // result.
        if(!processed) {

            if(super.onOptionsItemSelected(item)) {
                processed = true;
            }

        }

        if(processed) {

            return true;
        }

        return false;
    }

    /**
     * Examples: title "Song", artist "Artist", album "Album" and year "1999" give "Song (Artist,
     * Album, 1999)". Title and year alone give "Song (1999)". Without a title, the URL is used on
     * its own. A non-empty result is passed through the listening_to format; an empty one stays
     * empty, so that the caller falls back to the app name.
     */
    private String buildTrackText(AudioItem currentItem) {

        String trackText = "";

        if(currentItem != null) {

            String title = currentItem.title;
            if((title != null) && (title.length() > 0)) {

                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                trackText = title;

                if(hasArtist || hasAlbum || hasYear) {

                    trackText = title + " (";

                    if(hasArtist) {

                        trackText += artist;

                        if(hasAlbum) {
                            trackText += ", " + album;
                        }

                        if(hasYear) {
                            trackText += ", " + year;
                        }

                    }
                    else {

                        if(hasAlbum) {

                            trackText += album;

                            if(hasYear) {
                                trackText += ", " + year;
                            }

                        }
                        else if(hasYear) {
                            trackText += year;
                        }

                    }

                    trackText += ")";
                }

                // Remote items also carry their URL, e.g. title "Song" with no tags gives "Song",
                // a space, then the URL.
                if(currentItem.isRemote()) {

                    if(trackText.length() > 0) {
                        trackText += " ";
                    }

                    trackText += currentItem.url;
                }

            }
            else if((currentItem.url != null) && (currentItem.url.length() > 0)) {
                trackText = currentItem.url;
            }

        }

        if(trackText.length() > 0) {
            trackText = getString(R.string.listening_to, trackText);
        }
        return trackText;
    }

    /**
     * Reconciles the cache records of every row with the files on disk and with what the service
     * is playing, in the background. The activity field must be set before execute; the result
     * says whether anything changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio586737 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = activity.currentPlaylist;
            boolean playlistChanged = false;

            if((playlist != null) && (activity.audioCacheService != null)) {

                boolean cacheProcessEnabled = CachePrefs.isCacheEnabled();
                boolean downloadEnabled = CachePrefs.isDownloadEnabled();

                // With a service, the row it is playing is the visible item when it plays this
                // list; otherwise AudioItem.empty() is used, so no row counts as visible.
                if(activity.audioService != null) {

                    boolean syncing = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem visibleAudioItem = syncing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.currentPlaylist.size();
                    for(int i = 0; (i < playlistSize) && !isCancelled(); i++) {

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if(item != null) {

                            String url = item.url;
                            boolean isVisible = item.isSameAs(visibleAudioItem);

                            if(activity.audioCacheService.contains(url)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if(cacheItem.cached) {

                                    // A record marked cached whose file is missing, or whose
                                    // caching is disabled, is marked not downloaded. Example:
                                    // cached true with no file gives setDownloaded(url, false) and
                                    // a change.
                                    if(!(cacheProcessEnabled && activity.hasCacheFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if(cacheProcessEnabled && activity.hasCacheFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    playlistChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads resume only when downloading is enabled and the
                                // track is cacheable and not a live stream.
                                if(downloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {

                                    if(item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if(((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!syncing || !isVisible)) {

                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The visible row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if(syncing && isVisible) {

                                if(activity.audioService.isPlaying()) {

                                    CacheItem.CacheState newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                                    activity.audioCacheService.setStatus(url, newState);
                                    playlistChanged = true;
                                }
                                else if(activity.audioService.isPaused()) {

                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without a service only file consistency is checked; playback states are left
                    // untouched.
                    int playlistSize = activity.currentPlaylist.size();
                    for(int i = 0; (i < playlistSize) && !isCancelled(); i++) {

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if(item != null) {

                            String url = item.url;
                            if(activity.audioCacheService.contains(url)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if(cacheItem.cached) {

                                    if(cacheProcessEnabled && activity.hasCacheFile(cacheItem.fileName)) {
                                        // A cached record with its file present is already
                                        // consistent, so the row is skipped and no change is
                                        // counted.
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {

                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheProcessEnabled && activity.hasCacheFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            else if(activity.currentPlaylist != null) {

                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed so it can travel as AsyncTask's untyped result.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean)result;
            // A cancelled task, or one that found no changes, leaves the list as it is.
            if(!isCancelled() && changed && (activity.recyclerView != null)) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
