/*
 * Runs the shared audio screen tests on Audio586749, which shows three tracks, bundles drum.wav
 * and has "Evening Song" at the remote file position; it adds no tests of its own.
 */
package com.mivorio.dev546104.app1025535;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio586749Test extends AudioScreenTest<Audio586749> {
    @Override
    protected Class<Audio586749> screen() {
        return Audio586749.class;
    }

    @Override
    protected int trackCount() {
        return 3;
    }

    @Override
    protected String assetPath() {
        return "Audio586749/playlist_1025535_546104_586749/drum.wav";
    }

    @Override
    protected String fileTitle() {
        return "Evening Song";
    }
}
