/*
 * Exposes ScannerView's last preview frame, its camera and the preview's size, and maps
 * ViewfinderView's framing rectangle from viewfinder pixels into preview pixels so CameraCapture
 * can crop the frame.
 */
package com.galtevik.barcode.scanner.reader.generator.free.utility;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;

import app.scanner.ScannerView;

/**
 * The scan tab's scanner, with ViewfinderView as its viewfinder; gives CameraCapture the last
 * frame, the camera and the frame's place in the preview.
 */
public class CameraPreview extends ScannerView {

    public CameraPreview(Context context) {
        super(context, new ViewfinderView(context));
    }

    public byte[] getImageData() {
        return imageData;
    }

    public Camera getCamera() {
        return camera;
    }

    public int getPreviewWidth() {
        return preview.getWidth();
    }

    public int getPreviewHeight() {
        return preview.getHeight();
    }

    /**
     * The viewfinder's frame scaled to a preview of the given size.
     */
    public Rect getFramingRect(int width, int height) {
        Rect frame = viewFinder.getFramingRect();
        // Each edge is multiplied before the integer division, so precision is not lost early:
        // left 100 in a 1000-wide viewfinder on a 640-wide preview gives 100*640/1000 = 64.
        return new Rect(frame.left * width / viewFinder.getWidth(), frame.top * height / viewFinder.getHeight(),
                frame.right * width / viewFinder.getWidth(), frame.bottom * height / viewFinder.getHeight());
    }
}
