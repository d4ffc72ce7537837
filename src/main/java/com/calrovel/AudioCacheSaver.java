/*
 * Persists an in-memory cache collection on request. The worker thread looks up the map for
 * FILENAME in AudioCacheService, writes it through AudioCacheMap.save and broadcasts the outcome
 * locally. Every start first posts the shared worker notification from onStartCommand on the main
 * thread, before the request is queued for onHandleIntent.
 */
package com.calrovel;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCacheMap(FILENAME) holds to the private file FILENAME
 * and answers SAVED, or ERROR when there is no such map or the write fails.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, which
     * obliges them to call startForeground; the channel is the one the service creates.
     */
    static void showWorkerNotification(Service service) {
        // Both workers pass the same notification id and the audio_cache channel. On Android 8 and
        // later that channel must already exist for the notification to show.
        service.startForeground(R.id.audio_cache_worker_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showWorkerNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        // ERROR is the default, so a missing map and a failed write give the same reply.
        String event = "ERROR";
        AudioCacheMap amap = AudioCacheService.getCacheMap(filename);
        if (amap != null) {
            try {
                amap.save(this, filename);
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.example.player.AudioCacheSaver.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is copied, unlike the loader and the updater, which pass on all request
        // extras.
        reply.putExtra("com.example.player.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
