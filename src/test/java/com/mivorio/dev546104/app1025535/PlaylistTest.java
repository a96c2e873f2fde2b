/*
 * Checks Playlist's navigation and persistence under Robolectric. It covers sequential moves at
 * both ends under each repeat mode, and a shuffled pass that visits every track once. It also
 * covers a save and load round trip through the app's files directory. Every test builds its list
 * with the playlist helper, so the indexes and sizes are known in advance.
 */
package com.mivorio.dev546104.app1025535;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a list of size FILE tracks named Track 0, Track 1 and so on, each on a loopback URL
     * ending in its index. The titles array fills both the second and third expand arguments.
     */
    static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1/" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "FILE";
        }
        return new Playlist.PlaylistExpander("list", "folder").expand(files, titles, titles, types).build();
    }

    @Test
    public void sequentialAdvanceAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist list = playlist(3);
        list.setCurrentIndex(2);
        // At the last of three tracks with no repeat set, a manual advance is refused and the
        // index stays at 2.
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        // Going back from index 0 under ALL_TRACKS wraps to the last index, 2.
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        // ONE_TRACK replays only on completion, so a manual advance from the last track is still
        // refused.
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceBeforeTheEnd() {
        Playlist list = playlist(6);
        list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        list.setCurrentIndex(4);
        list.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(list.getCurrentIndex());
        // Each successful advance must land on an index not yet seen. The loop ends when the
        // shuffled order runs out, by which point all six indexes must have been visited.
        while (list.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(seen.add(list.getCurrentIndex()));
        }
        assertEquals(6, seen.size());
        int last = list.getCurrentIndex();
        assertTrue(list.previous());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, list.getCurrentIndex());
        // An out-of-range index is not kept: it reads back as -1 and no item is current.
        list.setCurrentIndex(99);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
    }

    @Test
    public void theLoaderReadsBackWhatItSavedAndReportsMissingAndBrokenFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist saved = playlist(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.creator = "me";
        new Playlist.PlaylistLoader(saved).save(context, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        // The loader records when it loaded, so that time must lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        Playlist read = loader.toPlaylist(context);
        assertTrue(read.contentEquals(saved));
        assertEquals("folder", read.folder);
        assertEquals("me", read.creator);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        try {
            new Playlist.PlaylistLoader().load(context, "none.json");
            // This AssertionError is not a FileNotFoundException, so the catch below does not
            // swallow it and the test fails.
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"))) {
            out.write("not json".getBytes());
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        // Text that is not JSON must both throw an IOException and leave this loader marked as
        // failed.
        try {
            broken.load(context, "bad.json");
            throw new AssertionError("no IOException");
        } catch (java.io.IOException expected) {
            assertTrue(broken.isFailed());
        }
    }
}
