/*
 * Plain holder for a track's title, artist, album and year strings.
 */
package com.mivorio.dev546104.app1025535;

/**
 * A track's tags.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
