/*
 * Plain data for one track that can be written to and rebuilt from a Parcel. TrackType decides how
 * the url is treated: only FILE items with an http or https url count as cacheable, and only
 * STREAM counts as live. isSameAs and areSame compare only url and title, ignoring the tags and
 * the description.
 */
package com.mivorio.dev546104.app1025535;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (url), what kind of source it is, and its tags.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of source, as the track_types arrays name it.
     */
    public enum TrackType {
        /**
         * The constant names are what parse matches and what the Parcel carries, so renaming one
         * changes both.
         */
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type an array entry names; anything unknown is a remote file.
         */
        public static TrackType parse(String name) {
            for (TrackType type : values()) {
                // Matching ignores case and surrounding spaces, and a null name matches nothing.
                // Example: " stream " gives STREAM, while "radio" or null falls through to FILE.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String url;
    public TrackType trackType;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * album, artist and year stay null, as with the constructor.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only files fetched over the network can be kept in the offline cache.
     */
    public boolean isCacheable() {
        return trackType == TrackType.FILE && isRemote();
    }

    /**
     * Whether the url is a network address that can be shown and shared.
     */
    public boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so two items whose url and title are both
        // null match.
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null do not.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel: url, title, description, type name, album,
        // artist, year.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads fill url, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
