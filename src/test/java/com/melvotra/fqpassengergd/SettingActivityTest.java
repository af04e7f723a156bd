/*
 * Robolectric tests that walk taps through the settings screen and the screens it opens. They
 * check results on screen, in toasts and through the superclass's get helper. Robolectric starts
 * no activity and delivers no result by itself, so the open and passResult helpers carry intents
 * and result codes between screens by hand. The tests cover editing the passenger's name, the edit
 * screen's blank-name and network-failure toasts, the three web pages with their error and back
 * handling, and logout.
 */
package com.melvotra.fqpassengergd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.melvotra.fqpassengergd.util.PrefsHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends AppTestSupport {

    /**
     * Fails unless the screen was started for result with the expected request code. It then
     * builds and runs the screen through setup with the very intent that was fired, so that
     * screen's extras arrive as sent.
     */
    private static <T extends Activity> T open(IntentForResult started, Class<T> screen, int requestCode) {
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /**
     * Reaches settings the way a user does, by opening the side menu on home and tapping its
     * settings row. Home must start settings for result with request code 0.
     */
    private static SettingActivity settings(MainActivity main) {
        main.findViewById(R.id.iv_menu).performClick();
        main.findViewById(R.id.ll_setting).performClick();
        return open(shadowOf(main).getNextStartedActivityForResult(), SettingActivity.class, 0);
    }

    /**
     * The request intent must name the same component that `to` started, so Robolectric can find
     * the matching request code. Data is null, so only `from`'s result code reaches `to`'s
     * onActivityResult.
     */
    private static void passResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), null);
    }

    @Test
    public void editedNameReachesServerAndIsShown() throws Exception {
        // The returned user id is used later to read the account back from the server.
        String uid = signIn("13900000150");
        MainActivity main = home();
        SettingActivity setting = settings(main);
        setting.findViewById(R.id.ll_account).performClick();
        AccountSettingActivity account = open(shadowOf(setting).getNextStartedActivityForResult(), AccountSettingActivity.class, 6);
        // The account details load asynchronously, so the username is polled rather than read at
        // once.
        waitFor(() -> text(account, R.id.tv_usn).equals("13900000150"));

        account.findViewById(R.id.bt_edit).performClick();
        IntentForResult started = shadowOf(account).getNextStartedActivityForResult();
        AccountEditActivity edit = open(started, AccountEditActivity.class, 6);
        assertEquals("13900000150", text(edit, R.id.tv_usn));
        ((EditText) edit.findViewById(R.id.et_trueName)).setText("李四");
        edit.findViewById(R.id.bt_commit).performClick();
        // Commit is asynchronous, and the edit screen finishes only once the change has gone
        // through.
        waitFor(edit::isFinishing);
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        // The server's own record, under data.truename, must already hold the new name, not just
        // the screen.
        assertEquals("李四", new JSONObject(get("AdroidApi/passenger_accounts.php?userid=" + uid)).getJSONObject("data").getString("truename"));

        // Results are carried back down the chain: the edit result makes the account screen show
        // the new name, and the account result makes settings set RESULT_OK on itself.
        passResult(edit, account);
        waitFor(() -> text(account, R.id.tv_trueName).equals("李四"));
        passResult(account, setting);
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
    }

    @Test
    public void refusedAndFailedEditsStayOpenWithTheirToast() throws Exception {
        signIn("13900000151");
        // The edit screen is built directly, without settings, so the phone and trueName extras it
        // reads are supplied here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountEditActivity.class)
                .putExtra("phone", "13900000151").putExtra("trueName", "王五");
        AccountEditActivity edit = Robolectric.buildActivity(AccountEditActivity.class, intent).setup().get();
        assertEquals("王五", text(edit, R.id.et_trueName));
        ((EditText) edit.findViewById(R.id.et_trueName)).setText(" ");
        edit.findViewById(R.id.bt_commit).performClick();
        waitFor(() -> "修改失败，姓名不能为空".equals(ShadowToast.getTextOfLatestToast()));

        // The finally block restores the server connection even if the wait times out, so later
        // tests are not left offline.
        networkDown();
        try {
            edit.findViewById(R.id.bt_commit).performClick();
            waitFor(() -> "网络异常，请检查网络后重试！".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.useAsProxy();
        }
        // After the failure the progress dialog is gone but the screen stays open for another try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void webPagesOpenTheirUrlAndReloadAfterAnError() {
        // The web rows need no sign-in, so settings is built on its own.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        String[][] pages = {{"用户指南", "AdroidApi/passenger_along.php?id=1"}, {"法律条款", "AdroidApi/passenger_along.php?id=3"},
                {"关于我们", "AppPassenger/about.php"}};
        int[] rows = {R.id.ll_guide, R.id.ll_law, R.id.ll_about};
        for (int i = 0; i < rows.length; i++) {
            setting.findViewById(rows[i]).performClick();
            WebActivity page = Robolectric.buildActivity(WebActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
            WebView web = page.findViewById(R.id.webView);
            assertEquals(pages[i][0], text(page, R.id.title));
            assertEquals("https://api.carpool.example/" + pages[i][1], shadowOf(web).getLastLoadedUrl());
            assertTrue(get(pages[i][1]).contains("<title>" + pages[i][0]));

            // No real page load happens, so a main-frame DNS failure is simulated by calling the
            // page's WebViewClient directly.
            shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(shadowOf(web).getLastLoadedUrl()); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return null; }
            }, new WebResourceError() {
                public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
                public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            });
            View error = page.findViewById(R.id.iv_netCrashed);
            assertEquals(View.GONE, web.getVisibility());
            assertEquals(View.VISIBLE, error.getVisibility());
            error.performClick();
            // Each pass builds a new page and WebView, so one reload is expected every time.
            assertEquals(1, shadowOf(web).getReloadInvocations());
            assertEquals(View.VISIBLE, web.getVisibility());
            assertEquals(View.GONE, error.getVisibility());

            // back goes back inside the page first, then closes it (the page is above settings)
            shadowOf(page).setIsTaskRoot(false);
            // Two history entries make canGoBack true for exactly one press. After one goBack the
            // first back press leaves the page open, and the second finishes it.
            shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
            shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl() + "#more");
            page.onBackPressed();
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            assertFalse(page.isFinishing());
            page.onBackPressed();
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void logoutReplacesHomeWithSignIn() throws Exception {
        signIn("13900000152");
        MainActivity main = home();
        SettingActivity setting = settings(main);
        setting.findViewById(R.id.bt_logout).performClick();
        // Logout waits for confirmation in a dialog, and only its yes button clears the saved
        // preferences.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
        assertTrue(setting.isFinishing());
        assertTrue(PrefsHelper.getPrefs(setting).getAll().isEmpty());

        // Home reacts to the result from settings by finishing and starting the login screen.
        passResult(setting, main);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A fresh launch after logout also goes to login, since the cleared preferences hold no
        // session.
        Activity next = Robolectric.buildActivity(LogoActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }
}
