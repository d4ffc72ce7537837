/*
 * Holds one lookup's TrackInfo, which is null when no tags were found; getTrackInfo hands it to
 * the callback synchronously.
 */
package com.calrovel;

/**
 * What a TrackLookup found: the track's tags, or none when its file carries no artist, album or
 * genre.
 */
public class TrackLookupResult {
    private final TrackInfo info;

    TrackLookupResult(TrackInfo info) {
        this.info = info;
    }

    public boolean isEmpty() {
        return info == null;
    }

    public void getTrackInfo(TrackInfoCallback callback) {
        // Calls back even when the result is empty, passing null.
        callback.onTrackInfo(info);
    }
}
