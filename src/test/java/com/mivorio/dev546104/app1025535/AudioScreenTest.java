/*
 * Runs the same playback, playlist, context-menu and lifecycle tests against every audio screen;
 * each subclass names the screen, its track count, its bundled asset and the title at FILE. setUp
 * builds a ScreenHost and passes it the asset path before any screen opens, and tearDown closes
 * it. Helpers lay the list out so rows have view holders, and every simulated action is followed
 * by host.run so work it posted settles before the asserts. Tests reach the playback and cache
 * services through host.audio and host.cache and compare their state with what the screen shows.
 */
package com.mivorio.dev546104.app1025535;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of an audio screen, run on each screen as a user would: the screen's own code, joined to
 * the services as the app joins them.
 */
public abstract class AudioScreenTest<T extends Activity> {
    /**
     * Built fresh in setUp for each test. It carries the served files, the radio, the service
     * references and the intents that nothing handled.
     */
    protected ScreenHost host;

    /** The screen. */
    protected abstract Class<T> screen();

    /** The tracks it shows once loaded. */
    protected abstract int trackCount();

    /** The positions of its bundled track, a remote file and the live stream. */
    protected static final int ASSET = 0;
    protected static final int FILE = 1;
    protected static final int STREAM = 2;

    /** The bundled track's asset path. */
    protected abstract String assetPath();

