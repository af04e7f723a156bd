/*
 * Stores page views that have left the screen, split by view type and keyed by the position they
 * last showed, so RecyclingPagerAdapter can reuse them. setViewTypeCount must run before any other
 * method, since it creates the scrap arrays. With one type every view goes to singleTypeScrap,
 * which is the same array as viewTypeScraps[0]. Reuse prefers a view from the same position, so a
 * page often gets back the view it had.
 */
package com.melvotra.fqpassengergd.adapter;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;

public class ViewRecycler {
    /**
     * activeViews and activeViewTypes are parallel: index i holds a view and its type, with -1
     * once the slot is emptied.
     */
    private View[] activeViews = new View[0];
    private int[] activeViewTypes = new int[0];
    private SparseArray<View> singleTypeScrap;
    private SparseArray<View>[] viewTypeScraps;
    private int viewTypeCount;

    // Takes the scrap view stored for the position, or else the last one in the array.
    static View pollScrapView(SparseArray<View> viewSparseArray, int position) {
        int length = viewSparseArray.size();
        if (length > 0) {
            View view;
            // SparseArray keeps keys sorted, so the fallback takes the highest position; e.g.
            // scrap at positions 2 and 5, asked for 3, finds no match and returns the view from 5.
            for (int i = 0; i < length; i++) {
                int fromIndex = viewSparseArray.keyAt(i);
                view = viewSparseArray.get(fromIndex);
                if (fromIndex == position) {
                    viewSparseArray.remove(fromIndex);
                    return view;
                }
            }
            int last = length - 1;
            view = viewSparseArray.valueAt(last);
            viewSparseArray.remove(viewSparseArray.keyAt(last));
            return view;
        }
        return null;
    }

    // Keeps no more scrap views per type than there are active views.
    private void trimScrap() {
        int activeCount = this.activeViews.length;
        int viewTypeCount = this.viewTypeCount;
        SparseArray<View>[] viewTypeScraps = this.viewTypeScraps;
        for (int i = 0; i < viewTypeCount; ++i) {
            SparseArray<View> scrap = viewTypeScraps[i];
            int scrapCount = scrap.size();
            // A zero or negative excess skips the loop. With 4 scrap views and 1 active view,
            // excess is 3 and the entries at indices 3, 2 and 1 go, leaving the lowest position.
            int excess = scrapCount - activeCount;
            int j = scrapCount - 1;
            int sumAll = 0;
            while (sumAll < excess) {
                scrap.remove(scrap.keyAt(j));
                sumAll++;
                j--;
            }
        }
    }

    View getScrapView(int position, int viewType) {
        if (this.viewTypeCount == 1) {
            return pollScrapView(this.singleTypeScrap, position);
        } else {
            // A type outside the created arrays returns null, which makes getView build a fresh
            // view.
            if (viewType >= 0 && viewType < this.viewTypeScraps.length) {
                return pollScrapView(this.viewTypeScraps[viewType], position);
            }
            return null;
        }
    }

    // Moves all active views into the scrap arrays of their view type.
    void moveToScrap() {
        View[] activeViews = this.activeViews;
        int[] activeViewTypes = this.activeViewTypes;
        boolean multipleTypes = viewTypeCount > 1;
        SparseArray<View> scrap = singleTypeScrap;
        for (int i = activeViews.length - 1; i >= 0; --i) {
            View view = activeViews[i];
            if (view != null) {
                int viewType = activeViewTypes[i];
                activeViews[i] = null;
                activeViewTypes[i] = -1;
                // A view with a negative type is not kept; its slot is still cleared above.
                if (isValidViewType(viewType)) {
                    if (multipleTypes) scrap = viewTypeScraps[viewType];
                    scrap.put(i, view);
                    // setAccessibilityDelegate exists only from Ice Cream Sandwich, hence the check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        view.setAccessibilityDelegate(null);
                }
            }
        }
        trimScrap();
    }

    public void setViewTypeCount(int viewTypeCount) {
        if (viewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }
        // Java can't create a generic array directly, so a raw SparseArray array is made and
        // filled.
        SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
        for (int i = 0; i < viewTypeCount; i++) {
            scrapViews[i] = new SparseArray<View>();
        }
        this.viewTypeCount = viewTypeCount;
        singleTypeScrap = scrapViews[0];
        viewTypeScraps = scrapViews;
    }

    void addScrapView(View scrap, int position, int viewType) {
        if (viewTypeCount == 1) {
            singleTypeScrap.put(position, scrap);
        } else {
            // viewType must be below the count set earlier, or the array access throws; a view
            // already stored at this position is replaced.
            viewTypeScraps[viewType].put(position, scrap);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            scrap.setAccessibilityDelegate(null);
        }
    }

    protected boolean isValidViewType(int viewType) {
        return viewType >= 0;
    }
}
