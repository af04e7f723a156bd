/*
 * Lets the user change their real name. The screen shows the phone and name passed in by the
 * caller, and on commit it posts the trimmed name to the account-name endpoint for the stored user
 * id. A loading dialog is created lazily and shared between the click handler and the request
 * callbacks, and each callback dismisses it. Only a JSON reply with a true result sets RESULT_OK
 * and closes the screen, so the caller reloads only after a confirmed change.
 */
package com.melvotra.fqpassengergd;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvotra.fqpassengergd.net.ErrorToaster;
import com.melvotra.fqpassengergd.net.HttpRequester;
import com.melvotra.fqpassengergd.net.JsonCallback;
import com.melvotra.fqpassengergd.net.ToastHelper;
import com.melvotra.fqpassengergd.util.ApiUrls;
import com.melvotra.fqpassengergd.util.LoadingDialogHelper;
import com.melvotra.fqpassengergd.util.PrefsHelper;
import com.melvotra.fqpassengergd.util.TextFieldUtil;
import com.melvotra.fqpassengergd.util.TitleBarHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountEditActivity extends AppCompatActivity {
   
    private EditText trueNameInput;    

    private AlertDialog loadingDialog;

    /**
     * Builds the dialog on first use and reuses it afterwards, so repeated commits share one
     * dialog instance.
     */
    private AlertDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialogHelper().showLoading(this, null);
        }
        return loadingDialog;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_edit);

        TitleBarHelper.setupTitleBar(this, "账号设置");

        ((TextView) this.findViewById(R.id.tv_usn))
                .setText(getIntent().getStringExtra("phone"));

        trueNameInput = (EditText) this.findViewById(R.id.et_trueName);
        trueNameInput.setText(getIntent().getStringExtra("trueName"));
        trueNameInput.requestFocusFromTouch();        

        this.findViewById(R.id.bt_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                
                // 修改账户信息

                getLoadingDialog().show();

                HashMap<String, String> parameters = new HashMap<>();
                // The server expects the key "truename"; the value is the field text as trimmed by
                // the helper.
                parameters.put("truename", TextFieldUtil.getTrimmedText(trueNameInput));

                new HttpRequester().requestJson(AccountEditActivity.this,
                        ApiUrls.accountNameUrl(PrefsHelper.getUid(AccountEditActivity.this)),
                        "POST", parameters, new JsonCallback() {
                    @Override
                    public void onComplete() {
                        // The field is non-null here because the click handler called
                        // getLoadingDialog before starting the request.
                        loadingDialog.dismiss();
                        ErrorToaster.showNetworkError(AccountEditActivity.this);
                    }

                    @Override
                    public void onError(int httpStatus) {
                        loadingDialog.dismiss();
                        ErrorToaster.showServerError(AccountEditActivity.this,
                                httpStatus);
                    }

                    @Override
                    public void onJson(JSONObject json) {
                        loadingDialog.dismiss();

                        try {
                            if (json.getBoolean("result")) {
                                ToastHelper.show(AccountEditActivity.this, "修改成功！");
                                // RESULT_OK tells the caller that the name was saved;
                                // AccountSettingActivity fetches the account again when it gets
                                // this result for request code 6.
                                setResult(RESULT_OK);
                                finish();                                
                            } else ToastHelper.show(AccountEditActivity.this, "修改失败，" +
                                    json.getString("ErrorInfo"));
                        } catch (JSONException e) {
                            // A reply without the expected keys is only logged. The dialog has
                            // already been dismissed, so the screen stays usable for another try.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
