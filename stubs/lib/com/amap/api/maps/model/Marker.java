/* Stand-in for AMap's map renderer (com.amap.api.maps), whose native engine can't load here: only the members this app calls. */
package com.amap.api.maps.model;

import java.util.function.Consumer;

/** Made by AMap.addMarker; destroy() hands it back to the map's removal hook. */
public final class Marker {
    private final LatLng position; private final BitmapDescriptor icon; private final Consumer<Marker> remove;
    public Marker(MarkerOptions o, Consumer<Marker> remove) { position = o.position; icon = o.icon; this.remove = remove; }
    public LatLng getPosition() { return position; }
    public BitmapDescriptor getIcon() { return icon; }
    public void destroy() { remove.accept(this); }
}
