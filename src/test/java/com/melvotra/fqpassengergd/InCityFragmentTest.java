/*
 * Drives the in-city ride page of home against the test server. A start comes from GPS fixes, a
 * destination from a place search in the start's city, and the route is priced before an order is
 * placed. Control requests then make a driver accept, finish or be paid, and each test checks the
 * page's panels, its state and the server's order. Unlike the intercity page, the destination
 * search opens directly, with no city chooser in between.
 */
package com.melvotra.fqpassengergd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.melvotra.fqpassengergd.fragment.InCityFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class InCityFragmentTest extends AppTestSupport {
    /**
     * Set by inCityPage; the page's fragment is found on it.
     */
    private MainActivity main;
    /**
     * The in-city fragment, kept so tests can read its state.
     */
    private InCityFragment city;
    /**
     * The signed-in user's id, used in the server queries below.
     */
    private String uid;

    /** Signs the phone in, opens home and turns to the 市内约车 page. */
    private View open(String phone) throws Exception {
        signInAs(phone);
        return inCityPage();
    }

    private void signInAs(String phone) throws Exception {
        // Granted before signing in and opening home, so location and calls work on the page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        uid = signIn(phone);
    }

    private View inCityPage() {
        main = home();
        ((ViewGroup) main.findViewById(R.id.ll_selectBar)).getChildAt(2).performClick();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof InCityFragment) city = (InCityFragment) f;
        return city.getView();
    }

    /** Taps the to row, searches the word and picks the first place; returns the search screen. */
    private ChooseAddressActivity pickTo(View v, String word) {
        // The to row starts the place search directly in the start's city.
        v.findViewById(R.id.ll_toPlace).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        ChooseAddressActivity a = Robolectric.buildActivity(ChooseAddressActivity.class, search).setup().get();
        ((EditText) a.findViewById(R.id.et_poi)).setText(word);
        ListView list = a.findViewById(R.id.lv_address);
        // Waits for results, not just an adapter, since an empty adapter can't give a first row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        // The search result goes straight back to home; there is no city chooser to pass it
        // through.
        shadowOf(main).receiveResult(search, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        TextView price = v.findViewById(R.id.tv_price);
        // The price row starts with its distance prefix only once the route is priced.
        waitFor(() -> price.getText().toString().startsWith("约"));
        return a;
    }

    /**
     * The server's view of this user's current order, as raw JSON.
     */
    private String order() {
        return get("AdroidApi/passenger_get_available_order.php?userid=" + uid);
    }

    /**
     * Follows one in-city ride from choosing places on the map through the driver's arrival to the
     * rating screen.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp") // a wide map, where the route's height sets the zoom
    public void rideFromMapToRating() throws Exception {
        View v = open("13900000400");
        fixUntilShown(main, 28.1960, 112.9767, v.findViewById(R.id.tv_fromPlace));
        assertEquals("芙蓉区定王台街道解放西路188号", ((TextView) v.findViewById(R.id.tv_fromPlace)).getText().toString());
        pickTo(v, "世界之窗");
        assertEquals("开福区洪山街道三一大道485号", ((TextView) v.findViewById(R.id.tv_toPlace)).getText().toString());
        // The route view fits both the start and the destination latitudes on the wide map.
        assertTrue(onMap(v.findViewById(R.id.mapView), 28.196) && onMap(v.findViewById(R.id.mapView), 28.245));
        // The start marker is hidden while a route is shown.
        assertEquals(View.GONE, v.findViewById(R.id.iv_marker).getVisibility());

        v.findViewById(R.id.bt_commitOrder).performClick();
        waitFor(() -> v.findViewById(R.id.bt_cancel).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_commitOrderSuccess).getVisibility());
        // The order's id, kept to check that the rating screen opens for it.
        long itid = new JSONObject(order()).getJSONObject("data").getLong("itid");

        get("control/accept?userid=" + uid);
        TextView driver = v.findViewById(R.id.tv_driverName);
        // Acceptance reaches the page by polling, so the driver's name is waited for.
        waitFor(() -> driver.length() > 0);
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_driverInfo).getVisibility());
        // The driver panel replaces the place-picking content.
        assertEquals(View.GONE, v.findViewById(R.id.ll_content).getVisibility());
        assertEquals("1人", ((TextView) v.findViewById(R.id.tv_numOfPeople)).getText().toString());
        v.findViewById(R.id.iv_call).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to an 11-digit number starting with 1.
        assertTrue(call.getData().toString().matches("tel:1\\d{10}"));

        get("control/finish?userid=" + uid);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        // A default of -1 makes a missing extra fail the comparison.
        assertEquals(itid, rate.getLongExtra("itid", -1));
        // After the rating screen opens, the page is back in state 0, as at the start.
        assertEquals(0, city.getState());
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_content).getVisibility());
    }

    /**
     * Checks that the destination is searched and priced in the start's city rather than a fixed
     * one.
     */
    @Test
    public void destinationIsSearchedAndPricedInTheStartsCity() throws Exception {
        View v = open("13900000401");
        v.findViewById(R.id.ll_toPlace).performClick();
        // With no start yet, the tap only toasts and opens no search.
        assertEquals("正在定位出发点，请稍候……", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A fix in a different city makes that city the search's city.
        fixUntilShown(main, 28.6800, 115.9050, v.findViewById(R.id.tv_fromPlace));
        Activity search = pickTo(v, "滕王阁");
        // The search screen's title shows the city it searches.
        assertEquals("南昌市", ((TextView) search.findViewById(R.id.title)).getText().toString());
        assertEquals("东湖区滕王阁街道仿古街58号", ((TextView) v.findViewById(R.id.tv_toPlace)).getText().toString());
        Matcher m = Pattern.compile("约(.+)公里\t￥(.+)元").matcher(((TextView) v.findViewById(R.id.tv_price)).getText());
        assertTrue(m.matches());
        // 南昌's in-city fare: 8 yuan plus 1.90 a kilometre
        assertEquals(String.format("%.2f", (800 + Math.round(190 * Double.parseDouble(m.group(1)))) / 100.0), m.group(2));
    }

    /** An accepted in-city order placed through the server; home then restores it on its page. */
    private View accepted(String phone) throws Exception {
        // The order is then placed and accepted through the server alone, without using the page.
        signInAs(phone);
        get("AdroidApi/passenger_pay.job.php?type=2&from_lat=28.196&from_lng=112.9767&to_lat=28.245&to_lng=113.04"
                + "&from_place=A&to_place=B&num=1&userid=" + uid);
        get("control/accept?userid=" + uid);
        // Opening home after that shows the accepted order on the page.
        return inCityPage();
    }

    /**
     * Checks that cancelling a waiting order returns to picking and that a late status reply
     * doesn't undo new choices.
     */
    @Test
    public void cancellingTheWaitingOrderReturnsToPicking() throws Exception {
        View v = open("13900000402");
        fixUntilShown(main, 28.1790, 112.9420, v.findViewById(R.id.tv_fromPlace));
        pickTo(v, "五一广场");
        v.findViewById(R.id.bt_commitOrder).performClick();
        waitFor(() -> v.findViewById(R.id.bt_cancel).getVisibility() == View.VISIBLE);
        v.findViewById(R.id.bt_cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
        // State 0 marks the page as back to picking.
        waitFor(() -> city.getState() == 0);
        assertEquals(View.GONE, v.findViewById(R.id.ll_commitOrderSuccess).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_content).getVisibility());
        // The server no longer has an order for this user.
        assertTrue(order().contains("暂未下单"));
        // a new start and destination; the status poll that was pending at the cancel leaves them
        TextView from = v.findViewById(R.id.tv_fromPlace);
        // Cleared so the wait below notices when the moved camera's lookup fills the row again.
        from.setText("");
        ((TextureMapView) v.findViewById(R.id.mapView)).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(28.196, 112.9767), 18));
        waitFor(() -> from.length() > 0);
        pickTo(v, "世界之窗");
        // Long enough for a status reply that was pending at the cancel to come back.
        idleFor(6000);
        // The page stays in state 1, the state it reached once the new destination was priced.
        assertEquals(1, city.getState());
    }

    /**
     * Checks that a failed lookup of a panned start keeps the previous start usable.
     */
    @Test
    public void failedLookupOfAPannedStartKeepsTheLastOne() throws Exception {
        View v = open("13900000404");
        fixUntilShown(main, 28.1960, 112.9767, v.findViewById(R.id.tv_fromPlace));
        networkDown();
        ((TextureMapView) v.findViewById(R.id.mapView)).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(28.2101, 112.9702), 18));
        idleFor(1500);
        // The address from the earlier fix stays after the offline lookup fails.
        assertEquals("芙蓉区定王台街道解放西路188号", ((TextView) v.findViewById(R.id.tv_fromPlace)).getText().toString());
        v.findViewById(R.id.ll_toPlace).performClick();
        // The kept start still lets the destination search open.
        assertEquals(ChooseAddressActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Checks that paying online ends the driver view on the page.
     */
    @Test
    public void onlinePaymentEndsTheDriverView() throws Exception {
        // An accepted order is restored on the page when it opens.
        View v = accepted("13900000403");
        TextView driver = v.findViewById(R.id.tv_driverName);
        waitFor(() -> driver.length() > 0);
        get("control/pay?userid=" + uid);
        // The page notices the payment through its polling and returns to state 0.
        waitFor(() -> city.getState() == 0);
        assertEquals(View.GONE, v.findViewById(R.id.ll_driverInfo).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_content).getVisibility());
    }
}
