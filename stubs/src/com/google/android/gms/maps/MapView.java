/*
 * Stand-in for the maps SDK's MapView (Google Play services is not on this host; no tiles are
 * drawn): it owns one GoogleMap, hands it to getMapAsync callbacks on the main thread, and turns
 * a tap into the LatLng under the finger (Web Mercator around the camera, 256 dp tiles) for the
 * map's click listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap();
    }

    /**
     * Empty here, as is onLowMemory; the SDK's MapView relies on these lifecycle calls being
     * forwarded.
     */
    public void onResume() {
    }

    public void onLowMemory() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && map != null && map.onMapClickListener != null) {
            map.onMapClickListener.onMapClick(fromScreenLocation(event.getX(), event.getY()));
        }
        return true;
    }

    private LatLng fromScreenLocation(float x, float y) {
        double world = 256 * Math.pow(2, map.cameraZoom) * getResources().getDisplayMetrics().density;
        double sin = Math.sin(Math.toRadians(map.cameraTarget.latitude));
        double cx = (map.cameraTarget.longitude + 180) / 360 * world + x - getWidth() / 2.0;
        double cy = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world + y - getHeight() / 2.0;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * cy / world)))),
                cx / world * 360 - 180);
    }
}
