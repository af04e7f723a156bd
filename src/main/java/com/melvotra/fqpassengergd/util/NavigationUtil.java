/*
 * Static shortcuts for starting activities: a plain start, a start with a request code, a start
 * that replaces the current activity, opening a URL in the app's web screen, and placing a phone
 * call once the permission is held.
 */
package com.melvotra.fqpassengergd.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melvotra.fqpassengergd.WebActivity;
import com.melvotra.fqpassengergd.net.PermissionUtil;
import com.melvotra.fqpassengergd.net.ToastHelper;

public class NavigationUtil {
    public NavigationUtil() {
    }


    public synchronized static void startActivityAndFinish(Activity srcActivity, Class dst) {
        Intent intent = new Intent(srcActivity, dst);
        srcActivity.startActivity(intent);
        // Calling finish() after startActivity removes the source activity from the back stack, so
        // pressing back does not return to it.
        srcActivity.finish();
    }

    public synchronized static void startActivityForResult(Activity srcActivity, Class dst, int requestCode) {
        Intent intent = new Intent(srcActivity, dst);
        srcActivity.startActivityForResult(intent, requestCode);
    }

    public synchronized static void callPhone(Activity activity, String phoneNumber) {
        String[] permissions = {Manifest.permission.CALL_PHONE};
        PermissionUtil.requestPermissions(activity,permissions);
        if(PermissionUtil.hasPermissions(activity, permissions)){
            // ACTION_CALL dials at once instead of opening the dialer, which is why CALL_PHONE
            // must be held before this branch runs.
            Intent intent = new Intent(Intent.ACTION_CALL);
            Uri url = Uri.parse("tel:" + phoneNumber);
            intent.setData(url);
            activity.startActivity(intent);
        }else{
            // Without the permission, no call is made and a toast tells the user that calling
            // needs the dial permission.
            ToastHelper.show(activity,"您必须授予拨号权限才能进行呼叫！");
        }
    }

    /**
     * The context should be an activity, because starting from other contexts needs
     * FLAG_ACTIVITY_NEW_TASK, which this method does not add.
     */
    public synchronized static void startActivity(Context srcContext, Class dst) {
        Intent intent = new Intent(srcContext, dst);
        srcContext.startActivity(intent);
    }

    public synchronized static void openWebPage(Context srcContext, String url, String title) {
        Intent intent = new Intent(srcContext, WebActivity.class);
        // The URL and page title travel to WebActivity as string extras under the keys url and
        // title.
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        srcContext.startActivity(intent);
    }
}
