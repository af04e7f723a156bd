/*
 * Opens the fourth company tab on the home screen and checks its product list: row contents,
 * images loaded through Glide, opening a product in WebActivity, and recovery from a failed
 * pull-to-refresh. It reuses MainActivityTest's helpers to reach a home screen with the company
 * tabs in.
 */
package com.melvotra.fqpassengergd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.github.nuptboyzhb.lib.SuperSwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ProductListFragmentTest extends AppTestSupport {

    @Test
    public void listsProductsOpensOneAndReloadsAfterAFailedPull() throws Exception {
        signIn("13900000230");
        MainActivity main = MainActivityTest.homeWithCompanies();
        MainActivityTest.tabBar(main).getChildAt(6).performClick();
        ViewPager pager = main.findViewById(R.id.nsvp);
        // Child 6 of the tab bar is tab 3, so page 3 of the pager holds this company's fragment.
        // The test waits until that fragment's view exists.
        waitFor(() -> ((FragmentPagerAdapter) pager.getAdapter()).getItem(3).getView() != null);
        View company = ((FragmentPagerAdapter) pager.getAdapter()).getItem(3).getView();
        ListView list = company.findViewById(R.id.listView);
        // Waits for both rows, and for the second row's image to be a Glide drawable, which marks
        // its load as done.
        waitFor(() -> list.getChildCount() == 2
                && ((ImageView) list.getChildAt(1).findViewById(R.id.iv_cell)).getDrawable() instanceof GlideDrawable);
        int[] ids = {R.id.tv_title, R.id.tv_tag, R.id.tv_price, R.id.tv_dis, R.id.tv_unit};
        String[] row = {"长沙一日游", "热门", "198", "橘子洲、岳麓山、五一广场，专车接送", "元/人"};
        for (int i = 0; i < ids.length; i++)
            assertEquals(row[i], ((TextView) list.getChildAt(0).findViewById(ids[i])).getText().toString());

        // Tapping the second product opens WebActivity with that product's url and title as
        // extras.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://api.carpool.example/DBMS/API/detail.php?mid=1&i=1", web.getStringExtra("url"));
        assertEquals("韶山红色之旅", web.getStringExtra("title"));

        networkDown();
        SuperSwipeRefreshLayout pull = company.findViewById(R.id.ssrl);
        // The pull starts refreshing right away. With the network down it ends with the error
        // image shown and refreshing stopped.
        drag(pull, 10, 430);
        assertTrue(pull.isRefreshing());
        View error = company.findViewById(R.id.iv_netCrashed);
        waitFor(() -> error.getVisibility() == View.VISIBLE && !pull.isRefreshing());

        server.useAsProxy();
        // A single ACTION_DOWN touch on the error image starts a reload. Once the image hides, the
        // list is back to its two rows.
        error.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        waitFor(() -> error.getVisibility() == View.GONE);
        assertEquals(2, list.getChildCount());
    }
}
