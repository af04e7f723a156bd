/*
 * Drives a map screen for booking a trip inside a city, showing one of four states held in
 * `state`. In the locating state, each finished camera move reverse-geocodes the map centre into
 * the start point. A destination picked in another activity is reverse-geocoded, and the fare is
 * requested. Committing the order switches to polling the order status every five seconds. Once a
 * driver accepts, it polls driver details instead, and when the order ends it opens the rating
 * screen. setState is the single switch that shows layouts, clears markers and starts the
 * per-state work. The start and end results, the markers and the single pending poll thread are
 * shared by all these steps.
 */
package com.melvotra.fqpassengergd.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.melvotra.fqpassengergd.ChooseAddressActivity;
import com.melvotra.fqpassengergd.ChooseCityActivity;
import com.melvotra.fqpassengergd.R;
import com.melvotra.fqpassengergd.RateActivity;
import com.melvotra.fqpassengergd.net.ErrorToaster;
import com.melvotra.fqpassengergd.net.HttpRequester;
import com.melvotra.fqpassengergd.net.JsonCallback;
import com.melvotra.fqpassengergd.net.PermissionUtil;
import com.melvotra.fqpassengergd.net.ToastHelper;
import com.melvotra.fqpassengergd.util.AddressFormatter;
import com.melvotra.fqpassengergd.util.ApiUrls;
import com.melvotra.fqpassengergd.util.DensityUtils;
import com.melvotra.fqpassengergd.util.JsonResultParser;
import com.melvotra.fqpassengergd.util.LocationClientFactory;
import com.melvotra.fqpassengergd.util.LoadingDialogHelper;
import com.melvotra.fqpassengergd.util.NavigationUtil;
import com.melvotra.fqpassengergd.util.PrefsHelper;
import com.requiem.pinyinlistlib.model.CityItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AMapLocationListener to receive fixes from its own location client, and
 * LocationSource so the map's my-location layer is fed through activate and deactivate below.
 */
