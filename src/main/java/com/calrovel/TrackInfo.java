/*
 * Immutable holder for a track's artist, album and genre tags. Any of them may be null when the
 * file lacks that tag.
 */
package com.calrovel;

/**
 * The tags read from a track's audio file.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
