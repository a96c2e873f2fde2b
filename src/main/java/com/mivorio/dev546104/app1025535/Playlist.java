/*
 * Holds a fixed track list, a current track and the rules for moving through it, plus the builders
 * and the store that produce and persist it. Tracks come from a screen's string arrays or from
 * remote XSPF lists through PlaylistExpander.build(), or from a JSON file through
 * PlaylistLoader.toPlaylist(). Either way the new list has no current track, and it gets a fresh
 * shuffled order when its mode is SHUFFLE. advance(), previous() and shuffle() lock on the
 * instance because they read or rewrite the shared play order. The mode and state fields are
 * volatile, so other threads read them without that lock.
 */
package com.mivorio.dev546104.app1025535;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, the order it is played in (sequential or shuffled) and
 * its repeat mode. One instance is shared by a screen, AudioService and a playlist manager.
 */
public class Playlist {

    /**
     * ONE_TRACK only holds a track that finished on its own; a MANUAL advance still moves on.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE plays in the stored order; SEQUENTIAL ignores that order and plays by index.
     */
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /**
     * Only carried through build, save and load; nothing in this class acts on it.
     */
    public enum ExpansionMode { AUTOMATIC, MANUAL }

    /**
     * Why the playlist moves on: the user asked (MANUAL), or the track ended (COMPLETED).
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator is shared by every playlist, so each shuffle() draws from the same sequence.
     */
    private static final Random random = new Random();

    public String id;
    /** The asset folder of the playlist's bundled tracks. */
    public String folder;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    /**
     * Volatile because the screen, AudioService and the manager read and set these without holding
     * the playlist's lock.
     */
    public volatile PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed after construction, so an index names the same track for the playlist's whole life.
     */
    private final List<AudioItem> items;
    /** The order tracks play in: indexes into items. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; every other value has passed isValidIndex.
     */
    private volatile int currentIndex = -1;

