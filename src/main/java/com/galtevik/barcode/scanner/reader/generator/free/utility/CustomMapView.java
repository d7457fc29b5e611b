/*
 * Map view that keeps parent views from intercepting touches between press and release, so drags
 * move the map instead of a scrolling container around it.
 */
package com.galtevik.barcode.scanner.reader.generator.free.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

public class CustomMapView extends MapView {


    public CustomMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // getAction keeps the pointer-index bits, so events for extra fingers fall through the
        // switch and only reach the map's own handling.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                System.out.println("locked");
                // Disallow the parent to intercept touch events.
                this.getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_UP:
                // Allow the parent to intercept touch events.
                System.out.println("unlocked");
                this.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        // Handle MapView's touch events.
        return super.dispatchTouchEvent(event);
    }
}
