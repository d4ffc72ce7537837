/*
 * Runs one MediaMetadataRetriever lookup for each execution. doInBackground opens files[0], reads
 * three tags and records in errorCode how far it got, and onPostExecute reports that to the
 * listener. The listener is held from construction and is called only once, after the background
 * work.
 */
package com.calrovel;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's tags from its audio file with MediaMetadataRetriever, off the main thread. On
 * the main thread the listener then gets onError for a failure, followed by onResult, whose
 * results are null after a failure.
 */
@SuppressWarnings("deprecation")
public class TrackLookup extends AsyncTask<String, Void, TrackLookupResult> {

    public interface Listener {
        void onResult(TrackLookupResult results);

        void onError(String msg, int errorCode);
    }

    /** The file could not be opened as a data source. */
    static final int ERROR_DATA_SOURCE = -1;
    /** The opened file's tags could not be read. */
    static final int ERROR_EXTRACT = -3;

    private final Listener listener;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes the background
     * writes visible there.
     */
    private String errorMessage;
    private int errorCode;

    public TrackLookup(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackLookupResult doInBackground(String... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // errorCode marks the stage: it stays ERROR_DATA_SOURCE if setDataSource throws, becomes
        // ERROR_EXTRACT once the file has opened, and is 0 only after all three tags are read.
        errorCode = ERROR_DATA_SOURCE;
        try {
            // Only the first path is used. An empty array throws ArrayIndexOutOfBoundsException,
            // which is caught below as a data-source failure.
            retriever.setDataSource(files[0]);
            errorCode = ERROR_EXTRACT;
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            errorCode = 0;
            // A file with none of the three tags gives a result whose isEmpty is true, not a null
            // result. Example: a file with only a genre still gives a TrackInfo, with null artist
            // and album.
            return new TrackLookupResult((artist == null && album == null && genre == null)
                    ? null : new TrackInfo(artist, album, genre));
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into the text "null".
            errorMessage = String.valueOf(e.getMessage());
            return null;
        } finally {
            try {
                // Runs on success and failure alike, after the return value has been computed.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing is left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackLookupResult results) {
        if (errorCode != 0) {
            listener.onError(errorMessage, errorCode);
        }
        listener.onResult(results);
    }
}
