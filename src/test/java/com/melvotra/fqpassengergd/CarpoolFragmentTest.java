/*
 * Drives the intercity carpool page of home through the app's real screens, with the test server
 * in place of the backend. A signed-in home is opened, a start comes from GPS fixes or the place
 * picker, and a destination is picked through the city and address screens. The order then moves
 * on through control requests that make a driver accept or finish it. Each test checks what the
 * page shows and what the server records, including what happens when the network drops mid-flow.
 */
package com.melvotra.fqpassengergd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.melvotra.fqpassengergd.fragment.CarpoolFragment;
import com.requiem.pinyinlistlib.model.CityItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each test calls open first, which sets main; the helpers below read the carpool page from it.
 */
@RunWith(RobolectricTestRunner.class)
public class CarpoolFragmentTest extends AppTestSupport {
    /**
     * Home activity of the current test, on which v() looks up the carpool fragment's views.
     */
    private MainActivity main;

    /** Signs the phone in and opens home as the app does, location and calls allowed. */
    private String open(String phone) throws Exception {
        // The uid must be stored before home() runs, because home is opened for the stored uid.
        String uid = signIn(phone);
        // Granted before home is built, so the page can ask for location updates and the call
        // button can start a call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        main = home();
        return uid;
    }

    /** GPS fixes at 五一广场, Changsha; the from row then shows the address under the map centre. */
    private void fix() throws InterruptedException {
        // Waits until reverse geocoding fills the from row, so later steps have a start and its
        // city.
        fixUntilShown(main, 28.196, 112.9767, (TextView) v(R.id.tv_fromPlace));
    }

