/*
 * Keeps cache entries in a LinkedHashMap in insertion order, so iteration runs from oldest to
 * newest and trim evicts from the front. Every setter goes through item(), which creates a missing
 * entry and may evict another, so writing a new key can delete an older key's file. The map's
 * monitor guards items, and listeners are read once from volatile fields.
 */
package com.calrovel;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache collection, keyed by the URL they were downloaded from, oldest first.
 * Past its capacity the oldest entries are dropped and their files deleted. A collection is kept
 * in the app's private files as a JSON array; AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater all go through save and load here.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        /**
         * deleted is also true when the file was already gone before the call.
         */
        void onDelete(String fromUri, String toPath, boolean deleted);
    }

    /** Placeholder for a service that has no map of its own yet. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Appended to the cached path while the file is being downloaded. */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Both listeners are copied to a local before the null check, so clearing them from another
     * thread cannot lead to a call on null.
     */
    public volatile CacheController.CacheListener statusListener;
    public volatile CacheDeleteListener deleteListener;

    /**
     * With capacity 0 no entry stays: item() adds it and trim removes it straight away.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the entry for key, adding it when missing.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest entries past capacity, deleting their files and telling deleteListener.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Removing through the iterator keeps it valid. For example, with capacity 3 and 5
        // entries, the first two inserted are dropped.
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            String path = entry.getValue().filePath;
            // An empty path means no file was assigned, so nothing is deleted and the listener is
            // not told.
            if (path.length() > 0) {
                File file = new File(path);
                boolean deleted = file.delete() || !file.exists();
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(entry.getKey(), path, deleted);
                }
            }
        }
    }

    /**
     * Entries of other replace those of the same key here.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock, which is released before this one is taken,
        // so no thread holds both. The CacheItem objects themselves are shared, not copied.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Removing first moves the key to the newest end, because put on an existing key
                // keeps its old place: [a, b] merged with [a] becomes [b, a].
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
            trim();
        }
    }

    public synchronized void setValue(String key, int value) {
        item(key).value = value;
    }

    public void setValueWithStatus(String key, int value, CacheItem.CacheStatus status) {
        // Value and status are set under two separate acquisitions of the lock, and only the
        // status change reaches statusListener.
        setValue(key, value);
        setStatus(key, status);
    }

    /**
     * Tells statusListener when the status really changes.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // The listener runs after the lock is released, so it does not hold this map's lock.
        CacheController.CacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setFilePath(String key, String path) {
        // Null is stored as an empty string, which trim and getTempFilePath treat as having no
        // file.
        item(key).filePath = (path != null) ? path : "";
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : null;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The stored entry itself is returned, so changes to its fields reach the map without
        // taking this lock. A missing key gets a new item that is not stored.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getCachedFilePath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.filePath : "";
    }

    public String getTempFilePath(String key) {
        String path = getCachedFilePath(key);
        // For example, /cache/a.mp3 gives /cache/a.mp3.part, and an entry with no path gives an
        // empty string.
        return (path.length() > 0) ? path + TEMP_SUFFIX : "";
    }

    /**
     * Android points java.io.tmpdir at the app's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A name unique to the URL that keeps the URL's own file name, for example
     * http://host/a/song.mp3 -> 1b2c3d4e_song.mp3.
     */
    public String generateFilePath(String key) {
        // Characters other than letters, digits, underscore, dot and hyphen become underscores, so
        // "my song (1).mp3" becomes my_song__1_.mp3. A negative hash prints as eight hex digits,
        // so -1 becomes ffffffff.
        String name = AudioCacheService.getFileName(key).replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Writes every entry, oldest first, to the private file filename.
     */
    public void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The array is built under the lock and written after the lock is released, so file
            // I/O does not block other callers.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("value", item.value)
                            .put("status", item.status.name()).put("downloaded", item.downloaded)
                            .put("path", item.filePath));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        PrivateFiles.write(context, filename, array.toString());
    }

    /**
     * Reads the private file filename into a new map of the given capacity; a missing file throws
     * FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String filename, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(PrivateFiles.read(context, filename));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Each record goes through item(), so a file with more records than capacity keeps
                // only the newest and deletes the files of the rest, without telling any listener.
                // A repeated key keeps its first place and takes the fields of the later record.
                CacheItem item = map.item(json.getString("key"));
                item.value = json.getInt("value");
                item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                item.downloaded = json.getBoolean("downloaded");
                item.filePath = json.getString("path");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
