/*
 * Drives the scan tab of the main activity end to end: camera frames or gallery pictures carrying
 * generated codes go in, and the test checks what lands in the seven scanned-history lists, which
 * toast shows and whether the result screen is started. Frames are synthetic NV21 buffers fed
 * through the shadow camera's preview callback, and gallery pictures are PNGs served through the
 * shadow content resolver. The camera test presses the fragment's buttons and reads back camera
 * parameters and preferences. Each test writes its preferences before calling start, so they are
 * in place when the scan tab is created.
 */
package com.bqbchd.qbs.scanner.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.galtevik.barcode.scanner.reader.generator.free.activity.MainActivity;
import com.galtevik.barcode.scanner.reader.generator.free.activity.ResultActivity;
import com.galtevik.barcode.scanner.reader.generator.free.data.constants.BarcodeType;
import com.galtevik.barcode.scanner.reader.generator.free.utility.CameraPreview;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import app.favorites.ScanFragment;
import app.prefs.PrefsStore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanTest.RegionDecoder.class)
public class ScanTest {
    /** Android takes null options in decodeRegion (CameraCapture passes null); Robolectric's legacy shadow does not. */
    @Implements(BitmapRegionDecoder.class)
    public static class RegionDecoder extends ShadowBitmapRegionDecoder {
        @Implementation
        @Override
        protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
            return super.decodeRegion(rect, options == null ? new BitmapFactory.Options() : options);
        }
    }

    private static final String URL = "https://example.org";
    /**
     * The seven parallel lists a scanned entry occupies; assertLists uses them to prove every list
     * changed length together.
     */
    private static final String[] LISTS = {"title_list_of_scanned", "result_list_of_scanned", "date_list_of_scanned",
            "color_list_of_scanned", "store_images_list_of_scanned", "is_favorite_of_scanned", "image_data_of_scanned"};

    private MainActivity activity;
    /**
     * The scan fragment's view, set by start; it stays null if no ScanFragment is attached.
     */
    private View root;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private void start() {
        activity = TestSupport.startMain().get();
        // The ScanFragment is found by type among the attached fragments instead of by its
        // position.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ScanFragment)
                root = f.getView();
    }

    private CameraPreview scanner() {
        // The preview is taken as the first child of content_frame; any other child there makes
        // this cast fail.
        return (CameraPreview) ((ViewGroup) root.findViewById(R.id.content_frame)).getChildAt(0);
    }

    private static BitMatrix code(BarcodeFormat format, String text) throws Exception {
        // QR codes are rendered 300x300 and every other format through EAN13Writer at 400x200, so
        // only QR_CODE and EAN_13 work here.
        return format == BarcodeFormat.QR_CODE ? new QRCodeWriter().encode(text, format, 300, 300)
                : new EAN13Writer().encode(text, format, 400, 200);
    }

    /**
     * An NV21 frame of the camera's default 640x480 as a landscape sensor delivers it while the
     * portrait screen shows the code upright in its middle: the screen's image turned a quarter
     * counter-clockwise.
     */
    private static byte[] frame(BitMatrix m) {
        int w = 640, h = 480; // the screen image is h wide and w high
        // NV21 holds a full-size luma plane followed by interleaved chroma at quarter resolution,
        // hence w * h * 3 / 2 bytes: 460800 for 640x480.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // 128 is neutral chroma, so the chroma bytes stay grey while the loop below writes only
        // the luma plane.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Frame row y maps backwards onto matrix column mx and frame column x onto matrix
                // row my, each shifted to centre the code; for the 300x300 QR the shifts are 90
                // and 170, so frame pixel x=170, y=389 holds matrix (0,0) and the code fills rows
                // 90..389 and columns 170..469.
                int mx = h - 1 - y - (h - m.getWidth()) / 2, my = x - (w - m.getHeight()) / 2;
                boolean dark = mx >= 0 && my >= 0 && mx < m.getWidth() && my < m.getHeight() && m.get(mx, my);
                // 16 and 235 are the video-range black and white luma levels; pixels outside the
                // matrix stay light.
                nv21[y * w + x] = (byte) (dark ? 16 : 235);
            }
        return nv21;
    }

    /** A content URI serving a PNG of the code (white when m is null). */
    private Uri picture(String name, BitMatrix m) {
        // A null matrix gives a 200x200 all-white picture, used for the no-code path.
        int w = m == null ? 200 : m.getWidth(), h = m == null ? 200 : m.getHeight();
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = m != null && m.get(i % w, i / w) ? Color.BLACK : Color.WHITE;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        // The supplier builds a new stream on each open, so the app can read the URI more than
        // once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    private static void assertLists(String... results) {
        PrefsStore prefs = TestSupport.prefs();
        for (String key : LISTS)
            assertEquals(key, results.length, prefs.getStringList(key).size());
        assertEquals(Arrays.asList(results), prefs.getStringList("result_list_of_scanned"));
    }

    private void assertResultStarted() {
        // Pops the next started intent; if nothing was started it is null and the next line fails
        // the test.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        // The default of -1 makes a missing key extra fail instead of matching.
        assertEquals(BarcodeType.NEW_SCAN, started.getIntExtra("key", -1));
    }

    @Test
    public void cameraFrameIsDecodedStoredAndOpensResult() throws Exception {
        start();
        Camera camera = scanner().getCamera();
        byte[] frame = frame(code(BarcodeFormat.QR_CODE, URL));
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(camera).invokePreviewCallback(frame); // decoding is paused until the hit was handled
        TestSupport.idle();

        // One entry after two identical frames shows the second frame was ignored.
        assertLists(URL);
        PrefsStore prefs = TestSupport.prefs();
        // A fresh scan gets the "empty" title, black colour, stored-image flag "true" and no
        // favourite mark; with take_photo unset the photo list holds the path of a non-empty JPEG.
        assertEquals(Collections.singletonList("empty"), prefs.getStringList("title_list_of_scanned"));
        assertEquals(Collections.singletonList(Integer.toString(Color.BLACK)), prefs.getStringList("color_list_of_scanned"));
        assertEquals(Collections.singletonList("true"), prefs.getStringList("store_images_list_of_scanned"));
        assertEquals(Collections.singletonList("false"), prefs.getStringList("is_favorite_of_scanned"));
        String photo = prefs.getStringList("image_data_of_scanned").get(0);
        assertTrue(photo, photo.endsWith(".jpg") && new File(photo).length() > 0);
        assertResultStarted();
        // Only one result start was recorded, so the second frame started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the fragment resumed the scanner: the same code again replaces its entry and opens the result again
        shadowOf(camera).invokePreviewCallback(frame);
        TestSupport.idle();
        // Still one entry: a repeat of the same text replaces the earlier entry instead of adding
        // a duplicate.
        assertLists(URL);
        assertResultStarted();

        // a product code (bars across the portrait screen) is stored as a barcode
        shadowOf(camera).invokePreviewCallback(frame(code(BarcodeFormat.EAN_13, "5901234123457")));
        TestSupport.idle();
        // New codes are appended at the end, so the lists stay oldest first.
        assertLists(URL, "barcode:5901234123457");
        assertResultStarted();

        // a book code is stored as an ISBN, and its result screen offers the book search
        shadowOf(camera).invokePreviewCallback(frame(code(BarcodeFormat.EAN_13, "9780306406157")));
        TestSupport.idle();
        assertLists(URL, "barcode:5901234123457", "isbn:9780306406157");
        // The result screen is built from the intent the scan recorded, which is why it offers the
        // ISBN search for the latest entry.
        Activity result = Robolectric.buildActivity(ResultActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Reuses ResultActivityTest.click, which finds the button by its label and returns the
        // intent it started.
        String search = ResultActivityTest.click(result, R.string.result_isbn_search).getDataString();
        assertTrue(search, search.endsWith("9780306406157"));
    }

    @Test
    public void aCodeSeenFromAnotherTabDoesNotStopScanning() throws Exception {
        TestSupport.prefs().putBoolean("take_photo", false);
        start();
        Camera camera = scanner().getCamera();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // The history tab is selected while the same camera keeps delivering frames; the
        // assertLists() call with no arguments then shows nothing was stored.
        navigation.setSelectedItemId(R.id.nav_history);
        TestSupport.idle();
        shadowOf(camera).invokePreviewCallback(frame(code(BarcodeFormat.QR_CODE, URL)));
        TestSupport.idle();
        assertLists();

        navigation.setSelectedItemId(R.id.nav_scan);
        TestSupport.idle();
        shadowOf(camera).invokePreviewCallback(frame(code(BarcodeFormat.EAN_13, "5901234123457")));
        TestSupport.idle();
        // Back on the scan tab decoding works again, so leaving the tab did not stop the scanner
        // for good.
        assertLists("barcode:5901234123457");
    }

    @Test
    public void bulkModeToastsInsteadOfOpeningResult() throws Exception {
        TestSupport.prefs().putBoolean("bulk_mode", true);
        TestSupport.prefs().putBoolean("take_photo", false);
        start();
        // The bulk indicator reflects the preference written before start.
        assertEquals(View.VISIBLE, root.findViewById(R.id.bulk_scan_mode_is_on).getVisibility());

        shadowOf(scanner().getCamera()).invokePreviewCallback(frame(code(BarcodeFormat.QR_CODE, URL)));
        TestSupport.idle();

        assertLists(URL);
        // With take_photo off the photo list holds the "empty" placeholder instead of a path.
        assertEquals(Collections.singletonList("empty"), TestSupport.prefs().getStringList("image_data_of_scanned"));
        // In bulk mode the decoded text is toasted and no result screen is started.
        assertEquals(URL, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Taps the gallery button and returns the picked picture, as the system picker would. */
    private void pick(Uri picture) {
        root.findViewById(R.id.gallery).performClick();
        // The gallery button starts a chooser for result; the shadow records it both as a
        // for-result start and as a plain start.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Popping the plain copy keeps later getNextStartedActivity calls from seeing the chooser
        // instead of the result screen.
        shadowOf(activity).getNextStartedActivity(); // the same chooser
        // The GET_CONTENT request sits inside the chooser as its EXTRA_INTENT.
        Intent picker = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // Delivers the picked URI as the picker would; receiveResult matches the pending request
        // by its intent.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picture));
        TestSupport.idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPictureIsDecodedAndStored() throws Exception {
        start();
        // a product code is stored with the "barcode:" prefix, a QR code as it reads
        pick(picture("ean", code(BarcodeFormat.EAN_13, "5901234123457")));
        assertLists("barcode:5901234123457");
        String photo = TestSupport.prefs().getStringList("image_data_of_scanned").get(0);
        // A gallery pick also stores a non-empty file as the entry's photo.
        assertTrue(photo, new File(photo).length() > 0);
        assertResultStarted();

        pick(picture("qr", code(BarcodeFormat.QR_CODE, URL)));
        assertLists("barcode:5901234123457", URL);
        assertResultStarted();

        pick(picture("blank", null));
        // A picture without a code shows the error toast and leaves all seven lists as they were.
        assertEquals(activity.getString(R.string.error_nothing_find), ShadowToast.getTextOfLatestToast());
        assertLists("barcode:5901234123457", URL);
        // No result start was recorded for the blank picture.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void flashZoomFocusAndCameraSwitchReachTheCamera() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera id 1 as a front camera, so the switch button has a second camera to
        // open.
        ShadowCamera.addCameraInfo(1, front);
        // Autofocus starts off, so the later focus checks show the setting being read when the
        // back camera is opened again.
        TestSupport.prefs().putBoolean("autofocus", false);
        start();
        CameraPreview scanner = scanner();
        Camera back = scanner.getCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters params = back.getParameters();
        // The shadow parameters advertise torch and continuous focus, so the app can choose them.
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        params.set("zoom-supported", "true");
        // With max-zoom 30 the test expects seek-bar progress 50 to land at zoom 15, half the
        // range.
        params.set("max-zoom", "30");

        // the preview starts once its surface exists
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        assertTrue(shadowOf(back).isPreviewing());

        root.findViewById(R.id.flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());
        // Turning the torch on is also saved to the "flash" preference.
        assertTrue(TestSupport.prefs().getBoolean("flash", false));
        root.findViewById(R.id.flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());

        ((SeekBar) root.findViewById(R.id.seekBar)).setProgress(50);
        assertEquals(15, back.getParameters().getZoom());

        // Flash is turned on again before switching, so the checks below show the switch turns it
        // off and clears the preference.
        root.findViewById(R.id.flash).performClick();
        root.findViewById(R.id.camera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The back camera is released before id 1 is opened in its place.
        assertTrue(shadowOf(back).isReleased());
        Camera selfie = scanner.getCamera();
        assertNotSame(back, selfie);
        assertTrue(shadowOf(selfie).isPreviewing());
        assertFalse(TestSupport.prefs().getBoolean("flash", true));
        // The zoom seek bar is reset to 0 for the new camera.
        assertEquals(0, ((SeekBar) root.findViewById(R.id.seekBar)).getProgress());

        // back to the back camera: continuous focus only while the "autofocus" setting is on
        root.findViewById(R.id.camera).performClick();
        // With autofocus off the reopened back camera uses FOCUS_MODE_AUTO.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, scanner.getCamera().getParameters().getFocusMode());
        TestSupport.prefs().putBoolean("autofocus", true);
        // Two presses go to the front camera and back, so the back camera is opened anew after the
        // preference changed.
        root.findViewById(R.id.camera).performClick();
        root.findViewById(R.id.camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, scanner.getCamera().getParameters().getFocusMode());
    }
}
