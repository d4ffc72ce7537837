/*
 * Runs playlist work in the background: loading a playlist from a JSON file, expanding the current
 * playlist from string-array resources, and saving it, plus a CANCEL request that stops whichever
 * of these is active. Each step sets a status that is held in a field and also committed to shared
 * preferences, so static checks such as isLoading work without the service instance. Results go
 * out as local broadcasts. The playlist last loaded or expanded is kept in a static field that
 * receivers read through getCurrentPlaylist. Within each branch the status is set before any
 * broadcast, and lastPlaylist before the success broadcast.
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
 * onHandleIntent runs on one worker thread, one intent at a time, while onStartCommand and
 * onDestroy run on the main thread. So CANCEL takes effect at once and is not queued behind the
 * current work.
 */
public class PlaylistManager extends IntentService {

    /** 
     * Key to a String intent extra specifying the playlist file to load from
     * or save to
     */
    static final String EXTRA_FILENAME = "com.calrovel.PlaylistManager.extra.FILENAME";
    
    /** 
     * Key to a String intent extra specifying the status of the playlist manager
     */
    static final String EXTRA_STATUS = "com.calrovel.PlaylistManager.extra.STATUS";

    /** 
     * Key to a long int extra specifying the maximum allowed age of a loaded playlist
     * If the loaded playlist is older than the specified age, it will be discarded. 
     * Value is in milliseconds.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.calrovel.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Key to an int intent extra specifying the resource id of an array of filenames */
    static final String EXTRA_FILES_RES_ID = "com.calrovel.PlaylistManager.extra.FILES_RES_ID";

    /** Key to an int intent extra specifying the resource id of an array of titles */
    static final String EXTRA_TITLES_RES_ID = "com.calrovel.PlaylistManager.extra.TITLES_RES_ID";
    
    /** Key to an int intent extra specifying the resource id of an array of descriptions */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calrovel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /** Key to an int intent extra specifying the resource id of an array of track types */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.calrovel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Key to a boolean intent extra specifying whether to save the playlist 
     * immediately after it is expanded.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calrovel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Key to a String intent extra specifying the unique id of a playlist object */
    static final String EXTRA_PLAYLIST_ID = "com.calrovel.PlaylistManager.extra.PLAYLIST_ID";

    /** Action for loading a saved playlist */
    public static final String ACTION_LOAD = "com.calrovel.Audioplayer_1610814988_67398b235a.PlaylistManager.action.LOAD";

    /** Action for saving a playlist */
    public static final String ACTION_SAVE = "com.calrovel.Audioplayer_1610814988_67398b235a.PlaylistManager.action.SAVE";

    /** Action for expanding the current playlist */
    public static final String ACTION_EXPAND = "com.calrovel.Audioplayer_1610814988_67398b235a.PlaylistManager.action.EXPAND";

    /** Action for cancelling any active operations */
    public static final String ACTION_CANCEL = "com.calrovel.Audioplayer_1610814988_67398b235a.PlaylistManager.action.CANCEL";

    /** 
     * Event for broadcasting that the playlist has been loaded.
     * This will be sent with name of the playlist file and a unique id for the 
     * playlist object.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.calrovel.Audioplayer_1610814988_67398b235a.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** 
     * Event for broadcasting that the playlist failed to load.
     * This will be sent with the status of the playlist manager and the name of the playlist file.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calrovel.Audioplayer_1610814988_67398b235a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** 
     * Event for broadcasting that the playlist has been saved.
     * This will be sent with the name of the file it was written to.
     */
    static final String BROADCAST_PLAYLIST_SAVED = "com.calrovel.Audioplayer_1610814988_67398b235a.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** 
     * Event for broadcasting that the playlist has been expanded.
     * This will be sent with a unique id for the expanded playlist object.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.calrovel.Audioplayer_1610814988_67398b235a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** 
     * Event for broadcasting that the save/load/expand failed. 
     * This will be sent with the status of the playlist manager when it finished or was cancelled,
     * the name of the playlist file, and the unique id of the expanded playlist object 
     * (the latter two only if available).
     */
    static final String BROADCAST_ERROR = "com.calrovel.Audioplayer_1610814988_67398b235a.PlaylistManager.broadcast.ERROR";

