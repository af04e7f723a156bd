/*
 * Shows the car types a passenger can hire as swipeable pager pages and sends a hire request for
 * the page in view. onCreateView builds the view once, and initView then setupViews wire it and
 * start loadCarTypes, which GETs the car list, fills carOptions and attaches a new
 * HireItemAdapter. The submit button reads carOptions at the pager's current index and POSTs the
 * type name, count and remark for the stored uid. Both requests share carOptions, the loading
 * dialog and the retry image.
 */
package com.melvotra.fqpassengergd.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvotra.fqpassengergd.R;
import com.melvotra.fqpassengergd.adapter.HireItemAdapter;
import com.melvotra.fqpassengergd.model.CarOption;
import com.melvotra.fqpassengergd.net.ErrorToaster;
import com.melvotra.fqpassengergd.net.HttpRequester;
import com.melvotra.fqpassengergd.net.JsonCallback;
import com.melvotra.fqpassengergd.net.ToastHelper;
import com.melvotra.fqpassengergd.ui.PagerScaleTransformer;
import com.melvotra.fqpassengergd.util.ApiUrls;
import com.melvotra.fqpassengergd.util.LoadingDialogHelper;
import com.melvotra.fqpassengergd.util.PrefsHelper;
import com.melvotra.fqpassengergd.util.TextFieldUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HireFragment extends Fragment {
  
  /**
   * Cached across onCreateView calls, so the layout is inflated and wired only once for this
   * fragment instance.
   */
  private View rootView;
  private ViewPager viewPager;
  private HireItemAdapter adapter;
  private List<CarOption> carOptions;
  private AlertDialog loadingDialog;
  private ImageView netCrashedImage;
  
  /**
   * Shows the dialog, then GETs the car-info URL. Both failure callbacks dismiss it, show the
   * retry image and toast. onJson appends one CarOption per entry of data and then sets up the
   * pager, building a new adapter on every successful load.
   */
  private void loadCarTypes() {
    loadingDialog.show();
    new HttpRequester().requestJson(getContext(), ApiUrls.carInfoUrl(), "GET", null, 
        new JsonCallback() {
      
      @Override
      public void onError(int errorCode) {
        loadingDialog.dismiss();
        netCrashedImage.setVisibility(View.VISIBLE);
        ErrorToaster.showServerError(getContext(), errorCode);
      }
      
      // onComplete is handled as a network failure here, the same as onError but with the network
      // toast.
      @Override
      public void onComplete() {
        loadingDialog.dismiss();
        netCrashedImage.setVisibility(View.VISIBLE);
        ErrorToaster.showNetworkError(getContext());
      }
      
      @Override
      public void onJson(JSONObject json) {
        loadingDialog.dismiss();
        
        JSONArray array;
        try {
          array = json.getJSONArray("data");
          
          // Entries are appended to carOptions as they parse; if the third of five entries lacks
          // icon, the first two are added, then the throw lands in the catch, which empties the
          // list again.
          for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String id = object.getString("id");
            String name = object.getString("name");
            String icon = object.getString("icon");
            CarOption carOption = new CarOption(id, name, icon);
            
            carOptions.add(carOption);
          }

          // Keeps up to three pages on each side of the current one alive, draws pages in reverse
          // order for the scale transformer, and puts 40 pixels between pages.
          viewPager.setOffscreenPageLimit(3);
          viewPager.setPageTransformer(true, new PagerScaleTransformer());
          viewPager.setPageMargin(40);
          
          adapter = new HireItemAdapter(getActivity());
          viewPager.setAdapter(adapter);
          adapter.addItems(carOptions);
        } catch (JSONException e) {
          e.printStackTrace();
          // The retry image reloads from an empty list.
          carOptions.clear();
          netCrashedImage.setVisibility(View.VISIBLE);
        }
      }
    });
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.hire_fragment, container, false);
      
      initView(rootView);
    }
    return rootView;
  }
  
  public void initView(View rootView) {
    viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
    // This one dialog is shown and dismissed by every load and by submit.
    loadingDialog = new LoadingDialogHelper().showLoading(getContext(), null);
    // Created before setupViews, because loadCarTypes, called at its end, appends to this list.
    carOptions = new ArrayList<CarOption>();
    
    setupViews();
  }
  
  public void setupViews() {
    // Looked up before any request starts, since every failure callback sets its visibility.
    netCrashedImage = (ImageView) rootView.findViewById(R.id.iv_netCrashed);
    netCrashedImage.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // Hidden before retrying; a failed retry shows it again.
        netCrashedImage.setVisibility(View.GONE);
        loadCarTypes();
      }
    });
    
    // Forward touches on the container to the pager so the neighbouring pages can be swiped too.
    rootView.findViewById(R.id.page_container).setOnTouchListener(new View.OnTouchListener() {
      
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return viewPager.dispatchTouchEvent(event);
      }
    });
    
    
    rootView.findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Nothing to hire until the car types have loaded.
        if (carOptions.isEmpty()) return;
        loadingDialog.show();
        // The pager's page index picks the option, so pages must stay in carOptions order.
        CarOption carOption = carOptions.get(viewPager.getCurrentItem());
        
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("car_type", carOption.getName());
        // number starts at 1 in CarOption and is sent as its decimal string, so 2 becomes "2".
        map.put("number", "" + carOption.getNumber());
        map.put("remark", TextFieldUtil.getTrimmedText(carOption.getEditText()));
        
        new HttpRequester().requestJson(getContext(), 
            ApiUrls.rentalUrl(PrefsHelper.getUid(getContext())), "POST", map, new JsonCallback() {
          
          @Override
          public void onJson(JSONObject json) {
            loadingDialog.dismiss();
            try {
              // getBoolean throws if result is missing; on false the failure toast appends the
              // server's ErrorInfo text.
              boolean result = json.getBoolean("result");
              if (result) {
                ToastHelper.show(getContext(), "包车成功！");
              } else {
                String error = json.getString("ErrorInfo");
                ToastHelper.show(getContext(), "包车失败，" + error);
              }
              
            } catch (JSONException e) {
              e.printStackTrace();
              // A reply that does not parse goes through the server-error toast with
              // Integer.MIN_VALUE, as there is no status code to pass.
              ErrorToaster.showServerError(getContext(), Integer.MIN_VALUE);
            }
          }
          
          @Override
          public void onError(int errorCode) {
            loadingDialog.dismiss();
            ErrorToaster.showServerError(getContext(), errorCode);
          }
          
          @Override
          public void onComplete() {
            loadingDialog.dismiss();
            ErrorToaster.showNetworkError(getContext());
          }
        });
      }
    });
          
    // Runs last, after the retry image, pager and list exist, because its callbacks use all three.
    loadCarTypes();
  }
}
