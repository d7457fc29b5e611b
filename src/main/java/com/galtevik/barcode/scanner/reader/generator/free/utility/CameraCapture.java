/*
 * Captures the current camera preview frame for a scan: it converts the frame to a bitmap, rotates
 * it 90 degrees, and saves it as a JPEG in the app's internal files directory. It then overwrites
 * that file with the part inside the preview's framing rectangle. captureAndSave drives these
 * steps in order and returns the file path, or "empty" when saving fails.
 */
package com.galtevik.barcode.scanner.reader.generator.free.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.text.format.DateFormat;
import android.util.Log;

import com.bqbchd.qbs.scanner.reader.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class CameraCapture {
    private Activity activity;
    private CameraPreview preview;

    public CameraCapture(CameraPreview preview, Activity activity) {
        this.preview = preview;
        this.activity = activity;
    }

    private static Bitmap convertPreviewToBitmap(byte[] data, Camera cameraDevice) {
        Camera.Parameters parameters = cameraDevice.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        // The YUV data is read with the preview format and size from the current camera
        // parameters, compressed to JPEG at quality 100, and decoded back.
        YuvImage image = new YuvImage(data, parameters.getPreviewFormat(),
                size.width, size.height, null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        image.compressToJpeg(
                new Rect(0, 0, size.width, size.height), 100, os);
        byte[] jpegData = os.toByteArray();

        return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
    }

    private String saveBitmapToInternal(Bitmap bm) {
        // Names have one-second resolution, so two captures in the same second write to the same
        // file.
        String timestamp = DateFormat.format("dd_MM_yyyy_HH_mm_ss", new Date()).toString();

        File file = new File(activity.getFilesDir(), timestamp + ".jpg");

        String path = file.getAbsolutePath();
        Log.d("SAVED", "saveToInternal: filepath = " + path);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.flush();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
            // "empty" stands for no photo, as when none is taken.
            return "empty";
        }

        return path;
    }

    private void cropAndSaveRegion(String path, Bitmap originalBitmap) {
        // now, extract the required rectangle

        BitmapRegionDecoder decoder = null;
        try {
            decoder = BitmapRegionDecoder.newInstance(path, true);
        } catch (IOException e) {
            e.printStackTrace();
            // If the saved file cannot be opened, the uncropped image stays at the path.
            return;
        }

        int previewWidth = preview.getPreviewWidth();
        int previewHeight = preview.getPreviewHeight();

        Log.d("Www", "getFramingRectInPreview: previewWidth = " + previewWidth);
        Log.d("Hhh", "getFramingRectInPreview: previewHeight = " + previewHeight);

        // Maps preview coordinates to bitmap coordinates; for example, a 1080 by 1920 preview over
        // a 720 by 1280 bitmap gives 1.5, so a framing left edge of 270 becomes 180.
        float scalingFactor = Math.max(previewWidth / (float) (originalBitmap.getWidth()),
                previewHeight / (float) (originalBitmap.getHeight()));

        Rect originalRect = preview.getFramingRect(previewWidth, previewHeight);

        originalRect.left = (int) (originalRect.left / scalingFactor);
        originalRect.right = (int) (originalRect.right / scalingFactor);
        originalRect.top = (int) (originalRect.top / scalingFactor);
        originalRect.bottom = (int) (originalRect.bottom / scalingFactor);

        // The region is decoded from the saved file, so only the size of originalBitmap is used
        // here.
        Bitmap croppedBitmap = decoder.decodeRegion(originalRect, null);
        decoder.recycle();

        // save the cropped bitmap to the file
        try {
            // Overwrites the full image at quality 80; if the file cannot be written, the
            // uncropped JPEG stays at the path.
            FileOutputStream out = new FileOutputStream(path);
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String captureAndSave() {
        // the placeholder is used if the preview frame can't be read
        Bitmap frame = BitmapFactory.decodeResource(
                activity.getResources(), R.drawable.qr_placehoder);

        try {
            byte[] imageData = preview.getImageData();
            Camera camera = preview.getCamera();
            frame = convertPreviewToBitmap(imageData, camera);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        Matrix matrix = new Matrix();
        // Rotating by 90 degrees swaps the dimensions, so 1280 by 720 becomes 720 by 1280.
        matrix.postRotate(90);
        Bitmap rotatedBitmap = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        String path = saveBitmapToInternal(rotatedBitmap);
        cropAndSaveRegion(path, rotatedBitmap);
        return path;
    }
}