    /** Name of the shared preferences of the playlist manager */
    static final String PREFS_NAME = "com.calrovel.Audioplayer_1610814988_67398b235a.PlaylistManager";

    /** Preference key storing the current status of the playlist manager */
    static final String PREFS_STATUS = "STATUS";
    
    /** 
     * Current status of the playlist manager. 
     * Save to shared prefs whenever status changes. 
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * These are volatile because the main thread reads or cancels them while the worker thread
     * assigns them.
     */
    private volatile Playlist.Persister loader;
    /**
     * Set each time an expand starts; onDestroy cancels it only while it is pending or expanding,
     * while CANCEL cancels it regardless.
     */
    private volatile Playlist.Expander expander;
    /**
     * Set only by CANCEL and never cleared in this class, so on this service instance every later
     * LOAD ends as CANCELLED_LOADING, and every later EXPAND with a current playlist ends as
     * CANCELLED_EXPANDING; SAVE does not check it.
     */
    private volatile boolean cancelled;
    
    /** Reference to latest playlist loaded or expanded, if any */
    private static Playlist lastPlaylist;
    
    /** Broadcast events using local broadcast manager. */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist. Without the extra, onHandleIntent
     * falls back to one day.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Returns null when the file is missing, unreadable, stale, or the loader cancelled or failed.
     * In the last two cases the status is left at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) { 
        Playlist pl = null;
        // A fresh persister for every load, stored in the field so onStartCommand and onDestroy
        // can cancel the read in progress.
        loader = new Playlist.Persister();
        
        if (loader != null) {
            // FileNotFoundException is a subclass of IOException, so it is caught first and a
            // missing file reports NOT_FOUND rather than ERROR_LOADING.
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                // Blocks this worker thread for the whole file read and parse.
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the savedAt the file itself recorded, not from the
                    // file's modification time; with now at 100000 and savedAt at 40000 it is
                    // 60000 ms.
                    long age = (now - loader.savedAt);
                    // A max age of 0 or less accepts any age. Otherwise a savedAt in the future
                    // (negative age) also counts as stale. Example: limit 86400000, saved 90000000
                    // ms ago gives STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        pl = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks its own cancel
                        // flags, so a CANCEL arriving after this point still leaves AudioService
                        // holding the playlist even though the load is then reported as
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(pl);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE); 
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Reached only by the persister's FileNotFoundException, which read lets through
                // without wrapping.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return pl;
    }
    
    /**
     * This reads the status persisted by setStatus, so other components can see it without the
     * service instance. It returns UNKNOWN if nothing was ever written. The stored text must be a
     * PlaylistStatus name, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus ldStatus = PlaylistStatus.UNKNOWN;
        
        // get shared prefs for playlist manager preferences
        SharedPreferences prefs = ctx.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        // With no stored value, the UNKNOWN default is returned without parsing anything.
        if (prefs != null && prefs.contains(PREFS_STATUS))
                ldStatus = PlaylistStatus.valueOf(
                        prefs.getString(PREFS_STATUS, ldStatus.name()));
        
        return ldStatus;
    }
    
    /**
     * Reads the committed preference, not the field, so any component in the process can call it.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;    
    }
    
    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * This must match the leading part of the ACTION_ and BROADCAST_ strings. The EXTRA_ keys do
     * not share this prefix.
     */
    public static String getActionPrefix() {
        return "com.calrovel.Audioplayer_1610814988_67398b235a.PlaylistManager.";
    }
    
    /**
     * EXPANDING also counts as saving, since an expand with EXTRA_SAVE_AFTER_EXPANDING ends in a
     * save.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);    
    }
    
    /**
     * lastPlaylist is static, so it outlives each service instance. IntentService may be destroyed
     * between intents.
     */
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }
    
    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist pl) {
        lastPlaylist = pl; 
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside this process. Receivers must register with LocalBroadcastManager
        // to get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running read is cancelled, but while status is SAVING the persister is left to finish
        // writing.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Only a persister that is mid-read or mid-write is marked; one already DONE or FAILED
            // keeps its state.
            if (loader.isReading() || loader.isWriting())
                loader.state = Playlist.Persister.State.CANCELLED;
        }
        if (expander != null) {
            // A finished expander is left alone, so its DONE state stays visible.
            if (expander.isPending() || expander.isExpanding()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Only sets flags and cancels the active persister or expander. The worker thread
            // checks these after its step returns.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Set on the main thread and read by the worker between steps. The flag alone does
                // not stop a read or expand already running, so both helpers are also cancelled
                // here.
                cancelled = true;

                // Either helper may still be null if no load, save or expand has started on this
                // instance.
                if (loader != null)
                    loader.state = Playlist.Persister.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which cancels anything still pending.
                stopSelf();
            }
        }
        
        // The CANCEL intent is still queued. It reaches onHandleIntent, where no branch matches
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before reading, so isLoading reports true during the read.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // The fallback of 86400000 ms is 24 × 60 × 60 × 1000, one day; buildLoadIntent
                // always puts 0, so only intents built elsewhere get it.
                long maxAgeMillis = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // A null or empty filename reports ERROR_LOADING without reading anything.
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // A playlist read before a cancel is neither broadcast nor kept as
                    // lastPlaylist. The status becomes CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        // A non-null result was accepted by loadPlaylist, so the status here is
                        // FRESH.
                        if (pl != null) {
                            if (pl != null) {
                                final Intent plIntent = new Intent();
                                plIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                // Every broadcast here carries CATEGORY_DEFAULT, and an intent
                                // matches a filter only if the filter lists all its categories, so
                                // receivers' IntentFilters must add it.
                                plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is set before the broadcast, so receivers calling
                                // getCurrentPlaylist get this playlist.
                                lastPlaylist = pl;
                                plIntent.putExtra(EXTRA_FILENAME, filename);
                                plIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(plIntent);
                            }
                        }
                        else { 
                            final Intent plIntent = new Intent();
                            plIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the status loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING.
                            plIntent.putExtra(EXTRA_STATUS, status.name());
                            plIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(plIntent);
                        }
                    }
                    else {
                        // Overwrites whatever loadPlaylist set, including FRESH, so the error
                        // broadcast carries CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // broadcastError gets the null or empty filename; it leaves out a null one and
                    // sends an empty one as it is.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Persisted first, so isExpanding, isLoading and isSaving all report true until
                // the expand finishes.
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expanding needs a playlist from an earlier load, expand or setCurrentPlaylist.
                // Otherwise it reports ERROR_EXPANDING with no ids.
                Playlist pl = getCurrentPlaylist();
                if (pl != null) {
                    // Each id defaults to 0. getStringArray throws Resources.NotFoundException for
                    // 0, so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename);
                    // Only an explicit true extra turns the save on; the flag defaults to false.
                    if (saveAfterExpand)
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The source id is kept so error broadcasts name the playlist that was being
                    // expanded.
                    String plId = pl.id;
                    Playlist expandedPl = null;
                    // Checked before any resource is read; the return skips the rest and leaves
                    // the status at CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    }
                    else if (pl != null)  {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist reuses the source id and name, so the EXPANDED
                            // broadcast carries the source playlist's id.
                            expander = new Playlist.Expander(pl.id, pl.name);
                            if (expander != null) {
                                // A missing array throws Resources.NotFoundException, which is not
                                // caught here, and the status stays at EXPANDING.
                                final String[] resFiles = res.getStringArray(filesResId);
                                final String[] resTitles = res.getStringArray(titlesResId);
                                final String[] resDescs = res.getStringArray(descsResId);
                                final String[] resTrackTypes = res.getStringArray(trackTypesResId);
                                // carry over the playlist's own settings
                                expander.author = pl.author;
                                expander.lastViewedPosition = pl.lastViewedPosition;
                                expander.lastPlayedTrack = pl.lastPlayedTrack;
                                expander.lastModified = pl.lastModified;

                                // The four arrays are passed in the order setTracks takes them.
                                expandedPl = expander.setTracks(
                                        resFiles, resTitles, resDescs, resTrackTypes).build();
                            }
                        }
                    }
                    
                    // A CANCEL that arrived during setTracks lands here, even though expandedPl
                    // already holds the partial list.
                    if (expander == null || !expander.isCancelled()) {
                        // expandedPl stays null only when getResources returned null.
                        if (expandedPl != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // AudioService receives the expanded playlist, the one lastPlaylist
                            // switches to below.
                            AudioService.onPlaylistExpanded(expandedPl);
                            
                            if (expandedPl != null) {
                                final Intent plIntent = new Intent();
                                plIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so receivers see the expanded
                                // playlist as current.
                                lastPlaylist = expandedPl;
                                // Only the id is sent; receivers fetch the playlist itself through
                                // getCurrentPlaylist.
                                plIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                                broadcastManager.sendBroadcast(plIntent);
                            }
                            
                            // The save runs after the EXPANDED broadcast, so the final persisted
                            // status is SAVED or ERROR_SAVING.
                            if (saveAfterExpand) {
                                // savePlaylist sets SAVING again and ends in SAVED or
                                // ERROR_SAVING, each with its own broadcast.
                                savePlaylist(expandedPl, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, plId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist. A null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                // The playlist is read from the static field when this intent is handled, so an
                // EXPAND queued before this SAVE decides what is written.
                final Playlist pl = getCurrentPlaylist();
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            }
        }
    }
            
    /**
     * Success broadcasts SAVED and returns. A null playlist, a null or empty filename, an
     * IOException, or a write that was cancelled or failed all fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist pl, String filename) {
        // An empty filename is rejected here, before any file access, and the status stays at the
        // caller's SAVING until ERROR_SAVING is set below.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            try {
                // Assigned to loader so onStartCommand can cancel it. onDestroy leaves it running
                // while status is SAVING.
                loader = new Playlist.Persister(pl);
                if (loader == null)
                    return;
                
                loader.write(this, filename);
                // A CANCEL that arrives during write lets the file finish but leaves the persister
                // CANCELLED, so this branch is skipped and ERROR_SAVING is reported.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                    return;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // Reached by every path that did not return above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /** 
     * Convenience method to set most recent status and
     * save it to prefs
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the preference are both updated. broadcastError sends the field, so call
        // this before broadcastError.
        this.status = status;
        saveStatusPref(PREFS_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        // Carries only the filename; the playlist id is not included.
        final Intent plIntent = new Intent();
        plIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        plIntent.addCategory(Intent.CATEGORY_DEFAULT);
        plIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(plIntent);
    }
    
    /**
     * The key is always PREFS_STATUS in this class; the enum's name is stored so readStatus can
     * restore it with valueOf.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        // get shared prefs for playlist manager preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(key, status.name());
                // commit writes synchronously, so isLoading and similar checks see the new status
                // once setStatus returns.
                prefsEd.commit();
            }
        }
    }
    
    /**
     * Convenience method to broadcast an error with the most recent status.
     * @param filename name of the playlist file, if available
     * @param playlistId unique id of the playlist object, if available
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent plIntent = new Intent();
        plIntent.setAction(BROADCAST_ERROR);
        plIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so the matching setStatus must come first.
        plIntent.putExtra(EXTRA_STATUS, status.name());
        // Absent values are left out rather than sent as null, so receivers get null from
        // getStringExtra for them.
        if (filename != null)
            plIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            plIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(plIntent);
    }
    
}
