/*
 * Paints the scanning frame over the camera preview: four mask rectangles around a centred frame,
 * the frame's outline and an optional laser line. Each setter stores its value and calls
 * invalidate, so the next onDraw uses it. The frame is recomputed from the view's current size on
 * every draw, so it follows layout changes without extra calls.
 */
package com.galtevik.barcode.scanner.reader.generator.free.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.bqbchd.qbs.scanner.reader.R;

/**
 * The scanner's viewfinder: dims the view outside a frame centred in it, outlines the frame and
 * draws a laser line across its middle.
 */
public class BaseViewFinderView extends View {

    private final Paint maskPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint laserPaint = new Paint();
    private boolean squareViewFinder;
    private boolean laserEnabled;

    public BaseViewFinderView(Context context) {
        super(context);
        // density turns dp widths into pixels: at a density of 2.0 the border is 8 px and the
        // laser 4 px wide.
        float density = getResources().getDisplayMetrics().density;
        maskPaint.setColor(getResources().getColor(R.color.viewfinder_mask));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4 * density);
        laserPaint.setColor(getResources().getColor(R.color.viewfinder_laser));
        laserPaint.setStrokeWidth(2 * density);
    }

    public void setSquareViewFinder(boolean squareViewFinder) {
        this.squareViewFinder = squareViewFinder;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setLaserEnabled(boolean laserEnabled) {
        this.laserEnabled = laserEnabled;
        invalidate();
    }

    /**
     * The frame, three quarters of the view's width and height, or a square of three quarters of
     * the shorter side.
     */
    public Rect getFramingRect() {
        // Example: a 1080x1920 view gives 810x1440; when square it gives 810x810 with left = (1080
        // - 810) / 2 = 135 and top = (1920 - 810) / 2 = 555.
        int width = getWidth() * 3 / 4;
        int height = getHeight() * 3 / 4;
        if (squareViewFinder)
            width = height = Math.min(width, height);
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = getFramingRect();
        int width = getWidth();
        int height = getHeight();
        // The four rectangles tile the area outside the frame without overlapping: full-width
        // bands above and below, and side strips only between frame.top and frame.bottom.
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, width, height, maskPaint);
        // A stroke is centred on the frame's edge, so half the border width falls inside the
        // frame.
        canvas.drawRect(frame, borderPaint);
        // laserEnabled starts false, so no line is drawn until setLaserEnabled(true).
        if (laserEnabled)
            canvas.drawLine(frame.left, frame.centerY(), frame.right, frame.centerY(), laserPaint);
    }
}