    /** The title of the remote file at FILE. */
    protected abstract String fileTitle();

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        host.assetMedia(assetPath());
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Tests start only once the list shows exactly trackCount rows; an intent, or null, is passed
     * through to the screen.
     */
    protected T open(Intent intent) throws InterruptedException {
        T screen = host.open(screen(), intent);
        RecyclerView list = list(screen);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == trackCount());
        return screen;
    }

    /**
     * Measuring and laying out at 480 by 2000 on each call is what gives rows their view holders;
     * without it, findViewHolderForAdapterPosition returns null for rows never laid out.
     */
    protected static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * tap, click and menu each call host.run afterwards, so anything the action posted has
     * finished when the caller asserts.
     */
    protected void tap(Activity screen, int position) {
        list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    protected void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * Returns what onOptionsItemSelected answers, so tests can assert the screen handled the item.
     */
    protected boolean menu(Activity screen, int id) {
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
        return handled;
    }

    /** The row's context menu, as a long press opens it. */
    protected ContextMenu contextMenu(Activity screen, int position) {
        // Fills a real menu builder the way a long press would, so the screen's own context menu
        // code decides which entries exist.
        ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
        list(screen).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /** Picks the entry of the row's context menu titled by the string. */
    protected void pick(Activity screen, int position, int titleId) {
        ContextMenu menu = contextMenu(screen, position);
        MenuItem chosen = null;
        // Compares titles with the resolved string. If entries repeat, the last match wins; if
        // none matches, the assert below fails with the missing title.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no menu entry " + screen.getString(titleId), chosen);
        screen.onContextItemSelected(chosen);
        host.run();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioService audio() {
        return host.audio.get();
    }

    /**
     * Tapping the remote file starts playback in the service, and the screen shows its title and
     * total time and swaps the play button for pause.
     */
    @Test
    public void thePlaylistShowsAndATappedTrackPlaysWithItsControls() throws Exception {
        T screen = open(null);
        // Nothing has played yet, so the current time starts at zero.
        assertEquals("0:00", text(screen, R.id.time_current));
        tap(screen, FILE);
        assertTrue(audio().isPlaying());
        assertEquals(fileTitle(), audio().getCurrentItem().title);
        assertEquals(fileTitle(), text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * Pause, play, seek, next, previous and the stop menu item must each change the service's
     * state and the screen's controls in step.
     */
    @Test
    public void theTransportControlsDriveTheService() throws Exception {
        T screen = open(null);
        tap(screen, ASSET);
        click(screen, R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(audio().isPlaying());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek bar listener directly with fromUser true, as a drag would, asking for
        // 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        // Playback goes on after the seek, so the position is accepted anywhere in the one second
        // from 30000; the clock shows 0:30.
        assertTrue(audio().getPosition() >= 30000 && audio().getPosition() < 31000);
        assertEquals("0:30", text(screen, R.id.time_current));
        // next moves from ASSET (0) to FILE (1), and prev moves back.
        click(screen, R.id.next);
        assertEquals(FILE, audio().getPlaylist().getCurrentIndex());
        click(screen, R.id.prev);
        assertEquals(ASSET, audio().getPlaylist().getCurrentIndex());
        // Stopping clears the title and shows play again.
        assertTrue(menu(screen, R.id.stop));
        assertTrue(audio().isStopped());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * Seeks the remote file to 30 s, pauses, then plays; the position must not fall back below
     * 30000.
     */
    @Test
    public void playAfterPauseGoesOnWhereTheTrackWasPaused() throws Exception {
        T screen = open(null);
        tap(screen, FILE);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        click(screen, R.id.pause);
        click(screen, R.id.play);
        assertTrue(audio().isPlaying());
        assertTrue(audio().getPosition() >= 30000);
    }

    @Test
    public void aPlaybackErrorStaysInTheTitleAfterTheStop() throws Exception {
        T screen = open(null);
        // The broken media lasts 60000 ms with no preparation delay and reports error what 1,
        // extra -1004 at 100 ms. Idling 200 ms passes that point, the service stops, and the title
        // keeps the error text.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 0);
        broken.scheduleErrorAtOffset(100, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((PlaylistAdapter) list(screen).getAdapter()).getItem(FILE).url), broken);
        tap(screen, FILE);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(audio().isStopped());
        assertEquals("Playback error 1 (-1004)", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsAreKept() throws Exception {
        T screen = open(null);
        // Each indicator click shows a toast naming the new mode; the menu then sets repeat to all
        // tracks.
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        // A second screen over the same service must restore the modes. Inflating the options menu
        // and calling onPrepareOptionsMenu shows them checked.
        T again = open(null);
        Menu options = new com.android.internal.view.menu.MenuBuilder(again);
        again.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
        again.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        // From repeat-all, the repeat indicator moves on to off. After shuffle is turned off
        // through the menu, the shuffle indicator turns it on again.
        click(again, R.id.indicator_repeat);
        assertEquals(again.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        menu(again, R.id.shuffle_mode_off);
        click(again, R.id.indicator_shuffle);
        assertEquals(again.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    private Dialog trackInfo(T screen, int position) throws InterruptedException {
        // Robolectric prepares a managed dialog only when it creates it; the platform prepares it
        // at each show.
        screen.removeDialog(2);
        pick(screen, position, R.string.audio_context_menu_track_info);
        // The dialog counts as ready once it is showing and holds the title view, since the lookup
        // may fill it later.
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A hidden field reads as empty, so an assert on a field the dialog hid fails instead of
     * reading old text.
     */
    private static String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Track info for the stream shows the radio's listener numbers and title; for the asset and
     * the file it shows tags registered with the metadata shadow.
     */
    @Test
    public void trackInfoShowsTheStreamsNumbersAndTheTagsOfAnAssetAndAFile() throws Exception {
        T screen = open(null);
        Dialog stream = trackInfo(screen, STREAM);
        // The host's radio reports 0 current and 0 peak listeners, which the formatted string must
        // contain.
        assertTrue(dialogText(stream, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 0, 0)));
        assertTrue(dialogText(stream, R.id.title_text).contains(host.radio.title()));
        stream.dismiss();

        android.content.res.AssetFileDescriptor fd = screen.getAssets().openFd(assetPath());
        // The tag is keyed by the asset's descriptor, offset and length, so it is found only if
        // the screen reads the bundled track through that same data source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bundled Artist");
        Dialog asset = trackInfo(screen, ASSET);
        assertEquals("Bundled Artist", dialogText(asset, R.id.artist_text));
        asset.dismiss();

        // The remote file's tags are keyed by its URL.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(((PlaylistAdapter) list(screen).getAdapter()).getItem(FILE).url),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        Dialog file = trackInfo(screen, FILE);
        assertEquals("Remote Album", dialogText(file, R.id.album_text));
    }

    /**
     * Setting a track as a sound asks for storage permission first. A stream cannot become a
     * ringtone, and without a phone the ringtone entry is gone.
     */
    @Test
    public void aTrackIsSetAsEachKindOfSoundThroughThePermissionsAndRefusedWhereItCannotBe() throws Exception {
        T screen = open(null);
        // Granting WRITE_SETTINGS in advance leaves storage as the only permission asked for.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        pick(screen, ASSET, R.string.audio_context_menu_alarm_sound);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Passing back grant result 0, PERMISSION_GRANTED, under the screen's own request code
        // lets it finish setting the alarm.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // The stream row is refused with a toast naming the ringtone, and no default ringtone gets
        // set.
        pick(screen, STREAM, R.string.audio_context_menu_ringtone);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(screen.getString(R.string.ringtone)));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // With phone type none, the context menu of the same kind of row must leave the ringtone
        // entry out.
        shadowOf((TelephonyManager) screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenu menu = contextMenu(screen, FILE);
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_ringtone)));
        }
    }

    /**
     * Sharing a row sends its title. Sharing from the menu while it plays sends the "listening to"
     * text followed by the playing URL. goto_current_track must also report handled.
     */
    @Test
    public void aTrackAndWhatIsPlayingAreShared() throws Exception {
        T screen = open(null);
        pick(screen, FILE, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(fileTitle()));
        tap(screen, FILE);
        menu(screen, R.id.share);
        send = shadowOf(screen).getNextStartedActivity();
        String playing = audio().getCurrentItem().url;
        assertEquals(screen.getString(R.string.listening_to, fileTitle()) + " " + playing, send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(menu(screen, R.id.goto_current_track));
    }

    /**
     * Downloading a remote file puts it in the cache. Playing from the cache plays locally, not
     * streamed. Deleting removes the file and returns the item to READY.
     */
    @Test
    public void aTrackIsDownloadedPlayedFromTheCacheAndDeleted() throws Exception {
        T screen = open(null);
        String url = ((PlaylistAdapter) list(screen).getAdapter()).getItem(FILE).url;
        pick(screen, FILE, R.string.audio_context_menu_download);
        AudioCacheService cache = host.cache.get();
        assertTrue(cache.isDownloaded(url));
        String cached = cache.getPath(url);
        // The cached path is made playable media before the cached copy is played.
        ScreenHost.media(cached);
        pick(screen, FILE, R.string.audio_context_menu_play_cached);
        assertTrue(audio().isPlaying());
        assertFalse(audio().isStreaming());
        pick(screen, FILE, R.string.audio_context_menu_delete_cached);
        // Waits because the delete is done by the cache service; both the file and the state must
        // change.
        host.await(() -> !new java.io.File(cached).exists() && cache.getItem(url).state == CacheItem.CacheState.READY);
        assertFalse(cache.isDownloaded(url));
    }

    /**
     * Download-and-play must end with the file playing from the cache. A cancelled download must
     * send an intent naming the URL.
     */
    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsInAndADownloadCanBeCancelled() throws Exception {
        T screen = open(null);
        String url = ((PlaylistAdapter) list(screen).getAdapter()).getItem(FILE).url;
        // The path is the one the cache will use for this URL, made playable before the download
        // starts.
        ScreenHost.media(host.cache.get().getCacheFilePath(new AudioCacheMap(null).makePath(url)));
        pick(screen, FILE, R.string.audio_context_menu_download_and_play);
        assertTrue(audio().isPlaying());
        assertEquals(url, audio().getCurrentItem().url);
        assertFalse(audio().isStreaming());

        // Marks the item as not downloaded and still downloading, so the menu offers cancel.
        host.cache.get().setDownloaded(url, false);
        host.cache.get().setStatus(url, CacheItem.CacheState.DOWNLOADING);
        pick(screen, FILE, R.string.audio_context_menu_cancel_download);
        // The cancel intent reaches no component, so it shows up in host.unhandled with the URL as
        // EXTRA_FROM_URI.
        assertEquals(url, host.unhandled.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    /**
     * Another screen's list is loaded into the service first by playing its stream row, and that
     * screen is destroyed. This screen's download-and-play must still play its own file.
     */
    @Test
    public void downloadAndPlayLoadsTheScreensListWhenTheServiceHoldsAnother() throws Exception {
        // Picks a screen other than the one under test.
        Class<? extends Activity> otherScreen = screen() == Audio586752.class ? Audio586737.class : Audio586752.class;
        ActivityController<? extends Activity> other = host.start(otherScreen, null);
        host.await(() -> list(other.get()).getAdapter() != null && list(other.get()).getAdapter().getItemCount() > STREAM);
        tap(other.get(), STREAM);
        other.pause().stop().destroy();
        T screen = open(null);
        String url = ((PlaylistAdapter) list(screen).getAdapter()).getItem(FILE).url;
        ScreenHost.media(host.cache.get().getCacheFilePath(new AudioCacheMap(null).makePath(url)));
        pick(screen, FILE, R.string.audio_context_menu_download_and_play);
        assertEquals(url, audio().getCurrentItem().url);
        assertTrue(audio().isPlaying());
    }

    @Test
    public void theTrackNamedByTheIntentPlaysAtOnce() throws Exception {
        // AutoPlayTrack carries a row position; open waits for the list, and by then that row is
        // playing.
        open(new Intent().putExtra("AutoPlayTrack", FILE));
        assertTrue(audio().isPlaying());
        assertEquals(fileTitle(), audio().getCurrentItem().title);
    }

    /**
     * Up goes to Menu000. Destroying the screen leaves the service playing in the foreground with
     * a notification.
     */
    @Test
    public void upReturnsHomeAndPlaybackGoesOnInTheServiceWithItsNotification() throws Exception {
        ActivityController<T> controller = host.start(screen(), null);
        T screen = controller.get();
        host.await(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == trackCount());
        tap(screen, FILE);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Menu000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
        host.run();
        assertTrue(audio().isPlaying());
        assertNotNull(shadowOf(audio()).getLastForegroundNotification());
    }

    /**
     * After the screen is rebuilt while FILE plays, next must go to FILE + 1. That shows the
     * current index was kept, not reset.
     */
    @Test
    public void reopeningTheScreenWhileATrackPlaysKeepsItAsTheCurrentTrack() throws Exception {
        ActivityController<T> controller = host.start(screen(), null);
        host.await(() -> list(controller.get()).getAdapter() != null && list(controller.get()).getAdapter().getItemCount() == trackCount());
        tap(controller.get(), FILE);
        controller.pause().stop().destroy();
        T again = open(null);
        assertTrue(audio().isPlaying());
        click(again, R.id.next);
        assertEquals(FILE + 1, audio().getPlaylist().getCurrentIndex());
    }

    /**
     * A track info lookup that hangs can be cancelled. A lookup whose dialog was showing is shown
     * again after recreate, for the stream and for a bundled track.
     */
    @Test
    public void theLoadingDialogCanBeCancelledAndIsKeptAcrossARotation() throws Exception {
        ActivityController<T> controller = host.start(screen(), null);
        host.await(() -> list(controller.get()).getAdapter() != null && list(controller.get()).getAdapter().getItemCount() == trackCount());
        MenuItem info = contextMenu(controller.get(), STREAM).findItem(STREAM);
        // Stopping the radio frees port 8765 for the socket below, which the stream's status
        // lookup then reaches.
        host.radio.stop();
        try (java.net.ServerSocket silent = new java.net.ServerSocket(8765, 50, java.net.InetAddress.getLoopbackAddress())) {
            // A station that takes the request and does not answer, so the lookup is still running.
            java.util.concurrent.Future<java.net.Socket> caller = java.util.concurrent.Executors.newSingleThreadExecutor().submit(silent::accept);
            controller.get().onContextItemSelected(info);
            Dialog loading = ShadowDialog.getLatestDialog();
            // After the cancel, a short pause and host.run let whatever it set off finish; the
            // dialog must be hidden and no new dialog may take its place.
            loading.cancel();
            Thread.sleep(200);
            host.run();
            assertFalse(loading.isShowing());
            assertTrue(ShadowDialog.getLatestDialog() == loading);
            // Closing the accepted connection ends the hanging request before the radio starts
            // again on the same port.
            caller.get().close();
        }
        host.restartRadio();

        // The dialog is dismissed before recreate, so only the screen's restored state can bring
        // it back.
        controller.get().onContextItemSelected(info);
        ShadowDialog.getLatestDialog().dismiss();
        controller.recreate();
        // The platform restores the loading dialog (3) and prepares it again; Robolectric keeps
        // managed dialogs apart from the state it saves, so the host does that step.
        controller.get().showDialog(3);        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // The restored dialog shows the radio's title, fetched again after the rebuild.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString().contains(host.radio.title()));

        // A bundled track's lookup is restored too, before the screen has its list back.
        host.await(() -> list(controller.get()).getAdapter() != null && list(controller.get()).getAdapter().getItemCount() == trackCount());
        // The title is read while the list is loaded; after recreate, the dialog must show it for
        // the bundled track even before the list returns.
        String title = ((PlaylistAdapter) list(controller.get()).getAdapter()).getItem(ASSET).title;
        controller.get().onContextItemSelected(contextMenu(controller.get(), ASSET).findItem(ASSET));
        ShadowDialog.getLatestDialog().dismiss();
        controller.recreate();
        controller.get().showDialog(3);
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals(title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }
}
