/*
 * Runs a map-based carpool booking screen that moves through four states: choosing an origin by
 * panning the map, reviewing a route and price, waiting for a driver, and showing the assigned
 * driver. setState is the hub: it clears markers and the cancel button, switches which panels are
 * visible, and in the two waiting states starts a server query that repeats every 5 seconds on a
 * background thread kept in timerThread. Origin and destination are held as reverse-geocode
 * results in fromResult and toResult, which the price request, order submission and route drawing
 * all read, so those steps need both fields set first. The fragment also serves as the map's
 * location source and turns accelerometer and magnetometer readings into the rotation of the
 * my-location icon.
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
import com.melvotra.fqpassengergd.util.LoadingDialogHelper;
import com.melvotra.fqpassengergd.util.LocationClientFactory;
import com.melvotra.fqpassengergd.util.NavigationUtil;
import com.melvotra.fqpassengergd.util.PrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets fixes from its own location client as an AMapLocationListener and passes them to the map as
 * its LocationSource; the map calls activate and deactivate to start and stop that client.
 */
public class CarpoolFragment extends Fragment implements AMapLocationListener, LocationSource {
    private TextureMapView mapView;
    private AMap aMap;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    /**
     * Wrapper built in activate that forwards fixes to the map's listener; set to null by
     * deactivate, and onLocationChanged checks for that null before forwarding.
     */
    private LocationSource.OnLocationChangedListener locationChangedListener;
    /**
     * Reverse-geocodes the camera centre while choosing an origin; its listener writes fromResult
     * only in STATE_INITED.
     */
    private GeocodeSearch geocodeSearch;
    /**
     * Origin and destination lookups: the query point supplies coordinates for price, order and
     * route, and the formatted address supplies the display text. Null means that end is not
     * chosen yet.
     */
    private RegeocodeResult fromResult;
    private RegeocodeResult toResult;

    /**
     * One of the STATE_ constants, starting at 0 (STATE_INITED). It outlives the view, so
     * onCreateView applies it again to the new view.
     */
    private int state;

    private SensorEventListener sensorListener;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Latest raw readings, replaced by each event's array. Both stay all zeros until their sensor
     * first reports.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magneticValues = new float[3];
    /**
     * Last fix with error code 0; onPause writes it to preferences, and onMapLoaded reads it back
     * to place the camera.
     */
    private AMapLocation lastLocation;

    private View contentView;
    private View confirmView;
    private View orderSuccessView;
    private View markerView;
    private TextView fromPlaceText;
    private TextView toPlaceText;

    /**
     * Seats in the order. setState resets it to 1 in STATE_INITED and STATE_ORDER_INIT, and the
     * minus button never lowers it below 1.
     */
    private int peopleCount;
    private TextView peopleCountText;
    private TextView priceText;
    /**
     * Line id returned by the destination picker as the "lid" extra; the price and order requests
     * both send it.
     */
    private String lineId;
    private double kilometers;
    /**
     * Server "money" value divided by 100. For example, 2550 gives 25.5, and with 2 people the
     * price text shows ￥51.00.
     */
    private double pricePerPerson;

    /**
     * Created once by getLoadingDialog and then reused; the request callbacks dismiss this same
     * instance.
     */
    private AlertDialog loadingDialog;

    /**
     * Drawn by showRoute and removed by clearMarkers. queryDriverInfo checks whether both exist to
     * decide whether to move the camera.
     */
    private Marker fromMarker;
    private Marker toMarker;

    /**
     * Loaded on the first showView call and reused afterwards.
     */
    private Animation popAnimation;

    /**
     * The single pending poll thread, shared by status polling and driver polling; null means no
     * poll is waiting. The UI thread and the poll threads both read and write it.
     */
    private Thread timerThread;

    private TextView carCodeText;
    private TextView driverNameText;
    private TextView colorBrandText;
    private View callIcon;
    private TextView distanceText;
    private TextView timeText;
    private TextView totalDistanceText;
    private TextView numOfPeopleText;
    private TextView totalPriceText;
    private View driverInfoView;
    private View cancelButton;
    /**
     * Order id taken from the status reply when cancelling is allowed; the cancel request sends
     * it.
     */
    private String orderId;
    /**
     * Created once each and reused by every later poll.
     */
    private HttpRequester statusRequest;
    private HttpRequester driverRequest;

    private UiSettings uiSettings;

