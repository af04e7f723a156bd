/* Stand-in for AMap's map renderer (com.amap.api.maps), whose native engine can't load here: only the members this app calls. */
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** A bitmap, or a drawable resource id decoded on first use. */
public final class BitmapDescriptor {
    private Bitmap bitmap; private final int resId;
    BitmapDescriptor(Bitmap b, int id) { bitmap = b; resId = id; }
    public Bitmap getBitmap(Context c) {
        if (bitmap == null && resId != 0) bitmap = BitmapFactory.decodeResource(c.getResources(), resId);
        return bitmap;
    }
}
