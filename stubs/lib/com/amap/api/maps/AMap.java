/* Stand-in for AMap's map renderer (com.amap.api.maps), whose native engine can't load here: only the members this app calls. */
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import java.util.ArrayList;
import java.util.List;

/** Camera, markers and location layer. Camera reports are posted to the main looper, one per burst of moves. */
public final class AMap {
    public static final int LOCATION_TYPE_LOCATE = 1;
    public interface OnMapLoadedListener { void onMapLoaded(); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); void onCameraChangeFinish(CameraPosition position); }

    final TextureMapView view;
    final Handler main = new Handler(Looper.getMainLooper());
    final List<Marker> markers = new ArrayList<>();
    CameraPosition camera = new CameraPosition(new LatLng(39.9087, 116.3975), 10, 0);
    OnMapLoadedListener loadedListener;
    private final UiSettings ui = new UiSettings();
    private OnCameraChangeListener cameraListener;
    private LocationSource source;
    private MyLocationStyle style;
    private float rotateAngle;
    private int locationType;
    private boolean active, located, reportPending;

    AMap(TextureMapView view) { this.view = view; }

    public UiSettings getUiSettings() { return ui; }
    public CameraPosition getCameraPosition() { return camera; }
    public void setOnMapLoadedListener(OnMapLoadedListener l) { loadedListener = l; }
    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraListener = l; }
    /**
     * The style and the rotate angle below are only stored, and this stub draws no location icon,
     * whereas AMap's location layer shows the user's position with that style.
     */
    public void setMyLocationStyle(MyLocationStyle s) { style = s; }
    public void setMyLocationRotateAngle(float a) { rotateAngle = a; }
    public void setMyLocationType(int t) { locationType = t; }
    public void setLocationSource(LocationSource s) { source = s; }

    /** Activates or deactivates the source; with LOCATION_TYPE_LOCATE the first fix moves the camera. */
    public void setMyLocationEnabled(boolean on) {
        if (on == active || source == null) return;
        active = on;
        if (!on) { source.deactivate(); return; }
        source.activate(l -> {
            if (active && l != null && locationType == LOCATION_TYPE_LOCATE && !located) {
                located = true;
                move(new LatLng(l.getLatitude(), l.getLongitude()), camera.zoom);
            }
        });
    }

    public void moveCamera(CameraUpdate u) {
        LatLngBounds b = u.bounds;
        if (b == null) { move(u.target, u.zoom); return; }
        LatLng ne = b.northeast, sw = b.southwest;
        int w = view.getWidth() > 0 ? view.getWidth() : 720, h = view.getHeight() > 0 ? view.getHeight() : 1280;
        double ppd = Math.min(Math.max(1, w - 2 * u.padding) / Math.max(1e-9, ne.longitude - sw.longitude),
                Math.max(1, h - 2 * u.padding) / Math.max(1e-9, ne.latitude - sw.latitude));
        move(new LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2), (float) (Math.log(ppd * 360 / 256) / Math.log(2)));
    }

    public Marker addMarker(MarkerOptions o) {
        Marker m = new Marker(o, x -> { markers.remove(x); view.postInvalidate(); });
        markers.add(m);
        view.postInvalidate();
        return m;
    }

    /** Screen pixels per degree at the current zoom (256 px tiles). */
    double pixelsPerDegree() { return 256 * Math.pow(2, camera.zoom) / 360; }

    private void move(LatLng target, float zoom) {
        camera = new CameraPosition(target, Math.max(3, Math.min(20, zoom)), camera.bearing);
        view.postInvalidate();
        if (reportPending) return;
        reportPending = true;
        main.post(() -> {
            reportPending = false;
            if (cameraListener != null) { cameraListener.onCameraChange(camera); cameraListener.onCameraChangeFinish(camera); }
        });
    }
}
