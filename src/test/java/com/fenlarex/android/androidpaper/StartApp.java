/*
 * Runs the app the way a launcher would. The package manager's launch intent names the launcher
 * activity, which is loaded by class name and built with Robolectric against the stub server. Once
 * its titles list fills, the test checks that the list holds three titles and which title comes
 * first. It then draws the window's decor view into an ARGB bitmap and writes that bitmap out as a
 * PNG; the native graphics mode is what gives the drawing real pixels.
 */
package com.fenlarex.android.androidpaper;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command: launches the manifest's launcher activity through the real Application
 * against the stub server, and writes what the screen shows to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void launcherListsTheServersTitles() throws Exception {
        bindSyncService(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        final ListView titles = activity.findViewById(R.id.titles_list);
        waitFor(() -> titles.getCount() > 0);

        assertEquals(3, titles.getCount());
        assertEquals("Meridian Business Weekly", titles.getItemAtPosition(0).toString());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist when the
        // test runs.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