    /**
     * Copies the given list, so later changes the caller makes to it do not reach the playlist.
     */
    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        // Starts as 0, 1, 2, ..., so SHUFFLE mode plays in index order until shuffle() is called.
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * Whether a screen's arrays hold an entry that names a remote list to expand.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        // The two arrays are walked in step, so index i in one belongs with index i in the other.
        String[] types = context.getResources().getStringArray(typesId);
        String[] files = context.getResources().getStringArray(filesId);
        // Stops at the shorter array; a PLAYLIST entry with an empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before lists are compared; lists need no preparation, as they compare by content.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Any value is taken; one out of range means no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps index -1 from matching when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Returns the first match, so duplicate tracks always resolve to the lowest index.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact string match on the url; a null url never matches and gives -1.
     */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK; past the
     * last track the list starts again under ALL_TRACKS and otherwise stays. False when it stays.
     */
    public synchronized boolean advance(AdvanceReason reason) {
        // With no tracks there is nothing to move to, whatever the repeat mode.
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, the first track in play order starts, even under ONE_TRACK.
        if (currentIndex == -1) {
            currentIndex = orderIndexes().get(0);
            return true;
        }
        // Under ONE_TRACK a completed track stays current and true is returned, so the caller
        // plays it again.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        List<Integer> playOrder = orderIndexes();
        // Finds where the current track sits in play order. For example, with shuffled order [2,
        // 0, 1] and current track 1, the position is 2 + 1 = 3.
        int position = playOrder.indexOf(currentIndex) + 1;
        // Position 3 is past the end of a 3-track order. Under ALL_TRACKS it wraps to 0 and track
        // 2 plays; otherwise the current track is kept.
        if (position >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order; before the first it wraps to the
     * last under ALL_TRACKS and otherwise stays. False when it stays.
     */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> playOrder = orderIndexes();
        // With no current track, indexOf gives -1 and the position would be -2, so the next branch
        // resets it.
        int position = playOrder.indexOf(currentIndex) - 1;
        if (currentIndex == -1) {
            // With no current track, previous() starts at the first track in play order, as
            // advance() does.
            position = 0;
        } else if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps to the last position. With order [2, 0, 1] and current track 2, the position
            // is -1, so track 1 becomes current.
            position = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /**
     * Draws a new shuffled order; the current track plays first in it.
     */
    public synchronized void shuffle() {
        // Only the stored order changes; the current index keeps naming the same track.
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            // Boxing makes remove() drop the element equal to currentIndex rather than the element
            // at that position. The track is then put first, so advancing from it walks the whole
            // new order.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * In SHUFFLE mode it returns the live order list, so callers read it only inside the
     * synchronized methods and never change it. In SEQUENTIAL mode it builds a fresh 0..size()-1
     * list on each call.
     */
    private List<Integer> orderIndexes() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * The same playlist: the same id.
     */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks.
     */
    public boolean contentEquals(Object other) {
        // Takes Object so any value can be passed; anything that is not a Playlist gives false.
        return other instanceof Playlist && isSameAs((Playlist) other) && hasSameTracks((Playlist) other);
    }

    /**
     * Compares track by track in list order, so the same tracks in another order do not count as
     * the same.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds playlists: from a screen's arrays, or, in a playlist manager's worker, from the
     * arrays with each remote list (an XSPF file) fetched and replaced by its tracks.
     */
    public static class PlaylistExpander {
        public String playlistId;
        public String folder;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by withResources() and expand(); build() copies it into the Playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that cancel(), called on another thread, stops the loops in expand() and
         * readXspf() at their next check.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        /**
         * Set when a fetch or parse throws; build() then returns null even if some tracks were
         * already added.
         */
        private boolean failed;

        /**
         * Ignores the context and leaves the id and folder null until they are set through the
         * public fields.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        /**
         * Adds the tracks the arrays name, as they are.
         */
        public PlaylistExpander withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesId);
            String[] titles = r.getStringArray(titlesId);
            String[] descriptions = r.getStringArray(descriptionsId);
            String[] types = r.getStringArray(typesId);
            // The files array sets the count; the titles, descriptions and types arrays must be at
            // least as long or the loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks the arrays name, each remote list replaced by the tracks it lists.
         * Runs on the caller's thread; a list that cannot be fetched fails the build.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // isRunning() reads this flag while the network work is under way; finally clears it
            // on every exit path.
            running = true;
            try {
                // A cancel stops the loop before the next entry; tracks added so far stay in the
                // list.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // A remote list's tracks go in where its entry stood, so the order of the
                        // arrays is kept.
                        tracks.addAll(fetch(files[i]));
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private List<AudioItem> fetch(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read give up after 15 s, so a stalled server fails the build
            // instead of blocking the worker forever.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // try-with-resources closes the stream before the finally block disconnects.
            try (InputStream in = connection.getInputStream()) {
                return readXspf(in);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The tracks of an XSPF list: each track's location, title, annotation, creator and album.
         */
        List<AudioItem> readXspf(InputStream in) throws IOException, XmlPullParserException {
            List<AudioItem> list = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser find the encoding from the document itself.
            parser.setInput(in, null);
            AudioItem track = null;
            // Checks for a cancel before each event, so a cancelled read returns the tracks found
            // so far.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "track".equals(parser.getName())) {
                    // Opens a track: the tags that follow fill it until its end tag arrives.
                    track = new AudioItem("", "", "", AudioItem.TrackType.FILE);
                } else if (event == XmlPullParser.END_TAG && "track".equals(parser.getName()) && track != null) {
                    // A track with no location has nothing to play and is dropped.
                    if (!track.url.isEmpty()) {
                        list.add(track);
                    }
                    track = null;
                } else if (event == XmlPullParser.START_TAG && track != null) {
                    String name = parser.getName();
                    String text = parser.nextText().trim();
                    if ("location".equals(name)) {
                        track.url = text;
                    } else if ("title".equals(name)) {
                        track.title = text;
                    } else if ("annotation".equals(name)) {
                        // The XSPF annotation becomes the track's description.
                        track.description = text;
                    } else if ("creator".equals(name)) {
                        track.artist = text;
                    } else if ("album".equals(name)) {
                        track.album = text;
                    }
                }
            }
            return list;
        }

        /**
         * The playlist, or null when a list could not be fetched or the build was cancelled.
         */
        public Playlist build() {
            // Cancelled and failed builds both return null, so the caller cannot tell them apart
            // from this result.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, folder, tracks);
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.expansionMode = expansionMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            // A shuffled list gets its first order here; with no current track yet, nothing is
            // pinned to the front.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only before anything has happened. After an expand that added no tracks and did
            // not fail, it reads as pending again.
            return !running && !cancelled && tracks.isEmpty() && !failed;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's private storage, with the time it
     * was saved.
     */
    public static class PlaylistLoader {
        /**
         * Moves PENDING to RUNNING on load() or save(), then to DONE or FAILED. CANCELLED is only
         * set from outside, through the public state field.
         */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the file read was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Given only by the second constructor; save() needs it.
         */
        private Playlist playlist;
        /**
         * Set by a successful load(); toPlaylist() reads from it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none.
         */
        public void load(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            File file = new File(context.getFilesDir(), fileName);
            try (InputStream in = new FileInputStream(file)) {
                // Sizes the buffer from the file length. The loop then reads until the buffer is
                // full, because one read() may return fewer bytes.
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    // If the file shrank since its length was taken, reading stops at its end and
                    // only the bytes read are decoded.
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                json = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
                // The timestamp is required; a file without it fails as "Not a playlist".
                timestamp = json.getLong("timestamp");
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException("Not a playlist: " + fileName, e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /**
         * The playlist the file read holds, or null when none was read.
         */
        public Playlist toPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                // Only url and the three mode names are required. The other fields fall back to ""
                // for a track's title, description and type, and to null elsewhere.
                JSONArray array = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("url"), track.optString("title"), track.optString("description"),
                            AudioItem.TrackType.parse(track.optString("type")));
                    // Null fields are left out when saved, because putting a null value removes
                    // the key. Reading them back with a null fallback restores the null.
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // The current track is not stored, so the loaded list starts with none.
                Playlist result = new Playlist(json.optString("id", null), json.optString("folder", null), items);
                result.creator = json.optString("creator", null);
                result.info = json.optString("info", null);
                result.annotation = json.optString("annotation", null);
                result.image = json.optString("image", null);
                // An unknown mode name makes valueOf throw IllegalArgumentException, which the
                // catch below turns into a null result.
                result.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
                result.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The saved order is not stored either, so a shuffled list gets a new random order
                // each time it is loaded.
                if (result.playlistMode == PlaylistMode.SHUFFLE) {
                    result.shuffle();
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                // Sets FAILED directly, not through finish(), so it applies even when the state is
                // CANCELLED.
                state = State.FAILED;
                return null;
            }
        }

        /**
         * Writes the playlist and the time now to the file.
         */
        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // The save time goes in first. load() reads it back as timestamp, which lets the
                // manager judge how old the file is.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("folder", playlist.folder);
                out.put("creator", playlist.creator);
                out.put("info", playlist.info);
                out.put("annotation", playlist.annotation);
                out.put("image", playlist.image);
                out.put("expansionMode", playlist.expansionMode.name());
                out.put("playlistMode", playlist.playlistMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                // Read straight from the playlist's private item list; the nested class may reach
                // it.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
                            .put("type", item.trackType.name()).put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                out.put("tracks", tracks);
                // The whole file is rewritten on each save, and it lives in the app's private
                // files directory.
                try (FileOutputStream stream = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /**
         * A CANCELLED state set while the work was running stays CANCELLED.
         */
        private void finish(State end) {
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
