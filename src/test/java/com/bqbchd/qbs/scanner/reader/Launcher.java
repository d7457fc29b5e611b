/*
 * Drives the app from its launcher entry to the first real screen under Robolectric and writes
 * that screen to a PNG under target/screens, named after the activity class. The splash and the
 * activity after it are built separately, because the shadow only records the splash's
 * startActivity call and never starts the next activity itself.
 */
package com.bqbchd.qbs.scanner.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.galtevik.barcode.scanner.reader.generator.free.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README), not part of the test run: does the host's part only. It launches the
 * launcher activity, lets the splash delay pass and follows the started intent, registers a back
 * camera, grants the camera at the prompt as a user would, and saves a PNG of the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        // The camera is registered before any activity exists, so the screen reached already finds
        // it when it starts.
        TestSupport.addBackCamera();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(TestSupport.app(), SplashActivity.class);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Advancing the main looper clock by a second lets the splash's delayed launch run;
        // without it getNextStartedActivity returns null and the next lines throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(splash).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> nextClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(nextClass, next).setup().get();

        // the permission prompt: the user allows what is asked
        if (shadowOf(screen).getLastRequestedPermission() != null) {
            String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
            shadowOf(TestSupport.app()).grantPermissions(asked);
            // A zeroed int array reports every permission as PERMISSION_GRANTED (0), matching the
            // grant made on the shadow application just before.
            screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                    new int[asked.length]);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + nextClass.getSimpleName() + ".png");
        // mkdirs creates target/screens on the first run; its result is ignored because the
        // directory may already exist.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + out.getAbsolutePath());
    }
}
