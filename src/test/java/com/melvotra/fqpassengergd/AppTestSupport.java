package com.melvotra.fqpassengergd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.CameraPosition;
import com.melvotra.fqpassengergd.util.PrefsHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.ServerStandIn;

/**
 * Shared by the tests: the server stand-in as the app's HTTP proxy, an empty preference store, and
 * waiting for background requests, which come back through the main looper.
 */
public abstract class AppTestSupport {
    protected static ServerStandIn server;

    @Before
    public void startServer() {
        if (server == null) server = ServerStandIn.start(0);
        server.useAsProxy();
        PrefsHelper.getEditor(RuntimeEnvironment.getApplication()).clear().commit();
    }

    /** Points the app's connections at a closed port, as with the network down, until server.useAsProxy(). */
    protected static void networkDown() {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper for the given real time, while background requests come back. */
    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Whether the latitude lies on the shown map, as the map stand-in projects it (256 px tiles). */
    protected static boolean onMap(TextureMapView map, double lat) {
        CameraPosition c = map.getMap().getCameraPosition();
        return Math.abs(lat - c.target.latitude) < map.getHeight() / 2.0 / (256 * Math.pow(2, c.zoom) / 360);
    }

    /** Runs the main looper until the condition holds, failing after 15 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** GPS fixes once a second, as a receiver gives them, until the start's address shows. */
    protected static void fixUntilShown(Activity activity, double lat, double lng, TextView from) throws InterruptedException {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 30 && from.length() == 0; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(lng);
            l.setAccuracy(10);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> from.length() > 0);
    }

    /** Home as LogoActivity opens it for the stored uid. */
    protected static MainActivity home() {
        Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(logo).getNextStartedActivity()).setup().get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger drag from fromDp to toDp down the view (up where toDp is smaller), as a pull or push. */
    protected static void drag(View view, float fromDp, float toDp) {
        float d = view.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50 * d, fromDp * d, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50 * d, (fromDp + (toDp - fromDp) * i / 10) * d, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50 * d, toDp * d, 0));
    }

    /** A request of the tests' own to the server stand-in, such as a control request. */
    protected static String get(String path) {
        try (InputStream in = new URL("https://api.carpool.example/" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs the phone in through the server as LoginActivity does and stores its uid. */
    protected static String signIn(String phone) throws Exception {
        get("api/sendyzm.php?mob=" + phone);
        String code = new JSONObject(get("control/code?mob=" + phone)).getString("code");
        String uid = new JSONObject(get("api/login.php?username=" + phone + "&yzm=" + code))
                .getJSONObject("data").getString("uid");
        PrefsHelper.getEditor(RuntimeEnvironment.getApplication()).putString("uid", uid).commit();
        return uid;
    }
}
