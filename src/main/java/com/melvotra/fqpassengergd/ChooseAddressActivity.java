/*
 * Searches points of interest inside a city passed in by the caller and returns the one the user
 * taps. Each change of the search text starts an AMap POI search limited to that city. The first
 * result creates the list adapter and wires up the list, and later results replace its items.
 * Pull-to-refresh reruns the current text, and push-to-load-more asks the same query for the next
 * page and appends it, so the shared query, pageNum and poiAdapter fields link the three paths. A
 * tap returns the PoiItem as the "poi" extra with RESULT_OK, and the cancel button returns code 4.
 */
package com.melvotra.fqpassengergd;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.melvotra.fqpassengergd.adapter.PoiAdapter;
import com.melvotra.fqpassengergd.util.TextFieldUtil;
import com.melvotra.fqpassengergd.util.TitleBarHelper;
import com.github.nuptboyzhb.lib.SuperSwipeRefreshLayout;
import com.requiem.pinyinlistlib.model.CityItem;

import java.util.ArrayList;

public class ChooseAddressActivity extends AppCompatActivity {

    private EditText searchInput;
    private ImageView clearButton;

    private PoiAdapter poiAdapter;

   
    /**
     * Current result page of query. Each typed search and refresh set it to 1, and each load-more
     * adds 1 before searching and takes it back if the search fails.
     */
    private int pageNum;

    private PoiSearch.Query query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_address);

        // The caller must pass a CityItem under "city". Its name is used as the title, as the
        // prefix of every keyword and as the city limit of every search.
        final CityItem city = getIntent().getParcelableExtra("city");

        TitleBarHelper.setupTitleBar(this, city.getName());

        searchInput = (EditText) findViewById(R.id.et_poi);
        clearButton = (ImageView) findViewById(R.id.iv_setEmpty);
        // Returning true consumes every touch event, so the field is cleared on the first touch
        // down. Clearing the text also runs afterTextChanged, which hides the button again.
        clearButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                searchInput.setText("");
                clearButton.setVisibility(View.GONE);

                return true;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // 地点搜索
            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString().trim();

                // Whitespace-only text counts as empty: it hides the clear button and starts no
                // search, so the list keeps its last results.
                if (keyword.equals("")) clearButton.setVisibility(View.GONE);
                else {
                    clearButton.setVisibility(View.VISIBLE);

                    // The city name is put in front of the keyword and also given as the city
                    // limit, and the empty second argument sets no POI type; for a city named A
                    // and text b, the keyword becomes Ab with no space. This replaces the shared
                    // query, so a later load-more pages this newest search.
                    query = new PoiSearch.Query(city.getName() + keyword, "", city.getName());
                    PoiSearch poiSearch = new PoiSearch(ChooseAddressActivity.this, query);
                    poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                        @Override
                        public void onPoiSearched(PoiResult poiResult, int rCode) {
                            // A failed search (no result) leaves the list as it is.
                            if (poiResult == null) return;
                            // 当前页数置为1
                            pageNum = 1;
                            // The list is set up only once, on the first successful search, so its
                            // listeners are not added twice; after that only the items change.
                            if (poiAdapter == null) {
                                poiAdapter = new PoiAdapter(ChooseAddressActivity.this, poiResult.getPois());

                                ListView poiList = (ListView) findViewById(R.id.lv_address);
                                
                                poiList.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        // Returning false after hiding the keyboard lets the list
                                        // still scroll and receive item clicks.
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                                InputMethodManager.HIDE_NOT_ALWAYS);

                                        return false;
                                    }
                                });

                                poiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        Intent intent = new Intent();
                                        // The cast picks the Parcelable overload of putExtra.
                                        // ChooseCityActivity reads this extra back as "poi".
                                        intent.putExtra("poi", (Parcelable) poiAdapter.getPoiItems().get(position));
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                });

                                poiList.setAdapter(poiAdapter);
                            } else poiAdapter.setPoiItems(poiResult.getPois());
                        }

                        @Override
                        public void onPoiItemSearched(PoiItem poiItem, int rCode) {

                        }
                    });
                    poiSearch.searchPOIAsyn();
                }
            }
        });

        findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 结果码 4：取消选择
                setResult(4);
                finish();
            }
        });
        
        final SuperSwipeRefreshLayout refreshLayout = (SuperSwipeRefreshLayout) findViewById(R.id.ssrl_address);
        // This footer is the view the layout uses for push-to-load-more; each load-more callback
        // ends with setLoadMore(false).
        refreshLayout.setFooterView(View.inflate(this, R.layout.cell_load_more, null));

        refreshLayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // After a refresh, the next load-more asks for page 2.
                pageNum = 1;

                // 重新搜索
                query = new PoiSearch.Query(city.getName() + TextFieldUtil.getTrimmedText(searchInput), "", city.getName());
                PoiSearch poiSearch = new PoiSearch(ChooseAddressActivity.this, query);
                poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                    @Override
                    public void onPoiSearched(PoiResult poiResult, int rCode) {
                        // Before the first typed search there is no list to refresh.
                        if (poiAdapter != null && poiResult != null)
                            poiAdapter.setPoiItems(poiResult.getPois());

                        // The indicator is stopped whether or not a result came back, so a failed
                        // search does not leave it spinning.
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onPoiItemSearched(PoiItem poiItem, int rCode) {

                    }
                });
                poiSearch.searchPOIAsyn();
            }

            @Override
            public void onPullDistance(int distance) {

            }

            @Override
            public void onPullEnable(boolean enable) {

            }
        });

        refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Before the first typed search there is nothing to page.
                if (poiAdapter == null) {
                    refreshLayout.setLoadMore(false);
                    return;
                }
                // 页面加1
                pageNum ++;
                // setPageNum changes the shared query in place. With pageNum at 1 after a search,
                // the first load-more asks for page 2.
                query.setPageNum(pageNum);
                // The list is taken before the search starts. New items are appended to the list
                // the adapter held at that time and then handed back through setPoiItems.
                final ArrayList<PoiItem> poiItems = poiAdapter.getPoiItems();
                PoiSearch poiSearch = new PoiSearch(ChooseAddressActivity.this, query);
                poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                    @Override
                    public void onPoiSearched(PoiResult poiResult, int rCode) {
                        // On failure the counter steps back, so the next load-more asks for the
                        // same page again. For example, pageNum 3 returns to 2, and the retry asks
                        // for 3 again.
                        if (poiResult == null) pageNum --;
                        else for (int j = 0; j < poiResult.getPois().size(); j ++)  // 循环遍历
                            poiItems.add(poiResult.getPois().get(j));
                        poiAdapter.setPoiItems(poiItems);

                        refreshLayout.setLoadMore(false);
                    }

                    @Override
                    public void onPoiItemSearched(PoiItem poiItem, int rCode) {

                    }
                });
                poiSearch.searchPOIAsyn();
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
