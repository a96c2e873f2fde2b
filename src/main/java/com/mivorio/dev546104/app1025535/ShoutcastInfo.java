/*
 * Holds one Shoutcast status reading, either built by parse from a single 7.html line or taken as
 * the shared EMPTY instance, whose counts are zero and whose title is the empty string.
 */
package com.mivorio.dev546104.app1025535;

/**
 * A Shoutcast server's status: its 7.html line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class ShoutcastInfo {
    /**
     * empty() hands out this very object, so callers can tell "no information" apart by identity.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** 1 while the stream is on air, 0 when not. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbps. */
    public int bitrate;
    private String songTitle = "";

    /**
     * The one instance that stands for no information; compared by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The status in a 7.html line, or null when it does not parse. The title may hold commas.
     */
    static ShoutcastInfo parse(String line) {
        // The limit of 7 stops splitting after the sixth comma, so "3,1,10,100,5,128,Band, Live"
        // gives the title "Band, Live". A line with six or fewer fields gives fewer parts and
        // returns null, and so does a count that is not a number.
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
