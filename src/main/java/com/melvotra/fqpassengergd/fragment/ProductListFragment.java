/*
 * Fetches a company's products as JSON, turns each entry into a ProductItem and shows them in a
 * ListView whose rows open the product's url as a web page. loadProducts serves two callers: the
 * first load and the retry image pass true and get the modal dialog, while pull-to-refresh passes
 * false and relies on the swipe layout's own spinner. Every callback ends the indicator of its
 * mode, and the retry image is shown on failure and hidden when a reply arrives. The products
 * field and the adapter are shared between loads and the row click listener.
 */
package com.melvotra.fqpassengergd.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvotra.fqpassengergd.R;
import com.melvotra.fqpassengergd.adapter.SelectItemAdapter;
import com.melvotra.fqpassengergd.model.ProductItem;
import com.melvotra.fqpassengergd.net.HttpRequester;
import com.melvotra.fqpassengergd.net.JsonCallback;
import com.melvotra.fqpassengergd.util.ApiUrls;
import com.melvotra.fqpassengergd.util.JsonResultParser;
import com.melvotra.fqpassengergd.util.LoadingDialogHelper;
import com.melvotra.fqpassengergd.util.NavigationUtil;
import com.github.nuptboyzhb.lib.SuperSwipeRefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the products of one company. setCompanyId must be called before the view is first
 * created, because the first load starts in onCreateView.
 */
public class ProductListFragment extends Fragment {
  
  /**
   * Stays 0 until setCompanyId runs, and is read on every load to build the list URL.
   */
  private long companyId;
  private View rootView;
  private ImageView netCrashedImage;
  private ListView listView;
  private SuperSwipeRefreshLayout swipeRefreshLayout;
  private ArrayList<ProductItem> products;
  private SelectItemAdapter adapter;
  private AlertDialog loadingDialog;
  
  public void setCompanyId(long companyId) {
    this.companyId = companyId;
  }
  
  /**
   * refresh picks the progress indicator: true builds the dialog on first use and shows it, while
   * false leaves the spinner that the pull gesture already started. Each callback turns off the
   * indicator that matches this call's flag.
   */
  private void loadProducts(final boolean refresh) {
    if (refresh) {
      if (loadingDialog == null) loadingDialog = new LoadingDialogHelper().showLoading(getContext(), null);
      loadingDialog.show();
    }
    
    new HttpRequester().requestJson(getContext(), ApiUrls.listUrl(companyId), "GET", null, new JsonCallback() {
      
      @Override
      public void onError(int errorCode) {
        if (refresh) {
          loadingDialog.dismiss();
        } else {
          swipeRefreshLayout.setRefreshing(false);  
        }
        // Both failure callbacks show the retry image while any rows from an earlier load stay in
        // the list.
        netCrashedImage.setVisibility(View.VISIBLE);
      }
      
      @Override
      public void onComplete() {
        if (refresh) {
          loadingDialog.dismiss();
        } else {
          swipeRefreshLayout.setRefreshing(false);
        }
        netCrashedImage.setVisibility(View.VISIBLE);
      }
      
      @Override
      public void onJson(JSONObject json) {
        if (refresh) {
          loadingDialog.dismiss();
        } else {
          swipeRefreshLayout.setRefreshing(false);
        }
        // Hidden as soon as a reply arrives; the catch below shows it again if the rows do not
        // parse.
        netCrashedImage.setVisibility(View.GONE);
        JSONArray array;
        try {
          array = JsonResultParser.getDataArray(getContext(), json);
          // Each response builds a fresh list instead of appending, so refreshing never duplicates
          // rows. The click listener reads the field, so it is set only with the adapter, once
          // every row has parsed.
          ArrayList<ProductItem> items = new ArrayList<ProductItem>();
          for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ProductItem product = new ProductItem();
            // getString throws JSONException if any of these keys is missing. Parsing then stops,
            // and neither the field nor the adapter is updated.
            product.setDescription(object.getString("descript"));
            product.setPictureUrl(object.getString("picurl"));
            product.setPrice(object.getString("price"));
            product.setTag(object.getString("tag"));
            product.setTitle(object.getString("title"));
            product.setUrl(object.getString("url"));
            product.setUnit(object.getString("unit"));
            items.add(product);
          }
          products = items;

          // The first good reply creates and attaches the adapter; later ones pass the new list
          // through setItems instead of building another adapter.
          if (adapter == null) {
            adapter = new SelectItemAdapter(getContext(), products);
            listView.setAdapter(adapter);
          } else {
            adapter.setItems(products);
          }
          
        } catch (JSONException e) {
          e.printStackTrace();
          netCrashedImage.setVisibility(View.VISIBLE);
        }
      }
    });
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    if (rootView == null) {
      // Inflated once with no parent and cached, so a recreated fragment view reuses the wired
      // layout and does not load again.
      rootView = View.inflate(getContext(), R.layout.fragment_listview, null);
      swipeRefreshLayout = (SuperSwipeRefreshLayout) rootView.findViewById(R.id.ssrl);
      listView = (ListView) rootView.findViewById(R.id.listView);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // position indexes products, the same list the adapter was last given; before the first
          // good reply no adapter is set, so no row can be clicked while products is null.
          NavigationUtil.openWebPage(getContext(), products.get(position).getUrl(), 
              products.get(position).getTitle());          
        }
      });
      
      netCrashedImage = (ImageView) rootView.findViewById(R.id.iv_netCrashed);
      
      // A touch listener rather than a click listener: returning true consumes the event, and each
      // event it receives starts a dialog-mode load.
      netCrashedImage.setOnTouchListener(new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View view, MotionEvent event) {
          loadProducts(true);
          return true;
        }
      });
      
      // The first load uses dialog mode, since no pull gesture is running yet.
      loadProducts(true);
      
      swipeRefreshLayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
        
        @Override
        public void onRefresh() {
          // Passes false because the layout is already showing its spinner, which the callbacks
          // stop with setRefreshing(false).
          loadProducts(false);
        }
        
        // Pull distance and enable changes need no handling here.
        @Override
        public void onPullDistance(int distance) {
          ;
        }
        
        @Override
        public void onPullEnable(boolean enable) {
          ;
        }
      });

      // The list is not paged, so a load-more gesture is ended at once.
      swipeRefreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
        
        @Override
        public void onLoadMore() {
          swipeRefreshLayout.setLoadMore(false);  
        }
        
        @Override
        public void onPushDistance(int distance) {
          ;
        }
        
        @Override
        public void onPushEnable(boolean enable) {
          ;
        }
      });
    }
    return rootView;
  }
}
