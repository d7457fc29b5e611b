/*
 * Stacks a camera preview SurfaceView and the viewfinder in one FrameLayout, and drives a Camera
 * opened by startCamera. The preview starts only once the camera is open and the surface exists,
 * whichever happens second, which surfaceReady tracks. Each frame's luminance plane is turned
 * upright for portrait and decoded by one shared ZXing MultiFormatReader, limited to the formats
 * given to setFormats. A hit clears resultHandler before it is posted to the main looper, so
 * exactly one result is delivered per arming. stopCamera undoes startCamera and must be called
 * before the same camera is opened again.
 */
package app.scanner;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.prefs.PrefsStore;

import com.galtevik.barcode.scanner.reader.generator.free.ui.camera.BaseViewFinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the preview of the camera opened by startCamera with the viewfinder on top, and decodes
 * every preview frame with zxing. A hit goes to the ResultHandler on the main thread; from then on
 * frames are ignored until resumeCameraPreview hands a handler back.
 */
public class ScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Every format MultiFormatReader can read; setFormats takes a selection of these.
     */
    public static final List<BarcodeFormat> allFormats = Arrays.asList(
            BarcodeFormat.AZTEC, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13,
            BarcodeFormat.ITF, BarcodeFormat.MAXICODE, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE,
            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E);

    /**
     * Gets one decoded Result per arming; to get the next one, pass a handler to
     * resumeCameraPreview.
     */
    public interface ResultHandler {
        void onScanResult(Result rawResult);
    }

    /**
     * Null before startCamera and after stopCamera; every method that uses it outside the preview
     * callback checks for that first.
     */
    protected Camera camera;
    // the last frame read for decoding, as the camera delivered it
    protected byte[] imageData;
    protected final SurfaceView preview;
    protected final BaseViewFinderView viewFinder;

    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // null while decoding is paused
    private ResultHandler resultHandler;
    /**
     * Degrees computed in startCamera and applied each time startPreview runs.
     */
    private int displayOrientation;
    /**
     * True between surfaceCreated and surfaceDestroyed.
     */
    private boolean surfaceReady;

    public ScannerView(Context context, BaseViewFinderView viewFinder) {
        super(context);
        this.viewFinder = viewFinder;
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview);
        addView(viewFinder);
        // Starts with every format allowed until the caller narrows the list.
        setFormats(allFormats);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /**
     * Only re-arms decoding after a result; the preview kept running, and onPreviewFrame starts
     * decoding again once this handler is set.
     */
    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        // POSSIBLE_FORMATS limits which format readers MultiFormatReader tries; the hints apply to
        // every later decodeWithState call.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
    }

    public void setSquareViewFinder(boolean square) {
        viewFinder.setSquareViewFinder(square);
    }

    public void setBorderColor(int color) {
        viewFinder.setBorderColor(color);
    }

    public void startCamera(int cameraId) {
        camera = Camera.open(cameraId);

        // turn the preview upright for the current screen rotation (a front camera is mirrored)
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation returns 0 to 3 quarter turns, so multiplying by 90 gives degrees.
        int degrees = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        // Example: a back camera with orientation 90 on a screen at rotation 0 gives (90 - 0 +
        // 360) % 360 = 90; a front camera with orientation 270 at 90 degrees gives (360 - 0) % 360
        // = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        else
            displayOrientation = (info.orientation - degrees + 360) % 360;

        Camera.Parameters parameters = camera.getParameters();
        // The autofocus setting defaults to on; continuous picture focus is set only when the
        // camera lists it, otherwise the camera keeps its default mode.
        if (PrefsStore.getInstance(getContext()).getBoolean("autofocus", true)
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // The callback is registered before the preview starts, so the first frames already reach
        // onPreviewFrame.
        camera.setPreviewCallback(this);
        // If the surface does not exist yet, surfaceCreated starts the preview later.
        if (surfaceReady)
            startPreview();
    }

    public void stopCamera() {
        if (camera != null) {
            // The callback is cleared first, so no frame is delivered for a camera that is being
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void setFlash(boolean on) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // null when the camera has no flash
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                // Cameras without a torch mode are left unchanged, so the call then does nothing.
                parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * @param progress the zoom bar's position, 0 to 100
     */
    public void setCameraZoom(int progress) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                // Example: a max zoom of 30 and progress 50 give 30 * 50 / 100 = 15; multiplying
                // first keeps small steps, though progress 3 still rounds down to 0.
                parameters.setZoom(parameters.getMaxZoom() * progress / 100);
                camera.setParameters(parameters);
            }
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(preview.getHolder());
        } catch (IOException e) {
            e.printStackTrace();
            // Without a display the preview is not started at all.
            return;
        }
        camera.setDisplayOrientation(displayOrientation);
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null)
            startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The camera stays open; the next surfaceCreated starts the preview again because camera
        // is still set.
        if (camera != null)
            camera.stopPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Reading the field once means the handler checked here is the same one that receives the
        // result.
        final ResultHandler handler = resultHandler;
        if (handler == null)
            return;
        imageData = data;
        // The preview size is read on every frame, so the width and height always match the
        // buffer.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // the sensor's frames are landscape: turn the luminance plane a quarter clockwise
            byte[] rotated = new byte[width * height];
            // Only the width*height luminance bytes are copied, which is all
            // PlanarYUVLuminanceSource reads. Example with width 4, height 3: pixel x=0, y=0 goes
            // to rotated[0*3 + 3 - 1 - 0] = rotated[2], the end of the first row of the 3-wide
            // upright image.
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    rotated[x * height + height - 1 - y] = data[y * width + x];
            data = rotated;
            width = size.height;
            height = size.width;
        }
        // The crop covers the whole frame, and false means the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        final Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return; // no code in this frame
        } finally {
            // Runs on a hit and a miss alike, so no state from this frame carries into the next
            // decode.
            reader.reset();
        }
        // Cleared before posting, so the frames that follow return at once until
        // resumeCameraPreview sets a handler again.
        resultHandler = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onScanResult(result);
            }
        });
    }
}
