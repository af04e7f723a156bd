/*
 * Draws the current page's underline in this view's own coordinates, taking the tab's position
 * from the tab bar. setup stores the page count, colour, width cap, line height and tab bar, then
 * sets the first item. setCurrentItem only records the index and invalidates, so the line moves on
 * the next draw.
 */
package com.melvotra.fqpassengergd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Draws a line under the tab of the current page. Tab k is child 2k of the tab bar, which sits
 * beside this view in the same parent.
 */
public class SlidingUnderineView extends View {
    private final Paint paint = new Paint();
    private int currentItem;
    private int pageCount;
    private int maxLineWidth;
    private int lineHeight;
    private LinearLayout tabBar;

    public SlidingUnderineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(int currentItem, int pageCount, int color, int maxLineWidth, LinearLayout tabBar, int lineHeight) {
        this.pageCount = pageCount;
        this.maxLineWidth = maxLineWidth;
        this.tabBar = tabBar;
        this.lineHeight = lineHeight;
        paint.setColor(color);
        setCurrentItem(currentItem);
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before setup supplies a tab bar, or when the index is outside the pages
        // or has no matching tab child.
        if (tabBar == null || currentItem < 0 || currentItem >= pageCount || currentItem * 2 >= tabBar.getChildCount())
            return;
        View tab = tabBar.getChildAt(currentItem * 2);
        int width = Math.min(tab.getWidth(), maxLineWidth);
        // The tab's left edge is relative to the tab bar, so adding tabBar.getLeft() - getLeft()
        // moves it into this view's coordinates, since both share a parent. The line is then
        // centred: a 120 px tab with an 80 px cap starts 20 px in.
        int left = tabBar.getLeft() - getLeft() + tab.getLeft() + (tab.getWidth() - width) / 2;
        canvas.drawRect(left, getHeight() - lineHeight, left + width, getHeight(), paint);
    }
}