    /**
     * Shows the view with the pop animation only if it is hidden, so repeated status polls do not
     * replay the animation on a button that is already visible.
     */
    private void showView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            if (popAnimation == null) {
                popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pop_on);
            }
            view.setVisibility(View.VISIBLE);
            view.startAnimation(popAnimation);
        }
    }

    /**
     * Schedules one status query 5 seconds from now on a background thread. The null check means a
     * call made while a poll is pending is ignored. The thread clears timerThread in finally, unless
     * it already holds a newer thread, so the next call can schedule again. An interrupt during the
     * sleep skips the query.
     */
    private void scheduleStatusPoll() {
        if (timerThread == null) {
            timerThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        sleep(5000);
                        queryOrderStatus();
                    } catch (InterruptedException e) {

                    } finally {
                        if (timerThread == this) timerThread = null;
                    }
                }
            };
            timerThread.start();
        }
    }

    /**
     * Asks the server for the user's current order and picks the next step from the reply: poll
     * again, return to STATE_INITED, or move to STATE_DRIVER_INFO. Both failure callbacks schedule
     * another poll, so a failed request does not end polling.
     */
    private void queryOrderStatus() {
        if (statusRequest == null) {
            statusRequest = new HttpRequester();
        }
        // A reply that arrives after onDestroyView is dropped; the new view starts polling again.
        statusRequest.requestJson(getContext(), ApiUrls.availableOrderUrl(PrefsHelper.getUid(getContext())), "GET", null, new JsonCallback() {
            @Override
            public void onComplete() {
                if (getView() == null) return;
                scheduleStatusPoll();
                ErrorToaster.showNetworkError(getContext());
            }

            @Override
            public void onError(int responseCode) {
                if (getView() == null) return;
                scheduleStatusPoll();
                ErrorToaster.showServerError(getContext(), responseCode);
            }

            @Override
            public void onJson(JSONObject jsonObject) {
                if (getView() == null) return;
                try {
                    if (jsonObject.getBoolean("result")) {
                        String status = jsonObject.getJSONObject("data").getString("status");
                        // Status text matching none of the three cases leaves stat at -1, which
                        // the second switch ignores: no new poll is scheduled and the state stays
                        // as it is.
                        int stat = -1;
                        switch (status) {
                            case "存在有效订单,正在为你配单":
                                stat = 0;
                                break;
                            case "暂未下单":
                                stat = 1;
                                break;
                            case "司机已接受订单":
                                stat = 2;
                                break;
                        }
                        // Maps the three known status texts, in order, to 0 (still matching a
                        // driver), 1 (no order) and 2 (driver accepted).
                        switch (stat) {
                            case 0:
                                // The order is still being matched, so another query is scheduled
                                // 5 seconds later.
                                scheduleStatusPoll();
                                // When if_del is true, the itid is stored for the cancel request
                                // and the button is shown. setState hides cancelButton, so this is
                                // the only place it appears again.
                                if (jsonObject.getJSONObject("data").getBoolean("if_del")) {
                                    orderId = jsonObject.getJSONObject("data").getString("itid");
                                    showView(cancelButton);
                                }
                                break;
                            case 1:
                                // Clears any pending poll so none runs after the state has
                                // changed.
                                cancelTimer();
                                setState(STATE_INITED);
                                break;
                            case 2:
                                cancelTimer();
                                // Entering STATE_DRIVER_INFO makes setState call queryDriverInfo
                                // at once, which starts the driver poll.
                                setState(STATE_DRIVER_INFO);
                                break;
                        }
                    } else {
                        // A false result is handled like "no order": polling stops and the form
                        // resets.
                        cancelTimer();
                        setState(STATE_INITED);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike scheduleStatusPoll, this cancels any pending thread first and always starts a new
     * one, so at most one driver poll waits and the newest call wins. The interrupted thread's
     * sleep throws, so its query is skipped.
     */
    private void restartDriverPoll() {
        cancelTimer();
        timerThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sleep(5000);
                    queryDriverInfo();
                } catch (InterruptedException e) {

                } finally {
                    if (timerThread == this) timerThread = null;
                }
            }
        };
        timerThread.start();
    }

    /**
     * Fetches the accepted order. While the result is true, it fills the driver panel, redraws the
     * route and polls again in 5 seconds. A false result means the trip is over: the form resets
     * and the server is asked for a trip that is waiting for a rating.
     */
    private void queryDriverInfo() {
        if (driverRequest == null) {
            driverRequest = new HttpRequester();
        }
        // A reply that arrives after onDestroyView is dropped; the new view starts polling again.
        driverRequest.requestJson(getContext(), ApiUrls.orderUrl(PrefsHelper.getUid(getContext())), "GET", null, new JsonCallback() {
            @Override
            public void onComplete() {
                if (getView() == null) return;
                restartDriverPoll();
                ErrorToaster.showNetworkError(getContext());
            }

            @Override
            public void onError(int responseCode) {
                if (getView() == null) return;
                restartDriverPoll();
                ErrorToaster.showServerError(getContext(), responseCode);
            }

            @Override
            public void onJson(JSONObject jsonObject) {
                if (getView() == null) return;
                try {
                    if (jsonObject.getBoolean("result")) {
                        final JSONObject data = jsonObject.getJSONObject("data");
                        driverNameText.setText(data.getString("driver_name"));
                        carCodeText.setText(data.getString("car_code"));
                        colorBrandText.setText(data.getString("car_color") + "\t" + data.getString("car_brand"));
                        // Replaced on each poll, so a tap dials the phone number from the latest
                        // reply.
                        callIcon.setOnClickListener(new View.OnClickListener() {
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
                        numOfPeopleText.setText(data.getString("num") + "人");
                        // The server total is divided by 100 and concatenated as a double. For
                        // example, 4800 shows as ￥48.0.
                        totalPriceText.setText("￥" + (data.getDouble("total") / 100));
                        // setState clears the markers when this state is entered, so the first
                        // reply moves the camera (transform true). Later polls find both markers
                        // and redraw them without moving the camera.
                        if (fromMarker != null && toMarker != null) {
                            showRoute(new LatLng(data.getDouble("from_lat"), data.getDouble("from_lng")), new LatLng(data.getDouble("to_lat"), data.getDouble("to_lng")), false, false);
                        } else {
                            showRoute(new LatLng(data.getDouble("from_lat"), data.getDouble("from_lng")), new LatLng(data.getDouble("to_lat"), data.getDouble("to_lng")), true, false);
                        }
                        // Polls again only after the panel has been filled from a reply that
                        // parsed.
                        restartDriverPoll();
                    } else {
                        // Resets to the initial form first, then looks for a finished trip to
                        // rate.
                        setState(STATE_INITED);
                        new HttpRequester().requestJson(getContext(), ApiUrls.availableCommentUrl(PrefsHelper.getUid(getContext())), "GET", null, new JsonCallback() {
                            @Override
                            public void onComplete() {
                                ToastHelper.show(getContext(), "网络异常，无法进行评价，请在网络环境良好时，进入行程页面进行评价！");
                            }

                            @Override
                            public void onError(int responseCode) {
                                ErrorToaster.showServerError(getContext(), responseCode);
                            }

                            @Override
                            public void onJson(JSONObject jsonObject) {
                                try {
                                    Intent intent = new Intent(getContext(), RateActivity.class);
                                    // RateActivity receives the trip id as a long under "itid".
                                    intent.putExtra("itid", jsonObject.getJSONObject("data").getLong("itid"));
                                    startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the dialog on the first call through LoadingDialogHelper and returns the cached
     * instance on every later call.
     */
    private AlertDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialogHelper().showLoading(getContext(), null);
        }
        return loadingDialog;
    }

    /**
     * Turns the latest accelerometer and magnetic readings into a rotation matrix. getOrientation
     * then puts the azimuth in radians into values[0].
     */
    private void updateRotation() {
        float[] values = new float[3];
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticValues);
        SensorManager.getOrientation(rotationMatrix, values);
        // Angle = camera bearing + 180 − azimuth in degrees. For example, bearing 0 and azimuth 90
        // give 90; bearing 30 and azimuth −90 give 300. Adding the bearing keeps the icon matched
        // to the device heading when the map itself is rotated.
        aMap.setMyLocationRotateAngle((float) (aMap.getCameraPosition().bearing + (180 - Math.toDegrees(values[0]))));
    }

    /**
     * destroy takes each marker off the map. Setting the fields to null lets showRoute and
     * queryDriverInfo tell that no route is drawn.
     */
    private void clearMarkers() {
        if (fromMarker != null) {
            fromMarker.destroy();
            fromMarker = null;
        }
        if (toMarker != null) {
            toMarker.destroy();
            toMarker = null;
        }
    }

    /**
     * The interrupt wakes the thread from its sleep, so its query never runs. Setting the field to
     * null at once lets a new poll be scheduled; the old thread's finally then sees it is no
     * longer current and leaves the field alone.
     */
    private void cancelTimer() {
        if (timerThread != null) {
            timerThread.interrupt();
            timerThread = null;
        }
    }

    /**
     * The states, in order: choosing the trip, route and price shown before ordering, waiting for
     * a driver, and driver assigned.
     */
    public static final int STATE_INITED = 0;
    public static final int STATE_ORDER_INIT = 1;
    public static final int STATE_ORDER_SUCCESS = 2;
    public static final int STATE_DRIVER_INFO = 3;

    public int getState() {
        return state;
    }

    /**
     * Stores the state before doing anything else, so location, geocode and camera listeners that
     * check state see the new value. It uses the views found in onCreateView, so it can only run
     * after they are assigned.
     */
    public void setState(int state) {
        this.state = state;

        clearMarkers();
        cancelButton.setVisibility(View.GONE);
        switch (state) {
            case STATE_INITED:
                orderSuccessView.setVisibility(View.GONE);
                driverInfoView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                // STATE_INITED resets the form and shows the centre pin (markerView).
                toPlaceText.setText("请选择目的地");
                peopleCount = 1;
                peopleCountText.setText("人数\t" + "1人");
                priceText.setText("正在计算价格……");
                confirmView.setVisibility(View.GONE);
                markerView.setVisibility(View.VISIBLE);
                // Setting both ends to null makes the order button, showRoute and the origin
                // listener treat the trip as not chosen.
                fromResult = null;
                toResult = null;
                // A fix from this new client moves the camera to zoom 18. The camera-change
                // listener then reverse-geocodes the new centre into fromResult.
                new LocationClientFactory().createLocationClient(getContext(), true, new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(aMapLocation.getLatitude(),
                                aMapLocation.getLongitude()), 18));
                    }
                }).startLocation();
                break;
            case STATE_ORDER_INIT:
                orderSuccessView.setVisibility(View.GONE);
                driverInfoView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                toPlaceText.setText("请选择目的地");
                peopleCount = 1;
                peopleCountText.setText("人数\t" + "1人");
                priceText.setText("正在计算价格……");
                confirmView.setVisibility(View.VISIBLE);
                markerView.setVisibility(View.GONE);

                // fromResult must already be set here, since it is read without a null check;
                // toResult may still be null while its lookup is pending.
                String fromAddress = fromResult.getRegeocodeAddress().getFormatAddress();
                // Drops everything up to and including the first 市. For example, "A省B市C区D路"
                // becomes "C区D路". If there is no 市, indexOf returns −1 and substring(0) keeps the
                // whole address.
                fromPlaceText.setText(fromAddress.substring(fromAddress.indexOf("市") + 1));
                if (toResult != null) {
                    String toAddress = toResult.getRegeocodeAddress().getFormatAddress();
                    toPlaceText.setText(toAddress.substring(toAddress.indexOf("市") + 1));
                }
                break;
            case STATE_ORDER_SUCCESS:
                orderSuccessView.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.GONE);
                driverInfoView.setVisibility(View.GONE);
                markerView.setVisibility(View.GONE);
                // Queries right away instead of waiting 5 seconds; later queries are scheduled
                // from the replies.
                queryOrderStatus();
                break;
            case STATE_DRIVER_INFO:
                driverInfoView.setVisibility(View.VISIBLE);
                orderSuccessView.setVisibility(View.GONE);
                contentView.setVisibility(View.GONE);
                markerView.setVisibility(View.GONE);
                // The first driver query runs right away; restartDriverPoll schedules the ones
                // that follow.
                queryDriverInfo();
                break;
        }
    }

    /**
     * Draws start and end markers immediately. If either geocode result is missing, both endpoints
     * are reverse-geocoded in parallel, and whichever listener finishes second, or fails, dismisses
     * the dialog. Both results are overwritten in that case, even one that was already set, but
     * not by a failed lookup.
     */
    public void showRoute(LatLng startLatLng, LatLng endLatLng, boolean isDoTransform, boolean isAnchorBottom) {
        // Removes the previous pair of markers so that only one route is drawn at a time.
        clearMarkers();
        if (fromResult == null || toResult == null) {
            getLoadingDialog().show();
            final GeocodeSearch fromGeocodeSearch = new GeocodeSearch(getContext());
            fromGeocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                    if (regeocodeResult != null) fromResult = regeocodeResult;
                    if (toResult != null || regeocodeResult == null) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

                }
            });
            // The reverse lookup uses a 200-metre search radius and AMap coordinates, the same as
            // the other lookups here.
            fromGeocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(startLatLng.latitude, startLatLng.longitude), 200, GeocodeSearch.AMAP));

            final GeocodeSearch toGeocodeSearch = new GeocodeSearch(getContext());
            toGeocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                    if (regeocodeResult != null) toResult = regeocodeResult;
                    if (fromResult != null || regeocodeResult == null) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

                }
            });
            toGeocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(endLatLng.latitude, endLatLng.longitude), 200, GeocodeSearch.AMAP));
        }
        MarkerOptions startOptions = new MarkerOptions();
        startOptions.position(startLatLng);
        startOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.marker_1)));
        MarkerOptions endOptions = new MarkerOptions();
        endOptions.position(endLatLng);
        endOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.marker_2)));
        // Kept so that clearMarkers can remove them and queryDriverInfo can detect them.
        fromMarker = aMap.addMarker(startOptions);
        toMarker = aMap.addMarker(endOptions);

        // The bounds hold both real points and both points shifted by their latitude difference.
        // Example: start 30.00, end 30.10, difference 0.10. Anchoring at the bottom gives bounds
        // 29.90–30.10, so the camera centres on 30.00 and the real route fills the upper half of
        // the map. Otherwise the bounds become 30.00–30.20 and the route fills the lower half.
        // Longitudes are left unchanged.
        if (isDoTransform) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            builder.include(startLatLng);
            builder.include(endLatLng);
            double startLat = startLatLng.latitude;
            double endLat = endLatLng.latitude;
            //两点纬度同时平移一个纬度差，使路线在地图上偏离中心
            if (isAnchorBottom) {
                // Both latitudes move by the same absolute difference, so the shifted pair is the
                // real pair moved straight down (or straight up in the else branch).
                startLat = startLat - Math.abs(startLatLng.latitude - endLatLng.latitude);
                endLat = endLat - Math.abs(startLatLng.latitude - endLatLng.latitude);
            } else {
                startLat += Math.abs(startLatLng.latitude - endLatLng.latitude);
                endLat += Math.abs(startLatLng.latitude - endLatLng.latitude);
            }
            LatLng startBound = new LatLng(startLat, startLatLng.longitude);
            LatLng endBound = new LatLng(endLat, endLatLng.longitude);
            builder.include(startBound);
            builder.include(endBound);
            LatLngBounds bounds = builder.build();
            // The 100 dp padding is converted to pixels for the current screen density.
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, DensityUtils.dp2px(getContext(), 100)));
        }
        // The centre pin is hidden because the two markers now show the trip ends.
        markerView.setVisibility(View.GONE);
    }

    /**
     * Converts the geocode LatLonPoint type to map LatLngs and then delegates to showRoute.
     */
    public void showRouteFromPoints(LatLonPoint start, LatLonPoint end, boolean isDoTransform, boolean isAnchorBottom) {
        showRoute(new LatLng(start.getLatitude(), start.getLongitude()), new LatLng(end.getLatitude(), end
                .getLongitude()), isDoTransform, isAnchorBottom);
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // The map calls this once my-location is enabled. The wrapper passes fixes to the map only
        // in STATE_INITED, so the location dot does not follow the user while a route is shown.
        final OnLocationChangedListener listener = onLocationChangedListener;
        locationChangedListener = new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (state == STATE_INITED) {
                    listener.onLocationChanged(location);
                }
            }
        };
        // The client is created once and listens through this fragment in high-accuracy mode. It
        // is kept until deactivate destroys it; the next activate then creates a new one.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(getContext());
            locationOption = new AMapLocationClientOption();
            locationClient.setLocationListener(CarpoolFragment.this);
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }

    /**
     * Needs both fromResult and toResult, and uses the coordinates that were queried, not the
     * geocoded address. On failure the price text shows a retry message; tapping priceText calls
     * this method again.
     */
    public void calculatePrice() {
        confirmView.setVisibility(View.VISIBLE);
        double fromLat = fromResult.getRegeocodeQuery().getPoint().getLatitude();
        double fromLong = fromResult.getRegeocodeQuery().getPoint().getLongitude();
        double toLat = toResult.getRegeocodeQuery().getPoint().getLatitude();
        double toLong = toResult.getRegeocodeQuery().getPoint().getLongitude();
        new HttpRequester().requestJson(getContext(), ApiUrls.priceUrl(1, fromLat, fromLong, toLat, toLong, lineId), "GET", null, new JsonCallback() {
            @Override
            public void onComplete() {
                priceText.setText("计算失败，请检查网络后点击重试！");
            }

            @Override
            public void onError(int responseCode) {
                priceText.setText("计算失败，请检查网络后点击重试！");
            }

            @Override
            public void onJson(JSONObject jsonObject) {
                try {
                    JSONObject jsonResult = jsonObject.getJSONObject("data");
                    kilometers = jsonResult.getDouble("kilo");
                    // The price shown is the per-person price times peopleCount. For example, kilo
                    // 12.3, money 2000 and 2 people show 约12.3公里 and ￥40.00.
                    pricePerPerson = jsonResult.getDouble("money") / 100;
                    priceText.setText("约" + kilometers + "公里\t￥" + String.format("%.2f", pricePerPerson * peopleCount) + "元");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void deactivate() {
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    /**
     * Request codes for the two picker launches, matched in onActivityResult. Results that are not
     * RESULT_OK change nothing.
     */
    private static final int REQUEST_FROM = 2;
    private static final int REQUEST_TO = 3;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_FROM:
                if (resultCode == Activity.RESULT_OK) {
                    // A new origin while a route is shown sends the screen back to choosing.
                    // Moving the camera then triggers the centre lookup that fills fromResult,
                    // which only happens in STATE_INITED.
                    if (state == STATE_ORDER_INIT) {
                        setState(STATE_INITED);
                    }
                    PoiItem poiItem = data.getParcelableExtra("poi");
                    LatLng location = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 18));
                }
                break;
            case REQUEST_TO:
                if (resultCode == Activity.RESULT_OK) {
                    PoiItem poiItem = data.getParcelableExtra("poi");
                    lineId = data.getStringExtra("lid");
                    LatLng toLatLng = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
                    // The origin comes from fromResult, so that field must already be set when a
                    // destination result arrives.
                    double fromLat = fromResult.getRegeocodeQuery().getPoint().getLatitude();
                    double fromLong = fromResult.getRegeocodeQuery().getPoint().getLongitude();
                    LatLng fromLatLng = new LatLng(fromLat, fromLong);
                    double toLat = toLatLng.latitude;
                    double toLong = toLatLng.longitude;
                    GeocodeSearch geocodeSearch = new GeocodeSearch(getContext());
                    geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                        @Override
                        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                            // A failed lookup leaves no destination: back to picking one.
                            if (regeocodeResult == null) {
                                setState(STATE_INITED);
                                ErrorToaster.showNetworkError(getContext());
                                return;
                            }
                            // The destination is stored before calculatePrice, because that method
                            // reads both ends.
                            toResult = regeocodeResult;
                            String formatAddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                            toPlaceText.setText(formatAddress.substring(formatAddress.indexOf("市") + 1));
                            calculatePrice();
                        }

                        @Override
                        public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

                        }
                    });
                    // The lookup is asynchronous, so the state and route below are set up before
                    // its listener runs.
                    geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(toLat, toLong), 200, GeocodeSearch
                            .AMAP));
                    // setState runs before showRoute because setState clears markers; in the
                    // reverse order, the route just drawn would be erased. If toResult is still
                    // null, showRoute also starts its own pair of lookups behind the loading
                    // dialog.
                    setState(STATE_ORDER_INIT);
                    showRoute(fromLatLng, toLatLng, true, true);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View root = inflater.inflate(R.layout.fragment_chengjipinche, null);
        confirmView = root.findViewById(R.id.ll_confirm);
        orderSuccessView = root.findViewById(R.id.ll_commitOrderSuccess);
        contentView = root.findViewById(R.id.ll_content);
        peopleCountText = (TextView) root.findViewById(R.id.tv_num);
        priceText = (TextView) root.findViewById(R.id.tv_price);
        markerView = root.findViewById(R.id.iv_marker);
        fromPlaceText = (TextView) root.findViewById(R.id.tv_fromPlace);
        toPlaceText = (TextView) root.findViewById(R.id.tv_toPlace);
        carCodeText = (TextView) root.findViewById(R.id.tv_carCode);
        driverNameText = (TextView) root.findViewById(R.id.tv_driverName);
        colorBrandText = (TextView) root.findViewById(R.id.tv_colorAndBrand);
        distanceText = (TextView) root.findViewById(R.id.tv_distance);
        timeText = (TextView) root.findViewById(R.id.tv_time);
        totalDistanceText = (TextView) root.findViewById(R.id.tv_totalDistance);
        numOfPeopleText = (TextView) root.findViewById(R.id.tv_numOfPeople);
        totalPriceText = (TextView) root.findViewById(R.id.tv_totalPrice);
        driverInfoView = root.findViewById(R.id.ll_driverInfo);
        cancelButton = root.findViewById(R.id.bt_cancel);
        // After the user confirms, the cancel request sends the stored orderId. On success,
        // polling stops and the form resets.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoadingDialogHelper().showConfirm(getContext(), "您确定要取消订单吗？", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadingDialog.show();
                        new HttpRequester().requestJson(getContext(), ApiUrls.cancelItineraryUrl(orderId), "GET", null, new JsonCallback() {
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

                            @Override
                            public void onJson(JSONObject jsonObject) {
                                loadingDialog.dismiss();
                                try {
                                    if (JsonResultParser.checkResult(getContext(), jsonObject)) {
                                        cancelTimer();
                                        setState(STATE_INITED);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }, null).show();
            }
        });
        callIcon = root.findViewById(R.id.iv_call);
        // STATE_ORDER_INIT also needs calculatePrice, because setState resets the price text. The
        // other states are simply applied again: STATE_INITED relocates, and the waiting states
        // restart polling.
        switch (state) {
            case STATE_ORDER_INIT:
                setState(STATE_ORDER_INIT);
                calculatePrice();
                break;
            default:
                setState(state);
                break;
        }
        // The retry path for a failed price request.
        priceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculatePrice();
            }
        });
        root.findViewById(R.id.bt_commitOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An order is sent only when both ends are known: the query points, the formatted
                // addresses, the line, the seat count, the per-person price and the user id. On
                // success, setState runs before the route is drawn, because it clears markers.
                if (fromResult != null && toResult != null) {
                    getLoadingDialog().show();
                    new HttpRequester().requestJson(getContext(), ApiUrls.payJobWithLineUrl(fromResult.getRegeocodeQuery().getPoint(), toResult.getRegeocodeQuery().getPoint(), fromResult.getRegeocodeAddress().getFormatAddress(), toResult.getRegeocodeAddress().getFormatAddress(), lineId, peopleCount, pricePerPerson, PrefsHelper.getUid(getContext())), "GET", null, new JsonCallback() {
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

                        @Override
                        public void onJson(JSONObject jsonObject) {
                            loadingDialog.dismiss();
                            try {
                                if (jsonObject.getBoolean("result")) {
                                    setState(STATE_ORDER_SUCCESS);
                                    showRouteFromPoints(fromResult.getRegeocodeQuery().getPoint(),
                                            toResult.getRegeocodeQuery().getPoint(),
                                            true, false);
                                } else {
                                    ToastHelper.show(getContext(), jsonObject.getString("ErrorInfo"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    ToastHelper.show(getContext(), "正在获取定位点，请稍候……");
                }
            }
        });
        root.findViewById(R.id.iv_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lower bound is 1. The new total is computed locally from the cached
                // per-person price, without a new request. For example, 25.5 with 2 seats shows
                // ￥51.00.
                if (peopleCount > 1) {
                    peopleCount--;
                    peopleCountText.setText("人数\t" + peopleCount + "人");
                    try {
                        priceText.setText("约" + kilometers + "公里\t￥" + String.format("%.2f", pricePerPerson * peopleCount) + "元");
                    } catch (NullPointerException e) {

                    }
                } else {
                    ToastHelper.show(getContext(), "人数不能再减啦！");
                }
            }
        });
        root.findViewById(R.id.iv_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no upper bound; each tap adds one seat and reprices locally.
                peopleCount++;
                peopleCountText.setText("人数\t" + peopleCount + "人");
                try {
                    priceText.setText("约" + kilometers + "公里\t￥" + String.format("%.2f", pricePerPerson * peopleCount) + "元");
                } catch (NullPointerException e) {

                }
            }
        });
        root.findViewById(R.id.ll_fromPlace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a new origin resets to STATE_INITED, which also clears toResult, before
                // the picker opens. The picker opens even when no origin was set.
                if (fromResult != null) {
                    fromResult = null;
                    setState(STATE_INITED);
                }
                Intent intent = new Intent(getContext(), ChooseCityActivity.class);
                startActivityForResult(intent, REQUEST_FROM);
            }
        });
        root.findViewById(R.id.ll_toPlace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The destination picker needs the origin's city. Its id is fetched from the
                // formatted origin address and passed as fromCityID, and the pick comes back
                // through REQUEST_TO.
                if (fromResult == null) {
                    ToastHelper.show(getContext(), "正在定位出发点，请稍候……");
                } else {
                    getLoadingDialog().show();
                    new HttpRequester().requestJson(getContext(), ApiUrls.cityIdUrl(AddressFormatter.formatAddress(fromResult)), "GET", null, new JsonCallback() {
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

                        @Override
                        public void onJson(JSONObject jsonObject) {
                            loadingDialog.dismiss();
                            try {
                                if (jsonObject.getBoolean("result")) {
                                    Intent intent = new Intent(getContext(), ChooseCityActivity.class);
                                    intent.putExtra("isToCity", true);
                                    intent.putExtra("fromCityID", jsonObject.getJSONObject("data").getString("cid"));
                                    startActivityForResult(intent, REQUEST_TO);
                                } else {
                                    ToastHelper.show(getContext(), jsonObject.getString("ErrorInfo"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

        mapView = (TextureMapView) root.findViewById(R.id.mapView);
        // Restores saved map state. The fragment passes the map onResume, onPause,
        // onSaveInstanceState and onDestroy calls on to it.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        uiSettings = aMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setZoomControlsEnabled(false);
        // With this fragment as the location source, enabling my-location makes the map call
        // activate.
        aMap.setLocationSource(this);
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        geocodeSearch = new GeocodeSearch(getContext());
        // Only STATE_INITED accepts results, so a late reply after the route is shown cannot
        // replace the origin.
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                // A failed lookup (no result) keeps the previous origin.
                if (state == STATE_INITED && regeocodeResult != null) {
                    fromResult = regeocodeResult;
                    String formatAddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                    fromPlaceText.setText(formatAddress.substring(formatAddress.indexOf("市") + 1));
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

            }
        });
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                // Places the camera for the current state once the map has loaded.
                switch (state) {
                    case STATE_INITED:
                        try {
                            //移动到上次记录的位置
                            SharedPreferences prefs = PrefsHelper.getPrefs(getContext());
                            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble
                                    (prefs.getString("lat", "")), Double.parseDouble(prefs.getString("lon", "")
                            )), 18));
                        }catch (Exception ex){

                        }
                        break;
                    case STATE_ORDER_INIT:
                        // This state is only entered with both results set, so they are read
                        // without null checks.
                        showRouteFromPoints(fromResult.getRegeocodeQuery().getPoint(),
                                toResult.getRegeocodeQuery().getPoint(),
                                true, true);
                        break;
                    case STATE_ORDER_SUCCESS:
                        // An order restored by MainActivity has drawn its route before its
                        // addresses are looked up.
                        if (fromResult != null && toResult != null)
                            showRouteFromPoints(fromResult.getRegeocodeQuery().getPoint(),
                                    toResult.getRegeocodeQuery().getPoint(),
                                    true, false);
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
                // Each stop of the camera while choosing looks up the centre under the pin. The
                // result arrives in the geocodeSearch listener as the new origin.
                if (state == STATE_INITED) {
                    double lat = aMap.getCameraPosition().target.latitude;
                    double lon = aMap.getCameraPosition().target.longitude;
                    RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(lat, lon), 200, GeocodeSearch.AMAP);
                    geocodeSearch.getFromLocationAsyn(query);
                }
            }
        });
        MyLocationStyle style = new MyLocationStyle();
        // The custom icon is the one rotated by updateRotation.
        style.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.navigation));
        aMap.setMyLocationStyle(style);
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Each event keeps its own sensor's readings and recomputes the rotation from the newest
        // pair.
        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    accelerometerValues = event.values;
                    updateRotation();
                } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    magneticValues = event.values;
                    updateRotation();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };
        // Registered here and again in onResume; onPause unregisters both sensors.
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }

    /**
     * Stops polling and removes markers and the map with the view. state is kept for the next
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelTimer();
        clearMarkers();
        // The next onCreateView makes a new map view.
        mapView.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        PermissionUtil.requestPermissions(getActivity(), permissions);
        if (PermissionUtil.hasPermissions(getContext(), permissions)) {
            if (locationChangedListener != null && amapLocation != null) {
                if (amapLocation.getErrorCode() == 0) {
                    locationChangedListener.onLocationChanged(amapLocation);
                    // Only fixes that were forwarded are remembered for onPause.
                    lastLocation=amapLocation;
                } else {
                    String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                    Log.e("AmapErr", errText);
                }
            }
        } else {
            ToastHelper.show(getContext(), "您必须授予定位权限才能正常使用！");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        sensorManager.unregisterListener(sensorListener);

        SharedPreferences.Editor edit = PrefsHelper.getEditor(getContext());
        try {
            edit.putString("lat", "" + lastLocation.getLatitude());
            edit.putString("lon", "" + lastLocation.getLongitude());
            edit.commit();
        }catch (NullPointerException ex){

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the map state in the fragment's bundle; onCreateView passes that bundle to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }
}
