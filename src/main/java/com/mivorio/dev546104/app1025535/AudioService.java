/*
 * Drives one MediaPlayer through Preparing, Playing, Paused and Stopped in response to start
 * commands and to calls from bound screens, publishing each change as a local broadcast and
 * holding the foreground with a notification in every state but Stopped. play() releases the
 * previous player, builds a new one from an asset, a cached file or a URL and prepares it
 * asynchronously; onPrepared starts it, onCompletion moves through the playlist, and every failure
 * goes through fail() to stop(). A PLAY for a playlist the service does not hold sends the
 * caller's load PendingIntent and parks the wanted id and index until the static onPlaylistLoaded
 * hook hands the loaded playlist back. The static hooks and the position ticker post their work to
 * the main-thread handler, so their changes to the playlist and state run on that thread.
 */
package com.mivorio.dev546104.app1025535;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the shared playlist with MediaPlayer, in the foreground with a notification while it
 * plays. Screens bind it, hand it their playlist and send it the actions below; it tells them
 * what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The constant's name() is what STATE_CHANGED carries as its state extra, so renaming a
     * constant changes what receivers read; setState also copies the state into the playlist.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name starts with this prefix; InterstitialHelperBase
     * spells out the PAUSED broadcast and the AUDIO_ITEM extra in full, so a changed prefix
     * silently breaks that receiver.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app1025535.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PAUSED = PREFIX + "broadcast.PAUSED";
    /**
     * Every non-stopped state calls startForeground with this one id, so the notification is
     * replaced in place rather than stacked.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the playlist managers' static hooks. */
    private static volatile AudioService instance;

    /** Where the next track starts, in ms. */
    public int trackIndex;
    /**
     * The same instance the screens hold; setPlaylist keeps it, and setState writes playbackState
     * into it.
     */
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * stop() does not clear this, so after a stop getNowPlayingText and PAUSE_IF_PLAYING checks
     * still see the last track.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean playAfterLoad;
    /**
     * Decides who ends the service: stop() calls stopSelf only while nothing is bound, otherwise
     * onUnbind does it once the last screen leaves in Stopped.
     */
    private boolean bound;
    /** The playlist id a PLAY waits to be loaded, and the track it plays then. */
    private String awaitedPlaylistId;
    /**
     * -1 means no index was given with the awaited PLAY.
     */
    private int awaitedIndex = -1;
    /**
     * Posts to the main looper, so hooks called from other threads run their changes here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    /**
     * Reschedules itself only while Playing, so pausing or stopping ends the chain; setState
     * removes any pending run before posting, so at most one chain ticks, sending a position every
     * 1000 ms.
     */
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * A playlist manager loaded a playlist from its file: a PLAY that waited for it plays now.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local so the instance checked is the one used, even if onDestroy clears
        // the field meanwhile.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the id stored by onPlay matches; clearing it first means a second
                    // delivery of the same playlist does nothing more.
                    if (loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
                        service.awaitedPlaylistId = null;
                        service.setPlaylist(loaded);
                        // Plays when a screen asked for play after load or the waiting PLAY
                        // carried an index; otherwise the playlist is only installed.
                        if (service.playAfterLoad || service.awaitedIndex != -1) {
                            service.play(service.awaitedIndex);
                        }
                    }
                }
            });
        }
    }

    /**
     * A playlist manager expanded a playlist into the given one: a stopped service that holds that
     * playlist takes the expanded one in its place.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The expanded playlist replaces the held one only while Stopped; while a
                    // track prepares, plays or is paused the held instance stays.
                    if (service.playlist != null && service.playlist.isSameAs(expanded) && service.state == PlaybackState.Stopped) {
                        service.playlist = expanded;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published here for the static hooks and cleared in onDestroy.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Drops the position ticker and any hook runnables still queued, so none runs against a
        // destroyed service.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        // Cleared only when it still points at this service, so a newer instance is not
        // unpublished.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding while Stopped ends the service; while a track is active it keeps running, and
        // stop() ends it later because bound is now false.
        bound = false;
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
        // Returning true asks the system to call onRebind, which sets bound again, for later
        // binds.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch and just returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Plays only when the playlist reports it moved; otherwise NEXT does nothing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            // The answer is always sent, carrying the item only when a track was actually paused,
            // so a waiting receiver always hears back and a missing item means nothing to resume.
            Intent answer = new Intent(BROADCAST_PAUSED);
            if (state == PlaybackState.Playing) {
                pause();
                answer.putExtra(EXTRA_AUDIO_ITEM, currentItem);
            }
            broadcaster.sendBroadcast(answer);
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            // Resumes only the same paused item; a different item, or any other state, leaves
            // playback alone.
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (state == PlaybackState.Paused && currentItem != null && currentItem.isSameAs(item)) {
                resume();
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * PLAY with a TRACK_INDEX plays that track of the playlist; one naming another playlist than
     * the service's has it loaded first. Without an index, or with the index of the paused
     * track, a paused track resumes.
     */
    private void onPlay(Intent intent) {
        // -1 stands for no TRACK_INDEX extra.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        // Loads first only when both id and load intent come and the held playlist is missing or
        // has another id; a PLAY for the held playlist skips straight to playing.
        if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            awaitedIndex = index;
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load clears the awaited id, so no later load triggers this PLAY.
                awaitedPlaylistId = null;
            }
            // Nothing plays now; onPlaylistLoaded finishes the request.
            return;
        }
        // Paused on the item at index 3: PLAY without an index or with index 3 resumes; with index
        // 4 the next branch starts track 4 from its beginning.
        if (state == PlaybackState.Paused && (index == -1 || playlist != null && currentItem.isSameAs(playlist.getItem(index)))) {
            resume();
        } else if (playlist != null) {
            // Without an index, plays the playlist's current track, or track 0 when the current
            // index is negative.
            play(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    private void play(int index) {
        // An invalid index or no playlist makes play do nothing: no state change and no broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Only one player exists at a time; the old one is released before its replacement is
        // built.
        releasePlayer();
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Assets live under the playlist's folder; the descriptor is closed once the
                // player has its offset and length.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Remote tracks play from the cached file when the cache has it, else straight
                // from the URL.
                player.setDataSource(cachedPath(currentItem.url));
            }
            // Preparation finishes in onPrepared, which starts playback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
            return;
        }
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlaybackState.Preparing);
    }

    /**
     * The cached copy of a remote track, in the cache of the playlist's screen
     * ("AudioNNNNNN_cache.dat"), when it is there; else the URL.
     */
    private String cachedPath(String url) {
        // The cache map is named after the last dot-separated part of the playlist id: for an id
        // a.b.Screen it is Screen_cache.dat.
        String screen = playlist.id == null ? "" : playlist.id.substring(playlist.id.lastIndexOf('.') + 1);
        AudioCacheMap cache = AudioCacheService.getCacheMap(screen + "_cache.dat");
        // The map must list the URL as downloaded and the file must still exist on disk; otherwise
        // the URL is streamed.
        if (cache != null && cache.isDownloaded(url) && new java.io.File(cache.getPath(url)).exists()) {
            return cache.getPath(url);
        }
        return url;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A trackIndex of 30000 seeks to 30 s before starting; resetting it to 0 makes later
        // tracks start at their beginning.
        if (trackIndex > 0) {
            mp.seekTo(trackIndex);
        }
        trackIndex = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of a track the playlist decides whether another follows; when it does not,
        // the service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    /** Stops, then tells the screens why, so that the message outlasts the stopped state. */
    private void fail(String message) {
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void pause() {
        // Pause only acts in Playing, where a player is known to exist; in any other state it does
        // nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Both callers reach this only in Paused, where a prepared player exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        // Foreground and notification go in setState; the service itself ends here only when no
        // screen is bound.
        releasePlayer();
        setState(PlaybackState.Stopped);
        if (!bound) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Order: record the state, mirror it into the playlist, tell the screens, restart or end the
     * ticker, then update foreground and notification.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
        // Removing before posting keeps a single ticker chain when Playing is set repeatedly.
        handler.removeCallbacks(positionUpdate);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdate);
        }
        if (newState == PlaybackState.Stopped) {
            // Stopped drops the notification along with the foreground; every other state rebuilds
            // it to show the new title and buttons.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast sent here carries CATEGORY_DEFAULT, so a receiver's filter must list
        // that category to match; the PAUSED answer bypasses this method and carries none.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The notification: what plays, with pause or play, next and stop; a tap opens the screen
     * whose playlist plays.
     */
    private android.app.Notification buildNotification() {
        // The channel is needed from Android O on; its name from resources serves as both id and
        // label and is created on every rebuild.
        String channel = getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent();
        // A playlist's id doubles as the class name of its screen, which a tap opens; without one
        // the tap opens the home screen.
        open.setClassName(this, playlist != null && playlist.id != null ? playlist.id : Menu000.class.getName());
        open.putExtra("fromNotification", true);
        // Playing selects the pause button and makes the notification ongoing; otherwise it shows
        // play and can be swiped.
        boolean playing = state == PlaybackState.Playing;
        return new NotificationCompat.Builder(this, channel)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), open, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.pause : R.string.play), serviceIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.next), serviceIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_delete, getString(R.string.stop), serviceIntent(ACTION_STOP))
                .setOngoing(playing)
                .build();
    }

    private PendingIntent serviceIntent(String action) {
        // Each button sends its action back to onStartCommand.
        return PendingIntent.getService(this, RequestCodes.next(), new Intent(action, null, this, AudioService.class), 0);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the very instance: a screen changes its modes and current track in place.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayAfterLoad(boolean playAfterLoad) {
        this.playAfterLoad = playAfterLoad;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Title when present and non-empty, else the URL; empty when no track has been set.
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.url;
    }

    /** In ms; -1 when unknown. */
    public int getPosition() {
        // -1 also while Preparing, when the player exists but is not ready.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getDuration() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Seeks while Preparing or Stopped are ignored.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(millis);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is prepared to play. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Whether the track comes over the network, not from the cache. */
    public boolean isStreaming() {
        // True while preparing, playing or paused a remote track for which cachedPath fell back to
        // the URL.
        return currentItem != null && !isStopped() && currentItem.isRemote() && playlist != null && cachedPath(currentItem.url).equals(currentItem.url);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the mode reads OFF, and setting one is dropped.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // The action getters let screens build service intents without touching the
        // package-private constants.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
