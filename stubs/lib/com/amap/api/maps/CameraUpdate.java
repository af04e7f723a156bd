/* Stand-in for AMap's map renderer (com.amap.api.maps), whose native engine can't load here: only the members this app calls. */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/** Either a target and zoom, or bounds and padding in px. */
public final class CameraUpdate {
    final LatLng target; final float zoom; final LatLngBounds bounds; final int padding;
    CameraUpdate(LatLng t, float z, LatLngBounds b, int p) { target = t; zoom = z; bounds = b; padding = p; }
}
