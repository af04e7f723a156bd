/* Stand-in for the SuperSwipeRefreshLayout library (com.github.nuptboyzhb.lib), which no registry serves: only the members this app calls. */
package com.github.nuptboyzhb.lib;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Pull-down refresh is SwipeRefreshLayout's own gesture and spinner. Push-up load-more: when the
 * list (the child AbsListView) cannot scroll further down, pushing up by more than the touch slop
 * plus 50dp and releasing adds the footer view to the list and calls onLoadMore;
 * setLoadMore(false) removes it.
 */
public class SuperSwipeRefreshLayout extends SwipeRefreshLayout {
    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }

    public interface OnPushLoadMoreListener {
        void onLoadMore();

        void onPushDistance(int distance);

        void onPushEnable(boolean enable);
    }

    private final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private final int threshold = (int) (50 * getResources().getDisplayMetrics().density);
    private OnPullRefreshListener pullListener;
    private OnPushLoadMoreListener pushListener;
    private View footer;
    private boolean loadingMore;
    private float downY, pushStartY;
    private int push;

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        pullListener = listener;
    }

    public void setOnPushLoadMoreListener(OnPushLoadMoreListener listener) {
        pushListener = listener;
    }

    public void setFooterView(View footer) {
        this.footer = footer;
    }

    /** Shows (true) or removes (false) the footer at the end of the list. */
    public void setLoadMore(boolean loadMore) {
        AbsListView view = list();
        if (loadMore != loadingMore && view instanceof ListView && footer != null) {
            ListView list = (ListView) view;
            if (loadMore) {
                list.addFooterView(footer, null, false);
                list.setSelection(list.getCount() - 1);
            } else {
                list.removeFooterView(footer);
            }
        }
        loadingMore = loadMore;
    }

    // SwipeRefreshLayout sizes only its spinner (child 0) and its first own child (the list);
    // any further child (e.g. a "no data" view) is given the whole area too.
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        for (int i = 2; i < getChildCount(); i++) {
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (int i = 2; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    private AbsListView list() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AbsListView) return (AbsListView) getChildAt(i);
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        AbsListView list = list();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = pushStartY = y;
                push = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (list == null || isRefreshing() || loadingMore) break;
                int pull = (int) (y - downY);
                if (pull > slop && pullListener != null && !list.canScrollVertically(-1)) {
                    // SwipeRefreshLayout moves its spinner by half the drag and refreshes past 64dp.
                    pullListener.onPullDistance(pull / 2);
                    pullListener.onPullEnable(pull / 2 > 64 * getResources().getDisplayMetrics().density);
                }
                if (list.canScrollVertically(1)) {
                    pushStartY = y; // the push counts from where the list reached its bottom
                } else if (pushStartY - y > slop && pushListener != null) {
                    push = (int) (pushStartY - y) - slop;
                    pushListener.onPushDistance(push);
                    pushListener.onPushEnable(push > threshold);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (push > threshold && !loadingMore && pushListener != null) {
                    setLoadMore(true);
                    pushListener.onLoadMore();
                }
                push = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                push = 0;
        }
        // SwipeRefreshLayout starts refreshing when a pull past its distance is released; onRefresh
        // is called right then (not after its spinner animation, which Robolectric never ends).
        boolean wasRefreshing = isRefreshing();
        boolean handled = super.dispatchTouchEvent(ev);
        if (!wasRefreshing && isRefreshing() && pullListener != null) pullListener.onRefresh();
        return handled;
    }
}
