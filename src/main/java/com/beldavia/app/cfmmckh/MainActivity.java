/*
 * Shows a progress spinner while the home page loads in a WebView, then swaps the WebView in once
 * the shared main-thread handler delivers message code -101 to this activity.
 */
package com.beldavia.app.cfmmckh;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.beldavia.app.cfmmckh.web.WebViewFactory;
import com.beldavia.common.handle.MyHandle;
import com.beldavia.common.utils.WriteLogFile;

/**
 *描述:主界面，页面加载完成前显示加载中
 */
public class MainActivity extends Activity implements Handler.Callback {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything logs, otherwise WriteLogFile drops every line.
        WriteLogFile.init(this);
        webView = WebViewFactory.createWebView(this);
        setContentView(new ProgressBar(this));
        // Registered before loadUrl so a ready message posted during the load reaches this
        // activity.
        MyHandle.getMyHandle().setCallback(this);
        webView.loadUrl(getString(R.string.home_url));
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == -101) {
            setContentView(webView);
        }
        return true;
    }
}
