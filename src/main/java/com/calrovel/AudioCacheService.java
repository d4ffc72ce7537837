/*
 * Keeps the audio cache map for the current collection file in memory and drives background
 * workers through intents: FileDownloader fetches audio, AudioCacheSaver and AudioCacheLoader
 * write and read collection files, and AudioCacheUpdater records finished downloads in collections
 * that are not current. Requests arrive through onStartCommand or through bound callers of the
 * public methods. Results come back as local broadcasts to the four inner receivers registered in
 * onCreate, which update the cache and rebroadcast AudioCache events. A static map holds
 * collection maps by name, and putCacheMap stores a map under the same name that is then passed to
 * the saver. activeDownloads and pendingUrls track downloads in flight; when the count drops to
 * zero, changes are saved and the foreground notification is removed.
 */
package com.calrovel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController by delegating item queries and updates to the current AudioCacheMap,
 * and returns empty or false fallbacks while no map is set.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Static, so maps stored by name outlive a single service instance. It is created lazily by
     * the first putCacheMap, and until then getCacheMap returns null for every name.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Called after each local STATUS_CHANGE broadcast. While it is null, only the broadcast goes
     * out.
     */
    private CacheController.CacheListener listener;
    /**
     * URLs whose download this service is waiting on. removePendingUrl sets it back to null once
     * the last URL leaves, so every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Used to repost the foreground notification with download progress under the same id passed
     * to startForeground.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so text and progress set by one build remain in the next until they
     * are set again.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts download() calls not yet matched by a finished, cancelled or failed download, or by
     * download() returning without starting one. decrementActiveDownloads clamps it at zero.
     */
    private int activeDownloads;

    /**
     * Name of the collection whose map is in cache. An empty value means no collection has been
     * chosen, and switchToFile then carries the unnamed cache into the first one.
     */
    private String currentFilename = "";
    /**
     * Collection to load once the saver replies. Each saver reply loads it if set and then clears
     * it.
     */
    private String pendingFilename = "";
    /**
     * Name last handed to AudioCacheSaver. It blocks a repeat save of the same name and picks out
     * the saver reply to act on; each reply for it resets the value to "".
     */
    private String savingFilename;
    /**
     * Name last handed to AudioCacheLoader, used the same way: a repeat load is skipped, and
     * CANCELLED, FILE_NOT_FOUND and ERROR replies are matched against it.
     */
    private String loadingFilename;

    /**
     * Wall-clock millis of the last cache change, set by status changes and by successful loads or
     * merges.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED reply arrives, so a cancelled or failed save leaves the changes
     * counted as unsaved.
     */
    private long lastSaveTime;

    // Broadcasting
    LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while registered. onCreate checks it to avoid
     * registering twice, and onDestroy clears it after unregistering.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Counts the download before posting the notification, so each download() call that gets past
     * the pending check is matched later by one decrementActiveDownloads, either on its early
     * exits or when a worker reply arrives.
     */
    private void showForegroundNotification(final Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry for the name, and a null or empty name does nothing. Entries
     * with the same name replace each other.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap amap) {
        if (filename==null || filename.length()<=0) { return; }

        if (cacheMaps==null) { cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>(); }
        if (cacheMaps!=null) {
            if (amap!=null) {
                cacheMaps.put(filename, amap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a blank name, for an unknown name, or before any map has been stored.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename==null || filename.length()<=0) { return null; }
        return (cacheMaps!=null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Writes a flag under the key prefix "notfound_" in the private "AudioCacheService"
     * preferences. mergeAndDeleteFile reads it and then stops asking the loader to merge that
     * name. apply() writes it to disk asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename==null || filename.length()<=0) { return; }
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (pref!=null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putBoolean("notfound_" + filename, true);
                edit.apply();
            }
        }
    }

    /**
     * Skips a blank name, a null map, or a name already being saved. Storing the map under the
     * name before starting the saver means the intent needs to carry only the name. A save of a
     * different name replaces savingFilename, so only the reply for the latest requested save is
     * acted upon.
     */
    private void startSavingCache(final String filename, final AudioCacheMap amap) {
        if (filename==null || filename.length()<=0 || amap==null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return; // They are already saving this one
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, amap); // Save current cache to map and pass to worker
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        // Set before the service starts, so a second request for the same name that arrives before
        // the reply is dropped.
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no map in memory for filename, a fresh map becomes current at once and a load from disk
     * is requested; the loader's LOADED reply calls this again for the same name. With a map
     * present, it takes over this service's listeners. Either way, when saveOld is set the outgoing
     * cache is merged into the map that becomes current.
     */
    private void switchCache(final String filename, final boolean saveOld) {
        AudioCacheMap amap = getCacheMap(filename);
        if (amap==null) {
            // The outgoing map is kept aside so its items can be merged into the fresh one.
            AudioCacheMap old = cache;
            // The constructor takes the delete listener, but the status listener is assigned
            // separately on the next line. Without it, changes to the new map would neither
            // broadcast nor mark the cache as changed.
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener); // Create a new cache
            cache.statusListener = cacheStatusListener;
            if (saveOld && old!=null) {
                cache.merge(old);
            }
            // Registered under the name before the load is requested, so later lookups find this
            // interim map while the loader works.
            putCacheMap(filename, cache);
            // Does nothing when the same name is already loading.
            loadAudioFile(filename);
        } else {
            amap.deleteListener = cacheDeleteListener;
            amap.statusListener = cacheStatusListener;
            // Checking amap != cache keeps a map from being merged into itself when the stored map
            // is already current.
            if (saveOld && cache!=null && amap!=cache) {
                amap.merge(cache);
            }
            cache = amap;
        }
        currentFilename = filename;
    }

    /**
     * Handles a LOADED reply for a merge-and-delete request: it merges the current cache into the
     * loaded map, makes that map current under currentFilename, then deletes the other
     * collection's file and forgets it. For example, with "a" current and "b" loaded, the map for
     * "b" takes in the items of "a" and is stored as "a". The file "b" is deleted, flagged as not
     * found, and dropped from the map table. It returns false for a blank name, the current name,
     * or no map stored for the name.
     */
    private boolean switchAndMerge(final String filename) {
        if (filename==null || filename.length()<=0 || filename.equals(currentFilename)) {
            return false;
        }
        AudioCacheMap amap = getCacheMap(filename);
        if (amap==null) {
            return false;
        }
        if (amap!=null) {
            amap.deleteListener = cacheDeleteListener;
            amap.statusListener = cacheStatusListener;
            if (amap != cache && cache!=null) {
                amap.merge(cache);
            }
            cache = amap;
            // Stores the merged map under the current collection's name, so a later save writes it
            // to that collection's file.
            putCacheMap(currentFilename, cache);
        }
        // Resolves the name inside the app's private files directory, where the collection file is
        // kept.
        File file = getFileStreamPath(filename);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            // The result of the delete is ignored. markNotFound below runs whether or not the
            // delete succeeds.
            DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                @Override
                public void onComplete(boolean didDelete) {
                }
            });
            deleteTask.execute(path); // Delete local copy of audio cache file in background
        }
        // Flags the name so mergeAndDeleteFile will not ask the loader for it again.
        markNotFound(this, filename);
        // Removes the merged collection's entry so its map is no longer reachable by its old name.
        if (filename!=null && filename.length()>0 && cacheMaps!=null) {
            cacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * Starts a save only when a change is newer than the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSavingCache(currentFilename, cache);
        }
    }

    /**
     * Sent when download() finds the file already on disk, in place of a DOWNLOADED broadcast.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.player.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strict comparison: a change at 1000 ms and a save reply at 1000 ms count as saved. A change
     * at 1001 ms counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime>lastSaveTime);
    }

    private AudioCacheMap.CacheDeleteListener cacheDeleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDelete(final String fromUri, final String toPath, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Starts with no status listener. onCreate attaches one, and onDestroy sets this to null,
     * which is why the accessors check for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);

    /**
     * Attached to whichever map is current. Each status change stamps lastChangeTime, which is
     * what makes saveIfChanged start a save later. It then sends the local STATUS_CHANGE broadcast
     * and calls listener.
     */
    private CacheController.CacheListener cacheStatusListener = new CacheController.CacheListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            // Broadcast locally

            Intent intent = new Intent();
            intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.STATUS", status.name());
            intent.putExtra("com.example.player.extra.FILE", key);
            broadcastManager.sendBroadcast(intent); // Broadcast changes

            if (listener!=null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The channel id "audio_cache" matches the channel that onCreate creates on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Drops the set once it is empty, so pendingUrls is never an empty set.
     */
    private void removePendingUrl(final String url) {
        if (pendingUrls!=null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Clamped so extra replies cannot drive the count negative. For example, two downloads raise
     * it to 2. The first finish brings it to 1 and nothing happens. The second brings it to 0,
     * which saves changes and removes the notification.
     */
    private void decrementActiveDownloads() {
        --activeDownloads;
        if (activeDownloads<=0) {
            activeDownloads = 0;
            saveIfChanged(); // Save changes whenever all file downloads finish
            stopForeground(true);
        }
    }

    /**
     * Uses the last '/' when there is one and falls back to '\\' only when there is none.
     * "C:\\a\\b.mp3" gives "b.mp3", "a/b\\c.mp3" gives "b\\c.mp3", and a name with neither
     * separator is returned unchanged.
     */
    static String getFileName(final String filename) {
        if (filename==null) { return ""; }
        // Extract the filename part of the complete path,
        // for example /Android/downloads/file.mp3 -> file.mp3
        int index = filename.lastIndexOf('/');
        if (index<0) {
            index = filename.lastIndexOf('\\');
        }
        if (index>=0) { return filename.substring(index+1); }
        return filename;
    }

    /**
     * Saves without checking for changes. onStartCommand and switchToFile use it for unconditional
     * saves.
     */
    private void saveCache(final String filename) {
        startSavingCache(filename, cache);
    }

    /**
     * ArraySet ignores duplicates, so a URL added by both download() and a DOWNLOADING reply
     * appears once.
     */
    private void addPendingUrl(final String url) {
        if (pendingUrls==null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * Skips a blank name or the name already loading. The loader replies through
     * AudioCacheLoaderReceiver, whose LOADED handling calls switchCache again.
     */
    final void loadAudioFile(final String filename) {
        if (filename==null || filename.length()<=0 || filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // Once this name is loading, it no longer needs to wait for a saver reply.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * The setters forward to the current map and do nothing after onDestroy has cleared it. Status
     * changes they cause reach cacheStatusListener.
     */
    public final void setItemValue(final String key, int value) {
        if (cache!=null) {
            cache.setValue(key, value);
        }
    }

    public final void setItemState(final String key, int value, final CacheItem.CacheStatus type) {
        if (cache!=null) {
            cache.setValueWithStatus(key, value, type);
        }
    }

    public final void setItemStatus(final String key, final CacheItem.CacheStatus status) {
        if (cache!=null) {
            cache.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.player.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent); // Broadcast changes
    }

    /**
     * Sets the item's downloaded flag through setDownloaded.
     */
    public final void setItemFlag(final String key, final boolean value) {
        if (cache!=null) {
            cache.setDownloaded(key, value);
        }
    }

    /**
     * Returns true when the URL is already pending, when the file is already on disk, or when a
     * download was started. It returns false for a null cache, a blank URI, or no network. Each
     * path past the notification either calls decrementActiveDownloads before returning or leaves
     * a pending URL whose downloader or updater reply decrements the count later.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
        // Checked before the notification, so a repeat request does not raise activeDownloads.
        if (isPendingUrl(fromUri)) {
            return true; // Already downloading
        }

        final Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);
        if (cache!=null && fromUri!=null && fromUri.length()>0) {
            // Check if it is alreaady cached
            if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getCachedFilePath(fromUri);
                // The recorded path may point to a deleted file. In that case control falls
                // through and the file is fetched again.
                if ((new File(path)).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    decrementActiveDownloads();
                    return true;
                }
                // If the file does not really exist, refetch it from the original server
            }

            // Without a network the item keeps its status and the method falls through to the
            // decrement at the end.
            if (NetworkUtils.isAvailable()) {
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                final File dir = new File(cache.getDirectory());
                // The result of mkdirs is ignored; it also returns false when the directory
                // already exists.
                dir.mkdirs();
                // The generated path is stored on the item before the intent is built, and TO_PATH
                // is read back from the cache after that.
                String tempFilePath = cache.generateFilePath(fromUri);
                cache.setFilePath(fromUri, tempFilePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.player.extra.TO_PATH", cache.getCachedFilePath(fromUri));
                intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
                // Tags the download with the collection that is current now.
                // FileDownloaderReceiver compares this tag with currentFilename to decide whether
                // the reply updates this cache or goes to AudioCacheUpdater.
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent!=null) { intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent); }
                intent.putExtra("com.example.player.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimes = new ArrayList<String>();
                unacceptableMimes.add("text/html");
                intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
                startService(intent);
                // Marked pending so that repeat requests return early and so that cancel, error
                // and updater replies know to decrement the count.
                addPendingUrl(fromUri);
                return true;
            }
        }
        decrementActiveDownloads();
        return false;
    }

    public final String getCacheDirectory() {
        return (cache!=null) ? cache.getDirectory() : "";
    }

    public final boolean downloadFile(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends ERROR with an empty FILE and no message, used when no detail is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE", "");
        broadcastManager.sendBroadcast(intent); // Broadcast changes
    }

    /**
     * Asks the loader to load another collection with MERGE_AND_DELETE set. Its LOADED reply runs
     * switchAndMerge, and its FILE_NOT_FOUND reply flags the name. Nothing is requested for the
     * current collection or for a name already flagged as not found.
     */
    public final void mergeAndDeleteFile(final String filename) {
        if (filename.length()<=0) { return; }
        boolean notFound = false;
        if (filename.length()>0) {
            SharedPreferences pref = getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (pref!=null) {
                notFound = pref.getBoolean("notfound_" + filename, false);
            }
        }
        if (!notFound && !filename.equals(currentFilename)) {
            // Only attempt to merge another file if it has not already been attempted
            Intent intent3 = new Intent(this, AudioCacheLoader.class);
            intent3.putExtra("com.example.player.extra.FILENAME", filename);
            intent3.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
            startService(intent3);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. activeDownloads and pendingUrls
     * change when the downloader's CANCELLED broadcast arrives, not here.
     */
    public final void cancelDownload(final String fromUri) {
        // Request cancellation
        if (cache!=null && fromUri!=null && fromUri.length()>0) {
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if (status==CacheItem.CacheStatus.QUEUED || status==CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.example.player.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Same action as broadcastError, but it carries a message and the affected file.
     */
    final void broadcastErrorMessage(final String file, final String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.player.extra.FILE", file);
        broadcastManager.sendBroadcast(intent); // Broadcast changes
    }

    /**
     * Three cases. With no current collection, the unnamed cache is merged into the new one. With
     * a current collection, its map is stored and saved first and no merge happens. With a null
     * cache, the new one is entered directly. For example, switching from "a" to "b" saves "a",
     * then uses the stored map for "b" or creates an empty one and requests a load.
     */
    public final void switchToFile(final String filename) {
        if (filename.length()<=0) { return; }

        if (cache!=null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if (currentFilename!=null && currentFilename.length()>0) {
                // Switch to a collection, saving current collection
                putCacheMap(currentFilename, cache); // Save any changes first
                saveCache(currentFilename); // Ask worker to save current collection, if not already saving
            } else {
                switchCache(filename, true);
                return;
            }
        }
        switchCache(filename, false);
    }

    /**
     * Returns false for a null URL or while no URL is pending.
     */
    final boolean isPendingUrl(final String url) {
        return pendingUrls!=null && url!=null && pendingUrls.contains(url);
    }

    /**
     * Returns false for a null cache, a blank name, no network, or an item that is not cached, and
     * true otherwise. The true result only means the removal was handled: the delete runs in the
     * background, and the item is reset and DELETED is broadcast in the callback. A file already
     * missing resets the item at once without a broadcast.
     */
    public final boolean deleteCachedFile(final String filename ) {
        if (cache==null || filename==null || filename.length()<=0) { return false; }

        if (!NetworkUtils.isAvailable()) {
            return false;
        }
        if (cache.isCached(filename)) {
            final String path = cache.getCachedFilePath(filename);
            if (path!=null && path.length()>0) {
                if ((new File(path)).exists()) {
                    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                        @Override
                        public void onComplete(boolean didDelete) {
                            // The callback resets the item in the map that is current when the
                            // delete finishes, which is the cache field at that moment.
                            if (didDelete) {
                                cache.setDownloaded(filename, false);
                                cache.setStatus(filename, CacheItem.CacheStatus.READY);
                                broadcastDeleted(filename, path); // Broadcast changes
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    cache.setDownloaded(filename, false);
                    cache.setStatus(filename, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The accessors fall back to CacheItem.empty(), false or "" once onDestroy has cleared cache.
     */
    public final CacheItem getCacheItem(final String url) {
        return (cache!=null) ? cache.getItem(url) : CacheItem.empty();
    }

    public final boolean hasCacheItem(final String url) {
        return (cache!=null) ? cache.hasItem(url) : false;
    }

    public final boolean isCached(final String url) {
        return (cache!=null) ? cache.isCached(url) : false;
    }

    public final String getCachedFilePath(final String url) {
        return (cache!=null) ? cache.getCachedFilePath(url) : "";
    }

    public final String getTempFilePath(final String url) {
        return (cache!=null) ? cache.getTempFilePath(url) : "";
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.player.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent); // Broadcast changes
    }

    /**
     * Sent after a load or merge has made a map current.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent); // Broadcast changes
    }

    /**
     * Shared by saver and loader cancellations; the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent); // Broadcast changes
    }

    // Overrides
    @Override
    public void onCreate() {
        // broadcastManager is obtained first because the receiver registrations below use it.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The channel is low importance
        // with no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            String id = "audio_cache";
            NotificationChannel channel = new NotificationChannel(id, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map and reattaches the status listener.
        if (cache==null || cache==AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Listen for broadcasts indicating file downloader progress
        if (downloaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Listen for broadcasts indicating that background saves of cache items is complete
        if (saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any stale name so the first save request is not mistaken for a save
                // already running.
                savingFilename = "";
            }
        }

        // Listen for broadcasts indicating that background loading of cache items is complete
        if (loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any stale name in the same way for the loader.
                loadingFilename = "";
            }
        }

        // Listen for broadcasts indicating that the AudioCache was updated
        if (updaterReceiver==null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker reply can change state while the service
        // shuts down.
        if (downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cache is cleared, because startSavingCache stores the current map under
        // currentFilename for the saver.
        saveIfChanged();

        // The map can stay reachable through the static cacheMaps, so its listeners are detached
        // to stop callbacks into this destroyed service.
        if (cache!=null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. Any other action does nothing, and SET_ITEM is matched
        // but ignored.
        String action = intent.getAction();
        if (action.equals("com.example.player.AudioCache.action.START")) {
            // Nothing needed
        } else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current collection.
            if ((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, a save starts only when there are unsaved changes. Without
            // it, the save always starts.
            if (intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if ((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0) {
                filename = currentFilename;
            }
            loadAudioFile(filename);
        } else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.example.player.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.example.player.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /////////////////////////////////////////////////////////////
    // Binder
    /////////////////////////////////////////////////////////////
    /**
     * Only used to get reference to service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder on each bind. It gives callers a direct reference to this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /////////////////////////////////////////////////////////////
    // Broadcast receiver
    /////////////////////////////////////////////////////////////
    /**
     * BroadcastReceiver for monitoring and responding to file downloads
     */
    public class FileDownloaderReceiver extends BroadcastReceiver { // For receiving file downloaded and cancelled broadcasts
        /**
         * A broadcast is handled when it comes from a download for the current collection or its
         * URL is already in the current cache. Otherwise it is ignored, except that a finished
         * download for another collection is written to that collection's file, and a cancelled or
         * failed one that is still pending here is counted down.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The DOWNLOADED test below is a separate if rather than an else-if. Only one action
            // matches a given broadcast, so the branches still exclude one another.
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // A reply with no collection tag never counts as the current one.
            boolean isCurrentFilename = (filename!=null && filename.equals(currentFilename));

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (isCurrentFilename || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Marks the URL pending without changing activeDownloads, which download()
                        // already counted.
                        addPendingUrl(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.example.player.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent); // Broadcast changes
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (isCurrentFilename || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // Read before removePendingUrl, because removing the URL would make
                        // isPendingUrl false and the count would never be decremented.
                        boolean kNew = (isCurrentFilename || isPendingUrl(fromUri));
                        removePendingUrl(fromUri);
                        broadcastDownloaded(fromUri, toPath); // Broadcast changes
                        if (kNew) {
                            decrementActiveDownloads();
                        }
                    }
                    // Update the original cached item, in background
                }
                // A download for another collection is recorded in that collection's file by
                // AudioCacheUpdater, even when it was also applied above because the URL is in the
                // current cache. If it was pending here, it was already counted down above, and
                // the updater's SAVED reply then only broadcasts.
                if (!isCurrentFilename) {
                    String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    if (filename!=null && !filename.isEmpty() && fromUri!=null && !fromUri.isEmpty() &&
                            toPath!=null && !toPath.isEmpty())
                    {
                        Intent intent3 = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent!=null) {
                            // Copies every downloader extra, so the autoplay flag and intent
                            // travel with the update request.
                            intent3.putExtras(intent.getExtras());
                        }
                        intent3.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", filename);
                        intent3.putExtra("com.example.player.extra.KEY", fromUri);
                        intent3.putExtra("com.example.player.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, intent3);
                    }
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (isCurrentFilename || cache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        final String title = (toPath != null) ? getFileName(toPath) : "";
                        // Reposts the foreground notification under its id. The byte counts are
                        // cast to int for setProgress.
                        final Notification notification = getNotificationBuilder().setContentText(title)
                                .setProgress(((int) total), (int) progress, false)
                                .build()
                                ;
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    // The status is changed only for URLs this cache knows. The count goes down
                    // only for current-collection or pending URLs, so a cancel for an unrelated
                    // collection leaves activeDownloads alone.
                    if (isCurrentFilename || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                    if (isCurrentFilename || isPendingUrl(fromUri)) {
                        removePendingUrl(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    // A non-empty message is forwarded with the URL. Otherwise broadcastError
                    // sends the bare ERROR.
                    if (isCurrentFilename || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        final String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                        if (errorMessage!=null && errorMessage.length()>0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.player.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent); // Broadcast changes
                        } else {
                            broadcastError(); // Broadcast changes
                        }
                    }
                    if (isCurrentFilename || isPendingUrl(fromUri)) {
                        removePendingUrl(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for monitoring and responding to cache saves
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only on replies whose FILENAME matches savingFilename, and ignores replies for
         * older saves. Every outcome clears savingFilename and starts any waiting load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Saved should only receive broadcasts for the file we requested
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)) {
                    // Only a successful save advances lastSaveTime, which clears hasUnsavedChanges
                    // until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.player.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingFilename!=null && pendingFilename.length()>0) {
                        loadAudioFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename); // Broadcast changes
                    savingFilename = "";
                    if (pendingFilename!=null && pendingFilename.length()>0) {
                        loadAudioFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)) {
                    broadcastError(); // Broadcast changes
                    savingFilename = "";
                    if (pendingFilename!=null && pendingFilename.length()>0) {
                        loadAudioFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for monitoring and responding to cache loads
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Routes replies by the MERGE_AND_DELETE flag. Merge replies go to switchAndMerge or
         * markNotFound, while other replies update the current collection and clear
         * loadingFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Load should only receive broadcasts for the file we requested
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename!=null && filename.length()>0) {
                    // For a merge reply, lastChangeTime moves forward only when switchAndMerge
                    // reports a merge, so the combined map is saved on the next saveIfChanged.
                    boolean kMerge = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                    if (kMerge) {
                        if (switchAndMerge(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED reply for a collection that is no longer current is ignored.
                        if (filename.equals(currentFilename)) {
                            // Calls switchCache again for the same name. If the stored map is now
                            // a different object from the interim cache, the interim items are
                            // merged into it and it becomes current. If they are the same object,
                            // only the listeners are reattached.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename!=null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename); // Broadcast changes
                    loadingFilename = "";
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // A missing file in a merge is only flagged, so later mergeAndDeleteFile calls
                // skip it. A missing file in a normal load is reported as ERROR.
                boolean kMerge = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                if (kMerge) {
                    markNotFound(AudioCacheService.this, filename); // Prevents us from trying to merge in a nonexistent file
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError(); // Broadcast changes
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Errors from merge loads send no broadcast and leave loadingFilename as it is.
                boolean kMerge = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                if (!kMerge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError(); // Broadcast changes
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for monitoring and responding to cache updates
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles replies for downloads recorded in another collection's file. A SAVED reply
         * broadcasts DOWNLOADED and fires the autoplay intent. Each outcome decrements the count
         * only when the URL is still pending, so a download already counted down in
         * FileDownloaderReceiver is not counted twice.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.KEY");
                if (fromUri!=null && fromUri.length()>0) {
                    String toPath = intent.getStringExtra("com.example.player.extra.PATH");
                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }

                    }

                    // The URL is still pending only when FileDownloaderReceiver did not already
                    // count it down for the current cache.
                    if (isPendingUrl(fromUri)) {
                        removePendingUrl(fromUri);
                        broadcastDownloaded(fromUri, toPath); // Broadcast changes
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(fromUri, toPath); // Broadcast changes
                    }
                }
            }

            else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.KEY");
                // A cancelled or failed update only releases the count for a still-pending URL; no
                // error broadcast is sent.
                if (fromUri!=null && fromUri.length()>0 && isPendingUrl(fromUri)) {
                    removePendingUrl(fromUri);
                    decrementActiveDownloads();
                }
            }
            else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.KEY");
                if (fromUri!=null && fromUri.length()>0 && isPendingUrl(fromUri)) {
                    removePendingUrl(fromUri);
                    decrementActiveDownloads();
                }
            }
        }
    }
}
