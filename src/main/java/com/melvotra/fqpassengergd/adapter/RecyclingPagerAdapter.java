/*
 * Adds view reuse to PagerAdapter: pages removed in destroyItem are handed to a ViewRecycler keyed
 * by view type and position. instantiateItem takes one back and passes it into the subclass's
 * getView, much as a ListView recycles rows. A view type of -1 keeps a position out of this
 * entirely.
 */
package com.melvotra.fqpassengergd.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecyclingPagerAdapter extends PagerAdapter {

    private final ViewRecycler recycler;

    public RecyclingPagerAdapter() {
        this(new ViewRecycler());
    }

    RecyclingPagerAdapter(ViewRecycler viewRecycler) {
        this.recycler = viewRecycler;
        // This runs before a subclass's fields are set, so an overriding getViewTypeCount must
        // return a value that doesn't depend on them.
        viewRecycler.setViewTypeCount(getViewTypeCount());
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public abstract View getView(int position, View recycled, ViewGroup container);

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        int viewType = getItemViewType(position);
        View view = null;
        if (viewType != -1) {
            view = recycler.getScrapView(position, viewType);
        }
        view = getView(position, view, container);
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object obj) {
        View view = (View) obj;
        container.removeView(view);
        int viewType = getItemViewType(position);
        if (viewType != -1) {
            recycler.addScrapView(view, position, viewType);
        }
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void notifyDataSetChanged() {
        recycler.moveToScrap();
        super.notifyDataSetChanged();
    }

    public int getViewTypeCount() {
        return 1;
    }
}
