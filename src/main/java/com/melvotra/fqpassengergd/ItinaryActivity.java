/*
 * Shows the stored user's ride itineraries as a paged list with pull-to-refresh and
 * push-to-load-more. onCreate sends the first page request and wires the listeners. loadItinaries
 * reloads from page 1, either on a pull or after a child screen returns OK. The load-more listener
 * fetches the next page and appends it. Every successful path parses through parseItinaryList into
 * the shared itinaryAdapter, while pageNumber holds the last page asked for. Tapping a row opens
 * ItinaryDetailActivity with that order's itid, but only for orders that are not pending.
 */
package com.melvotra.fqpassengergd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvotra.fqpassengergd.adapter.ItineraryAdapter;
import com.melvotra.fqpassengergd.model.RideOrder;
import com.melvotra.fqpassengergd.net.ErrorToaster;
import com.melvotra.fqpassengergd.net.HttpRequester;
import com.melvotra.fqpassengergd.net.JsonCallback;
import com.melvotra.fqpassengergd.net.ToastHelper;
import com.melvotra.fqpassengergd.util.ApiUrls;
import com.melvotra.fqpassengergd.util.LoadingDialogHelper;
import com.melvotra.fqpassengergd.util.PrefsHelper;
import com.melvotra.fqpassengergd.util.TitleBarHelper;
import com.github.nuptboyzhb.lib.SuperSwipeRefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItinaryActivity extends AppCompatActivity {

    // 刷新Layout
    private SuperSwipeRefreshLayout refreshLayout;
    private ListView listView;
    private AlertDialog loadingDialog;
    /**
     * Null until the first successful load creates it, then reused. Its list is the one load-more
     * appends to and the one item clicks index into.
     */
    private ItineraryAdapter itinaryAdapter;
    // 当前页
    private int pageNumber;
    // 无数据信息
    private View noDataView;

    // 解析出行程列表
    private ArrayList<RideOrder> parseItinaryList(JSONObject obj) throws JSONException{
        // Expects the response shaped as data.list. A missing key, or a row missing any field read
        // below, throws JSONException before any adapter is updated, so callers that catch it
        // leave the shown list as it was.
        JSONArray array = obj.getJSONObject("data").getJSONArray("list");
        ArrayList<RideOrder> itineraries = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject itinary = array.getJSONObject(i);
            RideOrder order = new RideOrder();
            order.setItid(itinary.getLong("itid"));
            order.setFromPlace(itinary.getString("from_place"));
            order.setToPlace(itinary.getString("to_place"));
            order.setPostTime(itinary.getString("posttime_dis"));
            order.setStatus(itinary.getString("status_dis"));
            // An order is pending only when its display status is exactly one of the two waiting
            // texts (awaiting dispatch, or order placed). Any other status, unknown ones included,
            // counts as not pending and opens the detail screen on tap.
            order.setPending(itinary.getString("status_dis").equals("正在等待配单") || itinary.getString("status_dis").equals("已下单"));
            // Any comment text except the exact not-yet-rated placeholder marks the order as
            // commented, so an empty comment string still counts as commented.
            order.setCommented(!itinary.getString("comment").equals("暂未评价"));
            itineraries.add(order);

        }

        return itineraries;
    }

    private void loadItinaries(boolean loadDialog) {
        // Pull-to-refresh passes false because the refresh layout already shows its own spinner;
        // the activity-result reload passes true.
        if (loadDialog) loadingDialog.show();
        // Restarts at page 1, so the next push-to-load asks for page 2 however many pages were
        // appended before.
        pageNumber = 1;
        // Hides any earlier empty message while the reload runs; the false-result branch shows it
        // again if still empty.
        noDataView.setVisibility(View.GONE);

        JsonCallback jsonCallback = new JsonCallback() {
            @Override
            public void onJson(JSONObject response) {
                loadingDialog.dismiss();
                try {
                    refreshLayout.setRefreshing(false);
                    if (response.getBoolean("result")) {
                        // The adapter can still be null here, for example when the onCreate
                        // request got a false result. So it is created and attached on the first
                        // success; otherwise its list is replaced wholesale.
                        if (itinaryAdapter == null) {
                            itinaryAdapter = new ItineraryAdapter(ItinaryActivity.this, parseItinaryList(response));
                            listView.setAdapter(itinaryAdapter);
                        } else {
                            itinaryAdapter.setItineraries(parseItinaryList(response));
                        }
                    } else {
                        // Clears rows already shown before revealing the no-data view, so old
                        // itineraries are not left beside the empty message.
                        if (itinaryAdapter != null) {
                            itinaryAdapter.setItineraries(new ArrayList<RideOrder>());
                        }
                        noDataView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                refreshLayout.setRefreshing(false);
                loadingDialog.dismiss();
                ErrorToaster.showNetworkError(ItinaryActivity.this);
            }

            @Override
            public void onError(int errorCode) {
                refreshLayout.setRefreshing(false);
                loadingDialog.dismiss();
                ErrorToaster.showServerError(ItinaryActivity.this, errorCode);
            }
        };

        new HttpRequester().requestJson(
                this,
                ApiUrls.itineraryUrl(PrefsHelper.getUid(this), pageNumber),
                "GET",
                null,
                jsonCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 5 with RESULT_OK reloads, with the dialog shown. Other codes and
        // cancelled results leave the list untouched.
        switch (requestCode) {
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    loadItinaries(true);
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lv_itinerary);

        TitleBarHelper.setupTitleBar(this, "行程");

        pageNumber = 1;

        // The dialog returned here is shown at once for the first page request and reused by every
        // later load in this activity.
        loadingDialog = new LoadingDialogHelper().showLoading(this, null);
        loadingDialog.show();
        listView = (ListView) findViewById(R.id.listView);
        noDataView = findViewById(R.id.ll_noData);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added to listView, so position indexes the adapter's list
                // directly. Rows exist only after an adapter is set, so itinaryAdapter is non-null
                // when a click arrives.
                if (!itinaryAdapter.getItineraries().get(position).isPending()) {
                    Intent intent = new Intent(ItinaryActivity.this, ItinaryDetailActivity.class);
                    // ItinaryDetailActivity reads this long extra under the same "itid" key.
                    intent.putExtra("itid", itinaryAdapter.getItineraries().get(position).getItid());
                    startActivity(intent);
                } else {
                    ToastHelper.show(ItinaryActivity.this, "订单完成后才可以查看详情哦");
                }
            }
        });

        refreshLayout = (SuperSwipeRefreshLayout) findViewById(R.id.ssrl);

        // First-load callback. Unlike loadItinaries, it always builds a new adapter and never
        // touches the refresh layout, since no pull is running yet.
        JsonCallback jsonCallback = new JsonCallback() {
            @Override
            public void onJson(JSONObject response) {
                loadingDialog.dismiss();
                try {
                    if (response.getBoolean("result")) {
                        itinaryAdapter = new ItineraryAdapter(ItinaryActivity.this, parseItinaryList(response));
                        listView.setAdapter(itinaryAdapter);
                    } else {
                        noDataView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                loadingDialog.dismiss();
                ErrorToaster.showNetworkError(ItinaryActivity.this);
            }

            @Override
            public void onError(int errorCode) {
                loadingDialog.dismiss();
                ErrorToaster.showServerError(ItinaryActivity.this, errorCode);
            }
        };

        // Asks for page 1, because pageNumber was set just above.
        new HttpRequester().requestJson(
                this,
                ApiUrls.itineraryUrl(PrefsHelper.getUid(this), pageNumber),
                "GET",
                null,
                jsonCallback);

        // The cell_load_more view is the footer the refresh layout shows while a push-to-load is
        // running.
        View footerView = View.inflate(this, R.layout.cell_load_more, null);
        refreshLayout.setFooterView(footerView);
        refreshLayout.setOnPullRefreshListener(
                new SuperSwipeRefreshLayout.OnPullRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadItinaries(false);
                    }

                    @Override
                    public void onPullDistance(int distance) {

                    }

                    @Override
                    public void onPullEnable(boolean enable) {

                    }
                }
        );
        refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Incremented before the request so the URL names the next page, and each failure
                // path below undoes it. E.g. from page 2 a push asks for 3; if the server answers
                // result false, pageNumber drops back to 2 and the next push asks for 3 again.
                pageNumber++;
                JsonCallback jsonCallback = new JsonCallback() {
                    @Override
                    public void onJson(JSONObject response) {
                        refreshLayout.setLoadMore(false);
                        loadingDialog.dismiss();
                        try {
                            if (response.getBoolean("result")) {
                                // New rows are added into the adapter's own list, which is then
                                // handed back through setItineraries so the adapter picks up the
                                // additions.
                                ArrayList<RideOrder> itineraries = itinaryAdapter.getItineraries();
                                ArrayList<RideOrder> newItineraries = parseItinaryList(response);
                                for (int i = 0; i < newItineraries.size(); i++) {
                                    itineraries.add(newItineraries.get(i));
                                }
                                itinaryAdapter.setItineraries(itineraries);
                            } else {
                                pageNumber--;
                                ToastHelper.show(ItinaryActivity.this, "已经没有更多行程了！");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Rolls the page back so a retry asks for the same page rather than
                        // skipping one.
                        pageNumber--;
                        refreshLayout.setLoadMore(false);
                        loadingDialog.dismiss();
                        ErrorToaster.showNetworkError(ItinaryActivity.this);
                    }

                    @Override
                    public void onError(int errorCode) {
                        pageNumber--;
                        refreshLayout.setLoadMore(false);
                        loadingDialog.dismiss();
                        ErrorToaster.showServerError(ItinaryActivity.this, errorCode);
                    }
                };

                new HttpRequester().requestJson(
                        ItinaryActivity.this,
                        ApiUrls.itineraryUrl(PrefsHelper.getUid(ItinaryActivity.this), pageNumber),
                        "GET",
                        null,
                        jsonCallback);
            }

            @Override
            public void onPushDistance(int distance) {

            }

            @Override
            public void onPushEnable(boolean enable) {

            }
        });

    }

}
