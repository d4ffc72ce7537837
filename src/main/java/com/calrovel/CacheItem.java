/*
 * A plain mutable record with public fields and defaults for a new entry.
 */
package com.calrovel;

/**
 * One entry of an AudioCacheMap: a value set by the player, the download status, whether the file
 * has been downloaded, and the path of the file in the cache.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public int value;
    /**
     * A new item is READY, not downloaded and has an empty path. With that path, getTempFilePath
     * returns an empty string and trim deletes no file.
     */
    public CacheStatus status = CacheStatus.READY;
    public boolean downloaded;
    public String filePath = "";

    /**
     * A fresh item, for callers that have no cache to ask.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
