/* Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry serves: only the members this app calls. */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Holds the activity's content and, over it, the menu; the menu is GONE while closed. */
public class SlidingMenu extends FrameLayout {
    private View menu;
    private int mode, offset;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMenu(int layoutRes) {
        menu = inflate(getContext(), layoutRes, null);
        menu.setClickable(true); // taps on the menu never reach the content under it
        if (menu.getBackground() == null) menu.setBackgroundColor(Color.WHITE);
        menu.setTranslationZ(1000);
        menu.setVisibility(GONE);
    }

    /** 0 = menu on the left, otherwise on the right. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Width of content left uncovered while the menu is open. */
    public void setBehindOffset(int px) {
        offset = px;
    }

    // No drag gesture and no fading here, so these have nothing to change.
    public void setTouchModeAbove(int mode) {
    }

    public void setOffsetFadeDegree(float degree) {
    }

    public void setFadeEnabled(boolean enabled) {
    }

    /** Moves the activity's content into this view, adds the menu and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            addView(child);
        }
        addView(menu, new LayoutParams(getResources().getDisplayMetrics().widthPixels - offset,
                LayoutParams.MATCH_PARENT, mode == 0 ? Gravity.LEFT : Gravity.RIGHT));
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return menu.getVisibility() == VISIBLE;
    }

    public void showContent() {
        menu.setVisibility(GONE);
    }

    public void toggle() {
        menu.setVisibility(isMenuShowing() ? GONE : VISIBLE);
    }

    /** While open, a touch on the uncovered content closes the menu instead of reaching the content. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        return isMenuShowing() && (x < menu.getLeft() || x >= menu.getRight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) showContent();
        return true;
    }
}
