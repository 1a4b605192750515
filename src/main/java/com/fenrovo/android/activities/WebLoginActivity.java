package com.fenrovo.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;

/**
 * Shows the page given as the intent data. A page that completes a web login hands its result
 * JSON to window.Android.onResult(json); it comes back as RESULT_OK with the JSON as the data.
 */
public class WebLoginActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_login);

        webView = (WebView) findViewById(R.id.web_login_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links stay inside this screen.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new ResultBridge(), "Android");

        Uri data = getIntent().getData();
        if (data != null) {
            webView.loadUrl(data.toString());
        }
    }

    class ResultBridge {
        @JavascriptInterface
        public void onResult(final String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK, new Intent().setData(Uri.parse(json)));
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
