/* Stand-in for AMap's map renderer (com.amap.api.maps), whose native engine can't load here: only the members this app calls. */
package com.amap.api.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom, bearing;
    public CameraPosition(LatLng target, float zoom, float bearing) { this.target = target; this.zoom = zoom; this.bearing = bearing; }
}
