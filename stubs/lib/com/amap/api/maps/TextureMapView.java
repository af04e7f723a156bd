/* Stand-in for AMap's map renderer (com.amap.api.maps), whose native engine can't load here: only the members this app calls. */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

/** Plain drawing: a light background and each marker's bitmap, bottom-centre at its projected point. */
public class TextureMapView extends FrameLayout {
    private final AMap map = new AMap(this);
    private boolean laidOut;

    public TextureMapView(Context context, AttributeSet attrs) { super(context, attrs); setWillNotDraw(false); }

    public AMap getMap() { return map; }
    public void onCreate(Bundle state) {}
    public void onResume() {}
    public void onPause() {}
    public void onSaveInstanceState(Bundle out) {}

    /** Drops listeners, pending callbacks and markers, and deactivates the location source. */
    public void onDestroy() {
        laidOut = true;
        map.setOnMapLoadedListener(null);
        map.setOnCameraChangeListener(null);
        map.main.removeCallbacksAndMessages(null);
        map.setMyLocationEnabled(false);
        map.markers.clear();
    }

    /** onMapLoaded is posted once, after the first layout. */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (laidOut) return;
        laidOut = true;
        map.main.post(() -> { if (map.loadedListener != null) map.loadedListener.onMapLoaded(); });
    }

    @Override protected void onDraw(Canvas c) {
        c.drawColor(0xFFF2EFE9);
        double s = map.pixelsPerDegree();
        LatLng t = map.camera.target;
        for (Marker m : map.markers) {
            Bitmap b = m.getIcon() == null ? null : m.getIcon().getBitmap(getContext());
            LatLng p = m.getPosition();
            if (b == null || p == null) continue;
            float x = (float) (getWidth() / 2.0 + (p.longitude - t.longitude) * s), y = (float) (getHeight() / 2.0 - (p.latitude - t.latitude) * s);
            c.drawBitmap(b, x - b.getWidth() / 2f, y - b.getHeight(), null);
        }
    }
}
