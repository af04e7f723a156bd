/*
 * Shows a screen titled "评价" with a hint that counts down three seconds and then closes itself.
 * The back button closes it at once, and a main-looper Handler that re-sends itself once per
 * second drives the countdown.
 */
package com.melvotra.fqpassengergd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.melvotra.fqpassengergd.util.TitleBarHelper;

public class RatedActivity extends AppCompatActivity {

    /**
     * Seconds left. onCreate and the handler share it; it reaches 0 after three ticks.
     */
    private int countdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rated);

        TitleBarHelper.setupTitleBar(this, "评价");

        final TextView hintText = (TextView) findViewById(R.id.tv_hint);
        // Worked timing: the message at 0 s shows 3, then 1 s shows 2, then 2 s shows 1, and the
        // fourth message at 3 s finds 0 and finishes.
        countdown = 3;

        findViewById(R.id.bt_goBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RatedActivity.this.finish();
            }
        });

        // Counts down once per second, then closes the screen
        new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (countdown > 0) {
                    // The post-decrement shows the current value before lowering it, so the first
                    // message displays 3 and leaves 2.
                    hintText.setText("3秒后会自动返回首页（" + countdown-- + "s）");
                    sendEmptyMessageDelayed(0, 1000);
                } else
                    RatedActivity.this.finish();
            }
        }.sendEmptyMessage(0);

    }
}
