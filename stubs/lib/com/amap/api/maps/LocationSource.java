/* Stand-in for AMap's map renderer (com.amap.api.maps), whose native engine can't load here: only the members this app calls. */
package com.amap.api.maps;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);
    void deactivate();
    interface OnLocationChangedListener { void onLocationChanged(android.location.Location location); }
}
