/*
 * Holds one playlist's metadata and mutable track list, plus two helpers that fill one in.
 * Persister moves a whole playlist to and from a JSON file through PrivateFiles, and tracks its
 * progress in a volatile state that another thread may set to CANCELLED. Expander is itself a
 * Playlist: it appends AudioItems built from parallel string arrays, keeps its own cancellable
 * state, and its build returns the same object. Reading and expanding check their state between
 * tracks rather than interrupting work in progress.
 */
package com.calrovel;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the settings the player keeps for it.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String author = "";
    public String artist = "";
    public String artwork = "";
    public String album = "";
    public String genre = "";
    /**
     * Stored and restored as they are; nothing in these classes checks them against the size of
     * tracks.
     */
    public int lastViewedPosition;
    public int lastPlayedTrack;
    public long lastModified;
    /**
     * The reference is final but the list is a plain ArrayList with no locking, and Persister.read
     * and Expander.setTracks append to it directly.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist file, as JSON, in the app's private files. The state may be set
     * to CANCELLED from another thread; a read then stops, a write finishes, and both keep that
     * state.
     */
    public static class Persister {
        public enum State { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set from another thread is seen by the read loop at its next
         * track.
         */
        public volatile State state = State.PENDING;
        /** When the file was written, in wall-clock milliseconds. */
        public long savedAt;
        /**
         * Null until a read assigns it or the second constructor supplies it; write dereferences
         * it, so a Persister made with the no-argument constructor must read before it writes.
         */
        private Playlist playlist;

        public Persister() {
        }

        public Persister(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException.
         */
        public void read(Context context, String filename) throws IOException {
            // A Persister cancelled before it starts leaves the file unread and its playlist
            // unchanged, and returns normally, so callers must check isCancelled rather than wait
            // for an exception.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.READING;
            try {
                // The whole file is read into one string and parsed at once; malformed JSON throws
                // JSONException, which is reported below as FAILED.
                JSONObject json = new JSONObject(PrivateFiles.read(context, filename));
                // id, name, tracks and savedAt are required and throw if absent; the optional
                // fields fall back to an empty string or 0.
                Playlist pl = new Playlist(json.getString("id"), json.getString("name"));
                pl.author = json.optString("author");
                pl.artist = json.optString("artist");
                pl.artwork = json.optString("artwork");
                pl.album = json.optString("album");
                pl.genre = json.optString("genre");
                pl.lastViewedPosition = json.optInt("lastViewedPosition");
                pl.lastPlayedTrack = json.optInt("lastPlayedTrack");
                pl.lastModified = json.optLong("lastModified");
                JSONArray tracks = json.getJSONArray("tracks");
                // If cancelled mid-loop, the tracks read so far stay in pl, and savedAt and
                // playlist are still set, so toPlaylist can return a partial list while the state
                // stays CANCELLED.
                for (int i = 0; i < tracks.length() && state != State.CANCELLED; i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    pl.tracks.add(new AudioItem(t.optString("file"), t.optString("title"),
                            t.optString("description"), t.optString("trackType")));
                }
                savedAt = json.getLong("savedAt");
                // Assigned only after every required key has parsed, so a failed read keeps the
                // previous playlist.
                playlist = pl;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // Only READING moves on to DONE, so a cancel set during the read is not overwritten.
            if (state == State.READING) {
                state = State.DONE;
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = State.WRITING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem t : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", t.file).put("title", t.title)
                            .put("description", t.description).put("trackType", t.trackType));
                }
                // The same timestamp goes into the file and stays in this field, so a later read
                // of this file gives an age measured from this moment.
                savedAt = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("savedAt", savedAt)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("author", playlist.author).put("artist", playlist.artist)
                        .put("artwork", playlist.artwork).put("album", playlist.album)
                        .put("genre", playlist.genre)
                        .put("lastViewedPosition", playlist.lastViewedPosition)
                        .put("lastPlayedTrack", playlist.lastPlayedTrack)
                        .put("lastModified", playlist.lastModified)
                        .put("tracks", tracks);
                PrivateFiles.write(context, filename, json.toString());
                // A CANCELLED set while the file was being written survives: the file is already
                // complete, but the state does not become DONE.
                if (state == State.WRITING) {
                    state = State.DONE;
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Returns the playlist given or last read, or null if no read got as far as assigning it.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist of the given id and name from parallel arrays of track files, titles,
     * descriptions and types; the settings set on it before are the new playlist's. It is itself
     * the playlist that build returns.
     */
    public static class Expander extends Playlist {
        /**
         * Separate from Persister.State; it has no FAILED value, and setTracks reports no errors.
         */
        private enum State { PENDING, EXPANDING, DONE, CANCELLED }

        private volatile State state = State.PENDING;

        public Expander(String id, String name) {
            super(id, name);
        }

        /**
         * Stops early when cancelled. A shorter titles, descriptions or types array leaves the
         * rest of those blank.
         */
        public Expander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.EXPANDING;
            // Tracks are appended, not replaced, so calling setTracks twice gives both sets. The
            // files array sets the count: 3 files with 2 titles give a third track whose title is
            // an empty string.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            if (state == State.EXPANDING) {
                state = State.DONE;
            }
            return this;
        }

        private static String at(String[] values, int i) {
            return (i < values.length) ? values[i] : "";
        }

        /**
         * Returns this same object, so later changes to it or to its track list show in the built
         * playlist.
         */
        public Playlist build() {
            return this;
        }

        /**
         * Callable from any thread; setTracks sees the volatile write at its next track.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isExpanding() {
            return state == State.EXPANDING;
        }
    }
}
