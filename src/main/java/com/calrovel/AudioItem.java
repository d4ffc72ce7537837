/*
 * An immutable track record: file is the source handed to the track lookup, and title is the text
 * shown in the track grid.
 */
package com.calrovel;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
