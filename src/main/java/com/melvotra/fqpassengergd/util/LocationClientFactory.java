/*
 * Creates an AMap location client in high-accuracy mode with the given listener, optionally
 * limited to a single fix. The client is returned unstarted, so the caller starts it.
 */
package com.melvotra.fqpassengergd.util;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class LocationClientFactory {
    public LocationClientFactory() {
    }

    public AMapLocationClient createLocationClient(Context context, boolean onceOnly, AMapLocationListener locationListener) {
        // The application context is used so that the client holds no reference to an activity
        // that may be destroyed.
        AMapLocationClient locationClient =  new AMapLocationClient(context.getApplicationContext());
        locationClient.setLocationListener(locationListener);
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Without onceOnly, the option keeps the library's default update behaviour.
        if(onceOnly)
            locationOption.setOnceLocation(true);
        locationClient.setLocationOption(locationOption);
        return locationClient;
    }
}
