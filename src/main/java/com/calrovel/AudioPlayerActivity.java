/*
 * Connects the track grid to the playlist manager and to background track lookups. On create it
 * registers for the manager's load and expand broadcasts, then asks it to load the playlist file;
 * a failed load triggers expansion, and either success fills the grid. Picking a track clears any
 * old error, shows progress dialog 3 and starts a TrackLookup. Its listener routes the outcome to
 * a toast, to item-only info or to the tag callback. Those callbacks write the info fields,
 * compose the text and rebuild dialog 2 before showing it.
 */
package com.calrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's start: shows the tracks of its playlist in a grid, and a track's info when it is
 * picked. The playlist is loaded through the playlist manager; when none was saved, a new one is
 * expanded from the bundled arrays and saved, so the next start loads it. Its track info callbacks
 * are the nested classes at its end.
 */
@SuppressWarnings("deprecation")
public class AudioPlayerActivity extends Activity {

    /**
     * Private file name passed to both the load request and the expand request.
     */
    static final String PLAYLIST_FILE = "playlist.json";

    /** Set by the lookup listener when the lookup failed. */
    String lookupError;
    /** What dialog 2 shows, set by the track info callbacks. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showingTrackInfo;
    TrackLookup trackLookup;

    /**
     * Starts empty, so a dialog 2 built before any lookup shows no message; only composeTrackInfo
     * changes it.
     */
    private String infoText = "";
    /**
     * Backing list of the adapter. It is refilled in place and the adapter is notified; the list
     * itself is never replaced.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than PLAYLIST_NOT_LOADED, that is LOADED or EXPANDED, shows the
            // playlist the manager holds at that moment.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandNewPlaylist();
            } else {
                showTracks(RadioPlaylistManager.getLoadedPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);

        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Each item view is the inflated layout itself and is cast to TextView when bound,
                // so the root of track_item must be a TextView.
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                // Holders are recycled, so the click listener is set again on every bind to
                // capture the track now at this position.
                holder.itemView.setOnClickListener(view -> lookUpTrackInfo(item));
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);

        String prefix = RadioPlaylistManager.getKeyPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request starts, so a fast reply is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(RadioPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps later playlist replies from reaching this activity, and a lookup
        // that is still referenced is cancelled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (trackLookup != null) {
            trackLookup.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Makes a new, empty playlist current and has the manager fill it from the bundled arrays and
     * save it.
     */
    private void expandNewPlaylist() {
        // A random UUID gives the new playlist a unique id; its title is the app name.
        RadioPlaylistManager.setLoadedPlaylist(
                new Playlist(UUID.randomUUID().toString(), getString(R.string.app_name)));
        Intent intent = new Intent(RadioPlaylistManager.getKeyPrefix() + "action.EXPAND",
                null, this, RadioPlaylistManager.class);
        intent.putExtra(RadioPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(RadioPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(RadioPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(RadioPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(RadioPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(RadioPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        // Clearing first means a null playlist leaves the grid empty instead of showing the old
        // tracks.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    private void lookUpTrackInfo(AudioItem item) {
        // Cleared before each lookup so an error from an earlier track does not make this one show
        // the failure toast.
        lookupError = null;
        // Dialog 3 is the progress spinner; the result callbacks remove it.
        showDialog(3);
        // The field keeps the task so onDestroy can cancel it; the info callbacks set it back to
        // null.
        trackLookup = new TrackLookup(new LookupListener(this, item));
        trackLookup.execute(item.file);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Built from infoTitle and infoText as they are now. Activity keeps a created dialog,
            // which is why callers remove dialog 2 before showing it with new info.
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            // Dismissing the info dialog in any way clears showingTrackInfo, which the callbacks
            // set just before showing it.
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.looking_up_track_info));
            return dialog;
        }
        // Other ids fall back to Activity, which returns null.
        return super.onCreateDialog(id);
    }

    /**
     * The lookup has ended: a failure shows a toast, a file without tags shows the item's own
     * title and description, and tags are handed to the track info callback.
     */
    private void showLookupResults(AudioItem item, TrackLookupResult results) {
        // The failure case is checked first, so a stored error wins even when results were also
        // returned.
        if (lookupError != null) {
            runOnUiThread(new LookupFailureToast(this));
        } else if (results == null || results.isEmpty()) {
            // Null results and empty results are handled the same way.
            runOnUiThread(new ItemInfoDisplay(this, item));
        } else {
            results.getTrackInfo(new TrackInfoDisplay(this, item));
        }
    }

    /** The lookup has ended and needs no cancelling. */
    private void forgetTrackLookup() {
        trackLookup = null;
    }

    /** Dialog 2 is made anew from the info fields the next time it is shown. */
    private void discardTrackInfoDialog() {
        removeDialog(2);
    }

    /** Dialog 2's text: the info fields that are not blank, a line each. */
    private void composeTrackInfo() {
        StringBuilder text = new StringBuilder();
        // The order is fixed: artist, album, genre, comment, description. For example, artist "A",
        // album "", genre null, comment "" and description "D" give A, a newline, then D, with no
        // newline before or after.
        for (String line : new String[] {infoArtist, infoAlbum, infoGenre, infoComment, infoDescription}) {
            if (line != null && line.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        infoText = text.toString();
    }

    /**
     * Keeps the activity and the item being looked up for the callbacks.
     */
    static final class LookupListener implements TrackLookup.Listener {
        // reference to outer activity
        final AudioPlayerActivity activity;
        final AudioItem item;

        LookupListener(AudioPlayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Hands the item and its results to the activity.
         */
        public void onResult(TrackLookupResult results) {
            // Runs on whatever thread TrackLookup calls back on. showLookupResults moves the
            // failure path and the item-only path onto the UI thread itself.
            activity.showLookupResults(item, results);
        }

        public void onError(String msg, int errorCode) {
            // Only ERROR_EXTRACT and ERROR_DATA_SOURCE store the message in lookupError. Other
            // codes are ignored.
            if (errorCode == TrackLookup.ERROR_EXTRACT
                    || errorCode == TrackLookup.ERROR_DATA_SOURCE)
                activity.lookupError = msg;
        }
    }

    /**
     * Fills the activity's info fields for the item, replacing dialog 3 with dialog 2.
     */
    static final class TrackInfoDisplay implements TrackInfoCallback {
        // reference to outer activity
        final AudioPlayerActivity activity;
        final AudioItem item;

        TrackInfoDisplay(AudioPlayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed and the task is forgotten first, so onDestroy no longer cancels
            // a lookup that has finished.
            activity.removeDialog(3);
            activity.forgetTrackLookup();
            activity.infoTitle = item.title;
            // When info is null, dialog 2 still opens, with artist, album and genre blank.
            if (info != null) {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoGenre = info.genre;
            }
            else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            // The comment is always cleared, whatever the lookup returned.
            activity.infoComment = "";
            // The description comes from the playlist item, not from the tags.
            activity.infoDescription = item.description;
            // The text is composed before dialog 2 is rebuilt and shown, because onCreateDialog
            // reads infoText.
            activity.composeTrackInfo();
            activity.showingTrackInfo = true;
            activity.discardTrackInfoDialog();
            activity.showDialog(2);
        }
    }

    /**
     * Shows the info dialog using only the item's own title and description. Artist, album, genre
     * and comment are blank.
     */
    static final class ItemInfoDisplay implements Runnable {
        // reference to outer activity
        final AudioPlayerActivity activity;
        final AudioItem item;

        ItemInfoDisplay(AudioPlayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void run() {
            // Ends with the same field values as TrackInfoDisplay given null info, but reads no
            // tags.
            activity.removeDialog(3);

            activity.forgetTrackLookup();
            // Unlike the TrackInfoCallback path, discardTrackInfoDialog runs here before the info
            // fields are assigned.
            activity.discardTrackInfoDialog();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoDescription = item.description;
            activity.composeTrackInfo();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast instead of the info dialog.
     */
    static final class LookupFailureToast implements Runnable {
        // reference to outer activity
        final AudioPlayerActivity activity;

        LookupFailureToast(AudioPlayerActivity activity) {
            this.activity = activity;
        }

        public void run() {
            // Dialog 3 is removed but trackLookup stays set; dialog 2 and the info fields are left
            // as they were.
            activity.removeDialog(3);

            Toast.makeText(activity, R.string.unable_to_get_track_info
                    , Toast.LENGTH_LONG).show();
        }
    }
}
