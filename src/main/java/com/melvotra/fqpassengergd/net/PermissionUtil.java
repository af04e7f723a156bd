/*
 * Checks and requests runtime permissions for a list of permission names.
 */
package com.melvotra.fqpassengergd.net;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * Asks only for permissions not yet granted, using request code 0, and does nothing when all
     * are already granted. The answer arrives later through the activity, so it is not reflected
     * when this method returns.
     */
    public static void requestPermissions(Activity activity, String[] permissions) {
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED)
                permissionList.add(permissions[i]);
        }
        if (permissionList.size() > 0) {
            String[] permissionArr = new String[permissionList.size()];
            for (int i = 0; i < permissionList.size(); i++)
                permissionArr[i] = permissionList.get(i);
            ActivityCompat.requestPermissions(activity, permissionArr, 0);
        }
    }

    /**
     * Returns true only if every listed permission is granted; an empty array gives true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

}
