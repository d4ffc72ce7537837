/*
 * Loads a playlist file, expands the held playlist into a new one from string-array resources, and
 * saves it back, each as a queued intent handled on the IntentService worker. onStartCommand runs
 * on the main thread and handles CANCEL at once by raising a flag and cancelling the current
 * Persister and Expander, which onHandleIntent checks around its work. Every status change goes
 * through setStatus into both the field and preferences, so the static isLoading, isExpanding and
 * isSaving can answer from any context. The static loadedPlaylist is what expand and save act on,
 * and results go out as local broadcasts carrying the filename, the playlist id or the status
 * name.
 */
package com.calrovel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs one intent at a time on a worker thread. Status lives in a field and in private preferences
 * so static callers can read it, and results go out as local broadcasts.
 */
public class RadioPlaylistManager extends IntentService {

    // Status codes
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Actions
    private static final String ACTION_LOAD = "com.example.radioapp.Audioplayer_1610814992_582087cbb8.PlaylistManager.action.LOAD";
    /**
     * The action constants are private, so intents for them are built inside this class, as
     * createLoadIntent does for LOAD.
     */
    private static final String ACTION_EXPAND = "com.example.radioapp.Audioplayer_1610814992_582087cbb8.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.radioapp.Audioplayer_1610814992_582087cbb8.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL= "com.example.radioapp.Audioplayer_1610814992_582087cbb8.PlaylistManager.action.CANCEL";

    // Parameters
    static final String EXTRA_FILENAME = "com.example.radioapp.PlaylistManager.extra.FILENAME";
    /**
     * Unlike the actions, these extra keys are package-visible, so callers in the package can add
     * them to intents and read them from broadcasts.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.radioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.example.radioapp.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.example.radioapp.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.radioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.radioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.example.radioapp.PlaylistManager.extra.STATUS";
    /**
     * Read only when EXTRA_FILENAME is not the empty string; see the expand branch of
     * onHandleIntent.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.radioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    // Events
    private static final String EVENT_PLAYLIST_LOADED = "com.example.radioapp.Audioplayer_1610814992_582087cbb8.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Every event also carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
     * category to match.
     */
    private static final String EVENT_PLAYLIST_NOT_LOADED = "com.example.radioapp.Audioplayer_1610814992_582087cbb8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EVENT_PLAYLIST_EXPANDED = "com.example.radioapp.Audioplayer_1610814992_582087cbb8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EVENT_PLAYLIST_SAVED = "com.example.radioapp.Audioplayer_1610814992_582087cbb8.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EVENT_ERROR = "com.example.radioapp.Audioplayer_1610814992_582087cbb8.PlaylistManager.broadcast.ERROR";

    // Event data
    static final String EXTRA_PLAYLIST_ID = "com.example.radioapp.PlaylistManager.extra.PLAYLIST_ID";

    // Preferences
    private static final String PREF_PREFS_NAME = "com.example.radioapp.Audioplayer_1610814992_582087cbb8.PlaylistManager";
    /**
     * Key under which saveStatus writes, and readStatus reads, the status name in the
     * PREF_PREFS_NAME preferences file.
     */
    private static final String PREF_STATUS = "STATUS";

    // Data members
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and the static getters can read it. It is
     * replaced only after a successful load or expand, or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * The Persister of the current load or save, replaced by each one. It is volatile because
     * onStartCommand and onDestroy set its state from the main thread while the worker uses it.
     */
    private volatile com.calrovel.Playlist.Persister store;
    /**
     * Replaced by each expand, and cancelled from the main thread in the same way as store.
     */
    private volatile com.calrovel.Playlist.Expander expander;
    /**
     * Set in onCreate, so the broadcast helpers can only be used once the service has been
     * created.
     */
    private LocalBroadcastManager broadcastManager;

    public RadioPlaylistManager() {
        // The name labels the IntentService worker thread.
        super("RadioPlaylistManager");
    }

