/*
 * Launches the audio player activity and checks what its track list and track-info dialogs show,
 * driven by broadcasts from the radio playlist manager. Each launch waits for a named broadcast
 * and then idles the main looper before views are read. Picking a track opens a progress dialog
 * with id 3 while metadata is looked up through Robolectric's retriever shadow. After that dialog
 * goes away, the test reads either the info dialog with id 2 or the latest toast. The bundled
 * files, titles and descriptions arrays are compared by index.
 */
package com.calrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Full broadcast actions are this prefix followed by an event name, such as PLAYLIST_SAVED.
     */
    private static final String PM = RadioPlaylistManager.getKeyPrefix() + "broadcast.";

    private AppHost host;
    private String[] files;
    private String[] titles;
    private String[] descriptions;

    @Before
    public void setUp() {
        // The host is given the three broadcast actions that the tests later wait on through it.
        host = new AppHost(PM + "PLAYLIST_LOADED", PM + "PLAYLIST_EXPANDED", PM + "PLAYLIST_SAVED");
        // The loaded playlist is static, so it is cleared in case an earlier test left one that a
        // launch could pick up.
        RadioPlaylistManager.setLoadedPlaylist(null);
        // The three arrays line up by index: files[i], titles[i] and descriptions[i] describe the
        // same track.
        files = host.app.getResources().getStringArray(R.array.playlist_files);
        titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        descriptions = host.app.getResources().getStringArray(R.array.playlist_descriptions);
    }

    /**
     * Waits for the given event after setup, then idles the main looper for a second so work
     * posted from that broadcast reaches the views before the caller reads them.
     */
    private AudioPlayerActivity launch(String event) throws Exception {
        AudioPlayerActivity activity =
                Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        host.await(PM + event);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static RecyclerView list(AudioPlayerActivity activity) {
        return activity.findViewById(R.id.track_list);
    }

    /**
     * Casts every child to TextView and reads only the children the list currently has attached,
     * so the result holds only the rows that were laid out.
     */
    private static List<String> shownTitles(RecyclerView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return shown;
    }

    @Test
    public void theFirstStartExpandsTheBundledTracksAndTheNextLoadsThem() throws Exception {
        // With no saved playlist, the first launch has to expand the bundled tracks.
        RecyclerView first = list(launch("PLAYLIST_EXPANDED"));
        assertEquals(Arrays.asList(titles), shownTitles(first));
        assertTrue(first.getLayoutManager() instanceof ColumnGridLayoutManager);
        // Waiting for the save ensures the file exists before the second launch.
        host.await(PM + "PLAYLIST_SAVED");

        // Clearing the static playlist again forces the second launch to read the saved file,
        // which is why it reports PLAYLIST_LOADED.
        RadioPlaylistManager.setLoadedPlaylist(null);
        assertEquals(Arrays.asList(titles), shownTitles(list(launch("PLAYLIST_LOADED"))));
    }

    /**
     * Picks a track and waits for the lookup to close dialog 3 (its progress); returns dialog 2, if
     * shown. Robolectric's removeDialog forgets a dialog without dismissing it, so the activity's
     * dialogs are asked for by id.
     */
    private AlertDialog pick(int track) throws Exception {
        AudioPlayerActivity activity = launch("PLAYLIST_EXPANDED");
        list(activity).getChildAt(track).performClick();
        // The progress dialog must already be up right after the click, before the lookup
        // finishes.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        host.until(() -> shadowOf(activity).getDialogById(3) == null);
        return (AlertDialog) shadowOf(activity).getDialogById(2);
    }

    @Test
    public void aTrackWithTagsShowsThemInTheInfoDialog() throws Exception {
        // Metadata is registered under files[0], the path the lookup for track 0 uses.
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ada");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Waves");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        AlertDialog info = pick(0);
        assertTrue(info.isShowing());
        assertEquals(titles[0], shadowOf(info).getTitle().toString());
        // Artist, album and genre come each on their own line, followed by the track's
        // description.
        assertEquals("Ada\nWaves\nFolk\n" + descriptions[0], shadowOf(info).getMessage().toString());
    }

    @Test
    public void aTrackWithoutTagsShowsItsOwnTitleAndDescription() throws Exception {
        // Nothing is registered for files[1], so only the title and description from the resources
        // appear.
        AlertDialog info = pick(1);
        assertEquals(titles[1], shadowOf(info).getTitle().toString());
        assertEquals(descriptions[1], shadowOf(info).getMessage().toString());
    }

    @Test
    public void aFailedLookupShowsAToast() throws Exception {
        // The retriever shadow throws for this data source, so no info dialog is shown (pick
        // returns null) and a toast is shown.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2]),
                new IllegalArgumentException("unreadable"));
        assertNull(pick(2));
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
