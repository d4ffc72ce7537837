/*
 * Runs one load request at a time on the IntentService worker thread. It parses the collection
 * file named by FILENAME with AudioCacheMap.load at the service's default cache size, and only a
 * successful parse replaces the service's map for that name. Whatever the outcome, a local
 * broadcast whose action ends in the event name reports how it went.
 */
package com.calrovel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new map, stores it with AudioCacheService.putCacheMap
 * and answers LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it cannot be read.
 * Replies carry the request's extras (FILENAME, MERGE_AND_DELETE).
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        String event;
        try {
            AudioCacheService.putCacheMap(filename,
                    AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize()));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent reply = new Intent("com.example.player.AudioCacheLoader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
