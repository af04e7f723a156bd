/*
 * Signs the user in with a phone number and an SMS code. The send button requests a code and then
 * starts a 60-second countdown through countdownHandler, which keeps the button disabled and
 * relabels it once a second until the count reaches zero. The login button needs the agreement
 * checkbox and both fields filled; it then calls the login API, saves the returned uid and
 * replaces this screen with MainActivity. onDestroy clears pending countdown messages so the
 * handler stops touching the button after the activity is gone.
 */
package com.melvotra.fqpassengergd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melvotra.fqpassengergd.net.ErrorToaster;
import com.melvotra.fqpassengergd.net.HttpRequester;
import com.melvotra.fqpassengergd.net.JsonCallback;
import com.melvotra.fqpassengergd.net.ToastHelper;
import com.melvotra.fqpassengergd.util.ApiUrls;
import com.melvotra.fqpassengergd.util.LoadingDialogHelper;
import com.melvotra.fqpassengergd.util.NavigationUtil;
import com.melvotra.fqpassengergd.util.PrefsHelper;
import com.melvotra.fqpassengergd.util.TextFieldUtil;
import com.melvotra.fqpassengergd.util.UpdateChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText phoneEdit;
    private EditText codeEdit;
    private Button sendCodeButton;

    // 同意注册协议的checkbox
    private CheckBox agreeCheckBox;

    // 加载对话框
    private AlertDialog loadingDialog;

    // 倒计时数字
    private int countdownSeconds;
    // 倒计时Handler
    private Handler countdownHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        UpdateChecker.checkUpdate(this);

        agreeCheckBox = (CheckBox) findViewById(R.id.cb_xy);

        // 用于更新倒计时显示
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each message shows the current count, then post-decrements it and reposts itself
                // one second later. From 60 the button reads 60, 59 … 1; the message after 1 finds
                // 0 and restores the enabled button, so sending stays blocked for about 60
                // seconds.
                if (countdownSeconds != 0) {
                    sendCodeButton.setEnabled(false);
                    sendCodeButton.setText("重新获取"+"（" + countdownSeconds-- + "）");
                    sendCodeButton.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.gray));
                    // Reposting is what advances the count; the pending message is the one
                    // onDestroy removes.
                    countdownHandler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText("立即获取");
                    sendCodeButton.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.whiteTextColor));

                }
            }
        };


        // Created once and shared by the send-code and login requests; each callback path
        // dismisses it.
        loadingDialog = new LoadingDialogHelper().showLoading(this, null);

        findViewById(R.id.rl_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the background hides the soft keyboard, using the window token of the
                // view that currently has focus.
                InputMethodManager inputMethodManager =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });


        phoneEdit = (EditText) findViewById(R.id.et_usn);
        codeEdit = (EditText) findViewById(R.id.et_pwd);

        sendCodeButton = (Button) findViewById(R.id.bt_sendCode);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness after trimming is checked here; any other text goes into the SMS
                // URL as typed.
                String phoneString = TextFieldUtil.getTrimmedText(phoneEdit);
                if (phoneString.equals("")) {
                    // Toast提示未输入手机号
                    ToastHelper.show(LoginActivity.this, "请先输入手机号！");
                } else {
                    loadingDialog.show();

                    new HttpRequester().requestJson(
                            LoginActivity.this,
                            ApiUrls.smsCodeUrl(phoneString),
                            "GET",
                            null,
                            new JsonCallback() {
                                @Override
                                public void onJson(JSONObject response) {
                                    loadingDialog.dismiss();
                                    // The count is set before the first message is posted, so the
                                    // handler's first run sees 60. The response body is not read,
                                    // so any JSON reply counts as sent.
                                    countdownSeconds = 60;
                                    ToastHelper.show(LoginActivity.this, "验证码已发送！");
                                    // 开始倒计时
                                    countdownHandler.sendEmptyMessage(0);
                                }

                                @Override
                                public void onComplete() {
                                    loadingDialog.dismiss();
                                    ErrorToaster.showNetworkError(LoginActivity.this);
                                }

                                @Override
                                public void onError(int errorCode) {
                                    loadingDialog.dismiss();
                                    ErrorToaster.showServerError(LoginActivity.this, errorCode);
                                }
                            });
                }
            }
        });

        findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement is checked before the fields, so its toast comes first when both
                // are missing.
                if (agreeCheckBox.isChecked()) {
                    String phoneString = TextFieldUtil.getTrimmedText(phoneEdit);
                    String codeString = TextFieldUtil.getTrimmedText(codeEdit);
                    if (phoneString.equals("")) {
                        ToastHelper.show(LoginActivity.this, "请输入手机号！");
                    } else if (codeString.equals("")) {
                        ToastHelper.show(LoginActivity.this, "请输入验证码！");
                    } else {
                        loadingDialog.show();

                        new HttpRequester().requestJson(
                                LoginActivity.this,
                                ApiUrls.loginUrl(phoneString, codeString),
                                "GET",
                                null,
                                new JsonCallback() {
                                    @Override
                                    public void onJson(JSONObject response) {
                                        loadingDialog.dismiss();
                                        try {
                                            // A false result is reported as a wrong code. A
                                            // missing result or data.uid throws and is only
                                            // printed, leaving the user on this screen with the
                                            // dialog already dismissed.
                                            if (response.getBoolean("result")) {
                                                SharedPreferences.Editor editor = PrefsHelper.getEditor(LoginActivity.this);
                                                // Stored under the "uid" key, the one LogoActivity
                                                // reads to choose between login and MainActivity on
                                                // the next launch.
                                                editor.putString("uid", response.getJSONObject("data").getString("uid"));
                                                // commit writes synchronously, so the uid is saved
                                                // before this activity finishes and MainActivity
                                                // starts.
                                                editor.commit();
                                                NavigationUtil.startActivityAndFinish(LoginActivity.this, MainActivity.class);
                                            } else {
                                                ToastHelper.show(LoginActivity.this, "登录失败，用户名或密码错误！");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onComplete() {
                                        loadingDialog.dismiss();
                                        ErrorToaster.showNetworkError(LoginActivity.this);
                                    }

                                    @Override
                                    public void onError(int errorCode) {
                                        loadingDialog.dismiss();
                                        ErrorToaster.showServerError(LoginActivity.this, errorCode);
                                    }
                                });
                    }
                } else {
                    ToastHelper.show(LoginActivity.this, "您必须同意用户协议");
                }
            }
        });

        findViewById(R.id.ll_xy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the agreement row toggles the checkbox, so the whole row
                // acts as its label.
                agreeCheckBox.setChecked(!agreeCheckBox.isChecked());
            }
        });

        findViewById(R.id.ll_content).startAnimation(AnimationUtils.loadAnimation(this, R.anim.popup));

    }

    @Override
    protected void onDestroy() {
        // Removing every pending callback and message stops the countdown chain, so handleMessage
        // never runs against this activity's button after it is destroyed.
        super.onDestroy();
        // 停止倒计时
        countdownHandler.removeCallbacksAndMessages(null);
    }

}
