/*
 * Runs the shared audio screen tests on Audio586739: five tracks, gong.wav as the bundled asset
 * and "Evening Song" at the remote file position. It also checks that refresh reloads the served
 * playlist.
 */
package com.mivorio.dev546104.app1025535;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audio586739Test extends AudioScreenTest<Audio586739> {
    @Override
    protected Class<Audio586739> screen() {
        return Audio586739.class;
    }

    @Override
    protected int trackCount() {
        return 5;
    }

    @Override
    protected String assetPath() {
        return "Audio586739/playlist_1025535_546104_586739/gong.wav";
    }

    @Override
    protected String fileTitle() {
        return "Evening Song";
    }

    @Test
    public void refreshExpandsTheRemoteListAgain() throws Exception {
        Audio586739 screen = open(null);
        // Appending a track to the served playlist file is what lets the refresh show something
        // new.
        String list = new String(Files.readAllBytes(host.files.resolve("Audio586739.xspf")), StandardCharsets.UTF_8);
        Files.write(host.files.resolve("Audio586739.xspf"), list.replace("</trackList>",
                "<track><location>http://127.0.0.1:8765/files/morning.wav</location><title>Encore</title></track></trackList>")
                .getBytes(StandardCharsets.UTF_8));
        menu(screen, R.id.refresh);
        // The count rising from five to six proves a fresh fetch; the added track is expected
        // last, with its title.
        host.await(() -> list(screen).getAdapter().getItemCount() == 6);
        assertEquals("Encore", ((PlaylistAdapter) list(screen).getAdapter()).getItem(5).title);
    }
}
