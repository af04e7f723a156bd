/*
 * Compares the installed version name with the one the server reports and, if the strings differ,
 * offers an update in a confirm dialog. On confirm, it downloads the package to a fixed
 * external-storage path. A handler then reacts to the downloader's result message by launching the
 * installer or by showing a permission or network error. Request errors, completion and parse
 * failures are ignored, so nothing visible happens unless a differing version is found.
 */
package com.melvotra.fqpassengergd.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.melvotra.fqpassengergd.net.ErrorToaster;
import com.melvotra.fqpassengergd.net.FileDownloader;
import com.melvotra.fqpassengergd.net.HttpRequester;
import com.melvotra.fqpassengergd.net.JsonCallback;
import com.melvotra.fqpassengergd.net.ToastHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    public UpdateChecker() {
    }

    public static void checkUpdate(final Activity activity) {
        new HttpRequester().requestJson(activity, ApiUrls.versionUrl(), "GET", null, new JsonCallback() {
            @Override
            public void onError(int errorCode) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onJson(final JSONObject result) {
                try {
                    String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                    // Any difference triggers the prompt, including an older server version; for
                    // example, server '1.2' against installed '1.2.0' also prompts.
                    if (!result.getString("version").equals(version)) {
                        LoadingDialogHelper dialogHelper = new LoadingDialogHelper();
                        // Passing null as the no listener makes cancel only dismiss the dialog.
                        // show() is called here because showConfirm returns the dialog unshown.
                        dialogHelper.showConfirm(activity, "有新版本可用\n使用旧版本可能出现问题\n是否立即更新？", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The downloader writes to this path, and the install intent below
                                // opens the same path.
                                final String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "RideApp" + File.separator + "Download" + File.separator + "new.apk";
                                // 1: download finished, 2: storage permission denied, 3: download failed
                                Handler handler = new Handler(){
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        switch (msg.what){
                                            case 1:
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                // A file URI with the package-archive MIME type
                                                // hands the downloaded file to the system installer.
                                                intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
                                                activity.startActivity(intent);
                                                break;
                                            case 2:
                                                ToastHelper.show(activity, "您必须授予存储权限才能更新！");
                                                break;
                                            case 3:
                                                ErrorToaster.showNetworkError(activity);
                                                break;
                                        }
                                    }
                                };
                                try {
                                    // The url key is read only after the user accepts; if it is
                                    // missing, nothing is downloaded and no message is shown.
                                    String url = result.getString("url");
                                    FileDownloader downloader = new FileDownloader();
                                    downloader.download(activity, url, apkPath, handler);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, null).show();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
