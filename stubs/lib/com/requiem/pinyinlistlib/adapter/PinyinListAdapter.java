/* Stand-in for the pinyin city list library (com.requiem.pinyinlistlib), which no registry serves: only the members this app calls. */
package com.requiem.pinyinlistlib.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.requiem.pinyinlistlib.PinyinSorter;
import com.requiem.pinyinlistlib.listener.OnCityClickListener;
import com.requiem.pinyinlistlib.model.CityItem;

import java.util.List;

/** Lists cities (already sorted), with the index letter above the first city of each letter. */
public class PinyinListAdapter extends BaseAdapter {
    private final Context context;
    private final List<CityItem> cities;
    private final OnCityClickListener listener;

    public PinyinListAdapter(Context context, List<CityItem> cities, OnCityClickListener listener) {
        this.context = context;
        this.cities = cities;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public CityItem getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        String initial = PinyinSorter.initial(getItem(position));
        if (position == 0 || !initial.equals(PinyinSorter.initial(getItem(position - 1)))) {
            TextView heading = new TextView(context);
            heading.setText(initial);
            heading.setBackgroundColor(Color.LTGRAY);
            heading.setPadding(pad, pad / 4, pad, pad / 4);
            row.addView(heading);
        }
        TextView name = new TextView(context);
        name.setText(getItem(position).getName());
        name.setTextSize(16);
        name.setPadding(pad, pad, pad, pad);
        row.addView(name);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCityClick(getItem(position));
            }
        };
        row.setOnClickListener(click);
        name.setOnClickListener(click);
        // Also answers ListView.performItemClick.
        ((AdapterView<?>) parent).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p, View v, int i, long id) {
                listener.onCityClick(getItem(i));
            }
        });
        return row;
    }

    /** Scrolls the list to the first city whose index letter is the given one. */
    public void scrollToIndex(ListView list, String letter) {
        for (int i = 0; i < cities.size(); i++) {
            if (PinyinSorter.initial(cities.get(i)).equals(letter)) {
                list.setSelection(i);
                return;
            }
        }
    }
}
