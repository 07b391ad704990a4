/*
 * Starts the app under Robolectric with native graphics against a local status server fed a
 * moved-apps JSON table, then saves a PNG of the screen the user is left on.
 */
package net.velsatro.jw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start, as the host would do it: writes the front screen to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivityTest app = new MainActivityTest();
        app.launch(new String(Files.readAllBytes(Paths.get("stubs/status/moved.json")), "UTF-8"));
        // Stopping here is harmless, since launch has already waited for the server's answer.
        app.stopServer();
        Activity screen = app.activity;
        Intent started = shadowOf(screen).getNextStartedActivity();
        // When the answer made the main screen start another activity, the app is blocked, so the
        // blocked screen is built from that intent and drawn instead.
        if (started != null) screen = Robolectric.buildActivity(BlockedActivity.class, started).setup().get();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // frames idles a second so the drawer finishes moving; PNG ignores the quality value.
            MainActivityTest.frames(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
