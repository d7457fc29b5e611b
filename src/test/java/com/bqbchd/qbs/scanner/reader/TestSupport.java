/*
 * Shared setup for the tests. reset clears the app's static singletons by reflection, and prefs
 * then reaches the preference store through the current Application. startMain grants the camera
 * permission, registers a back camera, launches MainActivity through the full setup lifecycle and
 * drains the main looper. Tests call reset first, so later calls bind to the current test's
 * Application.
 */
package com.bqbchd.qbs.scanner.reader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.galtevik.barcode.scanner.reader.generator.free.activity.MainActivity;
import com.galtevik.barcode.scanner.reader.generator.free.utility.AdManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

import app.prefs.PrefsStore;

/** What the tests share: fresh process-wide singletons, a granted camera, MainActivity as launched. */
final class TestSupport {
    private TestSupport() {
    }

    /** Robolectric gives every test a new Application; the app's singletons would keep the last one. */
    static void reset() throws Exception {
        // Fields are looked up by name, so renaming one in PrefsStore or AdManager makes
        // getDeclaredField throw and every test fail in setUp.
        for (Field f : new Field[]{PrefsStore.class.getDeclaredField("instance"),
                PrefsStore.class.getDeclaredField("mContext"), AdManager.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static PrefsStore prefs() {
        return PrefsStore.getInstance(app());
    }

    @SuppressWarnings("deprecation")
    static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera id 0 is registered as back-facing, so code that looks for a back camera finds
        // one.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** MainActivity as the launcher reaches it, with the camera granted and a back camera present. */
    static ActivityController<MainActivity> startMain() {
        // Granted before the activity is built, so the permission is already held when onCreate
        // runs.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        addBackCamera();
        // setup drives create, start and resume, and makes the activity visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
