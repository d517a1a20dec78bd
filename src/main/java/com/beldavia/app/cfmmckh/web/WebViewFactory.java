/*
 * Builds a full-screen WebView with JavaScript, DOM storage, app cache and file access enabled,
 * attaches a fresh BeldaviaWebViewClient, and shows page alert() calls as toasts rather than
 * dialogs.
 */
package com.beldavia.app.cfmmckh.web;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.beldavia.common.utils.CacheUtil;

/**
 *描述:创建WebView的工具类
 */
public class WebViewFactory {
    public static WebView createWebView(final Context context) {
        Log.e("alert","activitye:"+context);
        WebView web_content = new WebView(context);
        web_content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = web_content.getSettings();
        settings.setSupportMultipleWindows(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);  //提高渲染的优先级
        settings.setBuiltInZoomControls(true); // 设置显示缩放按钮
        settings.setJavaScriptEnabled(true); // 启用JS脚本
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        // The cap is 5 * 1024 * 1024 = 5,242,880 bytes, and the cache directory comes from
        // CacheUtil.
        settings.setAppCacheMaxSize(5 * 1024 * 1024);
        settings.setAppCachePath(CacheUtil.getAppCacheDir(context));
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and later: bound renderer priority, with true letting that priority be waived
            // while the view is not visible.
            web_content.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }

        //通知主程序webView加载ok
        web_content.setWebViewClient(new BeldaviaWebViewClient(context));

        //滚动条样式
        web_content.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        //设置拦截javaScript框
        web_content.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Toast.makeText(context,message,Toast.LENGTH_LONG).show();
                // confirm() is needed so the page's alert() call returns, and returning true stops
                // WebView from showing its own dialog.
                result.confirm();
                return true;
            }

        });
        return web_content;
    }
}
