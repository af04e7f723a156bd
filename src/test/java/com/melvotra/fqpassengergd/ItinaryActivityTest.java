/*
 * Drives the passenger trips list end to end under Robolectric against the test server: paging,
 * pull-to-refresh, the empty state, opening a finished trip's details and rating a trip. Small
 * helpers turn what the list and rating screens show into strings: row flattens a row's visible
 * texts, at finds a row by trip id, and stars and tags render the rating widgets. Screens are
 * reached through next, which takes the started intent off the queue. Each step must therefore
 * read its intent once, in the order the screens open.
 */
package com.melvotra.fqpassengergd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvotra.fqpassengergd.model.SelectableItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ItinaryActivityTest extends AppTestSupport {

    /**
     * Places one order for uid through the passenger_pay endpoint, with fixed coordinates, type 2
     * and one passenger, and returns the raw response. Callers read data.itid from it as JSON.
     */
    private static String placeOrder(String uid) {
        return get("AdroidApi/passenger_pay.job.php?type=2&from_lat=28.19&from_lng=112.97&to_lat=28.23&to_lng=113.0"
                + "&from_place=%E4%BA%94%E4%B8%80%E5%B9%BF%E5%9C%BA&to_place=%E6%B9%96%E5%8D%97%E5%A4%A7%E5%AD%A6&num=1&userid=" + uid);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so a second call for the same
        // start finds nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume with the intent it was
        // started with.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ItinaryActivity tripsFromSideMenu() {
        // LogoActivity goes straight on to MainActivity here because each caller has signed in
        // first. The menu button must be tapped before the trips entry.
        MainActivity main = next(Robolectric.buildActivity(LogoActivity.class).setup().get(), MainActivity.class);
        main.findViewById(R.id.iv_menu).performClick();
        main.findViewById(R.id.ll_itinary).performClick();
        return next(main, ItinaryActivity.class);
    }

    private static int count(ListView lv) {
        ListAdapter a = lv.getAdapter();
        // Footer rows are left out, and a list with no adapter yet counts as empty; for example,
        // 20 trips plus one footer gives 21 - 1 = 20.
        return a == null ? 0 : a.getCount() - lv.getFooterViewsCount();
    }

    /** The shown texts of a row: time, status, from, to and its mark. */
    private static String row(ListView lv, int i) {
        // Builds a fresh row view with no convertView, so the result does not depend on which rows
        // are on screen.
        View v = lv.getAdapter().getView(i, null, lv);
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.tv_time, R.id.tv_status, R.id.tv_fromPlace, R.id.tv_toPlace, R.id.ll_waitForOrder, R.id.ll_rated, R.id.ll_goRate})
            if (v.findViewById(id).getVisibility() == View.VISIBLE) s.append(((TextView) v.findViewById(id)).getText()).append('|');
        return s.toString();
    }

    private static int at(ListView lv, long itid) {
        // Linear scan by item id over the non-footer rows; returns -1 when the trip is not in the
        // loaded pages.
        for (int i = 0; i < count(lv); i++) if (lv.getItemIdAtPosition(i) == itid) return i;
        return -1;
    }

    private static void pushAtBottom(ListView lv, View layout) {
        // Jumps to the last position and waits until the list can scroll no further down, so the
        // drag below hits the bottom edge, where the tests expect it to load the next page.
        lv.setSelection(lv.getCount() - 1);
        waitFor(() -> !lv.canScrollVertically(1));
        drag(layout, 400, 200);
    }

    private static String stars(Activity a) {
        // Gives '*' for each star image created from star_checked and '-' for any other, in child
        // order; three lit stars of five gives "***--".
        ViewGroup stars = a.findViewById(R.id.ll_rateStars);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < stars.getChildCount(); i++)
            s.append(shadowOf(((ImageView) stars.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.mipmap.star_checked ? '*' : '-');
        return s.toString();
    }

    private static String tags(Activity a) {
        ListAdapter tags = ((GridView) a.findViewById(R.id.fsgv)).getAdapter();
        StringBuilder s = new StringBuilder();
        // Joins the labels of the grid's SelectableItem entries with spaces; with no adapter the
        // result is an empty string.
        for (int i = 0; tags != null && i < tags.getCount(); i++) s.append(((SelectableItem) tags.getItem(i)).getLabel()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void sideMenuTripsPageRefreshAndOpenDetail() throws Exception {
        String uid = signIn("13800000000");
        // The server's total trip count for this user is read before the UI loads and is the
        // target once every page is in.
        int total = new JSONObject(get("AdroidApi/passenger_Itinerary.php?page=1&userid=" + uid)).getJSONObject("data").getInt("total");
        ItinaryActivity trips = tripsFromSideMenu();
        ListView lv = trips.findViewById(R.id.listView);
        // The first page holds 20 trips, and trip 5027 must be among them.
        waitFor(() -> count(lv) == 20);
        assertEquals("2024-04-03 22:00|已完成|湖南省株洲市芦淞区建设街道新华西路|湖南省株洲市石峰区响石岭街道响田东路|已评价|", row(lv, at(lv, 5027)));

        View layout = trips.findViewById(R.id.ssrl);
        // With the network down, the load-more attempt ends in the network-error toast and adds no
        // rows.
        networkDown();
        pushAtBottom(lv, layout);
        waitFor(() -> "网络异常，请检查网络后重试！".equals(ShadowToast.getTextOfLatestToast()));
        server.useAsProxy();
        pushAtBottom(lv, layout);
        // Once the proxy is back, one more push is expected to bring the list up to the server
        // total.
        waitFor(() -> count(lv) == total);
        pushAtBottom(lv, layout);
        // A push with everything loaded only shows the no-more-trips toast and leaves the count
        // unchanged.
        waitFor(() -> "已经没有更多行程了！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(total, count(lv));
        lv.setSelection(0);
        waitFor(() -> !lv.canScrollVertically(-1));
        // Pulling down at the top refreshes from page one, so the list drops back to its first 20
        // rows.
        drag(layout, 10, 300);
        waitFor(() -> count(lv) == 20);

        // Position and id both point at trip 5025, a finished trip, so the click opens the detail
        // screen.
        lv.performItemClick(null, at(lv, 5025), 5025);
        ItinaryDetailActivity detail = next(trips, ItinaryDetailActivity.class);
        // The detail fields fill in asynchronously, so the test waits for the driver name before
        // reading them.
        waitFor(() -> text(detail, R.id.tv_driverName).length() > 0);
        assertEquals("刘师傅 湘A·3K521 白色\t大众朗逸 30.6公里 1人 21.12元 湖南省湘潭市岳塘区荷塘街道高铁北路 湖南省长沙市芙蓉区定王台街道解放西路188号 一般 司机很准时，谢谢！",
                String.join(" ", text(detail, R.id.tv_driverName), text(detail, R.id.tv_carCode), text(detail, R.id.tv_colorAndBrand),
                        text(detail, R.id.tv_totalDistance), text(detail, R.id.tv_numOfPeople), text(detail, R.id.tv_totalPrice),
                        text(detail, R.id.tv_fromPlace), text(detail, R.id.tv_toPlace), text(detail, R.id.tv_rateDis), text(detail, R.id.tv_others)));
        // The stored rating shows as three lit stars out of five, with a single tag.
        assertEquals("***--", stars(detail));
        assertEquals("车况一般", tags(detail));
    }

    @Test
    public void noTripsShowsNoDataAndPendingTripOnlyToasts() throws Exception {
        String uid = signIn("13900000500");
        ItinaryActivity trips = Robolectric.buildActivity(ItinaryActivity.class).setup().get();
        // A user with no trips sees the no-data view once the first load returns.
        waitFor(() -> trips.findViewById(R.id.ll_noData).getVisibility() == View.VISIBLE);
        // The order is placed after the list has loaded, so only the pull-to-refresh below can
        // bring it in.
        placeOrder(uid);
        ListView lv = trips.findViewById(R.id.listView);
        drag(trips.findViewById(R.id.ssrl), 10, 300);
        waitFor(() -> count(lv) == 1);
        assertEquals(View.GONE, trips.findViewById(R.id.ll_noData).getVisibility());
        // The time is checked only for its shape, because it is set when the order is placed.
        assertTrue(row(lv, 0).matches("[-0-9: ]+\\|已下单\\|五一广场\\|湖南大学\\|等待中\\|"));
        get("control/assign?userid=" + uid);
        drag(trips.findViewById(R.id.ssrl), 10, 300);
        // After the server assigns the order, a refresh must change the status text while the
        // other fields stay the same.
        waitFor(() -> row(lv, 0).endsWith("|正在等待配单|五一广场|湖南大学|等待中|"));
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        // Tapping a trip that is not finished only shows a toast and starts nothing.
        assertEquals("订单完成后才可以查看详情哦", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(trips).getNextStartedActivity());
    }

    @Test
    public void rateFromTripListPostsStarTagsCommentAndListShowsRated() throws Exception {
        String uid = signIn("13900000501");
        // Placing, accepting and finishing the order leaves one completed trip that still needs a
        // rating. itid keys the later lookups.
        long itid = new JSONObject(placeOrder(uid)).getJSONObject("data").getLong("itid");
        get("control/accept?userid=" + uid);
        get("control/finish?userid=" + uid);
        ItinaryActivity trips = tripsFromSideMenu();
        ListView lv = trips.findViewById(R.id.listView);
        // Both counts are needed: the adapter row must exist and also be laid out as a child
        // before its go-rate button can be clicked.
        waitFor(() -> count(lv) == 1 && lv.getChildCount() == 1);
        assertTrue(row(lv, 0).endsWith("|已完成|五一广场|湖南大学|去评价|"));
        lv.getChildAt(0).findViewById(R.id.ll_goRate).performClick();
        RateActivity rate = next(trips, RateActivity.class);
        // The expected driver name comes from the tag endpoint, keyed by the trip id placed above.
        String driver = new JSONObject(get("AdroidApi/passenger_tag.php?id=" + itid)).getJSONObject("data").getString("driver_name");
        waitFor(() -> text(rate, R.id.tv_driverName).equals(driver));

        View submit = rate.findViewById(R.id.bt_commit);
        submit.performClick();
        // Submitting with no stars only shows a toast and starts an animation on the star row;
        // nothing is posted.
        assertEquals("请先打分！", ShadowToast.getTextOfLatestToast());
        assertNotNull(rate.findViewById(R.id.ll_rateStars).getAnimation());
        ViewGroup stars = rate.findViewById(R.id.ll_rateStars);
        // Child 3 is the fourth star, so four stars light. The description and tag set follow the
        // star count, and picking two stars next swaps both.
        stars.getChildAt(3).performClick();
        assertEquals("****- 满意 准时到达 车内整洁 驾驶平稳", stars(rate) + " " + text(rate, R.id.tv_rateDis) + " " + tags(rate));
        stars.getChildAt(1).performClick();
        assertEquals("**--- 不满意 迟到 开车急躁 不熟悉路线", stars(rate) + " " + text(rate, R.id.tv_rateDis) + " " + tags(rate));
        ViewGroup grid = rate.findViewById(R.id.fsgv);
        // Tags are clicked through the grid's child views, so the test waits until all three are
        // laid out.
        waitFor(() -> grid.getChildCount() == 3);
        // Picking the first and third tags selects the two labels the server is later checked to
        // hold.
        grid.getChildAt(0).performClick();
        grid.getChildAt(2).performClick();
        ((EditText) rate.findViewById(R.id.et_comment)).setText("车有点脏");
        assertNull(shadowOf(rate).getNextStartedActivity());
        submit.performClick();
        // peek leaves the intent queued, so next can still consume and check it.
        waitFor(() -> shadowOf(rate).peekNextStartedActivity() != null);

        RatedActivity rated = next(rate, RatedActivity.class);
        // Each second of looper time steps the countdown hint down by one, and the screen stays
        // open until all three seconds have passed.
        for (String s : new String[]{"3", "2", "1"}) {
            assertEquals("3秒后会自动返回首页（" + s + "s）", text(rated, R.id.tv_hint));
            assertFalse(rated.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(rated.isFinishing());
        // Results are handed back by hand. The finished RatedActivity returns RESULT_CANCELED to
        // the rate screen, which then finishes. Its result code is passed on to the trips list,
        // which reloads and shows the trip as rated.
        shadowOf(rate).receiveResult(rated.getIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(rate.isFinishing());
        shadowOf(trips).receiveResult(rate.getIntent(), shadowOf(rate).getResultCode(), null);
        waitFor(() -> count(lv) == 1 && row(lv, 0).endsWith("|已评价|"));

        JSONObject d = new JSONObject(get("AdroidApi/passenger_Itinerary_detail.php?id=" + itid)).getJSONObject("data");
        // The server holds the two-star rating, the two chosen tags and the typed comment.
        assertEquals("2 [\"迟到\",\"不熟悉路线\"] 车有点脏", d.getInt("star") + " " + d.getJSONArray("tags") + " " + d.getString("content"));
    }
}
