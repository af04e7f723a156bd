/*
 * Downloads a URL to a file on a new background thread and reports through the given Handler. It
 * sends progress messages while bytes arrive, then exactly one final message for done, missing
 * storage permission, or failure. Storage permissions are requested and then checked immediately.
 * The request is answered asynchronously, so a call made without permission reports what=2, and a
 * later call can succeed once the user grants it.
 */
package com.melvotra.fqpassengergd.net;

import android.Manifest;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

    /**
     * Downloads url to savePath. The handler receives what=0 with the progress
     * percentage as obj, what=1 when finished, what=2 when storage permissions are missing and
     * what=3 when the download fails.
     */
    public void download(final Activity activity, final String url, final String savePath, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                };
                PermissionUtil.requestPermissions(activity, permissions);
                if (PermissionUtil.hasPermissions(activity, permissions)) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        // A non-200 status, or an IOException, ends the download with what=3.
                        if (conn.getResponseCode() == 200) {
                            InputStream in = conn.getInputStream();
                            BufferedInputStream bis = new BufferedInputStream(in);
                            File file = new File(savePath);
                            // Creates any missing parent directories. savePath must contain a
                            // directory part, since a bare file name makes getParent return null.
                            new File(file.getParent()).mkdirs();
                            FileOutputStream fos = new FileOutputStream(file);
                            BufferedOutputStream bos = new BufferedOutputStream(fos);
                            byte buff[] = new byte[4096];
                            int count;
                            float written = 0;
                            // getContentLength returns -1 when the server sends no length, and
                            // then every reported percentage comes out negative.
                            float total = conn.getContentLength();
                            while ((count = bis.read(buff)) != -1) {
                                bos.write(buff, 0, count);
                                written += count;
                                Message msg = new Message();
                                msg.what = 0;
                                // Float arithmetic avoids integer division. For example, after
                                // 4096 of 8192 bytes this gives 50.0, which is sent boxed as a
                                // Float.
                                msg.obj = written / total * 100;
                                handler.sendMessage(msg);
                            }
                            bis.close();
                            bos.close();
                            in.close();
                            fos.close();
                            conn.disconnect();
                            // Sent only after the streams are closed, so the file is fully flushed
                            // when the receiver sees what=1.
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(3);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(3);
                    }
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        }.start();
    }

}
