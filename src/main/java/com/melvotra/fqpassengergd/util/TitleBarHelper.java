/*
 * Wires the shared title bar in an activity's layout: it sets the title text and makes the back
 * control finish the activity.
 */
package com.melvotra.fqpassengergd.util;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.melvotra.fqpassengergd.R;

public class TitleBarHelper {
    public TitleBarHelper() {}

    public static void setupTitleBar(final Activity activity, String title) {
        // The activity's layout must include titleBarView containing back and title, or the
        // lookups return null.
        View view = activity.findViewById(R.id.titleBarView);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);

    }
}
