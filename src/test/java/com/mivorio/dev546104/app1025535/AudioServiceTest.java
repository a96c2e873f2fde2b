/*
 * Tests AudioService under Robolectric by calling onStartCommand directly and watching the local
 * broadcasts it sends back. setUp gives ShadowMediaPlayer media info for every playlist source,
 * registers a receiver that keeps pause broadcasts apart from state changes, then creates the
 * service and hands it the playlist. Each start intent goes through send, which idles the main
 * looper so that preparation callbacks and broadcasts land before the asserts read states, paused
 * or the service getters. tearDown unregisters the receiver and destroys the service, so one
 * test's broadcasts never reach the next.
 */
package com.mivorio.dev546104.app1025535;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * STATE extras in the order they were broadcast. JUnit builds a fresh instance for each test,
     * so this list starts empty every time.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Whole pause intents are kept so a test can read the AudioItem extra they carry.
     */
    private final List<Intent> paused = new ArrayList<>();
    private AudioService service;
    private org.robolectric.android.controller.ServiceController<AudioService> controller;
    private BroadcastReceiver receiver;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The tests expect the item at index i to be titled "Track i", for example index 1 is
        // "Track 1".
        playlist = PlaylistTest.playlist(3);
        // ShadowMediaPlayer cannot prepare a source it has no info for. MediaInfo(60000, 0) gives
        // each source a 60000 ms duration, which the getDuration assert checks, and a preparation
        // delay of zero.
        for (int i = 0; i < playlist.size(); i++) {
            // The host's part: the media each source holds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(i)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The filter admits only these two actions, so anything that is not a pause must
                // be a state change.
                if (AudioService.BROADCAST_PAUSED.equals(intent.getAction())) {
                    paused.add(intent);
                } else {
                    states.add(intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.STATE"));
                }
            }
        };
        // The receiver is registered before the service is created, so no broadcast from onCreate
        // onward is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter());
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
    }

    private static IntentFilter filter() {
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_PAUSED);
        // An intent matches only if the filter lists every category the intent carries, so listing
        // the default category lets such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * An index of -1 leaves out TRACK_INDEX, so the service acts on its current track. Idling
     * afterwards runs the player's queued prepare and completion work.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (index != -1) {
            intent.putExtra("com.mivorio.dev546104.app1025535.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playingATrackGoesThroughPreparingToPlayingAndTheControlsWork() {
        send(service.getPlayAction(), 1);
        // With a preparation delay of zero, one idle is enough to move from Preparing to Playing.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // Seeks to 30000 ms, the midpoint of the 60000 ms track.
        service.seekTo(30000);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, service.getPosition());
        assertEquals(60000, service.getDuration());
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int paused = service.getPosition();
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        // Resuming may let the shadow player's clock move on a little, so up to 1000 ms past the
        // paused position is accepted.
        assertTrue(service.getPosition() >= paused && service.getPosition() < paused + 1000);
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Once stopped, the position reads -1 rather than the last known position.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextPreviousAndCompletionFollowThePlaylist() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Track 1", service.getCurrentItem().title);
        send(service.getPrevAction(), -1);
        assertEquals("Track 0", service.getCurrentItem().title);
        // The current index is set to the last of the three tracks so that completing it reaches
        // the end of the list.
        playlist.setCurrentIndex(2);
        send(service.getPlayAction(), 2);
        // With the default repeat mode, completing the last track stops playback.
        service.onCompletion(null);
        assertTrue(service.isStopped());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // With ALL_TRACKS the same completion wraps round to index 0. The idle that follows lets
        // that track prepare, so isPlaying holds.
        service.onCompletion(null);
        ShadowLooper.idleMainLooper();
        assertEquals("Track 0", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseIfPlayingAnswersWithThePausedItemAndPlayIfPausedResumesIt() {
        send(service.getPlayAction(), 2);
        // The pause broadcast carries the item that was paused, and the next assert compares it
        // with playlist item 2.
        send(AudioService.ACTION_PAUSE_IF_PLAYING, -1);
        assertTrue(service.isPaused());
        AudioItem item = paused.get(0).getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
        assertTrue(item.isSameAs(playlist.getItem(2)));
        Intent other = new Intent(AudioService.ACTION_PLAY_IF_PAUSED).putExtra(AudioService.EXTRA_AUDIO_ITEM, playlist.getItem(0));
        // PLAY_IF_PAUSED naming a different item must leave the player paused. Only the item that
        // was paused resumes it.
        service.onStartCommand(other, 0, 2);
        assertTrue(service.isPaused());
        Intent resume = new Intent(AudioService.ACTION_PLAY_IF_PAUSED).putExtra(AudioService.EXTRA_AUDIO_ITEM, item);
        service.onStartCommand(resume, 0, 3);
        assertTrue(service.isPlaying());
    }
}
