/*
 * Holds per-key CacheItem records in insertion order. A record is created on the first write to a
 * key, while reads of a missing key return defaults and add nothing. setStatus and setError notify
 * statusListener after the lock is released. merge snapshots another map's records under that
 * map's lock before changing this one. toJson and fromJson convert the records to and from one
 * JSON object keyed by key.
 */
package com.mivorio.dev546104.app1025535;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's records, by key (the track's URL). The service changes it on the main
 * thread while the saver reads it on its own, so every access is synchronized.
 */
public class AudioCacheMap {
    /**
     * Called once for each file that merge tried to delete, with the key, the path and whether
     * File.delete returned true.
     */
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    /** A placeholder map that nothing is put in. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder that cached files go to; AudioCacheService sets it. */
    static volatile String directory = "";

    /**
     * Both listeners are volatile so a thread other than the one that set them sees the current
     * value. setStatus reads statusListener once into a local, so a change to null between the
     * check and the call has no effect on that call.
     */
    public volatile CacheLoader.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * Insertion order is kept, so toJson writes records in the order their keys were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the key's record, storing a new empty CacheItem first when there is none. Callers
     * hold this map's lock, except fromJson, whose map no other thread can see yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes the other map's records for keys that this one lacks. Where both have a file for a
     * key, this map's stays and the other's file is deleted.
     */
    public synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // The other map's lock is taken inside this one's only for the copy. After the copy,
        // changes to the other map do not reach the records merged here.
        synchronized (other) {
            theirs = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                theirs.put(entry.getKey(), entry.getValue().copy());
            }
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem their = entry.getValue();
            // A key this map lacks gets the copied record. Example: this map has {a} and the other
            // has {a, b}, so afterwards this map has {a, b}, with b taken from the other.
            if (mine == null) {
                items.put(entry.getKey(), their);
            } else if (their.cached && mine.cached && !their.fileName.equals(mine.fileName)) {
                boolean deleted = new File(their.fileName).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(entry.getKey(), their.fileName, deleted);
                }
            }
        }
    }

    /**
     * A null key answers false without a lookup.
     */
    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * A missing key gives an empty string rather than null.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).fileName = path;
    }

    /**
     * The path a key's file is downloaded to: the cache folder, the key's hash and its file name.
     */
    public String makePath(String key) {
        // Example: a key whose hashCode is 255 gives "ff_" followed by the name URLUtil guesses
        // from the URL. A negative hash such as -1 gives the unsigned "ffffffff_". The prefix
        // tells apart keys that end in the same file name unless their hashes collide.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    /**
     * The record changes under the lock, but the listener runs after the lock is released, so the
     * listener never runs while this map is locked.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).state = status;
        }
        CacheLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * A key with no record reports NONE.
     */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * A copy of the key's record, or an empty one.
     */
    public synchronized CacheItem getItem(String key) {
        // A missing key yields CacheItem.empty() and adds no record to the map.
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * The code is stored first, then setStatus records ERROR and reports it to statusListener.
     */
    public void setError(String key, int error) {
        synchronized (this) {
            item(key).error = error;
        }
        setStatus(key, CacheItem.CacheState.ERROR);
    }

    public synchronized void setResumePosition(String key, int position) {
        item(key).resumePosition = position;
    }

    /**
     * Each record becomes an object with state (the enum name), cached, fileName, error and
     * resumePosition. fromJson reads back exactly these names, so both methods must change
     * together.
     */
    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("cached", item.cached)
                    .put("fileName", item.fileName).put("error", item.error).put("resumePosition", item.resumePosition));
        }
        return json.toString();
    }

    /**
     * The result has no delete listener. A missing field or a wrong type throws JSONException, and
     * an unknown state name throws IllegalArgumentException.
     */
    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.state = CacheItem.CacheState.valueOf(record.getString("state"));
            item.cached = record.getBoolean("cached");
            item.fileName = record.getString("fileName");
            item.error = record.getInt("error");
            item.resumePosition = record.getInt("resumePosition");
        }
        return map;
    }
}
