/*
 * Covers sign-in by SMS code on LoginActivity, its input checks in order, and the in-app update
 * path from prompt to install intent. Each test reaches the login screen through LogoActivity,
 * which opens it while no uid is stored. The update test switches the server's advertised version
 * to 2.0 and sets it back to 1.0 in its finally block, so that later tests see no update prompt.
 */
package com.melvotra.fqpassengergd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.melvotra.fqpassengergd.util.PrefsHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {

    private static LoginActivity login() {
        Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // Builds the login screen from the intent LogoActivity started, as the app itself would.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(logo).getNextStartedActivity()).setup().get();
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Dialog waitForUpdateDialog() {
        // Only a dialog that is showing and has a bt_yes button counts as the update prompt; other
        // dialogs are not matched.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void signsInWithTheSentCode() throws Exception {
        String phone = "13900000100";
        // the code and the phone go over HTTPS alone: plain HTTP is down
        networkDown();
        // https.proxyPort is the JVM's standard property for the HTTPS proxy port. Pointing it at
        // the server's tunnel lets HTTPS requests through while plain ones fail.
        System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
        LoginActivity a = login();
        type(a, R.id.et_usn, phone);
        tap(a, R.id.bt_sendCode);
        waitForToast("验证码已发送！");
        Button send = a.findViewById(R.id.bt_sendCode);
        // A sent code disables the button and starts a 60-second countdown in its label.
        assertEquals("重新获取（60）", send.getText().toString());
        assertFalse(send.isEnabled());
        // At 58 seconds the button is still disabled. After 3 more, 61 in all, the label resets
        // and the button works again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertFalse(send.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("立即获取", send.getText().toString());
        assertTrue(send.isEnabled());

        // The code the server sent to this phone is read back from its control endpoint.
        type(a, R.id.et_pwd, new JSONObject(get("control/code?mob=" + phone)).getString("code"));
        // The agreement must be ticked, or login stops at the agreement toast.
        tap(a, R.id.ll_xy);
        tap(a, R.id.bt_login);
        waitFor(a::isFinishing);
        // The uid stored by the login must belong to the account with this phone number.
        assertEquals(phone, new JSONObject(get("AdroidApi/passenger_accounts.php?userid=" + PrefsHelper.getUid(a)))
                .getJSONObject("data").getString("mobphone"));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // No update prompt appears while the server's version is current.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertNull(d.findViewById(R.id.bt_yes));
    }

    @Test
    public void loginErrorPaths() {
        LoginActivity a = login();
        tap(a, R.id.bt_sendCode);
        assertEquals("请先输入手机号！", ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_pwd, "123456");
        tap(a, R.id.bt_login);
        // The agreement is checked before the phone number, so this toast is about the agreement
        // even though the phone field is empty.
        assertEquals("您必须同意用户协议", ShadowToast.getTextOfLatestToast());
        tap(a, R.id.ll_xy);
        tap(a, R.id.bt_login);
        assertEquals("请输入手机号！", ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_usn, "13900000101");
        type(a, R.id.et_pwd, "");
        tap(a, R.id.bt_login);
        assertEquals("请输入验证码！", ShadowToast.getTextOfLatestToast());
        get("api/sendyzm.php?mob=13900000101");
        // A code has been requested for this number straight from the server, and the typed code
        // "x" must then be rejected.
        type(a, R.id.et_pwd, "x");
        tap(a, R.id.bt_login);
        waitForToast("登录失败，用户名或密码错误！");
        assertFalse(a.isFinishing());
        // A failed login stores no uid and leaves the screen open.
        assertEquals("", PrefsHelper.getUid(a));
    }

    @Test
    public void newVersionIsDownloadedAndInstalled() throws Exception {
        get("control/version?v=2.0");
        try {
            LoginActivity a = login();
            waitForUpdateDialog().findViewById(R.id.bt_yes).performClick();
            // Without storage permission, accepting the update only shows a toast.
            waitForToast("您必须授予存储权限才能更新！");

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            login();
            Dialog update = waitForUpdateDialog();
            // With permissions granted the download itself is tried, and it fails with the
            // network-error toast while the network is down.
            networkDown();
            update.findViewById(R.id.bt_yes).performClick();
            waitForToast("网络异常，请检查网络后重试！");
            server.useAsProxy();
            // MainActivity also checks the version and shows the same prompt.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitForUpdateDialog().findViewById(R.id.bt_yes).performClick();
            // The one-element array lets the lambda hand out the matching intent; any other
            // started intents are consumed and skipped.
            Intent[] install = new Intent[1];
            // Home's map may ask for location permissions first, as a fix arrives.
            waitFor(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
            // The install intent must point at the downloaded file, whose bytes must match the
            // packaged test APK.
            File apk = new File(Environment.getExternalStorageDirectory(), "RideApp/Download/new.apk");
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            assertEquals(apk.getAbsolutePath(), install[0].getData().getPath());
            assertArrayEquals(getClass().getResourceAsStream("/server/app.apk").readAllBytes(), Files.readAllBytes(apk.toPath()));
        } finally {
            // Restored even when an assertion fails, so later tests run against the proxied
            // network.
            server.useAsProxy();
            get("control/version?v=1.0");
        }
    }
}
