/*
 * Lists map search results (AMap PoiItem) as two-line rows: the item's toString() as the name, and
 * an area line joined from its province, city and district names. setPoiItems replaces the list
 * and redraws.
 */
package com.melvotra.fqpassengergd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.melvotra.fqpassengergd.R;

import java.util.ArrayList;

public class PoiAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<PoiItem> poiItems;

    public PoiAdapter(Context context, ArrayList<PoiItem> poiItems) {
        this.context = context;
        this.poiItems = poiItems;
    }

    public ArrayList<PoiItem> getPoiItems() {
        return poiItems;
    }

    public void setPoiItems(ArrayList<PoiItem> poiItems) {
        this.poiItems = poiItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return poiItems.size();
    }

    @Override
    public Object getItem(int i) {
        return poiItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they don't follow an item across setPoiItems.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        PoiHolder poiHolder;
        if (view == null) {
            view = View.inflate(context, R.layout.cell_poi_listview, null);
            poiHolder = new PoiHolder();
            poiHolder.poiNameText = (TextView) view.findViewById(R.id.tv_poi);
            poiHolder.poiBelongText = (TextView) view.findViewById(R.id.tv_poiBelong);
            view.setTag(poiHolder);
        } else {
            poiHolder = (PoiHolder) view.getTag();
        }
        PoiItem item = poiItems.get(position);
        poiHolder.poiNameText.setText(item.toString());
        // When the province name contains 市 it is dropped, so the line reads city then district;
        // otherwise province, city and district are concatenated with no separator, e.g. names P,
        // C and D give "PCD".
        poiHolder.poiBelongText.setText(
                (item.getProvinceName().contains("市") ? "" : item.getProvinceName())
                        + item.getCityName() + item.getAdName());
        return view;
    }

    private class PoiHolder {
        TextView poiNameText;
        TextView poiBelongText;
    }
}