    // Create a load intent.
    static Intent createLoadIntent(Context rContext, String strFileName) {
        // The explicit component routes the intent to this service.
        Intent intent= new Intent(ACTION_LOAD, null, rContext, RadioPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, strFileName);
        // A max age of 0 switches off the staleness check in loadPlaylist. The one-day default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, the data is stale, or reading throws. A
     * cancelled or failed loader leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String strFileName, long maxAgeMillis) {
        // Stays null on every path except a successful read of fresh data.
        Playlist playlist= null;

        // A new Persister for each load, published in the field so a cancel from the main thread
        // reaches this read.
        store= new com.calrovel.Playlist.Persister();
        if (store != null) {
            try {
                // Taken before loading, so the time spent reading the file does not add to the
                // age.
                final long timeNow= System.currentTimeMillis();

                // A read that is cancelled or fails is reported through isCancelled and hasFailed
                // rather than thrown, which the next test checks.
                store.read(this, strFileName);
                if (!(store.isCancelled() || store.hasFailed())) {
                    // The age comes from the savedAt time the Persister holds after the read.
                    final long timeAgeMilliseconds= timeNow-store.savedAt;

                    // A timestamp in the future counts as stale. Example: max 86400000 with a
                    // two-day-old timestamp gives an age of 172800000, which is STALE and returns
                    // null.
                    if (maxAgeMillis > 0
                            && (timeAgeMilliseconds < 0 || timeAgeMilliseconds > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only fresh data is turned into a Playlist.
                        playlist= store.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A missing key gives UNKNOWN. A stored name must match a PlaylistStatus constant, since valueOf
     * throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper rContextWrapper) {
        SharedPreferences pref;
        PlaylistStatus status= PlaylistStatus.UNKNOWN;
        final String strDefaultStatus= PlaylistStatus.UNKNOWN.name();

        // Opens the same file that saveStatus writes, so any context in the app reads the worker's
        // latest status.
        pref= rContextWrapper.getSharedPreferences(PREF_PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                status= PlaylistStatus.valueOf(pref.getString(PREF_STATUS, strDefaultStatus));
            }
        }

        return status;
    }

    // Common prefix of the keys used by this service.
    public static String getKeyPrefix() {
        // Matches the start of the ACTION_, EVENT_ and PREF_PREFS_NAME strings, but not of the
        // EXTRA_ keys.
        return "com.example.radioapp.Audioplayer_1610814992_582087cbb8.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist rPlaylist) {
        // Lets a caller replace the playlist that expand and save work on; the service's own load
        // and expand also assign the field.
        loadedPlaylist= rPlaylist;
    }

    private void savePlaylist(Playlist rPlaylist, String strFileName) {
        boolean blnSuccess= false;

        // A null playlist or a null or empty name skips saving and ends as ERROR_SAVING below.
        if (rPlaylist != null && strFileName != null && !"".equals(strFileName)) {
            // SAVING is set here as well because the expand branch calls savePlaylist directly,
            // after EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // A Persister built from the playlist, kept in store so that onStartCommand can cancel
            // the write.
            store= new com.calrovel.Playlist.Persister(rPlaylist);
            if (store == null) {
                return;
            }

            try {
                store.write(this, strFileName);

                if (!(store.isCancelled() || store.hasFailed())) {
                    setStatus(PlaylistStatus.SAVED);
                    blnSuccess= true;

                    // Sent only after the status is SAVED, so a receiver that calls isSaving gets
                    // false.
                    broadcastPlaylistSaved(strFileName);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached after an IOException, a cancelled write, or rejected arguments.
        if (!blnSuccess) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null or empty here; a null one leaves EXTRA_FILENAME out of the
            // error broadcast.
            broadcastError(strFileName, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status= newStatus;

        // Example: setStatus(FRESH) stores the string "FRESH" under the STATUS key, and later
        // readStatus calls return FRESH.
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String strFileName) {
        Intent broadcastIntent= new Intent();

        broadcastIntent.setAction(EVENT_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, strFileName);

        // Called on the worker thread; LocalBroadcastManager hands the intent to receivers later,
        // on the main thread.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The key is always PREF_STATUS, since setStatus is the only caller.
     */
    private void saveStatus(String strStatus, PlaylistStatus status) {
        SharedPreferences pref;
        SharedPreferences.Editor editor;

        // Same file and mode as readStatus.
        pref= getSharedPreferences(PREF_PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            editor= pref.edit();
            if (editor != null) {
                editor.putString(strStatus, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String strFileName, String strPlaylistId) {
        Intent broadcastIntent= new Intent();

        broadcastIntent.setAction(EVENT_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers set the error status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (strFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, strFileName);
        }
        if (strPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, strPlaylistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns whatever the last load, expand or setLoadedPlaylist left there, or null before any
     * of them.
     */
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static boolean isExpanding(ContextWrapper rContextWrapper) {
        // Reads the stored status, not the field, so it needs no service instance and works while
        // none is running.
        PlaylistStatus status= readStatus(rContextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper rContextWrapper) {
        PlaylistStatus status= readStatus(rContextWrapper);

        // EXPANDING counts as both loading and saving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper rContextWrapper) {
        PlaylistStatus status= readStatus(rContextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched once for each instance; every broadcast helper uses it.
        broadcastManager= LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled, but a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING
                && store != null && (store.isReading() || store.isWriting())) {
            // Sets the Persister's state directly, the same way onStartCommand cancels it.
            store.state = com.calrovel.Playlist.Persister.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isExpanding())) {
            // The expander is cancelled even during SAVING, since only the Persister step depends
            // on the status.
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     *
     * @param intent The intent to process, possibly null.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Shared by the expand and save branches.
        String strFileName;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any checks, so LOADING is stored even when the filename is rejected
                // right after.
                setStatus(PlaylistStatus.LOADING);

                final String strFileToLoad = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist= null;

                // A null or empty name is reported as an error without creating a loader.
                if (strFileToLoad == null || "".equals(strFileToLoad)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(strFileToLoad, null);
                }
                else {
                    // loadPlaylist has already stored STALE, NOT_FOUND, ERROR_LOADING or FRESH, or
                    // left LOADING, before the checks below.
                    playlist= loadPlaylist(strFileToLoad, maxAgeMillis);

                    // Checked after loading because a cancel request can arrive on the main thread
                    // while the load runs.
                    if (cancelled
                            || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // CANCELLED_LOADING overwrites whatever loadPlaylist stored, even FRESH,
                        // and no PLAYLIST_LOADED is sent.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(strFileToLoad, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent= new Intent();

                            broadcastIntent.setAction(EVENT_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getLoadedPlaylist get
                            // this playlist.
                            loadedPlaylist= playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, strFileToLoad);
                            // The id lets receivers recognise the playlist without fetching it.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent= new Intent();

                        broadcastIntent.setAction(EVENT_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader stopped on its own.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, strFileToLoad);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // The stored status is EXPANDING from here on, so the static isLoading and
                // isSaving both return true until this action ends.
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared static field, so the rest of this action works on one
                // playlist.
                final Playlist playlistToExpand= loadedPlaylist;
                // Expanding needs a playlist that is already held, from a load or from
                // setLoadedPlaylist; without one nothing more is read from the intent.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so that error broadcasts after expanding still name the source playlist.
                final String strPlaylistId= playlistToExpand.id;
                // Callers must supply all four array ids. The default 0 is not a valid resource
                // id, so getStringArray would throw.
                final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int resIdTrackTypes= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean blnSaveAfterExpanding= false;
                Resources resources= null;
                Playlist newPlaylist = null;

                // Used only by the optional save after expanding.
                strFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null name also passes this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(strFileName)) {
                    blnSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel that arrived before this point ends the action before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if ((resources= getResources()) != null) {
                    // Published in the field before the work starts, so a cancel from the main
                    // thread can reach it.
                    expander= new com.calrovel.Playlist.Expander(playlistToExpand.id, playlistToExpand.name);

                    if (expander != null) {
                        final String[] files = resources.getStringArray(resIdFiles);
                        final String[] titles = resources.getStringArray(resIdTitles);
                        final String[] descriptions= resources.getStringArray(resIdDescriptions);
                        final String[] trackTypes= resources.getStringArray(resIdTrackTypes);

                        // Copies the descriptive fields of the source playlist, so the built
                        // playlist keeps them.
                        expander.artist= playlistToExpand.artist;
                        expander.artwork= playlistToExpand.artwork;
                        expander.album= playlistToExpand.album;
                        expander.genre= playlistToExpand.genre;
                        newPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // If we cancelled the expansion, take note of it
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, strPlaylistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, the one loadedPlaylist is switched
                    // to below.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    Intent broadcastIntent= new Intent();

                    broadcastIntent.setAction(EVENT_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced after AudioService is told and before the broadcast, so receivers
                    // that call getLoadedPlaylist get the expanded playlist.
                    loadedPlaylist= newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, strPlaylistId);
                    return;
                }

                // The save runs only after the EXPANDED broadcast, and a failed save does not undo
                // the expansion.
                if (blnSaveAfterExpanding && newPlaylist != null) {
                    // The status then moves from EXPANDED to SAVING, then to SAVED or
                    // ERROR_SAVING, and receivers get PLAYLIST_SAVED or ERROR after EXPANDED.
                    savePlaylist(newPlaylist, strFileName);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The same status is set again inside savePlaylist when the arguments are
                // accepted.
                setStatus(PlaylistStatus.SAVING);

                // A null or empty filename makes savePlaylist end in ERROR_SAVING.
                strFileName= intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently held, and a null one ends as ERROR_SAVING.
                savePlaylist(loadedPlaylist, strFileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when each intent arrives, before it is queued for
        // onHandleIntent, so CANCEL takes effect without waiting behind a running action.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Raised first, so the worker's checks after a load and before an expand see it.
                cancelled= true;

                if (store != null) {
                    // The same cancel as in onDestroy, applied to whichever load or save is
                    // current.
                    store.state = com.calrovel.Playlist.Persister.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service ends its worker, so intents still queued are not handled.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on to the IntentService queue, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
