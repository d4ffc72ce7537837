/*
 * Runs one set of tests against both playlist manager services, reaching each one's differently
 * named static methods by reflection. Each parameter row supplies the service class, its action
 * and broadcast prefix, its extra-key prefix and the names of its load-intent factory and playlist
 * setter and getter. Intents are started through the host, and the results are read from
 * broadcasts carrying STATUS, FILENAME or PLAYLIST_ID extras, and from the static status and
 * in-progress queries. Every test starts with the static playlist cleared, so save and expand have
 * nothing to work on until a test sets one.
 */
package com.calrovel;

import static com.calrovel.PlaylistStatus.SAVED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Both playlist managers do the same jobs under their own names.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The {0} label names each run after the manager class in the row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {PlaylistManager.class,
                PlaylistManager.getActionPrefix(),
                "com.calrovel.PlaylistManager.extra.", "buildLoadIntent", "setCurrentPlaylist", "getCurrentPlaylist"},
            {RadioPlaylistManager.class,
                RadioPlaylistManager.getKeyPrefix(),
                "com.example.radioapp.PlaylistManager.extra.", "createLoadIntent", "setLoadedPlaylist", "getLoadedPlaylist"},
        });
    }

    private final Class<?> type;
    private final String prefix;
    private final String extra;
    private final String loadIntent;
    private final String setPlaylist;
    private final String getPlaylist;
    private AppHost host;

    public PlaylistManagerTest(Class<?> type, String prefix, String extra, String loadIntent,
            String setPlaylist, String getPlaylist) {
        this.type = type;
        this.prefix = prefix;
        this.extra = extra;
        this.loadIntent = loadIntent;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
    }

    @Before
    public void setUp() throws Exception {
        // These five broadcasts are the events the tests later await.
        host = new AppHost(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
        // Casting null to Object passes an argument array holding one null; a bare null would be
        // taken as the varargs array itself.
        call(setPlaylist, (Object) null);
    }

    /** Calls the manager's static method of that name. */
    private Object call(String name, Object... args) throws Exception {
        // Matches on the name alone and takes the first declared method with that name, then
        // invokes it without an instance, so only static methods with unique names can be called
        // this way.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call("readStatus", (ContextWrapper) host.app);
    }

    private Intent action(String name, String filename) {
        // The explicit class makes this intent target the manager under test; the action is, for
        // example, prefix + "action.SAVE".
        return new Intent(prefix + "action." + name, null, host.app, type).putExtra(extra + "FILENAME", filename);
    }

    private String awaitStatus(String event) throws Exception {
        return host.await(prefix + "broadcast." + event).getStringExtra(extra + "STATUS");
    }

    /**
     * Every field gets a non-default value so a save-and-load round trip can check each one.
     */
    private static Playlist playlist() {
        Playlist pl = new Playlist("id-1", "Mix");
        pl.author = "Ann";
        pl.genre = "Folk";
        pl.lastPlayedTrack = 2;
        pl.tracks.add(new AudioItem("/a.mp3", "A", "first", "music"));
        return pl;
    }

    /**
     * Returns only once the saved broadcast names the file and the stored status reads SAVED.
     */
    private void save(Playlist pl) throws Exception {
        call(setPlaylist, pl);
        host.start(action("SAVE", "pl"));
        assertEquals("pl", host.await(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(extra + "FILENAME"));
        assertEquals(SAVED, status());
    }

    @Test
    public void aSavedPlaylistLoadsBackTheSame() throws Exception {
        save(playlist());
        // Clearing the in-memory playlist means the one checked below can only have come from the
        // file.
        call(setPlaylist, (Object) null);
        host.start((Intent) call(loadIntent, host.app, "pl"));
        assertEquals("id-1", host.await(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        // The loaded broadcast has arrived, so loading must no longer be marked as in progress.
        assertFalse((Boolean) call("isLoading", (ContextWrapper) host.app));

        Playlist loaded = (Playlist) call(getPlaylist);
        // The manager's getter and AudioService hold the very same object, not copies.
        assertSame(loaded, AudioService.loadedPlaylist);
        assertEquals("Mix", loaded.name);
        assertEquals("Ann", loaded.author);
        assertEquals("Folk", loaded.genre);
        assertEquals(2, loaded.lastPlayedTrack);
        assertEquals("first", loaded.tracks.get(0).description);
        assertEquals("music", loaded.tracks.get(0).trackType);
    }

    @Test
    public void missingStaleAndUnnamedFilesAreNotLoaded() throws Exception {
        // No file named "missing" was ever saved.
        host.start((Intent) call(loadIntent, host.app, "missing"));
        assertEquals("NOT_FOUND", awaitStatus("PLAYLIST_NOT_LOADED"));

        save(playlist());
        // The file is at least 20 ms old against a 5 ms limit, so the load reports STALE.
        Thread.sleep(20);
        host.start(action("LOAD", "pl").putExtra(extra + "MAX_AGE_MILLISECS", 5L));
        assertEquals("STALE", awaitStatus("PLAYLIST_NOT_LOADED"));

        // An empty file name is reported through the ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        host.start((Intent) call(loadIntent, host.app, ""));
        assertEquals("ERROR_LOADING", awaitStatus("ERROR"));
    }

    @Test
    public void withNoPlaylistSaveAndExpandFail() throws Exception {
        // setUp cleared the playlist, so there is nothing to save or expand, and each in-progress
        // flag must be reset afterwards.
        host.start(action("SAVE", "pl"));
        assertEquals("ERROR_SAVING", awaitStatus("ERROR"));
        assertFalse((Boolean) call("isSaving", (ContextWrapper) host.app));
        host.start(action("EXPAND", "pl"));
        assertEquals("ERROR_EXPANDING", awaitStatus("ERROR"));
        assertFalse((Boolean) call("isExpanding", (ContextWrapper) host.app));
    }

    @Test
    public void expandAddsTheBundledTracksAndSaves() throws Exception {
        call(setPlaylist, playlist());
        // The four resource ids name parallel arrays, and SAVE_AFTER_EXPANDING chains a save onto
        // the expand.
        host.start(action("EXPAND", "pl").putExtra(extra + "SAVE_AFTER_EXPANDING", true)
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
        assertEquals("id-1", host.await(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(extra + "PLAYLIST_ID"));

        Playlist expanded = (Playlist) call(getPlaylist);
        assertSame(expanded, AudioService.expandedPlaylist);
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, expanded.tracks.size());
        // Index 2 checks that the title and file of one track come from the same position in their
        // arrays.
        assertEquals(titles[2], expanded.tracks.get(2).title);
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_files)[2], expanded.tracks.get(2).file);
        // The save follows the expansion, so the file is checked only after its broadcast.
        host.await(prefix + "broadcast.PLAYLIST_SAVED");
        assertTrue(host.app.getFileStreamPath("pl").exists());
    }

    @Test
    public void cancelStopsTheManagerAndWhatIsQueuedBehind() throws Exception {
        // CANCEL needs no file name; the service stopping itself is checked through its shadow.
        Service service = host.start(action("CANCEL", null));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A load started after the cancel still reports CANCELLED_LOADING.
        host.start((Intent) call(loadIntent, host.app, "pl"));
        assertEquals("CANCELLED_LOADING", awaitStatus("ERROR"));
    }
}
