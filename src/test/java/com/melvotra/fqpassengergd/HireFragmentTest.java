/*
 * Checks the hire tab of home: choosing a car type, counting passengers, writing a remark and
 * submitting. The page picks its car types from a pager once they load from the server. A submit
 * sends the shown page's car, count and remark, which are read back from standard output. A
 * refused submit and one made before the car types load are checked as well.
 */
package com.melvotra.fqpassengergd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvotra.fqpassengergd.fragment.HireFragment;
import com.melvotra.fqpassengergd.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class HireFragmentTest extends AppTestSupport {

    /** Turns home to the 包车 tab and returns the hire page's view. */
    private static View hirePage(MainActivity main) {
        // Child 4 of the tab bar opens the hire page, whose fragment and view are created
        // asynchronously.
        MainActivityTest.tabBar(main).getChildAt(4).performClick();
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof HireFragment && f.getView() != null));
        return main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HireFragment).findFirst().get().getView();
    }

    @Test
    public void countsAndSubmitsThePageShownThenToastsARefusal() throws Exception {
        signIn("13900000220");
        MainActivity main = MainActivityTest.homeWithCompanies();
        View hire = hirePage(main);
        ViewPager pager = hire.findViewById(R.id.viewpager);
        // The pager is ready once its adapter is set and it holds three page views.
        waitFor(() -> pager.getAdapter() != null && pager.getChildCount() == 3);
        // Turns to page 1 without animation; the page is then found by its car name, since the
        // order of the pager's children need not follow page order.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        View page = null;
        for (int i = 0; i < 3; i++)
            if (((TextView) pager.getChildAt(i).findViewById(R.id.car_name)).getText().toString().equals("商务七座")) page = pager.getChildAt(i);
        TextView count = page.findViewById(R.id.tv_people_num);
        page.findViewById(R.id.bt_add).performClick();
        page.findViewById(R.id.bt_add).performClick();
        page.findViewById(R.id.bt_sub).performClick();
        // The count starts at 1, so 1 + 1 + 1 - 1 gives 2.
        assertEquals("2", count.getText().toString());
        EditText remark = page.findViewById(R.id.et_remark);
        remark.setText("明早八点在火车站南广场出口等候，请带上儿童座椅，行李较多需要大后备箱");
        shadowOf(Looper.getMainLooper()).idle();
        // The remark box grows to fit the long text instead of cutting it off.
        assertTrue(remark.getHeight() >= remark.getLayout().getHeight() + remark.getTotalPaddingTop() + remark.getTotalPaddingBottom());

        // Standard output is redirected to capture the submitted order, then restored even if the
        // wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            hire.findViewById(R.id.tv_submit).performClick();
            waitFor(() -> "包车成功！".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setOut(out);
        }
        // The printed order names the car, the count and the remark, taken from the page that was
        // shown.
        assertTrue(log.toString("UTF-8").contains(": 商务七座 x2 " + remark.getText()));

        page.findViewById(R.id.bt_sub).performClick();
        page.findViewById(R.id.bt_sub).performClick();
        assertEquals("1", count.getText().toString());
        // From 2, the first decrement reaches 1 and the second is refused with a toast.
        assertEquals("不能再减啦！", ShadowToast.getTextOfLatestToast());

        // A uid that matches no user makes the server refuse the next submit.
        PrefsHelper.getEditor(main).putString("uid", "1").commit();
        hire.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> "包车失败，用户不存在，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * With the network down the car types never load, so the page shows its error image.
     */
    @Test
    public void submitBeforeTheCarTypesLoadDoesNothing() throws Exception {
        signIn("13900000221");
        MainActivity main = MainActivityTest.homeWithCompanies();
        networkDown();
        View hire = hirePage(main);
        waitFor(() -> hire.findViewById(R.id.iv_netCrashed).getVisibility() == View.VISIBLE);
        hire.findViewById(R.id.tv_submit).performClick();
        // Submitting then opens no dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }
}
