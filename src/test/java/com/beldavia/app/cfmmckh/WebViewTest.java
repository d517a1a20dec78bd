/*
 * Robolectric tests of the WebView that MainActivity builds and of its clients: alerts become
 * toasts, each finished load sends one ready message to MyHandle, and load errors are logged and
 * replaced by a bundled error page. Untrusted certificates raise a dialog, and link handling
 * depends on the API level. Each test starts from a freshly set up activity and calls client
 * callbacks directly.
 */
package com.beldavia.app.cfmmckh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldavia.app.cfmmckh.web.BeldaviaWebViewClient;
import com.beldavia.common.handle.MyHandle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * Asset page the client must load after a main-frame error; also reported as a finished URL to
     * count a new ready message.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error_index.html";
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    /**
     * Incremented by the test callback for each message with code -101.
     */
    private int readyMessages;
    /**
     * Set by the test SSL handler to record whether the client chose proceed or cancel.
     */
    private boolean proceeded;
    private boolean cancelled;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.webView;
        // Reads the client installed on the WebView through its shadow so the tests can call its
        // callbacks themselves.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void webViewIsConfigured() {
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getBuiltInZoomControls());
        assertTrue(settings.getAllowFileAccess());
        assertTrue(settings.supportMultipleWindows());
        // The configured app cache path must name a directory that already exists.
        assertTrue(new File(((RoboWebSettings) settings).getAppCachePath()).isDirectory());
        assertTrue(client instanceof BeldaviaWebViewClient);
    }

    @Test
    public void alertIsShownAsToastAndConfirmed() {
        final boolean[] confirmed = {false};
        // The receiver captures the result handed back, showing that onJsAlert confirmed the
        // alert.
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult jsResult) {
                confirmed[0] = jsResult.getResult();
            }
        });
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "你好", result));
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertTrue(confirmed[0]);
    }

    @Test
    public void pageReadyIsSentOncePerLoadAndClearsHistory() {
        // Takes MainActivity's place as the singleton's callback, so ready messages are counted
        // rather than swapping views; other codes add zero.
        MyHandle.getMyHandle().setCallback(msg -> {
            readyMessages += msg.what == -101 ? 1 : 0;
            return true;
        });
        // Two finishes of the same load must yield one ready message, and the WebView history must
        // be cleared.
        client.onPageFinished(webView, "http://localhost:8080/");
        client.onPageFinished(webView, "http://localhost:8080/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, readyMessages);
        assertTrue(shadowOf(webView).wasClearHistoryCalled());

        // An error followed by finishing on the error page counts as a new load, so the count goes
        // from 1 to 2.
        client.onReceivedError(webView, -2, "", "http://localhost:8080/");
        client.onPageFinished(webView, ERROR_PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, readyMessages);
    }

    @Test
    public void loadErrorsAreLoggedAndShowTheErrorPage() throws Exception {
        // The older onReceivedError overload must load the error page and append the error text to
        // log.txt, which exists because MainActivity initialised WriteLogFile.
        client.onReceivedError(webView, -2, "", "http://localhost:8080/");
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "log.txt").toPath()), "UTF-8");
        assertTrue(log.contains("网络异常，页面加载错误"));

        // Loading the home URL again resets the last loaded URL so the next checks can tell
        // whether the error page was reloaded.
        webView.loadUrl("http://localhost:8080/");
        // A failed request that is not for the main frame must be ignored: no error page and no
        // toast.
        client.onReceivedError(webView, request(false), error(-2));
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A main-frame failure must load the error page and also show a toast.
        client.onReceivedError(webView, request(true), error(-6));
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals("网络连接异常！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void untrustedCertificateIsCancelled() {
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded = true;
            }

            @Override
            public void cancel() {
                cancelled = true;
            }
        };
        // An SSL_UNTRUSTED error on a certificate built from arbitrary names and dates is enough
        // to make the client show its dialog.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", new Date(), new Date()));

        client.onReceivedSslError(webView, handler, error);
        // The positive button must cancel without proceeding and leave the process alive.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled);
        assertFalse(proceeded);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // The same error again, answered this time with the negative button, which must kill the
        // app's own process.
        client.onReceivedSslError(webView, handler, error);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void linksAreLoadedByTheClientOnlyBelowApi26() {
        // At the default test API level the client must return false and load nothing, so the last
        // loaded URL stays the home page.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/a"));
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is patched to 25 by reflection, where the client must return true and load the
        // link itself; the finally block restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/a"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("http://localhost:8080/a", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Builds a GET request for the home URL whose only varying property is whether it targets the
     * main frame.
     */
    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("http://localhost:8080/"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Builds an error carrying just the given code and an empty description.
     */
    private static WebResourceError error(final int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return ""; }
        };
    }
}
