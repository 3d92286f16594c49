package com.norlevex.nca;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of getStartingUrl in its WebView; subclasses say where to start and how links
 * are followed.
 */
public abstract class WebActivity extends Activity {

    protected WebView webView;

    public abstract String getStartingUrl();

    protected WebViewClient createWebViewClient() {
        return new WebViewClient();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webkit);
        webView = findViewById(R.id.webview);
        webView.setWebViewClient(createWebViewClient());
        webView.loadUrl(getStartingUrl());
    }
}
