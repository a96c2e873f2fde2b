/*
 * Runs the shared audio screen tests on Audio586752: five tracks, intro.wav as the bundled asset
 * and "Morning Tune" at the remote file position. It adds a test that refresh fetches the served
 * playlist again.
 */
package com.mivorio.dev546104.app1025535;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audio586752Test extends AudioScreenTest<Audio586752> {
    @Override
    protected Class<Audio586752> screen() {
        return Audio586752.class;
    }

    @Override
    protected int trackCount() {
        return 5;
    }

    @Override
    protected String assetPath() {
        return "Audio586752/playlist_1025535_546104_586752/intro.wav";
    }

    @Override
    protected String fileTitle() {
        return "Morning Tune";
    }

    @Test
    public void refreshExpandsTheRemoteListAgain() throws Exception {
        Audio586752 screen = open(null);
        // The served playlist file gets a sixth track, so only a fresh fetch can show it.
        String list = new String(Files.readAllBytes(host.files.resolve("Audio586752.xspf")), StandardCharsets.UTF_8);
        Files.write(host.files.resolve("Audio586752.xspf"), list.replace("</trackList>",
                "<track><location>http://127.0.0.1:8765/files/morning.wav</location><title>Encore</title></track></trackList>")
                .getBytes(StandardCharsets.UTF_8));
        menu(screen, R.id.refresh);
        // Six rows mean the list was loaded again; the new track must appear at row 5 under its
        // own title.
        host.await(() -> list(screen).getAdapter().getItemCount() == 6);
        assertEquals("Encore", ((PlaylistAdapter) list(screen).getAdapter()).getItem(5).title);
    }
}
