/*
 * Runs the shared audio screen tests on Audio586746, which shows three tracks, bundles bell.wav
 * and has "Short Talk" at the remote file position; it adds no tests of its own.
 */
package com.mivorio.dev546104.app1025535;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio586746Test extends AudioScreenTest<Audio586746> {
    @Override
    protected Class<Audio586746> screen() {
        return Audio586746.class;
    }

    @Override
    protected int trackCount() {
        return 3;
    }

    @Override
    protected String assetPath() {
        return "Audio586746/playlist_1025535_546104_586746/bell.wav";
    }

    @Override
    protected String fileTitle() {
        return "Short Talk";
    }
}
