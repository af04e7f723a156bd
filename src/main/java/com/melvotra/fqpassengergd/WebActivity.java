/*
 * Displays the page named by the intent's "url" extra in a WebView, under a title taken from the
 * "title" extra. A loading dialog stays up until the page reports at least 70 percent progress. A
 * load error swaps the WebView for an image that reloads the page when tapped. Back steps through
 * the WebView history before closing the screen.
 */
package com.melvotra.fqpassengergd;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.melvotra.fqpassengergd.util.LoadingDialogHelper;
import com.melvotra.fqpassengergd.util.TitleBarHelper;

public class WebActivity extends AppCompatActivity {

    private WebView webView;
    private AlertDialog loadingDialog;

    @Override
    public void onBackPressed() {
        // Walks back through pages the WebView has visited first; the screen closes only once
        // there is no history left.
        if (webView.canGoBack())
            webView.goBack();
        else
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // Created before loading starts; the progress callback below is what shows and hides it.
        loadingDialog = new LoadingDialogHelper().showLoading(this, null);

        TitleBarHelper.setupTitleBar(this, getIntent().getStringExtra("title"));
        webView = (WebView) findViewById(R.id.webView);
        final ImageView netCrashedView = (ImageView) findViewById(R.id.iv_netCrashed);
        netCrashedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page is reloaded and shown again right away; onReceivedError hides it once
                // more if the reload also fails.
                webView.reload();
                webView.setVisibility(View.VISIBLE);
                netCrashedView.setVisibility(View.GONE);
            }
        });

        webView.loadUrl(getIntent().getStringExtra("url"));
        webView.requestFocus();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Treats 70 percent as loaded enough. For example, progress 45 keeps the dialog up
                // and 70 or more dismisses it. Any later report below 70 shows it again.
                if (newProgress >= 70)
                    loadingDialog.dismiss();
                else
                    loadingDialog.show();
            }
        });
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation the page itself starts, such as a tapped
                // link, so the WebView stays on the loaded URL.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                webView.setVisibility(View.GONE);
                netCrashedView.setVisibility(View.VISIBLE);
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK uses any cached copy, even an expired one, and goes to the
        // network only when none exists.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

    }
}
