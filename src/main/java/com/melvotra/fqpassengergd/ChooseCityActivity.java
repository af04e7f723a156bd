/*
 * Lists either departure cities or, when the caller sets isToCity, the destination cities
 * reachable from fromCityID, sorted by pinyin with a side index for jumping. Tapping a city opens
 * ChooseAddressActivity for it and remembers its lid. When that screen returns a POI, this screen
 * forwards the POI and the lid to its own caller with RESULT_OK. Code 4 from the address screen
 * closes this screen too, and a reply with a false result closes it with the server's message.
 */
package com.melvotra.fqpassengergd;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.melvotra.fqpassengergd.net.ErrorToaster;
import com.melvotra.fqpassengergd.net.HttpRequester;
import com.melvotra.fqpassengergd.net.JsonCallback;
import com.melvotra.fqpassengergd.net.ToastHelper;
import com.melvotra.fqpassengergd.util.ApiUrls;
import com.melvotra.fqpassengergd.util.LoadingDialogHelper;
import com.melvotra.fqpassengergd.util.TitleBarHelper;
import com.gjiazhe.wavesidebar.WaveSideBar;
import com.requiem.pinyinlistlib.PinyinSorter;
import com.requiem.pinyinlistlib.adapter.PinyinListAdapter;
import com.requiem.pinyinlistlib.listener.OnCityClickListener;
import com.requiem.pinyinlistlib.model.CityItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseCityActivity extends AppCompatActivity {    

    private AlertDialog loadingDialog;

    /**
     * Set on each city tap just before the address screen opens, so it matches the city whose
     * address screen is returning.
     */
    private String selectedCityLid;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result code is checked, as the address screen is the only activity started for
        // a result here. Any other code, such as RESULT_CANCELED from the back key, leaves the
        // city list open.
        switch (resultCode) {
            case RESULT_OK:
                Intent intent = new Intent();
                intent.putExtra("poi", (Parcelable) data.getParcelableExtra("poi"));
                // The lid is read from the reply only for destination cities, and the extra is
                // skipped when the tapped city has none.
                if (selectedCityLid != null) intent.putExtra("lid", selectedCityLid);
                setResult(RESULT_OK, intent);
                finish();
                break;
            // Code 4 comes from the address screen's cancel button. Finishing here without setting
            // a result gives this screen's caller RESULT_CANCELED.
            case 4:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_city);

        TitleBarHelper.setupTitleBar(this, "选择城市");

        loadingDialog = new LoadingDialogHelper().showLoading(this, null);

        loadingDialog.show();

        // The isToCity flag picks both the endpoint here and which JSON keys are read below;
        // fromCityID is needed only for destination lists.
        new HttpRequester().requestJson(ChooseCityActivity.this,
                getIntent().getBooleanExtra("isToCity", false) ? ApiUrls.toCityUrl(
                        getIntent().getStringExtra("fromCityID")) : ApiUrls.fromCityListUrl(),
                "GET", null, new JsonCallback() {
            @Override
            public void onComplete() {
                loadingDialog.dismiss();
                ErrorToaster.showNetworkError(ChooseCityActivity.this);
            }

            @Override
            public void onError(int httpStatus) {
                loadingDialog.dismiss();
                ErrorToaster.showServerError(ChooseCityActivity.this,
                        httpStatus);
            }

            @Override
            public void onJson(JSONObject json) {
                loadingDialog.dismiss();

                try {
                    if (json.getBoolean("result")) {
                        final ArrayList<CityItem> cityEntries = new ArrayList<>();
                        // A missing key in any entry throws and drops the whole list, since
                        // nothing is shown until the loop ends.
                        JSONArray dataArray = json.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonCity = dataArray.getJSONObject(i);
                            CityItem city = new CityItem();
                            // 目的地城市
                            if (getIntent().getBooleanExtra("isToCity", false)) {                                
                                city.setName(jsonCity.getString("to_city_name"));
                                city.setId(jsonCity.getLong("to_city_id"));
                                city.setLid(jsonCity.getString("lid"));
                            }
                            // 出发地
                            else {                                
                                city.setName(jsonCity.getString("from_city_name"));
                                city.setId(jsonCity.getLong("from_city_id"));
                            }
                            cityEntries.add(city);
                        }

                        final ListView cityList = (ListView) findViewById(R.id.lv_city);
                        final PinyinListAdapter adapter = new PinyinListAdapter(ChooseCityActivity.this,
                                PinyinSorter.sort(cityEntries), new OnCityClickListener() {
                            @Override
                            public void onCityClick(CityItem city) {
                                Intent intent = new Intent(ChooseCityActivity.this,
                                        ChooseAddressActivity.class);
                                intent.putExtra("city", city);
                                selectedCityLid = city.getLid();
                                startActivityForResult(intent, 0);
                            }
                        });
                        cityList.setAdapter(adapter);
                        
                        WaveSideBar sideBar = (WaveSideBar) findViewById(R.id.wsb);
                        sideBar.setOnSelectIndexItemListener(new WaveSideBar.OnSelectIndexItemListener() {
                            @Override
                            public void onSelectIndexItem(String index) {
                                // The letter touched on the side bar is passed to the adapter
                                // together with the list that should scroll.
                                adapter.scrollToIndex(cityList, index);
                            }
                        });
                    }
                    else {
                        // The toast can still use this activity as its context after finish(),
                        // because finish only schedules the close.
                        finish();
                        ToastHelper.show(ChooseCityActivity.this, json.getString("ErrorInfo"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
