/*
 * Settings screen with rows that open an account screen for a result, open three in-app web pages,
 * and log the user out. Logout asks for confirmation, clears every preference entry reachable
 * through PrefsHelper.getEditor, and finishes with RESULT_FIRST_USER. A RESULT_OK coming back from
 * the account screen is set as this screen's own result. The caller gets it whenever this screen
 * later finishes, so the caller can tell the two outcomes apart.
 */
package com.melvotra.fqpassengergd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melvotra.fqpassengergd.util.ApiUrls;
import com.melvotra.fqpassengergd.util.LoadingDialogHelper;
import com.melvotra.fqpassengergd.util.NavigationUtil;
import com.melvotra.fqpassengergd.util.PrefsHelper;
import com.melvotra.fqpassengergd.util.TitleBarHelper;

public class SettingActivity extends AppCompatActivity {

    /**
     * Built on the first logout tap and reused on later taps, so repeated taps show the same
     * dialog rather than stacking new ones.
     */
    private AlertDialog logoutDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 6 matches the one used to start AccountSettingActivity below; results
            // for other codes are ignored.
            case 6:
                // Only recorded, not acted on: the screen stays open and hands RESULT_OK to its
                // caller when it eventually finishes.
                if (resultCode == RESULT_OK)
                    setResult(RESULT_OK);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        TitleBarHelper.setupTitleBar(this, "设置");

        findViewById(R.id.bt_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (logoutDialog == null)
                    logoutDialog = new LoadingDialogHelper().showConfirm(
                            SettingActivity.this, "您确定要注销码？", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    logoutDialog.dismiss();
                                    // Clearing the editor removes all entries in those
                                    // preferences, not just selected keys. commit writes
                                    // synchronously, so the data is gone before finish runs.
                                    SharedPreferences.Editor editor = PrefsHelper.getEditor(SettingActivity.this);
                                    editor.clear();
                                    editor.commit();
                                    // RESULT_FIRST_USER marks the logout path for the caller, as
                                    // distinct from the RESULT_OK forwarded in onActivityResult.
                                    setResult(RESULT_FIRST_USER);
                                    finish();
                                }
                            }, null
                    );
                logoutDialog.show();
            }
        });

        findViewById(R.id.ll_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started for a result with code 6 so that onActivityResult can forward a
                // RESULT_OK from that screen.
                NavigationUtil.startActivityForResult(SettingActivity.this, AccountSettingActivity.class, 6);
            }
        });

        findViewById(R.id.ll_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationUtil.openWebPage(SettingActivity.this, ApiUrls.alongUrl(1), "用户指南");
            }
        });

        findViewById(R.id.ll_law).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationUtil.openWebPage(SettingActivity.this, ApiUrls.alongUrl(3), "法律条款");
            }
        });

        findViewById(R.id.ll_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationUtil.openWebPage(SettingActivity.this, ApiUrls.aboutUrl(), getResources().getString(R.string.about_us));
            }
        });
    }
}
