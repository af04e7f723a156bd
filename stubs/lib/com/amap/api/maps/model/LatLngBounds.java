/* Stand-in for AMap's map renderer (com.amap.api.maps), whose native engine can't load here: only the members this app calls. */
package com.amap.api.maps.model;

public final class LatLngBounds {
    public final LatLng southwest, northeast;
    LatLngBounds(LatLng sw, LatLng ne) { southwest = sw; northeast = ne; }
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private double s = 90, w = 180, n = -90, e = -180;
        public Builder include(LatLng p) {
            s = Math.min(s, p.latitude); n = Math.max(n, p.latitude);
            w = Math.min(w, p.longitude); e = Math.max(e, p.longitude);
            return this;
        }
        public LatLngBounds build() { return new LatLngBounds(new LatLng(s, w), new LatLng(n, e)); }
    }
}
