/* Stand-in for AMap's map renderer (com.amap.api.maps), whose native engine can't load here: only the members this app calls. */
package com.amap.api.maps;

public final class UiSettings {
    boolean myLocationButton, scaleControls, compass, zoomControls = true;
    UiSettings() {}
    public void setMyLocationButtonEnabled(boolean b) { myLocationButton = b; }
    public void setScaleControlsEnabled(boolean b) { scaleControls = b; }
    public void setCompassEnabled(boolean b) { compass = b; }
    public void setZoomControlsEnabled(boolean b) { zoomControls = b; }
}
