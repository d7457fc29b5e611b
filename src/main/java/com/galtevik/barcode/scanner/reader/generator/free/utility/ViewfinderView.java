/*
 * Camera viewfinder overlay that can outline a detected region on top of the base view finder's
 * drawing. Callers set the top, bottom and left offsets relative to the framing rect and then turn
 * the outline on. onDraw strokes a square box around that region in an accent colour chosen by the
 * dark preference. The base class then draws its own frame and laser over it.
 */
package com.galtevik.barcode.scanner.reader.generator.free.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;

import com.bqbchd.qbs.scanner.reader.R;

import app.prefs.PrefsStore;
import com.galtevik.barcode.scanner.reader.generator.free.ui.camera.BaseViewFinderView;

public class ViewfinderView extends BaseViewFinderView {

    private boolean drawRectangle;
    private float topPoint;
    private float bottomPoint;
    private float leftPoint;
    private Context context;

    public ViewfinderView(Context context) {

        super(context);
        topPoint = 0;
        bottomPoint = 0;
        leftPoint = 0;
        drawRectangle = false;
        this.context = context;
        initView();
    }

    private void initView() {
        // From Lollipop on, the colorPrimary attribute is used directly; older versions look up
        // the same attribute by name in the app package at runtime.
        int colorId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                R.attr.colorPrimary :
                getResources().getIdentifier("colorPrimary", "attr", context.getPackageName());
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(colorId, typedValue, true);
        setSquareViewFinder(true);
        // typedValue.data holds the resolved colour, which becomes the frame border colour.
        setBorderColor(typedValue.data);
        setLaserEnabled(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            Rect rect = getFramingRect();
            float offset = 0.0F;
            float top = rect.top + this.topPoint;
            float bottom = rect.top + this.bottomPoint;
            float left = rect.left + this.leftPoint;
            // The width is taken as bottomPoint - topPoint, so the box is square. For top 100,
            // bottom 300 and left 50 on a framing rect at (10, 20), this gives top 120, bottom
            // 320, left 60 and right 260.
            float right = this.bottomPoint - this.topPoint + left;
            if (this.drawRectangle) {
                Paint paint = new Paint();
                // The dark accent is used when the stored "dark" preference is true; the
                // preference defaults to false.
                paint.setColor(PrefsStore.getInstance(context).getBoolean("dark", false) ? getResources().getColor(R.color.scanner_accent_DARK) :
                        getResources().getColor(R.color.scanner_accent));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(8.0F);
                // widen the highlight by a tenth of its width on every side
                offset = (int) ((right - left) * 0.1D);
                try {
                    canvas.drawRect(left - offset, top - offset, offset + right, bottom + offset, paint);
                } catch (Exception e) {
                    // drawing failures are ignored
                }
            }
        } catch (Exception e) {
            // without a framing rect the highlight is skipped
        }
        // This runs after the highlight, so the base view finder draws over it, and it still runs
        // when the highlight code throws.
        super.onDraw(canvas);
    }

    public void setRightPoint(float rightPoint) {
    }

    public void setBottomPoint(float bottomPoint) {
        this.bottomPoint = bottomPoint;
    }

    /**
     * The setters do not invalidate the view, so a change shows only on the next draw.
     */
    public void setDrawRectangle(boolean drawRectangle) {
        this.drawRectangle = drawRectangle;
    }

    public void setLeftPoint(float leftPoint) {
        this.leftPoint = leftPoint;
    }

    public void setTopPoint(float topPoint) {
        this.topPoint = topPoint;
    }
}
