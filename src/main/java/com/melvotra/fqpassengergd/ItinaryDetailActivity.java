/*
 * Fetches one itinerary by the itid extra and fills the driver, car, trip, price and rating views
 * from the response's data object. The request starts in onCreate behind a loading dialog. A parse
 * error, a network failure or a server error each shows a toast and finishes the activity.
 */
package com.melvotra.fqpassengergd;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvotra.fqpassengergd.adapter.CommentTagAdapter;
import com.melvotra.fqpassengergd.model.SelectableItem;
import com.melvotra.fqpassengergd.net.ErrorToaster;
import com.melvotra.fqpassengergd.net.HttpRequester;
import com.melvotra.fqpassengergd.net.JsonCallback;
import com.melvotra.fqpassengergd.util.ApiUrls;
import com.melvotra.fqpassengergd.util.LoadingDialogHelper;
import com.melvotra.fqpassengergd.util.TitleBarHelper;
import com.melvotra.fqpassengergd.view.FullyShowGridView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ItinaryDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itinary_detail);

        final AlertDialog loadingDialog = new LoadingDialogHelper().showLoading(this, null);
        loadingDialog.show();

        TitleBarHelper.setupTitleBar(this, "行程详情");

        JsonCallback jsonCallback = new JsonCallback() {
            @Override
            public void onJson(JSONObject response) {
                loadingDialog.dismiss();
                try {
                    // Each field read below is required; the first missing key jumps to the catch,
                    // which closes the screen even if some views were already filled. money is
                    // divided by 100 as a double before the 元 suffix, so 2550 shows as 25.5元.
                    JSONObject itinarySummary = response.getJSONObject("data");
                    ((TextView) findViewById(R.id.tv_driverName)).setText(itinarySummary.getString("driver_name"));
                    ((TextView) findViewById(R.id.tv_carCode)).setText(itinarySummary.getString("car_code"));
                    ((TextView) findViewById(R.id.tv_colorAndBrand)).setText(itinarySummary.getString("car_color") + "\t" + itinarySummary.getString("car_brand"));
                    ((TextView) findViewById(R.id.tv_totalDistance)).setText(itinarySummary.getString("kilometers") + "公里");
                    ((TextView) findViewById(R.id.tv_numOfPeople)).setText(itinarySummary.getString("num") + "人");
                    ((TextView) findViewById(R.id.tv_totalPrice)).setText(itinarySummary.getDouble("money") / 100 + "元");
                    ((TextView) findViewById(R.id.tv_fromPlace)).setText(itinarySummary.getString("from_place"));
                    ((TextView) findViewById(R.id.tv_toPlace)).setText(itinarySummary.getString("to_place"));

                    // Star images are lit in order up to star. With star 3, children 0 to 2 get
                    // star_checked and the rest keep their layout image; a count above the child
                    // count lights them all.
                    int rateStars = itinarySummary.getInt("star");
                    findViewById(R.id.ll_showAfterRank).setVisibility(View.VISIBLE);
                    LinearLayout rateStarsLayout = (LinearLayout) findViewById(R.id.ll_rateStars);
                    for (int i = 0; i < rateStarsLayout.getChildCount(); i++) {
                        if (i < rateStars) ((ImageView) rateStarsLayout.getChildAt(i)).setImageResource(R.mipmap.star_checked);
                    }

                    // Only the first tag is tested. An empty string there means no tags, so the
                    // grid gets no adapter; an empty array makes getString(0) throw and ends in
                    // the catch.
                    if (!itinarySummary.getJSONArray("tags").getString(0).equals("")) {
                        ArrayList<SelectableItem> selectableItems = new ArrayList<>();
                        for (int i = 0; i < itinarySummary.getJSONArray("tags").length(); i++) {
                            selectableItems.add(new SelectableItem(itinarySummary.getJSONArray("tags").getString(i)));
                        }
                        FullyShowGridView tagGrid = (FullyShowGridView) findViewById(R.id.fsgv);
                        tagGrid.setAdapter(new CommentTagAdapter(ItinaryDetailActivity.this, selectableItems,true));
                    }

                    ((TextView) findViewById(R.id.tv_rateDis)).setText(itinarySummary.getString("opin"));
                    ((TextView) findViewById(R.id.tv_others)).setText(itinarySummary.getString("content"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // No code comes with a parse failure, so it is shown through the server-error
                    // toast with Integer.MIN_VALUE as the code.
                    ErrorToaster.showServerError(ItinaryDetailActivity.this, Integer.MIN_VALUE);
                    ItinaryDetailActivity.this.finish();
                }
            }

            @Override
            public void onComplete() {
                loadingDialog.dismiss();
                ErrorToaster.showNetworkError(ItinaryDetailActivity.this);
                ItinaryDetailActivity.this.finish();
            }

            @Override
            public void onError(int errorCode) {
                loadingDialog.dismiss();
                ErrorToaster.showServerError(ItinaryDetailActivity.this, errorCode);
                ItinaryDetailActivity.this.finish();
            }
        };

        new HttpRequester().requestJson(
                this,
                ApiUrls.itineraryDetailUrl(getIntent().getLongExtra("itid", 0)),
                "GET",
                null,
                jsonCallback);
    }

}