public class InCityFragment extends Fragment implements AMapLocationListener, LocationSource {
    private TextureMapView mapView;
    private AMap aMap;
    private UiSettings uiSettings;
    private SensorManager sensorManager;
    private Sensor accelerometerSensor, magneticSensor;
    /**
     * Latest accelerometer and magnetic readings for updateMapRotation; they start zero-filled so
     * the arrays are never null before the first sensor event arrives.
     */
    private float[] accelerometerValues = new float[3], magneticValues = new float[3];
    private SensorEventListener sensorListener;
    /**
     * Wrapper made in activate around the map's own listener; it is null after deactivate, and
     * onLocationChanged forwards nothing while it is null.
     */
    private OnLocationChangedListener locationChangedListener;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    /**
     * Last error-free fix; onPause writes it to preferences as "lat"/"lon" strings, which the
     * map-loaded handler reads back in the locating state.
     */
    private AMapLocation lastLocation;
    private GeocodeSearch geocodeSearch;
    /**
     * Reverse-geocode results for start and destination; the query point inside each is the
     * coordinate used for pricing, ordering and routing, and setState(STATE_LOCATION) clears both.
     */
    private RegeocodeResult fromResult, toResult;
    private Marker fromMarker, toMarker;
    /**
     * Created lazily by getLoadingDialog and reused for every request that shows a spinner.
     */
    private AlertDialog loadingDialog;
    /**
     * 当前所处的显示状态
     */
    private int state;
    private View markerView, confirmLayout, commitSuccessLayout, contentLayout, cancelButton, callButton;
    private TextView fromAddressText, toAddressText, priceText, carCodeText, driverNameText,
            colorAndBrandText, distanceText, timeText, totalDistanceText, peopleCountText,
            totalPriceText;
    private View driverInfoLayout;
    /**
     * Each requester is created once and reused for every poll of its kind.
     */
    private HttpRequester orderStatusRequest/*查询当前订单状态*/, driverInfoRequest/*查询司机信息*/;
    private String itineraryId;
    /**
     * The one pending poll thread, shared by order-status and driver-info polling; cancelPolling
     * interrupts it and clears the field.
     */
    private Thread pollThread;
    private Animation popAnimation;
    /**
     * Last fare quote from calculatePrice; price is the server's "money" divided by 100.
     */
    private double kilometers, price;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_in_city, null);
        confirmLayout = rootView.findViewById(R.id.ll_confirm);
        commitSuccessLayout = rootView.findViewById(R.id.ll_commitOrderSuccess);
        contentLayout = rootView.findViewById(R.id.ll_content);
        priceText = (TextView) rootView.findViewById(R.id.tv_price);
        markerView = rootView.findViewById(R.id.iv_marker);
        fromAddressText = (TextView) rootView.findViewById(R.id.tv_fromPlace);
        toAddressText = (TextView) rootView.findViewById(R.id.tv_toPlace);
        carCodeText = (TextView) rootView.findViewById(R.id.tv_carCode);
        driverNameText = (TextView) rootView.findViewById(R.id.tv_driverName);
        colorAndBrandText = (TextView) rootView.findViewById(R.id.tv_colorAndBrand);
        distanceText = (TextView) rootView.findViewById(R.id.tv_distance);
        timeText = (TextView) rootView.findViewById(R.id.tv_time);
        totalDistanceText = (TextView) rootView.findViewById(R.id.tv_totalDistance);
        peopleCountText = (TextView) rootView.findViewById(R.id.tv_numOfPeople);
        totalPriceText = (TextView) rootView.findViewById(R.id.tv_totalPrice);
        driverInfoLayout = rootView.findViewById(R.id.ll_driverInfo);
        cancelButton = rootView.findViewById(R.id.bt_cancel);
        // Cancelling asks for confirmation first, then sends the cancel request for itineraryId,
        // which checkOrderStatus stores when it shows this button.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoadingDialogHelper().showConfirm(getContext(), "您确定要取消订单吗？", new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        loadingDialog.show();
                        new HttpRequester().requestJson(getContext(), ApiUrls.cancelItineraryUrl(itineraryId), "GET", null, new JsonCallback() {
                            @Override
                            public void onJson(JSONObject result) {
                                loadingDialog.dismiss();
                                try {
                                    if (JsonResultParser.checkResult(getContext(), result)) {
                                        // The pending status poll would reset the new picks.
                                        cancelPolling();
                                        setState(STATE_LOCATION);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // As in every callback in this class, onComplete is treated as the
                            // network failure case and reports it.
                            @Override
                            public void onComplete() {
                                loadingDialog.dismiss();
                                ErrorToaster.showNetworkError(getContext());
                            }

                            @Override
                            public void onError(int responseCode) {
                                loadingDialog.dismiss();
                                ErrorToaster.showServerError(getContext(), responseCode);
                            }
                        });
                    }
                }, null).show();
            }
        });
        // The call button gets its click listener only when loadDriverInfo has the driver's data.
        callButton = rootView.findViewById(R.id.iv_call);
        // State lives on the fragment, so it outlasts a recreated view. For STATE_CONFIRM the
        // price is requested again because setState resets the price text.
        switch (state) {
            case STATE_CONFIRM:
                setState(STATE_CONFIRM);
                calculatePrice();
                break;
            default:
                setState(state);
                break;
        }

        // Tapping the price text retries the quote, which is how the user recovers from the
        // failure message calculatePrice shows.
        priceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculatePrice();
            }
        });
        rootView.findViewById(R.id.bt_commitOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fromResult comes from the camera-centre lookup and toResult from the destination
                // lookup; until both exist the order cannot be built.
                if (fromResult != null && toResult != null) {
                    getLoadingDialog().show();
                    new HttpRequester().requestJson(getContext(), ApiUrls.payJobUrl(fromResult.getRegeocodeQuery().getPoint(),
                            toResult.getRegeocodeQuery().getPoint(), fromResult.getRegeocodeAddress().getFormatAddress(),
                            toResult.getRegeocodeAddress().getFormatAddress(), 1, PrefsHelper.getUid(getContext())), "GET", null, new JsonCallback() {
                        @Override
                        public void onJson(JSONObject result) {
                            getLoadingDialog().dismiss();
                            try {
                                if (result.getBoolean("result")) {
                                    // COMMIT_ORDER_SUCCESS starts the order-status poll inside
                                    // setState; the route is then drawn with both markers in the
                                    // lower half of the screen.
                                    setState(STATE_COMMIT_ORDER_SUCCESS);
                                    //绘制路线
                                    drawRoute(fromResult.getRegeocodeQuery().getPoint(), toResult.getRegeocodeQuery().getPoint(), true, false);
                                } else {
                                    ToastHelper.show(getContext(), result.getString("ErrorInfo"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onComplete() {
                            getLoadingDialog().dismiss();
                            ErrorToaster.showNetworkError(getContext());
                        }

                        @Override
                        public void onError(int responseCode) {
                            getLoadingDialog().dismiss();
                            ErrorToaster.showServerError(getContext(), responseCode);
                        }
                    });
                } else {
                    ToastHelper.show(getContext(), "正在获取定位点，请稍候……");
                }
            }
        });
        // Picking a new start drops the current one and returns to the locating state, which also
        // clears any destination; request code 2 is handled in onActivityResult.
        rootView.findViewById(R.id.ll_fromPlace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromResult != null) {
                    fromResult = null;
                    setState(STATE_LOCATION);
                }
                Intent intent = new Intent(getContext(), ChooseCityActivity.class);
                startActivityForResult(intent, 2);
            }
        });
        rootView.findViewById(R.id.ll_toPlace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The destination chooser is given the start's city name, so it cannot open before
                // a start point exists.
                if (fromResult == null) {
                    ToastHelper.show(getContext(), "正在定位出发点，请稍候……");
                } else {

                    CityItem cityInfo = new CityItem();
                    cityInfo.setName(fromResult.getRegeocodeAddress().getCity());
                    Intent intent = new Intent(getContext(), ChooseAddressActivity.class);
                    intent.putExtra("city", cityInfo);
                    startActivityForResult(intent, 3);
                }
            }
        });
        mapView = (TextureMapView) rootView.findViewById(R.id.mapView);
        // The map view needs every lifecycle call forwarded: onCreate here, and onResume, onPause,
        // onSaveInstanceState, onDestroyView and onDestroy below.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        uiSettings = aMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setZoomControlsEnabled(false);
        // Registering this fragment as location source makes the map call activate and deactivate.
        aMap.setLocationSource(this);
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        geocodeSearch = new GeocodeSearch(getContext());
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                // Only while the start point is being picked does a reverse-geocode result become
                // the start. Results that arrive after the state has changed, and failed lookups
                // (no result), are dropped.
                if (state == STATE_LOCATION && result != null) {
                    fromResult = result;
                    String address = result.getRegeocodeAddress().getFormatAddress();
                    // Text after the first "市" is shown; when there is none, indexOf gives -1 and
                    // +1 makes it 0, so the whole address stays. Example: "A省B市C路" shows "C路".
                    fromAddressText.setText(address.substring(address.indexOf("市") + 1));
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {

            }
        });
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                switch (state) {
                    case STATE_COMMIT_ORDER_SUCCESS://将两点缩放至屏幕中央
                        // An order restored by MainActivity has drawn its route before its
                        // addresses are looked up.
                        if (fromResult != null && toResult != null)
                            drawRoute(fromResult.getRegeocodeQuery().getPoint(), toResult.getRegeocodeQuery().getPoint(), true, false);
                        break;
                    case STATE_CONFIRM://确认部分打开时将起点在地图上方
                        // The route is framed so that both markers fill the upper half of the
                        // screen, leaving room for the confirm panel.
                        drawRoute(fromResult.getRegeocodeQuery().getPoint(), toResult.getRegeocodeQuery().getPoint(), true, true);
                        break;
                    case STATE_LOCATION://在定位界面时立即移动到上次保存的位置
                        try {
                            // The saved fix is stored as strings; with no saved value the empty
                            // default makes parseDouble throw, the catch leaves the camera where
                            // it is, and the fix-driven move in setState still follows.
                            SharedPreferences sp = PrefsHelper.getPrefs(getContext());

                            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(sp.getString("lat", "")),
                                    Double.parseDouble(sp.getString("lon", ""))),
                                    18));
                        } catch (Exception e) {
                            break;
                        }
                        break;
                }
            }
        });
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Only in the locating state does a settled camera define the start; in other
                // states moving the map changes nothing.
                if (state == STATE_LOCATION) {
                    double lat = aMap.getCameraPosition().target.latitude, lon = aMap.getCameraPosition().target.longitude;
                    // Reverse-geocodes the map centre with a 200 m search radius; the result goes
                    // to the listener set above.
                    RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(lat, lon), 200, GeocodeSearch.AMAP);
                    geocodeSearch.getFromLocationAsyn(query);
                }
            }
        });
        MyLocationStyle locationStyle = new MyLocationStyle();
        // Custom my-location icon whose rotation updateMapRotation sets from the sensors.
        locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.navigation));
        aMap.setMyLocationStyle(locationStyle);
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Each reading from either sensor replaces its stored values and recomputes the icon angle
        // at once.
        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    accelerometerValues = event.values;
                    updateMapRotation();
                } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    magneticValues = event.values;
                    updateMapRotation();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };
        // Registered here for the first view; onPause unregisters and onResume registers again.
        sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 is the start-city chooser and request 3 the destination chooser, both started
        // from the click handlers above.
        switch (requestCode) {
            // The start is not set directly: the camera moves to the chosen place, and the
            // finished camera move reverse-geocodes it into fromResult. That only happens in the
            // locating state, which is why a confirm state is left first.
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    if (state == STATE_CONFIRM) {
                        setState(STATE_LOCATION);
                    }
                    PoiItem poiItem = data.getParcelableExtra("poi");
                    LatLng target = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 18));
                }
                break;
            // For a destination, the start point comes from fromResult, which the destination
            // click handler required before opening the chooser.
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    PoiItem poiItem = data.getParcelableExtra("poi");
                    LatLng targetTo = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
                    double fromLat = fromResult.getRegeocodeQuery().getPoint().getLatitude(), fromLon = fromResult.getRegeocodeQuery().getPoint().getLongitude();
                    LatLng targetFrom = new LatLng(fromLat, fromLon);
                    double lat = targetTo.latitude, lon = targetTo.longitude;
                    // A separate search with its own listener, so this lookup is not dropped by
                    // the state check of the camera-centre listener.
                    GeocodeSearch geocodeSearch = new GeocodeSearch(getContext());
                    geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                        @Override
                        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                            // A failed lookup leaves no destination: back to picking one.
                            if (result == null) {
                                setState(STATE_LOCATION);
                                ErrorToaster.showNetworkError(getContext());
                                return;
                            }
                            toResult = result;
                            String address = toResult.getRegeocodeAddress().getFormatAddress();
                            toAddressText.setText(address.substring(address.indexOf("市") + 1));
                            calculatePrice();
                        }

                        @Override
                        public void onGeocodeSearched(GeocodeResult result, int rCode) {

                        }
                    });
                    geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(lat, lon), 200, GeocodeSearch.AMAP));
                    // Confirm is entered before the lookup returns, so the destination text shows
                    // the placeholder until the listener above fills it in and requests the price.
                    // If toResult is still null at this point, drawRoute below also starts its own
                    // lookups of both points behind the loading dialog.
                    setState(STATE_CONFIRM);
                    // Markers are drawn right away from the raw coordinates, with the start in the
                    // upper half of the screen.
                    drawRoute(targetFrom, targetTo, true, true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Sensor updates stop while the fragment is paused; onResume registers them again.
        sensorManager.unregisterListener(sensorListener);
        SharedPreferences.Editor editor = PrefsHelper.getEditor(getContext());
        try {
            // With no fix yet, lastLocation is null and the NullPointerException is swallowed, so
            // nothing is saved.
            editor.putString("lat", lastLocation.getLatitude() + "");
            editor.putString("lon", lastLocation.getLongitude() + "");
            editor.commit();
        } catch (NullPointerException ignore) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        // The location client may already be gone, because deactivate destroys it and sets it to
        // null.
        if (null != locationClient) {
            locationClient.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any sleeping poll so no request starts for a view that is being torn down.
        cancelPolling();
        clearMarkers();
        // The next onCreateView makes a new map view.
        mapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes the unregister done in onPause.
        sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Permission is requested again on every fix; a fix is only used once both location
        // permissions are granted.
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        PermissionUtil.requestPermissions(getActivity(), permissions);
        if (PermissionUtil.hasPermissions(getContext(), permissions)) {


            if (locationChangedListener != null && aMapLocation != null) {
                // Error code 0 marks a usable fix; other codes are only logged, and lastLocation
                // keeps the previous fix.
                if (aMapLocation.getErrorCode() == 0) {
                    locationChangedListener.onLocationChanged(aMapLocation);
                    lastLocation = aMapLocation;
                } else {
                    Log.e("AmapErr", "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo());
                }
            }

        } else {
            ToastHelper.show(getContext(), "您必须授予定位权限才能正常使用！");
        }
    }

    @Override
    public void activate(final OnLocationChangedListener onLocationChangedListener) {
        // The map's listener is wrapped so the my-location dot only follows fixes while the start
        // is being picked; in later states the dot stays put.
        locationChangedListener = new OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (state == STATE_LOCATION) {
                    onLocationChangedListener.onLocationChanged(location);
                }
            }
        };
        // One client is started and kept until deactivate; repeated activate calls only replace
        // the wrapper.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(getContext());
            locationOption = new AMapLocationClientOption();
            locationClient.setLocationListener(this);
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        // Nulling the client makes the next activate build and start a fresh one.
        locationClient = null;
    }


    /**
     * Display states used by setState; getState exposes the current one to callers outside this
     * class.
     */
    public static final int STATE_LOCATION = 0, STATE_CONFIRM = 1, STATE_COMMIT_ORDER_SUCCESS = 2,
            STATE_DRIVER_INFO = 3;

    public int getState() {
        return state;
    }

    /**
     * Must run only after onCreateView has bound the views, since every branch touches them. Every
     * call clears markers and hides the cancel button; only checkOrderStatus shows that button
     * again.
     */
    public void setState(int state) {
        this.state = state;
        clearMarkers();
        cancelButton.setVisibility(View.GONE);
        switch (state) {
            case STATE_LOCATION:
                commitSuccessLayout.setVisibility(View.GONE);
                driverInfoLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                toAddressText.setText("请选择目的地");
                priceText.setText("正在计算价格……");
                confirmLayout.setVisibility(View.GONE);
                markerView.setVisibility(View.VISIBLE);
                // Both results are cleared so a later commit cannot use a stale start or
                // destination.
                fromResult = null;
                toResult = null;
                // Fixes from this client move the camera to zoom 18, and that camera move in turn
                // reverse-geocodes the new centre into fromResult.
                new LocationClientFactory().createLocationClient(getContext(), true, new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()), 18));
                    }
                }).startLocation();
                break;
            // Confirm resets the price text, so callers request the price again after entering
            // this state.
            case STATE_CONFIRM:
                commitSuccessLayout.setVisibility(View.GONE);
                driverInfoLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                toAddressText.setText("请选择目的地");
                priceText.setText("正在计算价格……");
                confirmLayout.setVisibility(View.VISIBLE);
                markerView.setVisibility(View.GONE);
                // fromResult must be non-null here, because it is dereferenced without a check.
                String address = fromResult.getRegeocodeAddress().getFormatAddress();
                fromAddressText.setText(address.substring(address.indexOf("市") + 1));
                if (toResult != null) {
                    address = toResult.getRegeocodeAddress().getFormatAddress();
                    address = address.substring(address.indexOf("市") + 1);
                    toAddressText.setText(address);
                }
                break;
            // Starts the first order-status check; later checks are scheduled from its callbacks.
            case STATE_COMMIT_ORDER_SUCCESS:
                commitSuccessLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                driverInfoLayout.setVisibility(View.GONE);
                markerView.setVisibility(View.GONE);
                checkOrderStatus();
                break;
            // Loads driver details now; loadDriverInfo then keeps refreshing them every five
            // seconds.
            case STATE_DRIVER_INFO:
                driverInfoLayout.setVisibility(View.VISIBLE);
                commitSuccessLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.GONE);
                markerView.setVisibility(View.GONE);
                loadDriverInfo();
                break;
        }
    }

    /**
     * 绘制起点和终点标记。
     *
     * @param from   出发点经纬度
     * @param to     目的地经纬度
     * @param center 是否将地图绘制到中心，如果为false则只会清除旧的标记绘制新的标记，而不会更改地图位置。
     * @param drawToCenter 是否向上中心绘制
     */
    public void drawRoute(LatLng from, LatLng to, boolean center, boolean drawToCenter) {
        clearMarkers();
        // If either endpoint result is missing, both points are reverse geocoded again. The
        // loading dialog stays until both callbacks have run, or one fails; a failed lookup
        // keeps the old result. Markers are still drawn at once from
        // the given coordinates.
        if (fromResult == null || toResult == null) {
            getLoadingDialog().show();
            GeocodeSearch geocodeSearch = new GeocodeSearch(getContext());
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                    if (result != null) fromResult = result;
                    if (toResult != null || result == null) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onGeocodeSearched(GeocodeResult result, int rCode) {

                }
            });
            geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(from.latitude, from.longitude), 200, GeocodeSearch.AMAP));
            geocodeSearch = new GeocodeSearch(getContext());
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                    if (result != null) toResult = result;
                    if (fromResult != null || result == null) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onGeocodeSearched(GeocodeResult result, int rCode) {

                }
            });
            geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(to.latitude, to.longitude), 200, GeocodeSearch.AMAP));
        }
        // marker_1 marks the start and marker_2 the destination; their handles are kept so
        // clearMarkers can remove them.
        MarkerOptions fromMarkerOptions = new MarkerOptions().position(from).icon
                (BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.marker_1)));
        MarkerOptions toMarkerOptions = new MarkerOptions().position(to).icon
                (BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.marker_2)));
        fromMarker = aMap.addMarker(fromMarkerOptions);
        toMarker = aMap.addMarker(toMarkerOptions);
        // Without center only the markers are replaced and the camera stays, which the driver-info
        // refresh uses to keep the user's view.
        if (center) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            builder.include(from);
            builder.include(to);
            double fromLatitude = from.latitude, toLatitude = to.latitude;
            // The box holds the real points and both points shifted by their gap. Example: start
            // 30.00 and end 30.10 give a shift of 0.10. With drawToCenter the box is 29.90–30.10,
            // centred on 30.00, so the real markers fill the upper half of the screen. Without it
            // the box is 30.00–30.20, centred on 30.10, so they fill the lower half. Equal
            // latitudes give no shift.
            if (drawToCenter) {
                fromLatitude = fromLatitude - Math.abs(from.latitude - to.latitude);
                toLatitude = toLatitude - Math.abs(from.latitude - to.latitude);
            } else {
                fromLatitude = fromLatitude + Math.abs(from.latitude - to.latitude);
                toLatitude = toLatitude + Math.abs(from.latitude - to.latitude);
            }
            from = new LatLng(fromLatitude, from.longitude);
            to = new LatLng(toLatitude, to.longitude);
            builder.include(from);
            builder.include(to);
            LatLngBounds bounds = builder.build();
            Log.e("draw", bounds.northeast + ";" + bounds.southwest);
            // Frames the box with 100 dp padding on each side.
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, DensityUtils.dp2px(getContext(), 100)));
        }
        // The fixed centre pin is hidden because the points are now shown as markers.
        markerView.setVisibility(View.GONE);
    }

    /**
     * Converts the geocoder's point type to map coordinates and defers to the method above.
     */
    public void drawRoute(LatLonPoint from, LatLonPoint to, boolean center, boolean toCenter) {
        drawRoute(new LatLng(from.getLatitude(), from.getLongitude()), new LatLng(to.getLatitude(), to.getLongitude()), center, toCenter);
    }

    /**
     * Turns the accelerometer and magnetic readings into an azimuth, values[0] in radians, and
     * sets the icon angle to camera bearing + 180 − azimuth in degrees. Example: bearing 0 and
     * azimuth 90° give 90; azimuth 0 gives 180.
     */
    private void updateMapRotation() {
        float[] values = new float[3];
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticValues);
        SensorManager.getOrientation(rotationMatrix, values);
        aMap.setMyLocationRotateAngle((float) (aMap.getCameraPosition().bearing + (180 - Math.toDegrees(values[0]))));
    }

    /**
     * Both fromResult and toResult must be set, since their query points are read without checks.
     * The confirm panel is shown before the reply so that the "calculating" text is visible.
     */
    public void calculatePrice() {
        confirmLayout.setVisibility(View.VISIBLE);
        double fromLat = fromResult.getRegeocodeQuery().getPoint().getLatitude(), fromLon = fromResult.getRegeocodeQuery().getPoint().getLongitude();
        double toLat = toResult.getRegeocodeQuery().getPoint().getLatitude(), toLon = toResult.getRegeocodeQuery().getPoint().getLongitude();
        new HttpRequester().requestJson(getContext(), ApiUrls.priceByCityUrl(2, fromLat, fromLon, toLat, toLon, AddressFormatter.formatAddress(toResult)), "GET", null, new JsonCallback() {
            @Override
            public void onJson(JSONObject result) {
                try {
                    result = result.getJSONObject("data");
                    kilometers = result.getDouble("kilo");
                    // "money" is divided by 100 for display. Example: 2350 gives 23.5, shown as
                    // "￥23.50元"; kilo is printed as it comes, so 5.2 shows "约5.2公里".
                    price = result.getDouble("money") / 100;
                    // If the reply lacks these fields, the JSONException leaves the earlier text
                    // in place.
                    priceText.setText("约" + kilometers + "公里" + "\t￥" + String.format("%.2f", price) + "元");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                // Failure text invites a tap, which the price text's click listener turns into a
                // retry.
                priceText.setText("计算失败，请检查网络后点击重试！");
            }

            @Override
            public void onError(int responseCode) {
                priceText.setText("计算失败，请检查网络后点击重试！");
            }
        });
    }

    /**
     * Asks the server for the user's current order and maps its status text to a code. Code 0
     * keeps polling and may show the cancel button; 1, or a false result, returns to locating; 2
     * moves to driver info. An unknown text maps to -1, which matches no case below, so no further
     * poll is scheduled. Failures schedule another try in five seconds.
     */
    private void   checkOrderStatus(){
        if (orderStatusRequest==null){
            orderStatusRequest=new HttpRequester();
        }
        // A reply that arrives after onDestroyView is dropped; the new view starts polling again.
        orderStatusRequest.requestJson(getContext(), ApiUrls.availableOrderUrl(PrefsHelper.getUid(getContext())), "GET", null, new JsonCallback() {
            @Override
            public void onJson(JSONObject result) {
                if (getView() == null) return;
                try {
                    if (result.getBoolean("result")){
                        int status=0;
                        switch (result.getJSONObject("data").getString("status")){
                            case "暂未下单":
                                status=1;
                                break;
                            case "司机已接受订单":
                                status=2;
                                break;
                            case "存在有效订单,正在为你配单":
                                status=0;
                                break;
                            default:
                                status=-1;
                                break;
                        }
                        switch (status){
                            case 0:
                                scheduleOrderStatusPolling();
                                // The cancel button appears only when data.if_del is true, and
                                // itid is stored for the cancel request.
                                if (result.getJSONObject("data").getBoolean("if_del")){
                                    itineraryId=result.getJSONObject("data").getString("itid");
                                    showWithAnimation(cancelButton);
                                }
                                break;
                            case 2:
                                // Polling stops before the state change, so a sleeping status poll
                                // cannot run after driver info has taken over.
                                cancelPolling();
                                setState(STATE_DRIVER_INFO);
                                break;
                            case 1:
                                cancelPolling();
                                setState(STATE_LOCATION);
                                break;
                        }
                    }else {
                        cancelPolling();
                        setState(STATE_LOCATION);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                if (getView() == null) return;
                // A failed request is retried after the usual five-second wait rather than at
                // once.
                scheduleOrderStatusPolling();
                ErrorToaster.showNetworkError(getContext());
            }

            @Override
            public void onError(int responseCode) {
                if (getView() == null) return;
                scheduleOrderStatusPolling();
                ErrorToaster.showServerError(getContext(), responseCode);
            }
        });
    }

    /**
     * 启动一个轮询闹钟，以实现一段时间后自动检查订单状态。在重复调用是不会重复生成轮询线程。
     */
    private void scheduleOrderStatusPolling() {
        // At most one pending poll. A call while one is sleeping does nothing. The thread clears
        // the field when it ends, unless it already holds a newer thread.
        if (pollThread == null) {
            pollThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        // Five seconds between polls; an interrupt from cancelPolling ends the
                        // wait in the catch, so no request is sent.
                        sleep(5000);
                        checkOrderStatus();
                    } catch (InterruptedException e) {
                    } finally {
                        if (pollThread == this) pollThread = null;
                    }
                }
            };
            pollThread.start();
        }
    }
    /**
     * 启动一个轮询闹钟，以实现一段时间后自动更新司机信息。
     */
    private void scheduleDriverInfoPolling() {
        // Unlike the status poll, this one replaces any pending thread instead of keeping it.
        cancelPolling();
        pollThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sleep(5000);
                    loadDriverInfo();
                } catch (InterruptedException e) {
                } finally {
                    if (pollThread == this) pollThread = null;
                }
            }
        };
        pollThread.start();
    }
    /**
     * 从服务器重新获取司机信息。
     */
    private void loadDriverInfo() {
        // Fetches the current order's driver and trip details. While the order is active it
        // refreshes the panel and schedules the next fetch in five seconds. When the driver has
        // confirmed online payment, it returns to locating and stops. A false result means the
        // order is over: it returns to locating and looks up an itinerary to rate.
        if (driverInfoRequest==null){
            driverInfoRequest=new HttpRequester();
        }
        // A reply that arrives after onDestroyView is dropped; the new view starts polling again.
        driverInfoRequest.requestJson(getContext(), ApiUrls.orderUrl(PrefsHelper.getUid(getContext())), "GET", null, new JsonCallback() {
            @Override
            public void onJson(JSONObject result) {
                if (getView() == null) return;
                try {
                    if (result.getBoolean("result")){
                        final JSONObject data = result.getJSONObject("data");
                        // This info text ends the driver panel without scheduling another poll.
                        if (data.getString("info").equals("司机已确认为线上支付")) {
                            setState(STATE_LOCATION);
                        } else {
                            driverNameText.setText(data.getString("driver_name"));
                            carCodeText.setText(data.getString("car_code"));
                            colorAndBrandText.setText(data.getString("car_color") + "\t" + data.getString("car_brand"));
                            // The listener keeps a reference to this reply's data, so a tap dials
                            // the number from the latest refresh.
                            callButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        NavigationUtil.callPhone(getActivity(), data.getString("driver_mobphone"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            distanceText.setText(data.getString("juli"));
                            timeText.setText(data.getString("costtime"));
                            totalDistanceText.setText("约" + data.getString("kilometers") + "公里");
                            peopleCountText.setText(data.getString("num") + "人");
                            // The total is divided by 100 and concatenated as a double, so 1500
                            // shows "￥15.0".
                            totalPriceText.setText("￥" + data.getDouble("total") / 100);
                            // Markers exist only after a first draw in this state, because
                            // setState clears them. So the first load frames both points, and
                            // later refreshes move only the markers, keeping the camera.
                            if (fromMarker != null && toMarker != null) {
                                drawRoute(new LatLng(data.getDouble("from_lat"), data.getDouble("from_lng")), new LatLng(data.getDouble("to_lat"), data.getDouble("to_lng")), false, false);
                            } else {
                                drawRoute(new LatLng(data.getDouble("from_lat"), data.getDouble("from_lng")), new LatLng(data.getDouble("to_lat"), data.getDouble("to_lng")), true, false);
                            }
                            scheduleDriverInfoPolling();
                        }
                    }else {
                        // A false result ends the driver panel and no refresh is scheduled.
                        setState(STATE_LOCATION);
                        new HttpRequester().requestJson(getContext(), ApiUrls.availableCommentUrl(PrefsHelper.getUid(getContext())), "GET", null, new JsonCallback() {
                            @Override
                            public void onJson(JSONObject result) {
                                try {
                                    Intent intent = new Intent(getContext(), RateActivity.class);
                                    // The rating screen opens only if the reply carries data.itid;
                                    // otherwise the JSONException is printed and nothing opens.
                                    intent.putExtra("itid", result.getJSONObject("data").getLong("itid"));
                                    startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onComplete() {
                                ToastHelper.show(getContext(), "网络异常，无法进行评价，请在网络环境良好时，进入行程页面进行评价！");
                            }

                            @Override
                            public void onError(int responseCode) {
                                ErrorToaster.showServerError(getContext(), responseCode);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                if (getView() == null) return;
                scheduleDriverInfoPolling();
                ErrorToaster.showNetworkError(getContext());
            }

            @Override
            public void onError(int responseCode) {
                if (getView() == null) return;
                scheduleDriverInfoPolling();
                ErrorToaster.showServerError(getContext(), responseCode);
            }
        });
    }

    /**
     * 显示一个不可见的View，并为它添加一个弹出动画。
     */
    private void showWithAnimation(View view) {
        // Views that are already visible are left alone, so repeated status polls do not replay
        // the pop animation; the animation is loaded once and reused.
        if (view.getVisibility() != View.VISIBLE) {
            if (popAnimation == null) {
                popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pop_on);
            }
            view.setVisibility(View.VISIBLE);
            view.startAnimation(popAnimation);
        }
    }

    /**
     * Lazily builds the shared loading dialog; callers show and dismiss it themselves.
     */
    private AlertDialog getLoadingDialog(){
        if (loadingDialog==null){
            loadingDialog=new LoadingDialogHelper().showLoading(getContext(), null);
        }
        return loadingDialog;
    }
    /**
     * 从地图中删除所有标记点。
     */
    private void clearMarkers() {
        // Destroying removes each marker from the map, and nulling the fields lets loadDriverInfo
        // tell a first draw from a refresh.
        if (fromMarker != null) {
            fromMarker.destroy();
            fromMarker = null;
        }
        if (toMarker != null) {
            toMarker.destroy();
            toMarker = null;
        }
    }
    private void cancelPolling(){
        if (pollThread!=null){
            // Interrupting only stops a thread that is still sleeping; a thread already past its
            // sleep still sends its request, and the reply is then checked only against getView.
            pollThread.interrupt();
            pollThread=null;
        }
    }


}
