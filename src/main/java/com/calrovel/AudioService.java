/*
 * Holds the latest loaded and expanded playlists in static volatile fields, so a write on one
 * thread is seen by the next read on any other.
 */
package com.calrovel;

/**
 * The player's side of the playlist managers: it keeps the playlists they report. Playback itself
 * is not part of this app's code.
 */
public final class AudioService {

    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
