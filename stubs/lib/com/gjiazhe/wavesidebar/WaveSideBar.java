/* Stand-in for the WaveSideBar library (com.gjiazhe.wavesidebar), which no registry serves: only the members this app calls. */
package com.gjiazhe.wavesidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A vertical bar of index letters; touching a letter reports it. */
public class WaveSideBar extends View {
    public interface OnSelectIndexItemListener {
        void onSelectIndexItem(String index);
    }

    private static final String[] INDEXES = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".split("");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private OnSelectIndexItemListener listener;
    private int current = -1;

    public WaveSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSelectIndexItemListener(OnSelectIndexItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(resolveSize((int) (24 * density), widthSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
    }

    /**
     * Draws plain letters, red for the touched one and grey for the rest, with none of the wave
     * effect the library draws around the touched letter.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float row = getHeight() / (float) INDEXES.length;
        paint.setTextSize(Math.min(row * 0.8f, 12 * density));
        for (int i = 0; i < INDEXES.length; i++) {
            paint.setColor(i == current ? Color.RED : Color.GRAY);
            canvas.drawText(INDEXES[i], getWidth() / 2f, row * (i + 0.8f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int i = (int) (event.getY() * INDEXES.length / Math.max(getHeight(), 1));
            i = Math.max(0, Math.min(INDEXES.length - 1, i));
            if (i != current) {
                current = i;
                if (listener != null) listener.onSelectIndexItem(INDEXES[i]);
                invalidate();
            }
        } else {
            current = -1;
            invalidate();
        }
        return true;
    }
}
