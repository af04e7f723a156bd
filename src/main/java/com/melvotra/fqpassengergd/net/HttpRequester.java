/*
 * Runs an HTTP request off the main thread and delivers the outcome on the main thread through
 * TextCallback or JsonCallback. request builds a main-looper Handler and a worker thread. The
 * worker calls sendRequest, which opens the connection on another thread, applies the parameters,
 * and passes the connection to handleResponse, which posts one message. The Handler maps what=200
 * to onResult, what=0 to onComplete, and any other status to onError, so onComplete runs only for
 * failures. An instance holds a single handler, worker and connection, so a new request replaces
 * the handler and closes the previous connection.
 */
package com.melvotra.fqpassengergd.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequester {

    /**
     * Replaced by every request call and read from the background threads. It stays null if
     * sendRequest is called without request, and then results are silently dropped.
     */
    private Handler handler;
    /**
     * Non-null from request until closeConnection runs; sendRequest checks it to decide whether to
     * close the stored connection.
     */
    private Thread worker;
    /**
     * The latest connection opened by sendRequest, kept so that the following request can close
     * it.
     */
    private HttpURLConnection connection;

    /**
     * Runs on a background thread. A 200 response is sent as what=200 with the body, any other
     * status as an empty message with that code, and any exception, such as a timeout, unknown host,
     * refused connection or a read error, as what=0.
     */
    private void handleResponse(HttpURLConnection connection) {
        try {
            // Flushes and closes the output stream that sendRequest wrote the POST body to, before
            // reading the response.
            if (connection.getRequestMethod().equals("POST")) {
                OutputStream out = connection.getOutputStream();
                out.flush();
                out.close();
            }
            int code = connection.getResponseCode();
            if (code == 200) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte buff[] = new byte[4096];
                int count;
                while ((count = in.read(buff)) != -1)
                    bo.write(buff, 0, count);
                in.close();
                // Decodes with the platform default charset, which is UTF-8 on Android.
                String result = new String(bo.toByteArray());
                Log.i("eternityResult",result);
                bo.close();
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = code;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }

                connection.disconnect();
            } else {
                if (handler != null)
                    handler.sendEmptyMessage(code);
            }
        } catch (SocketTimeoutException e) {
            // what=0 signals a network failure
            if (handler != null)
                handler.sendEmptyMessage(0);
        } catch (UnknownHostException e) {
            if (handler != null)
                handler.sendEmptyMessage(0);
        } catch (ConnectException e) {
            if (handler != null)
                handler.sendEmptyMessage(0);
        } catch (Exception e) {
            e.printStackTrace();
            if (handler != null)
                handler.sendEmptyMessage(0);
        } finally {
            // Runs on every path, so worker is reset to null even after an exception.
            closeConnection(connection);
        }
    }

    /**
     * Disconnects, then tries to close both streams. getOutputStream on a request without output,
     * or getInputStream after a failure, can throw, and the empty catch absorbs that. Clearing
     * worker makes the next sendRequest skip its close step.
     */
    private void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
            try {
                if (connection.getOutputStream() != null)
                    connection.getOutputStream().close();
                if (connection.getInputStream() != null)
                    connection.getInputStream().close();
            } catch (Exception e) {
            }
        }
        worker = null;
    }

    /**
     * callback must be non-null because the handler calls it for every message; context supplies
     * only the main looper. A null context throws inside the try and is swallowed, so no thread
     * starts and no callback runs.
     */
    public void request(Context context, final String url, final String method, final HashMap<String, String> params, final TextCallback callback) {
        try {
            handler = new Handler(context.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 200:
                            // obj holds the response body string set in handleResponse.
                            callback.onResult(msg.obj.toString());
                            break;
                        case 0:
                            callback.onComplete();
                            break;
                        default:
                            callback.onError(msg.what);
                            break;
                    }
                }
            };
            // This thread only calls sendRequest, which starts yet another thread for the actual
            // connection.
            worker = new Thread() {
                @Override
                public void run() {
                    super.run();
                    sendRequest(url, method, params, new ConnectionCallback() {
                        @Override
                        public void onConnected(HttpURLConnection connection) {
                            handleResponse(connection);
                        }
                    });
                }
            };
            worker.start();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Parses the body before handing it on. A null or empty body produces no callback at all. A
     * non-JSON body reports Integer.MIN_VALUE through onError, which ErrorToaster recognizes. Any
     * other exception, including one thrown from onJson, is printed and swallowed.
     */
    public void requestJson(Context context, String url, String method, HashMap<String, String> params, final JsonCallback callback) {
        request(context, url, method, params, new TextCallback() {
            @Override
            public void onResult(String result) {
                try {
                    if (result != null && result.length() != 0)
                        callback.onJson(new JSONObject(result));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(Integer.MIN_VALUE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }

            @Override
            public void onError(int code) {
                callback.onError(code);
            }
        });
    }

    /**
     * Builds key=value pairs joined by & in the HashMap's iteration order; for example, {a=1, b=2}
     * may yield "a=1&b=2" in either order. POST writes the pairs as the body, and any other method
     * appends them after "?". Values are appended as given, so they must already be URL-safe.
     */
    public void sendRequest(final String url, final String method, final HashMap<String, String> params, final ConnectionCallback callback) {
        Log.i("url",url);
        // request sets worker before starting its thread, so every call from request closes the
        // previously stored connection, or only clears worker when none is stored.
        if (worker != null)
            closeConnection(connection);
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    String fullUrl = url;
                    HttpURLConnection conn;
                    if (params != null && params.size() > 0) {
                        StringBuffer sb = new StringBuffer();
                        Iterator<String> it = params.keySet().iterator();
                        // Counts by size while advancing the key iterator in step, putting "&"
                        // before every pair except the first.
                        for (int i = 0; i < params.size(); i++) {
                            if (i != 0)
                                sb.append("&");
                            String key = it.next();
                            sb.append(key);
                            sb.append("=");
                            sb.append(params.get(key));
                            Log.i("post",key+"="+params.get(key));
                        }
                        if (method.equals("POST")) {
                            conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                            conn.setRequestMethod("POST");
                            conn.setDoOutput(true);
                            OutputStream out = conn.getOutputStream();
                            out.write(sb.toString().getBytes());
                            out.flush();
                        } else {
                            fullUrl += "?" + sb;
                            conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                        }
                    } else {
                        conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    }
                    // Stored before the response is read so that a following request can close it
                    // through this field.
                    connection = conn;
                    // A POST with a body is already connected, to write it, and a connected request
                    // can't take its method again.
                    if (!conn.getRequestMethod().equals(method))
                        conn.setRequestMethod(method);
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    // Runs handleResponse on this same thread; for a GET, getResponseCode there is
                    // what actually connects.
                    callback.onConnected(conn);
                } catch (IOException e) {
                    // A POST connects here to write its body: what=0 signals a network failure
                    e.printStackTrace();
                    if (handler != null)
                        handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }
}
