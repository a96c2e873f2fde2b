/*
 * Tests the playlist manager services by calling onHandleIntent directly with EXPAND and LOAD
 * intents and reading the resulting status and local broadcasts. A local RadioServer on port 8765
 * answers the track requests that expanding makes. expand places a shell playlist with its folder
 * and id as the shared playlist, hands that same object to an AudioService, then asks the manager
 * to fill it from resource arrays and save it to Audio586737_playlist.json. load reads that file
 * back with a maximum age and returns the stored status.
 */
package com.mivorio.dev546104.app1025535;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every extra name the manager reads.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app1025535.PlaylistManager.extra.";
    /**
     * Prefix shared by the actions and broadcasts of the Audio586737 manager. The receiver strips
     * it together with "broadcast." to keep names like PLAYLIST_SAVED.
     */
    private static final String ACTIONS = "com.mivorio.dev546104.app1025535.Audio586737.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private RadioServer radio;
    private BroadcastReceiver receiver;
    private Audio586737_PlaylistManager manager;
    /** The player, holding the screen's list as the screen hands it over. */
    private final org.robolectric.android.controller.ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();

    @Before
    public void setUp() throws Exception {
        radio = RadioServer.start(8765, Paths.get("stubs/radio/files"));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(ACTIONS + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(ACTIONS.length() + "broadcast.".length()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        manager = Robolectric.buildService(Audio586737_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        radio.stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        audio.destroy();
    }

    private void expand() {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        // folder and playlistId are set on the shell before build, and the manager fills that
        // built playlist in place.
        shell.folder = "Audio586737/playlist_1025535_546104_586737";
        shell.playlistId = "com.mivorio.dev546104.app1025535.Audio586737";
        Audio586737_PlaylistManager.setSharedPlaylist(shell.build());
        // The player holds the same object the manager will fill, which the assertSame in the
        // first test checks.
        audio.get().setPlaylist(Audio586737_PlaylistManager.getSharedPlaylist());
        Intent intent = new Intent(ACTIONS + "action.EXPAND")
                .putExtra(PREFIX + "FILES_RES_ID", R.array.Audio586737_track_files)
                .putExtra(PREFIX + "TITLES_RES_ID", R.array.Audio586737_track_titles)
                .putExtra(PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio586737_track_descriptions)
                .putExtra(PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio586737_track_types)
                .putExtra(PREFIX + "FILENAME", "Audio586737_playlist.json")
                .putExtra(PREFIX + "SAVE_AFTER_EXPANDING", true);
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private PlaylistStatus load(long maxAge) {
        manager.onHandleIntent(new Intent(ACTIONS + "action.LOAD").putExtra(PREFIX + "FILENAME", "Audio586737_playlist.json")
                .putExtra(PREFIX + "MAX_AGE_MILLISECS", maxAge));
        ShadowLooper.idleMainLooper();
        return Audio586737_PlaylistManager.readStatus(app);
    }

    @Test
    public void aRemoteListIsExpandedSavedAndLoadedBack() {
        expand();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Audio586737_PlaylistManager.readStatus(app));
        Playlist expanded = Audio586737_PlaylistManager.getSharedPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("Evening Song", expanded.getItem(3).title);
        assertEquals("Day and Night", expanded.getItem(3).album);
        assertEquals("Morning Chime", expanded.getItem(0).title);
        // Expansion fills the shared playlist in place rather than replacing it, so the player
        // sees the new tracks.
        assertSame(expanded, audio.get().getPlaylist());
        Audio586737_PlaylistManager.setSharedPlaylist(null);
        // A file saved moments ago is within the one-day maximum age (86400000 ms), so it loads as
        // FRESH, and LOADED follows EXPANDED and SAVED at index 2.
        assertEquals(PlaylistStatus.FRESH, load(86400000L));
        assertEquals("PLAYLIST_LOADED", broadcasts.get(2));
        assertTrue(Audio586737_PlaylistManager.getSharedPlaylist().contentEquals(expanded));
    }

    @Test
    public void anOldFileIsStaleAMissingOneNotFoundAndAnUnreachableListFails() throws Exception {
        // Before any expand has saved the file, loading finds nothing.
        assertEquals(PlaylistStatus.NOT_FOUND, load(0));
        expand();
        File file = new File(app.getFilesDir(), "Audio586737_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Sets the saved timestamp back two days, which is older than the one-day maximum, so the
        // next load must report STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(PlaylistStatus.STALE, load(86400000L));
        // The same two-day-old file counts as FRESH with a maximum age of 0, so zero does not make
        // any file stale.
        assertEquals(PlaylistStatus.FRESH, load(0));
        // With the server stopped, the track requests fail and expand must record ERROR_EXPANDING
        // and broadcast only ERROR.
        radio.stop();
        broadcasts.clear();
        expand();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio586737_PlaylistManager.readStatus(app));
        assertEquals(List.of("ERROR"), broadcasts);
    }

    @Test
    public void anExpandWithoutItsTrackListsEndsInAnError() {
        Audio586746_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(app).build());
        Robolectric.buildService(Audio586746_PlaylistManager.class).create().get()
                .onHandleIntent(new Intent("com.mivorio.dev546104.app1025535.Audio586746.PlaylistManager.action.EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio586746_PlaylistManager.getStoredStatus(app));
    }
}
