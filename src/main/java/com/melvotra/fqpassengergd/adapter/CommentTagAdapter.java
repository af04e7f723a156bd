/*
 * Binds a list of SelectableItem objects to checkbox rows, showing each item's label and checked
 * state and writing every toggle straight back into the item. The list passed in, which getTags
 * returns, is therefore where the selection lives. With disabled set, rows are shown read-only.
 * setTags swaps in a new list and redraws.
 */
package com.melvotra.fqpassengergd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melvotra.fqpassengergd.R;
import com.melvotra.fqpassengergd.model.SelectableItem;

import java.util.ArrayList;

public class CommentTagAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<SelectableItem> tags;
    private boolean disabled;

    public CommentTagAdapter(Context context, ArrayList<SelectableItem> tags, boolean disabled) {
        this.context = context;
        this.tags = tags;
        this.disabled = disabled;
    }

    public ArrayList<SelectableItem> getTags() {
        return tags;
    }

    public void setTags(ArrayList<SelectableItem> tags) {
        this.tags = tags;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Object getItem(int i) {
        return tags.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they change meaning whenever setTags brings in a different
        // list.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        CommentTagHolder commentTagHolder;
        if (view == null) {
            commentTagHolder = new CommentTagHolder();
            view = View.inflate(context, R.layout.cell_comment_tag, null);
            commentTagHolder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            // disabled is applied only when a row is first inflated; since the flag is set once in
            // the constructor, recycled rows already carry it.
            if (disabled) {
                commentTagHolder.checkBox.setEnabled(false);
            }
            view.setTag(commentTagHolder);
        } else {
            commentTagHolder = (CommentTagHolder) view.getTag();
        }
        SelectableItem tag = tags.get(position);
        commentTagHolder.checkBox.setText(tag.getLabel());
        // Both states are set because a recycled checkbox still holds the previous row's state. The
        // previous row's listener is dropped first, so setting the state can't write to its item.
        commentTagHolder.checkBox.setOnCheckedChangeListener(null);
        if (tag.isChecked()) {
            commentTagHolder.checkBox.setChecked(true);
        } else {
            commentTagHolder.checkBox.setChecked(false);
        }
        // The listener captures this binding's position and reads the tags field when clicked, so
        // a toggle made after setTags lands on the item at that position in the new list.
        commentTagHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    tags.get(position).setChecked(true);
                } else {
                    tags.get(position).setChecked(false);
                }
            }
        });
        return view;

    }


    private class CommentTagHolder {
        CheckBox checkBox;
    }
}
