/*
 * Lists ProductItem entries as rows with a picture loaded through Glide and text fields for title,
 * tag, price, description and unit. setItems replaces the list and redraws; ids are positions.
 */
package com.melvotra.fqpassengergd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvotra.fqpassengergd.R;
import com.melvotra.fqpassengergd.model.ProductItem;

import java.util.ArrayList;

public class SelectItemAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ProductItem> items;

    public SelectItemAdapter(Context context, ArrayList<ProductItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(ArrayList<ProductItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        SelectItemHolder itemHolder;
        if (view == null) {
            view = View.inflate(context, R.layout.cell_lv_select_item, null);
            itemHolder = new SelectItemHolder();
            itemHolder.iconImage = (ImageView) view.findViewById(R.id.iv_cell);
            itemHolder.distanceText = (TextView) view.findViewById(R.id.tv_dis);
            itemHolder.priceText = (TextView) view.findViewById(R.id.tv_price);
            itemHolder.tagText = (TextView) view.findViewById(R.id.tv_tag);
            itemHolder.titleText = (TextView) view.findViewById(R.id.tv_title);
            itemHolder.unitText = (TextView) view.findViewById(R.id.tv_unit);
            view.setTag(itemHolder);
        } else {
            itemHolder = (SelectItemHolder) view.getTag();
        }
        // Resets the image to the launcher icon before Glide loads the new picture, so a recycled
        // row doesn't show the previous product's image until the load finishes.
        itemHolder.iconImage.setImageResource(R.mipmap.ic_launcher);
        ProductItem productItem = items.get(position);
        // Glide cancels a load still pending for this ImageView from an earlier bind, so a late
        // result can't overwrite the product now at this position.
        Glide.with(context).load(productItem.getPictureUrl()).into(itemHolder.iconImage);
        // Every text field is set on each bind, so nothing from a recycled row's earlier product
        // remains.
        itemHolder.titleText.setText(productItem.getTitle());
        itemHolder.tagText.setText(productItem.getTag());
        itemHolder.priceText.setText(productItem.getPrice());
        // The description is shown in the view held as distanceText.
        itemHolder.distanceText.setText(productItem.getDescription());
        itemHolder.unitText.setText(productItem.getUnit());
        return view;
    }

    private class SelectItemHolder {
        ImageView iconImage;
        TextView titleText;
        TextView tagText;
        TextView priceText;
        TextView distanceText;
        TextView unitText;
    }
}
