/*
 * Shrinks each pager page's lower panel vertically by its distance from the centered slot, and
 * resizes the item container to match. The panel's unscaled height is captured the first time it
 * has been laid out and is reused for all later frames.
 */
package com.melvotra.fqpassengergd.ui;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.melvotra.fqpassengergd.R;

public class PagerScaleTransformer implements ViewPager.PageTransformer {

    private int baseHeight;
    private boolean firstLayout = true;

    @Override
    public void transformPage(View page, float position) {
        View shadowView = page.findViewById(R.id.rl2);
        // Remember the full height once the view has been laid out
        if (firstLayout) {
            baseHeight = shadowView.getHeight();
            if (baseHeight > 0) {
                firstLayout = false;
            }
        }
        // Positions beyond one slot are clamped, so the scale stays within 0..1. For example,
        // position 0.25 gives scale 0.75, so a 200px panel adds 150px to the top panel's height.
        if (position < -1) {
            position = -1;
        } else if (position > 1) {
            position = 1;
        }
        // 1 for the centered page, shrinking to 0 as it moves one page away
        float targetScale = position < 0 ? 1 + position : 1 - position;
        View itemView = page.findViewById(R.id.hire_fragment_item);
        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        lp.height = (int) (baseHeight * targetScale + page.findViewById(R.id.rl1).getHeight());
        itemView.setLayoutParams(lp);
        // The pivot is set to the top so the panel collapses toward its upper edge, in line with
        // the shortened container.
        shadowView.setPivotY(0);
        shadowView.setScaleY(targetScale);
    }
}
