/*
 * Streams one HTTP response per intent into a temporary file and moves it into place only when the
 * whole body was read with no cancel. Each outcome is a local broadcast whose action ends in the
 * event name. Cancellation is state shared between threads: the main thread adds URIs in
 * onStartCommand, and the worker thread checks them before and during a download and removes them
 * when the queued CANCEL arrives.
 */
package com.calrovel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one intent at a time on the worker thread. The file
 * is written beside TO_PATH with AudioCacheMap.TEMP_SUFFIX and renamed when complete. Every
 * broadcast carries the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT). CANCEL is taken in onStartCommand, so it reaches a running download at once.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.example.player.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.player.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.player.extra.";

    /**
     * URIs a CANCEL asked to stop. The CANCEL intent itself is queued behind the downloads it may
     * stop, and clears its URI when it reaches onHandleIntent.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Set once in onCreate, before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL for a URI that is not downloading yet still adds it. A download of that URI
            // queued ahead of the CANCEL then answers CANCELLED when it starts.
            cancelledUris.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Downloads queued after this CANCEL are not affected, because the URI is gone by the
            // time they run.
            cancelledUris.remove(fromUri);
            return;
        }
        final File toFile = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        final File tempFile = new File(toFile.getPath() + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            // Checked before any network use, so a download cancelled while it was still queued
            // never sends DOWNLOADING.
            if (cancelledUris.contains(fromUri)) {
                broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
                return;
            }
            broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Codes of 400 and above end the request as ERROR, with the code and message; lower
            // codes go on to read the body.
            int code = connection.getResponseCode();
            if (code >= 400) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Only the media type is compared, so "Audio/MPEG; charset=x" becomes "audio/mpeg".
            // Locale.ROOT keeps the lowercasing independent of the device language, and a missing
            // header gives an empty string.
            String mime = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mime)) {
                broadcastError(intent, "Unacceptable MIME type " + mime);
                return;
            }

            // getContentLength gives -1 when the length is unknown, and that value is sent as
            // TOTAL_BYTES.
            final long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 means the first chunk always broadcasts, since the clock is far past
            // 250 ms. After that, at most one PROGRESS is sent every 250 ms.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked after each read and before writing, so a cancel stops the loop
                    // within one chunk and that chunk is not written.
                    if (cancelledUris.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 250) {
                        lastProgress = now;
                        broadcastManager.sendBroadcast(reply(intent, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // A CANCEL can also arrive after the last read; checking again keeps a cancelled file
            // from being moved into place.
            if (cancelledUris.contains(fromUri)) {
                tempFile.delete();
                broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
            } else if ((toFile.delete() || !toFile.exists()) && tempFile.renameTo(toFile)) {
                broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
            } else {
                broadcastError(intent, "Unable to write " + toFile.getPath());
            }
        } catch (IOException | RuntimeException e) {
            // A failed connection or read leaves no partial temp file behind.
            tempFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(Intent request, String event) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcastError(Intent request, String message) {
        // The message is the only extra added to the copied request extras.
        broadcastManager.sendBroadcast(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }
}
