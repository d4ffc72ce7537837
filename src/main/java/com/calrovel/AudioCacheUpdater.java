/*
 * Marks one download as finished in a given cache collection and writes that collection to its
 * file, on the IntentService worker thread. The map comes from AudioCacheService when it holds
 * one, so the change is also seen in memory. Otherwise the map is read from the file, or started
 * empty when no file exists yet. Each start first posts the saver's foreground notification.
 */
package com.calrovel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended for a collection that is no longer current: marks KEY downloaded
 * at PATH in the collection AUDIO_CACHE_FILENAME (its map in memory when there is one, else its
 * file) and writes that collection's file. Answers SAVED, or ERROR, with the request's extras.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showWorkerNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a reply.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.player.extra.KEY");
        String event = "ERROR";
        try {
            AudioCacheMap amap = AudioCacheService.getCacheMap(filename);
            if (amap == null) {
                try {
                    amap = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize());
                } catch (FileNotFoundException e) {
                    // A fresh map means the save below creates the file, holding just this entry.
                    amap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path, flag and status are set in this order. setStatus tells the map's
            // statusListener, if there is one, only when the status was not already DOWNLOADED.
            amap.setFilePath(key, intent.getStringExtra("com.example.player.extra.PATH"));
            amap.setDownloaded(key, true);
            amap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // A failed load other than a missing file, or a failed write, jumps to the catch, and
            // the reply stays ERROR.
            amap.save(this, filename);
            event = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.example.player.AudioCacheUpdater.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
