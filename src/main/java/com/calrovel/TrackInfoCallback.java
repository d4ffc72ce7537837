/*
 * Called by TrackLookupResult.getTrackInfo at once, with null when no tags were found.
 */
package com.calrovel;

/**
 * Receives the TrackInfo of a lookup's results.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
