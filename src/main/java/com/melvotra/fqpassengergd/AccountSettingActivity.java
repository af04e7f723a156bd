/*
 * Shows the signed-in user's real name and phone, fetched by a GET to the accounts endpoint for
 * the stored user id, and opens the edit screen with those values. The loading dialog is built
 * once in onCreate and reused by every fetch. When the edit screen reports success, the account is
 * fetched again and this screen sets its own result to RESULT_OK, so its caller also learns of the
 * change.
 */
package com.melvotra.fqpassengergd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.melvotra.fqpassengergd.net.ErrorToaster;
import com.melvotra.fqpassengergd.net.HttpRequester;
import com.melvotra.fqpassengergd.net.JsonCallback;
import com.melvotra.fqpassengergd.util.ApiUrls;
import com.melvotra.fqpassengergd.util.LoadingDialogHelper;
import com.melvotra.fqpassengergd.util.PrefsHelper;
import com.melvotra.fqpassengergd.util.TitleBarHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingActivity extends AppCompatActivity {
    private TextView trueNameText;
    private TextView phoneText;   

    private AlertDialog loadingDialog;

    /**
     * Needs loadingDialog to be non-null, so onCreate builds it before the first call. The reply's
     * data object supplies truename and mobphone.
     */
    private void loadAccountInfo() {
        loadingDialog.show();

        new HttpRequester().requestJson(AccountSettingActivity.this,
                ApiUrls.accountsUrl(PrefsHelper.getUid(AccountSettingActivity.this)),
                "GET", null, new JsonCallback() {
            @Override
            public void onComplete() {
                loadingDialog.dismiss();
                ErrorToaster.showNetworkError(AccountSettingActivity.this);
            }

            @Override
            public void onError(int httpStatus) {
                loadingDialog.dismiss();
                ErrorToaster.showServerError(AccountSettingActivity.this,
                        httpStatus);
            }

            @Override
            public void onJson(JSONObject json) {
                loadingDialog.dismiss();

                try {
                    trueNameText.setText(json.getJSONObject("data").getString("truename"));
                    phoneText.setText(json.getJSONObject("data").getString("mobphone"));
                } catch (JSONException e) {
                    // A reply lacking these keys leaves the previous text in place and is only
                    // logged.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 6 is the one used when opening AccountEditActivity below. A cancelled edit
        // leaves both the display and this screen's result unchanged.
        switch (requestCode) {
            // 编辑账户姓名
            case 6:
                if (resultCode == RESULT_OK) {
                    loadAccountInfo();
                    setResult(RESULT_OK);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);

        TitleBarHelper.setupTitleBar(this, "账号设置");

        phoneText = (TextView) findViewById(R.id.tv_usn);
        trueNameText = (TextView) findViewById(R.id.tv_trueName);        

        loadingDialog = new LoadingDialogHelper().showLoading(AccountSettingActivity.this, null);

        loadAccountInfo();

        findViewById(R.id.bt_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountSettingActivity.this, AccountEditActivity.class);
                // The values passed on are whatever the last successful fetch displayed, trimmed,
                // so the edit screen starts from the current values.
                intent.putExtra("phone", phoneText.getText().toString().trim());
                intent.putExtra("trueName", trueNameText.getText().toString().trim());
                startActivityForResult(intent, 6);
            }
        });
    }
}
