/*
 * Exercises the home screen: the balance and name header, the tab bar built from the company list,
 * side menu actions, back navigation and restoring a live order. homeWithCompanies, tabBar, tab
 * and inCity are package-level helpers that ProductListFragmentTest also uses. Tabs sit at the
 * even children of the tab bar with one other child between each pair, so tab k is child 2k and
 * five tabs make nine children. Native graphics mode makes drawing a view into a bitmap give real
 * pixels for the tab underline check.
 */
package com.melvotra.fqpassengergd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.melvotra.fqpassengergd.fragment.InCityFragment;
import com.melvotra.fqpassengergd.util.PrefsHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTestSupport {

    /** Home as LogoActivity opens it for the stored uid, once the company tabs are in. */
    static MainActivity homeWithCompanies() {
        MainActivity main = home();
        // Nine children means the company list has arrived. Before that the bar is smaller, with
        // five children when the server is unreachable.
        waitFor(() -> tabBar(main).getChildCount() == 9);
        return main;
    }

    static ViewGroup tabBar(Activity main) {
        return main.findViewById(R.id.ll_selectBar);
    }

    static TextView tab(Activity main, int k) {
        // The tab's label is the first child of its container at index 2k.
        return (TextView) ((ViewGroup) tabBar(main).getChildAt(2 * k)).getChildAt(0);
    }

    static InCityFragment inCity(MainActivity main) {
        // Optional.get throws if no InCityFragment is attached yet.
        return (InCityFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InCityFragment).findFirst().get();
    }

    @Test
    public void homeShowsBalanceNameAndOneTabPerCompany() throws Exception {
        PrefsHelper.getEditor(RuntimeEnvironment.getApplication()).putString("uid", "10001").commit();
        // The balance is read in hundredths and shown divided by 100.0, so 1234 shows as ￥12.34.
        long money = new JSONObject(get("AdroidApi/getPassengerInfo.php?userid=10001")).getJSONObject("data").getLong("money");
        MainActivity main = homeWithCompanies();
        waitFor(() -> text(main, R.id.tv_usn).equals("王小明"));
        assertEquals("￥" + money / 100.0, text(main, R.id.tv_cash));
        String[] titles = {"城际拼车", "市内约车", "包车", "湘运旅游", "赣鄱商旅"};
        for (int k = 0; k < titles.length; k++) assertEquals(titles[k], tab(main, k).getText().toString());

        // Child 6 is tab 3, so the pager moves to page 3 and only that tab's label turns to the
        // primary color.
        tabBar(main).getChildAt(6).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.nsvp)).getCurrentItem());
        int primary = ContextCompat.getColor(main, R.color.colorPrimary);
        for (int k = 0; k < titles.length; k++) assertEquals(k == 3, tab(main, k).getCurrentTextColor() == primary);
        View line = main.findViewById(R.id.suv);
        // The underline view is drawn into a bitmap. Its bottom row of pixels is primary only
        // under the centre of the selected tab.
        Bitmap drawn = Bitmap.createBitmap(line.getWidth(), line.getHeight(), Bitmap.Config.ARGB_8888);
        line.draw(new Canvas(drawn));
        for (int k = 0; k < titles.length; k++) {
            View tab = tabBar(main).getChildAt(2 * k);
            assertEquals(k == 3, drawn.getPixel(tab.getLeft() + tab.getWidth() / 2, line.getHeight() - 1) == primary);
        }
    }

    @Test
    public void backClosesMenuThenLeavesConfirmThenLeavesApp() throws Exception {
        signIn("13900000210");
        MainActivity main = homeWithCompanies();
        // Child 2 is tab 1, the page holding the InCityFragment.
        tabBar(main).getChildAt(2).performClick();
        View city = inCity(main).getView();
        ((TextureMapView) city.findViewById(R.id.mapView)).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(28.196, 112.9767), 18));
        // Moving the map camera above makes the page look up the pickup address, and the wait
        // checks the address's district prefix.
        waitFor(() -> ((TextView) city.findViewById(R.id.tv_fromPlace)).getText().toString().startsWith("芙蓉区"));
        city.findViewById(R.id.ll_toPlace).performClick();
        // The destination picker's result is played back with a POI, which moves the page to state
        // 1.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("poi", new PoiItem("p", new LatLonPoint(28.194, 113.013), "长沙火车站", "车站中路")));
        assertEquals(1, inCity(main).getState());

        main.findViewById(R.id.iv_menu).performClick();
        assertTrue(main.findViewById(R.id.tv_cash).isShown());
        // Back first closes the side menu and leaves the page state alone. The second press resets
        // state 1 to 0, and only the third finishes the activity.
        main.onBackPressed();
        assertFalse(main.findViewById(R.id.tv_cash).isShown());
        assertEquals(1, inCity(main).getState());
        main.onBackPressed();
        assertEquals(0, inCity(main).getState());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void unreachableServerShowsErrorImageAndATapLoadsAgain() throws Exception {
        signIn("13900000211");
        networkDown();
        Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // Home is started from LogoActivity's intent while the network is down, so loading fails.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(logo).getNextStartedActivity()).setup().get();
        View error = main.findViewById(R.id.iv_netCrashed);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // Without the company list, the bar keeps five children.
        assertEquals(5, tabBar(main).getChildCount());

        server.useAsProxy();
        // Tapping the error image loads again; with the proxy back, the image hides and the
        // company tabs appear.
        error.performClick();
        waitFor(() -> error.getVisibility() == View.GONE && tabBar(main).getChildCount() == 9);
        // The name shown ends with the last four digits of the signed-in phone.
        assertEquals("用户0211", text(main, R.id.tv_usn));
    }

    @Test
    public void sideMenuOpensTripsCallsServiceAndSettingsReloadsHome() throws Exception {
        String uid = signIn("13900000212");
        MainActivity main = homeWithCompanies();
        main.findViewById(R.id.iv_menu).performClick();
        main.findViewById(R.id.ll_itinary).performClick();
        assertEquals(ItinaryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.ll_serverPhone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
        waitFor(() -> "您必须授予拨号权限才能进行呼叫！".equals(ShadowToast.getTextOfLatestToast()));
        // Drops the next queued intent, if any, so the read below sees the call started after
        // permission is granted.
        shadowOf(main).getNextStartedActivity();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.ll_serverPhone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4008886666", call.getDataString());

        main.findViewById(R.id.ll_setting).performClick();
        // Settings is opened for a result, so its intent is read from the for-result queue.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        get("AdroidApi/passenger_pay.job.php?type=2&from_lat=28.196&from_lng=112.9767&to_lat=28.194&to_lng=113.013&from_place=a&to_place=b&num=1&userid=" + uid);
        // An order placed meanwhile is picked up when settings returns RESULT_OK: home reloads
        // onto page 1 in state 2 with the company tabs still in.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        waitFor(() -> inCity(main).getState() == 2);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.nsvp)).getCurrentItem());
        assertEquals(9, tabBar(main).getChildCount());
    }

    @Test
    public void placedThenAcceptedOrderIsRestoredOnItsTab() throws Exception {
        String uid = signIn("13900000213");
        get("AdroidApi/passenger_pay.job.php?type=2&from_lat=28.196&from_lng=112.9767&to_lat=28.194&to_lng=113.013&from_place=a&to_place=b&num=1&userid=" + uid);
        MainActivity main = homeWithCompanies();
        // In these tests, state 2 follows a placed order and state 3 an accepted one. The wait
        // also lets any shown dialog close first.
        waitFor(() -> inCity(main).getState() == 2 && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.nsvp)).getCurrentItem());
        View city = inCity(main).getView();
        assertTrue(city.findViewById(R.id.ll_commitOrderSuccess).isShown());
        // The camera target must lie near the order's route, between 112.97 and 113.02 in
        // longitude.
        double lng = ((TextureMapView) city.findViewById(R.id.mapView)).getMap().getCameraPosition().target.longitude;
        assertTrue(lng > 112.97 && lng < 113.02);

        get("control/accept?userid=" + uid);
        // A fresh home after the accept restores the order on the same page with driver details
        // shown, in state 3.
        MainActivity again = homeWithCompanies();
        View driver = inCity(again).getView();
        waitFor(() -> ((TextView) driver.findViewById(R.id.tv_driverName)).length() > 0);
        assertEquals(3, inCity(again).getState());
        assertEquals(1, ((ViewPager) again.findViewById(R.id.nsvp)).getCurrentItem());
        assertTrue(driver.findViewById(R.id.ll_driverInfo).isShown());
    }
}
