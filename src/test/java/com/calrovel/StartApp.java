/*
 * Brings up the launcher activity once its playlist is ready, then renders its whole window into a
 * bitmap and writes it out as a PNG. The host waits for either the loaded or the expanded
 * broadcast, since which one arrives depends on whether a saved playlist exists. The main looper
 * is idled before drawing so the track list is already laid out.
 */
package com.calrovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would, with Robolectric as its host, and saves a picture of the
 * launcher's window to target/launcher.png. Run by name (see README); not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String prefix = RadioPlaylistManager.getKeyPrefix() + "broadcast.";
        AppHost host = new AppHost(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_EXPANDED");
        Activity launcher = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        host.await(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_EXPANDED");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View window = launcher.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout, and native graphics mode makes draw
        // produce real pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/launcher.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launcher screenshot: " + file);
    }
}