    /**
     * Looks the carpool fragment up on each call rather than caching its view; callers assume the
     * fragment is attached.
     */
    private View v(int id) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof CarpoolFragment) return f.getView().findViewById(id);
        return null;
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /**
     * isShown is true only when the view and every ancestor are visible, so a hidden panel hides
     * all its children.
     */
    private boolean shown(int id) {
        return v(id).isShown();
    }

    /**
     * Same as the full pick, with nothing run between choosing the place and returning it.
     */
    private List<String> pick(int row, String city, String keyword) {
        return pick(row, city, keyword, () -> {});
    }

    /** Taps a row, picks the city and the first place found for the keyword; returns the cities listed. */
    private List<String> pick(int row, String city, String keyword, Runnable beforeReturn) {
        // Tapping a row starts the city chooser; the start is waited for because it may follow a
        // background step.
        v(row).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent cityIntent = shadowOf(main).getNextStartedActivity();
        ChooseCityActivity cities = Robolectric.buildActivity(ChooseCityActivity.class, cityIntent).setup().get();
        ListView list = cities.findViewById(R.id.lv_city);
        // The city list fills asynchronously, so its rows are waited for before the names are
        // read.
        waitFor(() -> list.getChildCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((CityItem) list.getItemAtPosition(i)).getName());
        // The city is clicked by its position in the list just read, which then starts the address
        // search for that city.
        list.performItemClick(null, names.indexOf(city), 0);
        Intent addressIntent = shadowOf(cities).getNextStartedActivity();
        ChooseAddressActivity address = Robolectric.buildActivity(ChooseAddressActivity.class, addressIntent).setup().get();
        ((EditText) address.findViewById(R.id.et_poi)).setText(keyword);
        ListView places = address.findViewById(R.id.lv_address);
        waitFor(() -> places.getAdapter() != null);
        places.performItemClick(null, 0, 0);
        // Runs after the place is chosen but before the result reaches the fragment, so a hook
        // such as networkDown affects only the lookups the fragment makes with the new place.
        beforeReturn.run();
        // Results are passed back by hand, innermost first: the address result goes to the city
        // chooser, whose own result then goes to home.
        shadowOf(cities).receiveResult(addressIntent, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        shadowOf(main).receiveResult(cityIntent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        return names;
    }

    private void confirmTo(String city, String keyword) {
        pick(R.id.ll_toPlace, city, keyword);
        // The price row gains its distance text only after the route is priced, which marks the
        // destination as confirmed.
        waitFor(() -> text(R.id.tv_price).contains("公里"));
    }

    /**
     * Follows one intercity order from choosing places on the map through waiting, the driver's
     * arrival and the rating screen.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp") // a wide map, where the route's height sets the zoom
    public void intercityOrderFromMapToRating() throws Exception {
        String uid = open("13800000000");
        fix();
        // The address the page shows for the GPS fix, as looked up from the map centre.
        assertEquals("芙蓉区定王台街道解放西路188号", text(R.id.tv_fromPlace));
        // A start picked by hand replaces the one found from GPS.
        pick(R.id.ll_fromPlace, "长沙市", "湖南大学");
        waitFor(() -> text(R.id.tv_fromPlace).equals("岳麓区岳麓街道麓山南路2号"));

        // Only cities with lines from the start's city are offered as destinations, a shorter list
        // than the chooser otherwise shows.
        assertEquals(Arrays.asList("南昌市", "湘潭市", "株洲市"), pick(R.id.ll_toPlace, "株洲市", "株洲站"));
        waitFor(() -> text(R.id.tv_price).contains("公里"));
        assertEquals("芦淞区建设街道车站路", text(R.id.tv_toPlace));
        assertEquals("约43.2公里\t￥23.64元", text(R.id.tv_price));
        // The centre marker used to choose a start is hidden once a route is shown.
        assertFalse(shown(R.id.iv_marker));
        // the route from 湖南大学 (lat 28.179) to 株洲站 (27.833) fills the upper half of the map
        TextureMapView map = (TextureMapView) v(R.id.mapView);
        // After the route is drawn, the camera is centred on the destination's latitude.
        assertEquals(27.833, map.getMap().getCameraPosition().target.latitude, 1e-6);
        assertTrue(onMap(map, 28.179) && onMap(map, 27.833));
        v(R.id.iv_plus).performClick();
        assertEquals("人数\t2人", text(R.id.tv_num));
        // The fare scales with the passenger count: 23.64 for one rider becomes 23.64 × 2 = 47.28
        // for two.
        assertEquals("约43.2公里\t￥47.28元", text(R.id.tv_price));
        v(R.id.iv_minus).performClick();
        v(R.id.iv_minus).performClick();
        // Two decrements from 2 reach 1 and then hit the lower bound, which is refused with a
        // toast and leaves the count and fare at one rider.
        assertEquals("人数不能再减啦！", ShadowToast.getTextOfLatestToast());
        assertEquals("人数\t1人", text(R.id.tv_num));
        assertEquals("约43.2公里\t￥23.64元", text(R.id.tv_price));

        // This account's order is accepted, unlike the one in
        // failedPriceRetriesOnTapAndUnfundedOrderIsRefused, which is refused for balance.
        v(R.id.bt_commitOrder).performClick();
        waitFor(() -> shown(R.id.ll_commitOrderSuccess));
        JSONObject info = new JSONObject(get("AdroidApi/getPassengerInfo.php?userid=" + uid)).getJSONObject("data");
        assertEquals("已下单", info.getString("status"));
        // Kept to check that the rating screen is opened for this same order.
        long itid = info.getLong("itid");
        get("control/accept?userid=" + uid);
        // The page learns of the acceptance by polling, so both the panel and the driver's name
        // are waited for.
        waitFor(() -> shown(R.id.ll_driverInfo) && text(R.id.tv_driverName).length() > 0);
        // What the page shows is compared with the server's record of the driver, not with fixed
        // values.
        JSONObject d = new JSONObject(get("AdroidApi/passenger_get_order.php?userid=" + uid)).getJSONObject("data");
        assertEquals(d.getString("driver_name"), text(R.id.tv_driverName));
        assertEquals(d.getString("car_code"), text(R.id.tv_carCode));
        assertEquals(d.getString("car_color") + "\t" + d.getString("car_brand"), text(R.id.tv_colorAndBrand));
        assertTrue(text(R.id.tv_distance).endsWith("公里") && text(R.id.tv_time).endsWith("分钟"));
        assertEquals("约43.2公里 1人 ￥23.64", text(R.id.tv_totalDistance) + " " + text(R.id.tv_numOfPeople) + " " + text(R.id.tv_totalPrice));
        // The call button starts a direct call to the driver's number, which the permission
        // granted in open allows.
        v(R.id.iv_call).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + d.getString("driver_mobphone"), call.getDataString());

        get("control/finish?userid=" + uid);
        // Finishing the trip on the server makes the page open the rating screen, which shows up
        // as the next started activity.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(itid, rate.getLongExtra("itid", 0));
        // After the trip the page returns to choosing a start: content and marker shown, driver
        // panel gone.
        assertTrue(shown(R.id.ll_content) && shown(R.id.iv_marker) && !shown(R.id.ll_driverInfo));
        get("AdroidApi/passenger_comments.php?action=post&star=5&userid=" + uid + "&id=" + itid);
    }

    /**
     * Checks that a destination can be chosen only after a start is known, and only from a city
     * that has lines.
     */
    @Test
    public void destinationNeedsAStartAndALineFromItsCity() throws Exception {
        open("13900000300");
        v(R.id.ll_toPlace).performClick();
        // With no start yet, the tap only toasts and opens no screen.
        assertEquals("正在定位出发点，请稍候……", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // The start is picked by hand in a city that, as the next steps show, has no lines.
        pick(R.id.ll_fromPlace, "九江市", "浔阳楼");
        waitFor(() -> text(R.id.tv_fromPlace).equals("浔阳区湓浦街道滨江路908号"));
        v(R.id.ll_toPlace).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        ChooseCityActivity to = Robolectric.buildActivity(ChooseCityActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The city chooser closes itself, with a toast, when the start's city has no lines.
        waitFor(to::isFinishing);
        assertEquals("该城市暂未开通线路", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks that a failed price lookup can be retried by tapping, and that an order is refused
     * when the account can't pay.
     */
    @Test
    public void failedPriceRetriesOnTapAndUnfundedOrderIsRefused() throws Exception {
        open("13900000301");
        fix();
        confirmTo("株洲市", "株洲站");
        String price = text(R.id.tv_price);
        // The network is taken down only after a first good price, which the retry must reproduce.
        networkDown();
        v(R.id.tv_price).performClick();
        waitFor(() -> text(R.id.tv_price).equals("计算失败，请检查网络后点击重试！"));
        server.useAsProxy();
        // A second tap with the network back recomputes the same price.
        v(R.id.tv_price).performClick();
        waitFor(() -> text(R.id.tv_price).equals(price));

        v(R.id.bt_commitOrder).performClick();
        waitFor(() -> "余额不足，请先充值".equals(ShadowToast.getTextOfLatestToast()));
        // The refused order leaves the confirm panel up and no success panel.
        assertTrue(shown(R.id.ll_confirm) && !shown(R.id.ll_commitOrderSuccess));
    }

    /**
     * Checks that failed lookups keep the last good start and send the page back to choosing a
     * start.
     */
    @Test
    public void failedLookupsKeepTheStartAndReturnToPicking() throws Exception {
        open("13900000302");
        fix();
        String from = text(R.id.tv_fromPlace);
        networkDown();
        ((TextureMapView) v(R.id.mapView)).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(28.2102, 112.9703), 18));
        idleFor(1500);
        // The failed lookup leaves the start found from the earlier fix in place.
        assertEquals(from, text(R.id.tv_fromPlace));

        server.useAsProxy();
        // The network goes down after the place is chosen, so the route lookup that follows fails.
        pick(R.id.ll_toPlace, "株洲市", "神农公园", AppTestSupport::networkDown);
        waitFor(() -> "网络异常，请检查网络后重试！".equals(ShadowToast.getTextOfLatestToast()) && shown(R.id.ll_content));
        idleFor(1500);
        // A second and a half later the page is back to choosing, with the marker shown and the
        // confirm panel hidden.
        assertTrue(shown(R.id.iv_marker) && !shown(R.id.ll_confirm));
        // No progress or other dialog is left showing after the failure.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }

    /**
     * Checks that cancelling a waiting order clears the destination and the server's order.
     */
    @Test
    public void cancelAfterConfirmReturnsToPickingAStart() throws Exception {
        String uid = open("13800000000");
        fix();
        confirmTo("湘潭市", "湘潭大学");
        v(R.id.bt_commitOrder).performClick();
        waitFor(() -> shown(R.id.bt_cancel));
        v(R.id.bt_cancel).performClick();
        // Cancelling asks for confirmation; the yes button of that dialog carries out the cancel.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
        waitFor(() -> shown(R.id.ll_content));
        assertTrue(shown(R.id.iv_marker) && !shown(R.id.ll_confirm) && !shown(R.id.ll_commitOrderSuccess));
        // The destination row returns to its prompt.
        assertEquals("请选择目的地", text(R.id.tv_toPlace));
        // The server no longer holds an order for this user.
        assertEquals("无订单", new JSONObject(get("AdroidApi/getPassengerInfo.php?userid=" + uid)).getJSONObject("data").getString("status"));
    }
}
