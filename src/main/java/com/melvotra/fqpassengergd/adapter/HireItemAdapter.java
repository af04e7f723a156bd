/*
 * Shows each CarOption as a pager page with its name, an icon loaded through Glide, a passenger
 * count with add and subtract buttons, and a remark field. Count changes are written into the
 * CarOption at once. Each option also keeps a reference to the EditText of its page, so the remark
 * is read later from the option rather than from the adapter. Items only ever grow, through
 * addItems, and getItemViewType opts every page out of the base class's view reuse.
 */
package com.melvotra.fqpassengergd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvotra.fqpassengergd.R;
import com.melvotra.fqpassengergd.model.CarOption;
import com.melvotra.fqpassengergd.net.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class HireItemAdapter extends RecyclingPagerAdapter {

    private final Context context;
    /**
     * Filled only by addItems; getView indexes it by page position.
     */
    private final List<CarOption> items = new ArrayList<CarOption>();

    public HireItemAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final HireItemHolder itemHolder;
        if (view == null) {
            // Inflated without a parent; the pager adds the view in instantiateItem after getView
            // returns.
            view = LayoutInflater.from(this.context).inflate(R.layout.hire_fragment_item, null);
            itemHolder = new HireItemHolder();
            itemHolder.carImage = (ImageView) view.findViewById(R.id.car_image);
            itemHolder.subButton = (ImageView) view.findViewById(R.id.bt_sub);
            itemHolder.addButton = (ImageView) view.findViewById(R.id.bt_add);
            itemHolder.carNameText = (TextView) view.findViewById(R.id.car_name);
            itemHolder.peopleNumText = (TextView) view.findViewById(R.id.tv_people_num);
            itemHolder.remarkEdit = (EditText) view.findViewById(R.id.et_remark);
            view.setTag(itemHolder);
        } else {
            itemHolder = (HireItemHolder) view.getTag();
        }
        final CarOption carOption = items.get(position);
        // Views are not recycled (see getItemViewType), so each field belongs to one option. A
        // page built again takes over the remark of the option's earlier field.
        if (carOption.getEditText() != null)
            itemHolder.remarkEdit.setText(carOption.getEditText().getText());
        // Must come after the copy above: once the option points at the new field, the old field's
        // text is no longer reachable through it.
        carOption.setEditText(itemHolder.remarkEdit);
        itemHolder.carNameText.setText(carOption.getName());
        // Appending an empty string makes a String, so setText takes it as text rather than as a
        // resource id.
        itemHolder.peopleNumText.setText(carOption.getNumber() + "");
        Glide.with(context).load(carOption.getIcon()).into(itemHolder.carImage);
        itemHolder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No upper limit is enforced on the count.
                carOption.setNumber(carOption.getNumber() + 1);
                itemHolder.peopleNumText.setText(carOption.getNumber() + "");
            }
        });
        itemHolder.subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count stays at least 1: at 1 the button shows a toast and leaves the number
                // as is, while from 3 a tap gives 2.
                if (carOption.getNumber() > 1) {
                    carOption.setNumber(carOption.getNumber() - 1);
                    itemHolder.peopleNumText.setText(carOption.getNumber() + "");
                } else {
                    ToastHelper.show(context, "不能再减啦！");
                }
            }
        });

        return view;
    }

    /**
     * Appends to the existing items, so calling it twice with the same list shows duplicates; notifyDataSetChanged()
     * then moves the active views to scrap before the superclass call.
     */
    public void addItems(List<CarOption> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /** -1 turns recycling off, so one option's remark field is never bound to another option. */
    @Override
    public int getItemViewType(int position) {
        return -1;
    }

    private class HireItemHolder {
        TextView carNameText;
        TextView peopleNumText;
        ImageView carImage;
        ImageView addButton;
        ImageView subButton;
        EditText remarkEdit;
    }
}
