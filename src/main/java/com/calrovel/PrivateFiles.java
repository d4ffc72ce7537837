/*
 * Reads and writes a private app file as UTF-8 text, one whole file per call and with no shared
 * state.
 */
package com.calrovel;

import android.content.Context;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Whole-file text in the app's private files, for the audio cache's collections and the playlists.
 */
final class PrivateFiles {

    private PrivateFiles() {
    }

    /**
     * A missing file throws FileNotFoundException.
     */
    static String read(Context context, String filename) throws IOException {
        try (FileInputStream in = context.openFileInput(filename)) {
            // The buffer is sized from the file's current length on its channel, and readFully
            // either fills it completely or throws EOFException if the file ends early.
            byte[] bytes = new byte[(int) in.getChannel().size()];
            new DataInputStream(in).readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    static void write(Context context, String filename, String text) throws IOException {
        // MODE_PRIVATE replaces any existing content rather than appending, so each write leaves
        // exactly the given text.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
