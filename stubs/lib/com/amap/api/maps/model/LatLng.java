/* Stand-in for AMap's map renderer (com.amap.api.maps), whose native engine can't load here: only the members this app calls. */
package com.amap.api.maps.model;

public final class LatLng {
    public final double latitude, longitude;
    public LatLng(double latitude, double longitude) { this.latitude = latitude; this.longitude = longitude; }
    @Override public String toString() { return "(" + latitude + "," + longitude + ")"; }
}
