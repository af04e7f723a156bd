/*
 * Hosts the passenger home screen: a sliding side menu, a tab bar and a ViewPager whose first
 * three pages are intercity carpool, in-city ride and hire, followed by one product list page per
 * company fetched from the server. onCreate wires the views and fixed pages, shows the loading
 * dialog and calls loadData. loadData fetches the company menu only while it is still missing, and
 * fetches the passenger's profile and current order on every call. The order data puts the
 * matching fragment into its placed, assigned or accepted state, and the back key steps those
 * fragments back before leaving. Tabs and pages share one index scheme: page p's tab is tabBar
 * child 2p.
 */
package com.melvotra.fqpassengergd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.melvotra.fqpassengergd.adapter.FragmentListPagerAdapter;
import com.melvotra.fqpassengergd.callback.ResultCallback;
import com.melvotra.fqpassengergd.fragment.CarpoolFragment;
import com.melvotra.fqpassengergd.fragment.HireFragment;
import com.melvotra.fqpassengergd.fragment.InCityFragment;
import com.melvotra.fqpassengergd.fragment.ProductListFragment;
import com.melvotra.fqpassengergd.model.TimedText;
import com.melvotra.fqpassengergd.net.ErrorToaster;
import com.melvotra.fqpassengergd.net.HttpRequester;
import com.melvotra.fqpassengergd.net.JsonCallback;
import com.melvotra.fqpassengergd.util.ApiUrls;
import com.melvotra.fqpassengergd.util.DensityUtils;
import com.melvotra.fqpassengergd.util.LoadingDialogHelper;
import com.melvotra.fqpassengergd.util.NavigationUtil;
import com.melvotra.fqpassengergd.util.PhoneCache;
import com.melvotra.fqpassengergd.util.PrefsHelper;
import com.melvotra.fqpassengergd.util.UpdateChecker;
import com.melvotra.fqpassengergd.view.SlidingUnderineView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.github.promeg.pinyinhelper.Pinyin;
import com.github.promeg.tinypinyin.lexicons.java.cncity.CnCityDict;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private TextView cashView;
    private TextView userNameView;
    private SlidingMenu slidingMenu;
    private ViewPager viewPager;
    private HorizontalScrollView tabScrollView;
    private ArrayList<Fragment> fragments;
    private FragmentListPagerAdapter pagerAdapter;
    private SlidingUnderineView underlineView;
    private AlertDialog loadingDialog;

    /**
     * Kept as fields as well as in fragments so loadData and onBackPressed can drive their states;
     * intercity is page 0 and in-city is page 1.
     */
    private CarpoolFragment intercityFragment;
    private InCityFragment cityTaxiFragment;

    private View netErrorView;
    /**
     * Company menu entries, each holding the company id in its timestamp slot and its name as
     * text. It is null until the menu request parses, which is what makes loadData fetch the menu
     * only while it is missing; onError and onComplete leave it null, so a retry fetches it again.
     */
    private ArrayList<TimedText> companies;
    private LinearLayout tabBar;
    /**
     * Built on the first tap of the service phone entry and reused on later taps.
     */
    private AlertDialog serviceCallDialog;

    /**
     * Called from onCreate, from the network error view and after settings return RESULT_OK. Each
     * onError and onComplete callback hides the loading dialog and shows the network error view,
     * which the profile request hides again when its JSON arrives.
     */
    public void loadData() {
        if (companies == null) {
            new HttpRequester().requestJson(this, ApiUrls.menuUrl(), "GET", null, new JsonCallback() {
                @Override
                public void onJson(JSONObject jsonObject) {
                    try {
                        if (jsonObject.getBoolean("result")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            companies = new ArrayList<TimedText>();
                            for (int i = 0; i < jsonArray.length(); i += 1) {
                                JSONObject companyObject = jsonArray.getJSONObject(i);
                                TimedText company = new TimedText(companyObject.getLong("mid"), companyObject.getString("name"));
                                companies.add(company);
                            }
                            // Taken before any company fragment is added. With the three fixed
                            // pages this is 3, so company j opens page 3 + j.
                            final int fragmentOffset = fragments.size();
                            for (int j = 0; j < companies.size(); j += 1) {
                                // A separator goes in before each company tab, so tabs stay at
                                // even child indices and onPageSelected's child = page * 2 rule
                                // still finds them. If the layout holds the three fixed tabs with
                                // separators between them (five children), company 0 gets
                                // separator 5 and tab 6, which is 2 * 3.
                                tabBar.addView(View.inflate(MainActivity.this, R.layout.vertical_split_line_layout, null));
                                View tab = View.inflate(MainActivity.this, R.layout.horizontal_select_bar_title, null);
                                // Copied into a final local so the click listener captures this
                                // iteration's index.
                                final int titleIndex = j;
                                tab.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        viewPager.setCurrentItem(fragmentOffset + titleIndex);
                                    }
                                });
                                ((TextView) tab.findViewById(R.id.tv_title)).setText(companies.get(j).getText());
                                tabBar.addView(tab);

                                ProductListFragment fragment = new ProductListFragment();
                                // The company id travels in TimedText's timestamp field and is
                                // read back here as the product list's company id.
                                fragment.setCompanyId(companies.get(j).getTimestamp());
                                fragments.add(fragment);
                            }
                            // Tells the pager about the appended pages so it can show them and
                            // their tabs can switch to them.
                            pagerAdapter.notifyDataSetChanged();
                        } else {
                            // A false result still sets an empty list, so the menu is not
                            // requested again on later loadData calls.
                            companies = new ArrayList<TimedText>();
                        }
                        // Re-run so the underline divides the bar across all pages, fixed plus
                        // company, instead of the three set up in onCreate. On a false result it
                        // runs again with the count unchanged.
                        underlineView.setup(0, fragments.size(), ContextCompat.getColor(MainActivity.this, R.color.colorPrimary), Integer.MAX_VALUE, tabBar, DensityUtils.dp2px(MainActivity.this, 2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode) {
                    loadingDialog.dismiss();
                    netErrorView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onComplete() {
                    loadingDialog.dismiss();
                    netErrorView.setVisibility(View.VISIBLE);
                }
            });
        }

        // Fetched on every call, unlike the menu, so name, balance and order state refresh on
        // retry and after settings.
        new HttpRequester().requestJson(this, ApiUrls.passengerInfoUrl(PrefsHelper.getUid(this)), "GET", null, new JsonCallback() {

            @Override
            public void onJson(JSONObject jsonObject) {
                netErrorView.setVisibility(View.GONE);
                loadingDialog.dismiss();
                try {
                    JSONObject obj = jsonObject.getJSONObject("data");

                    // money is in fen, so 1999 shows as "￥19.99".
                    cashView.setText("￥" + obj.getDouble("money") / 100);
                    userNameView.setText(obj.getString("name"));

                    // Local codes for the order status string. Any other status maps to -1, which
                    // matches no case below and leaves every fragment untouched.
                    final int ORDER_STATUS_ASSIGNED = 0;
                    final int ORDER_STATUS_PLACED = 1;
                    final int ORDER_STATUS_ACCEPTED = 2;
                    final int ORDER_STATUS_UNKNOWN = -1;
                    int status;
                    switch (obj.getString("status")) {
                        case "已下单":
                            status = ORDER_STATUS_PLACED;
                            break;
                        case "已指派司机":
                            status = ORDER_STATUS_ASSIGNED;
                            break;
                        case "司机已接受订单":
                            status = ORDER_STATUS_ACCEPTED;
                            break;
                        default:
                            status = ORDER_STATUS_UNKNOWN;
                            break;
                    }
                    // Restore the state of the current order on the tab of its order type
                    switch (status) {
                        case ORDER_STATUS_ASSIGNED:
                        case ORDER_STATUS_PLACED:
                            // status is reused here as an order type code: 1 for the intercity
                            // string, 0 for the in-city one and -1 otherwise. A -1 matches neither
                            // case below.
                            switch (obj.getString("type")) {
                                case "城际拼车":
                                    status = 1;
                                    break;
                                case "市内约车":
                                    status = 0;
                                    break;
                                default:
                                    status = -1;
                                    break;
                            }
                            switch (status) {
                                case 0:
                                    // The in-city fragment is page 1, so the pager moves there
                                    // before its state and route are set; the intercity branch
                                    // makes no page change.
                                    viewPager.setCurrentItem(1);
                                    cityTaxiFragment.setState(InCityFragment.STATE_COMMIT_ORDER_SUCCESS);
                                    // Placed and assigned orders both land in the same committed
                                    // state, with the route drawn between the order's from and to
                                    // coordinates.
                                    cityTaxiFragment.drawRoute(
                                            new LatLng(obj.getDouble("from_lat"), obj.getDouble("from_lng")),
                                            new LatLng(obj.getDouble("to_lat"), obj.getDouble("to_lng")), true, false);
                                    break;
                                case 1:
                                    intercityFragment.setState(CarpoolFragment.STATE_ORDER_SUCCESS);
                                    intercityFragment.showRoute(
                                            new LatLng(obj.getDouble("from_lat"), obj.getDouble("from_lng")),
                                            new LatLng(obj.getDouble("to_lat"), obj.getDouble("to_lng")), true, false);
                                    break;
                            }
                            break;
                        case ORDER_STATUS_ACCEPTED:
                            String type = obj.getString("type");
                            // Same type mapping as the branch above, written as a conditional. An
                            // accepted order only moves the fragment to its driver info state,
                            // with no route drawn.
                            status = type.equals("城际拼车") ? 1 : (type.equals("市内约车") ? 0 : -1);
                            switch (status) {
                                case 1:
                                    intercityFragment.setState(CarpoolFragment.STATE_DRIVER_INFO);
                                    break;
                                case 0:
                                    viewPager.setCurrentItem(1);
                                    cityTaxiFragment.setState(InCityFragment.STATE_DRIVER_INFO);
                                    break;
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode) {
                loadingDialog.dismiss();
                netErrorView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete() {
                loadingDialog.dismiss();
                netErrorView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one onCreate uses to start SettingActivity.
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case RESULT_OK:
                        // Reloads name, balance and order state once settings return OK.
                        loadData();
                        break;
                    // RESULT_FIRST_USER from settings (a logout) replaces this screen with the login
                    // screen.
                    case RESULT_FIRST_USER:
                        NavigationUtil.startActivityAndFinish(this, LoginActivity.class);
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes whatever the sliding menu check reports. Next it returns a fragment that
        // is confirming an order to picking its start, intercity before in-city. Only then does it
        // leave the activity.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        } else if (intercityFragment.getState() == CarpoolFragment.STATE_ORDER_INIT) {
            intercityFragment.setState(CarpoolFragment.STATE_INITED);
        } else if (cityTaxiFragment.getState() == InCityFragment.STATE_CONFIRM) {
            cityTaxiFragment.setState(InCityFragment.STATE_LOCATION);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UpdateChecker.checkUpdate(this);

        // Pinyin conversion is configured with the city-name dictionary before any fragment is
        // created.
        Pinyin.init(Pinyin.newConfig().with(CnCityDict.getInstance()));


        // Screen metrics are read only to size the menu offset below.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Created here and shown before the first loadData; every request in this screen reuses
        // this one dialog.
        loadingDialog = new LoadingDialogHelper().showLoading(this, null);
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMenu(R.layout.sliding_layout);
        slidingMenu.setMode(1);
        slidingMenu.setTouchModeAbove(2);
        // The behind offset is how much of the content stays visible while the menu is open: a
        // fifth of the screen width, for example 216 px on a 1080 px wide screen.
        slidingMenu.setBehindOffset(dm.widthPixels / 5);
        slidingMenu.attachToActivity(MainActivity.this, 1);
        slidingMenu.setOffsetFadeDegree(0.7f);
        slidingMenu.setFadeEnabled(false);
        cashView = (TextView) findViewById(R.id.tv_cash);
        userNameView = (TextView) findViewById(R.id.tv_usn);
        netErrorView = findViewById(R.id.iv_netCrashed);
        viewPager = (ViewPager) findViewById(R.id.nsvp);
        tabScrollView = (HorizontalScrollView) findViewById(R.id.hsv);
        findViewById(R.id.ll_itinary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationUtil.startActivity(MainActivity.this, ItinaryActivity.class);
            }
        });
        findViewById(R.id.ll_serverPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm dialog is built once and reused. Confirming shows the loading dialog
                // while PhoneCache supplies the number; each outcome dismisses it and then toasts
                // a network or server error or dials the returned number.
                if (serviceCallDialog == null)
                    serviceCallDialog = new LoadingDialogHelper().showConfirm(MainActivity.this, "即将拨打客服电话\n继续吗？", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadingDialog.show();
                            PhoneCache.getPhone(MainActivity.this, new ResultCallback() {
                                @Override
                                public void onFailure() {
                                    loadingDialog.dismiss();
                                    ErrorToaster.showNetworkError(MainActivity.this);
                                }

                                @Override
                                public void onError(int errorCode) {
                                    loadingDialog.dismiss();
                                    ErrorToaster.showServerError(MainActivity.this, errorCode);
                                }

                                @Override
                                public void onSuccess(String result) {
                                    loadingDialog.dismiss();
                                    NavigationUtil.callPhone(MainActivity.this, result);
                                }
                            });
                        }
                    }, null);
                serviceCallDialog.show();
            }
        });
        tabBar = (LinearLayout) findViewById(R.id.ll_selectBar);
        // Binds the tabs already in the layout. Even children are tabs, so child i opens page i /
        // 2; for example, child 4 opens page 2.
        for (int i = 0; i < tabBar.getChildCount(); i += 2) {
            final int childIndex = i;
            tabBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(childIndex / 2);
                }
            });
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The selected tab is child position * 2. It gets the primary color and every other
                // tab turns light gray.
                for (int child = 0; child < tabBar.getChildCount(); child += 2) {
                    if (child != position * 2) {
                        ((TextView) ((LinearLayout) tabBar.getChildAt(child)).getChildAt(0)).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.lightGray));
                    } else {
                        ((TextView) ((LinearLayout) tabBar.getChildAt(child)).getChildAt(0)).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                    }
                }
                // Scrolls the bar so the selected tab sits near the left edge. The target is the
                // per-child width times the child index of the previous page's tab, minus 50 dp.
                // With a 1000 px bar of 5 children and page 2, that is 200 * 2 = 400 px minus 50
                // dp; page 0 gives a negative target.
                tabScrollView.smoothScrollTo(tabBar.getWidth() / tabBar.getChildCount() * ((position - 1) * 2) - DensityUtils.dp2px(MainActivity.this, 50), 0);
                // Keeps the underline in step with the page whether it was reached by a tab tap or
                // a swipe.
                underlineView.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Page order fixes the indices used elsewhere: intercity 0, in-city 1, hire 2, and
        // companies appended from 3 by loadData.
        fragments = new ArrayList<Fragment>();
        intercityFragment = new CarpoolFragment();
        fragments.add(intercityFragment);
        cityTaxiFragment = new InCityFragment();
        fragments.add(cityTaxiFragment);
        fragments.add(new HireFragment());
        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        underlineView = (SlidingUnderineView) findViewById(R.id.suv);
        // This first setup covers only the three fixed pages; loadData sets it up again once the
        // company pages exist.
        underlineView.setup(0, fragments.size(), ContextCompat.getColor(MainActivity.this, R.color.colorPrimary), Integer.MAX_VALUE, tabBar, DensityUtils.dp2px(MainActivity.this, 2));

        findViewById(R.id.iv_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingMenu.toggle();
            }
        });
        findViewById(R.id.ll_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                // Request code 0 routes the result to the settings branch of onActivityResult.
                startActivityForResult(intent, 0);
            }
        });
        loadingDialog.show();
        // Tapping the error view retries both requests with the loading dialog shown.
        netErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingDialog.show();
                loadData();
            }
        });
        // Comes after the fragments, adapter, tab bar and underline are set, since the callbacks
        // use all of them.
        loadData();
    }
}
