/*
 * Lists ride orders, each row showing origin, destination, status text and post time, plus a
 * footer picked from the order's state: a waiting notice while pending, a rated notice once
 * commented, otherwise a button to rate. The rate button opens RateActivity for a result and
 * passes the order's itid, so the reply comes back through the hosting Activity's
 * onActivityResult. That is why an Activity rather than a plain Context is held. setItineraries
 * replaces the list and redraws it.
 */
package com.melvotra.fqpassengergd.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvotra.fqpassengergd.R;
import com.melvotra.fqpassengergd.RateActivity;
import com.melvotra.fqpassengergd.model.RideOrder;
import com.melvotra.fqpassengergd.net.ToastHelper;

import java.util.ArrayList;

public class ItineraryAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<RideOrder> itineraries;

    public ItineraryAdapter(Activity activity, ArrayList<RideOrder> itineraries) {
        this.activity = activity;
        this.itineraries = itineraries;
    }

    /**
     * The list is held by reference and returned as the same object, so edits made to it show
     * after the next notifyDataSetChanged.
     */
    public ArrayList<RideOrder> getItineraries() {
        return itineraries;
    }

    public void setItineraries(ArrayList<RideOrder> itineraries) {
        this.itineraries = itineraries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itineraries.size();
    }

    @Override
    public Object getItem(int i) {
        return itineraries.get(i);
    }

    /**
     * Row ids are the order's itid, the same value sent as "itid" to RateActivity.
     */
    @Override
    public long getItemId(int i) {
        return itineraries.get(i).getItid();
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ItineraryHolder holder;
        if (view == null) {
            view = View.inflate(activity, R.layout.cell_itinary, null);
            holder = new ItineraryHolder();
            holder.goRateLayout = view.findViewById(R.id.ll_goRate);
            holder.ratedLayout = view.findViewById(R.id.ll_rated);
            holder.fromPlaceText = (TextView) view.findViewById(R.id.tv_fromPlace);
            holder.toPlaceText = (TextView) view.findViewById(R.id.tv_toPlace);
            holder.statusText = (TextView) view.findViewById(R.id.tv_status);
            holder.timeText = (TextView) view.findViewById(R.id.tv_time);
            holder.waitForOrderLayout = view.findViewById(R.id.ll_waitForOrder);
            view.setTag(holder);
        } else {
            holder = (ItineraryHolder) view.getTag();
        }
        final RideOrder rideOrder = itineraries.get(position);
        // A new listener is set on every bind so it captures this row's order, not the one a
        // recycled row showed before; isPending is checked again at tap time, when the order may
        // have changed since binding.
        holder.goRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!rideOrder.isPending()) {
                    Intent intent = new Intent(activity, RateActivity.class);
                    intent.putExtra("itid", rideOrder.getItid());
                    // Request code 5 is what the activity's onActivityResult receives for this
                    // launch, so a handler there must test for that value.
                    activity.startActivityForResult(intent, 5);
                } else {
                    ToastHelper.show(activity, "订单完成后才可以评价哦");
                }
            }
        });
        // All three layouts are set in every branch because a recycled row keeps the visibilities
        // of its last order. Pending is tested first, so an order that is both pending and
        // commented takes the first branch.
        if (rideOrder.isPending()) {
            holder.waitForOrderLayout.setVisibility(View.VISIBLE);
            holder.ratedLayout.setVisibility(View.GONE);
            holder.goRateLayout.setVisibility(View.GONE);
        } else if (rideOrder.isCommented()) {
            holder.waitForOrderLayout.setVisibility(View.GONE);
            holder.ratedLayout.setVisibility(View.VISIBLE);
            holder.goRateLayout.setVisibility(View.GONE);
        } else {
            holder.waitForOrderLayout.setVisibility(View.GONE);
            holder.ratedLayout.setVisibility(View.GONE);
            holder.goRateLayout.setVisibility(View.VISIBLE);
        }

        // Text fields are set on every bind, so a recycled row never shows the previous order's
        // places or time.
        holder.fromPlaceText.setText(rideOrder.getFromPlace());
        holder.toPlaceText.setText(rideOrder.getToPlace());
        holder.statusText.setText(rideOrder.getStatus());
        holder.timeText.setText(rideOrder.getPostTime());
        return view;
    }

    private class ItineraryHolder {
        TextView fromPlaceText;
        TextView toPlaceText;
        TextView statusText;
        TextView timeText;
        View ratedLayout;
        View waitForOrderLayout;
        View goRateLayout;
    }
}
