/*
 * Exercises the city chooser and the place search it opens for a city. Places are searched as the
 * keyword is typed, refreshed by pulling down and extended by pushing up at the list's end. The
 * search screen's result is passed back to the city chooser by hand. The second test starts the
 * search directly with a city extra and checks that refresh, load-more and a failed search leave
 * no adapter when no results came first.
 */
package com.melvotra.fqpassengergd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.services.core.PoiItem;
import com.github.nuptboyzhb.lib.SuperSwipeRefreshLayout;
import com.github.promeg.pinyinhelper.Pinyin;
import com.github.promeg.tinypinyin.lexicons.java.cncity.CnCityDict;
import com.requiem.pinyinlistlib.model.CityItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooseAddressActivityTest extends AppTestSupport {

    /**
     * Reads every adapter entry, city or place, so one helper serves both lists.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add(item instanceof CityItem ? ((CityItem) item).getName() : ((PoiItem) item).getTitle());
        }
        return names;
    }

    @Test
    public void cityListOpensASearchOfThatCityThatClearsRefreshesLoadsMoreAndCancels() {
        Pinyin.init(Pinyin.newConfig().with(CnCityDict.getInstance())); // as MainActivity does first
        ChooseCityActivity cities = Robolectric.buildActivity(ChooseCityActivity.class).setup().get();
        ListView cityList = cities.findViewById(R.id.lv_city);
        waitFor(() -> cityList.getChildCount() > 0);
        // With no start city given, the chooser lists all five cities in this order.
        assertEquals(Arrays.asList("长沙市", "九江市", "南昌市", "湘潭市", "株洲市"), names(cityList));
        cityList.performItemClick(null, 0, 0);
        Intent request = shadowOf(cities).getNextStartedActivity();
        ChooseAddressActivity address = Robolectric.buildActivity(ChooseAddressActivity.class, request).setup().get();
        EditText input = address.findViewById(R.id.et_poi);
        View clear = address.findViewById(R.id.iv_setEmpty);
        ListView places = address.findViewById(R.id.lv_address);
        // Gives the input focus, as a user's tap would, before text is typed.
        shadowOf(address).setCurrentFocus(input);

        input.setText("广场");
        waitFor(() -> places.getAdapter() != null);
        assertEquals(Arrays.asList("五一广场", "德思勤广场", "万达广场", "市府广场"), names(places));
        assertTrue(clear.isShown());
        // The clear icon acts on a touch-down rather than a click, and hides itself once the input
        // is empty.
        clear.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("", input.getText().toString());
        assertFalse(clear.isShown());

        SuperSwipeRefreshLayout layout = address.findViewById(R.id.ssrl_address);
        // A pull down of 400 dp refreshes; the list then holds a first page of at least 20 places.
        drag(layout, 20, 420);
        waitFor(() -> !layout.isRefreshing() && places.getAdapter().getCount() >= 20);
        List<String> firstPage = names(places);
        // Scrolling to the last row puts the list at its end, so the following push up asks for
        // more.
        places.setSelection(firstPage.size() - 1);
        waitFor(() -> !places.canScrollVertically(1));
        drag(layout, 300, 100);
        // A footer shows while the next page loads and is removed when it arrives.
        assertEquals(1, places.getFooterViewsCount());
        waitFor(() -> places.getFooterViewsCount() == 0);
        List<String> all = names(places);
        // The next page adds five places, and none repeats one already listed.
        assertEquals(firstPage.size() + 5, all.size());
        assertEquals(all.size(), all.stream().distinct().count());

        address.findViewById(R.id.bt_cancel).performClick();
        // Passing back the cancelled result makes the city chooser finish as well.
        shadowOf(cities).receiveResult(request, shadowOf(address).getResultCode(), null);
        assertTrue(cities.isFinishing());
    }

    @Test
    public void refreshLoadMoreAndAFailedSearchBeforeAnyResultsLeaveTheListEmpty() throws Exception {
        // The search can be started with only a city extra, as the chooser would send.
        CityItem city = new CityItem();
        city.setName("长沙市");
        ChooseAddressActivity address = Robolectric.buildActivity(ChooseAddressActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChooseAddressActivity.class).putExtra("city", city)).setup().get();
        ListView places = address.findViewById(R.id.lv_address);
        SuperSwipeRefreshLayout layout = address.findViewById(R.id.ssrl_address);
        // Refresh and load-more with an empty keyword, before any search has results.
        drag(layout, 20, 420);
        waitFor(() -> !layout.isRefreshing());
        drag(layout, 300, 100);
        idleFor(1500);
        networkDown();
        ((EditText) address.findViewById(R.id.et_poi)).setText("机场");
        idleFor(1500);
        // Neither step nor the failed search sets an adapter.
        assertNull(places.getAdapter());
    }
}
