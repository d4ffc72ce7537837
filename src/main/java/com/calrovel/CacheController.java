/*
 * Declares the cache operations a client calls through one reference, plus a listener for status
 * changes of entries keyed by URL.
 */
package com.calrovel;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface CacheController {

    interface CacheListener {
        /**
         * AudioCacheMap calls this only when an entry's status really changes, after releasing the
         * map's lock.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean downloadFile(String fromUri);
    void cancelDownload(String fromUri);
    boolean deleteCachedFile(String filename);
    void switchToFile(String filename);
    void mergeAndDeleteFile(String filename);
    CacheItem getCacheItem(String url);
    boolean hasCacheItem(String url);
    boolean isCached(String url);
    String getCachedFilePath(String url);
    String getTempFilePath(String url);
    String getCacheDirectory();
    void setItemValue(String key, int value);
    void setItemState(String key, int value, CacheItem.CacheStatus type);
    void setItemStatus(String key, CacheItem.CacheStatus status);
    void setItemFlag(String key, boolean value);
}
