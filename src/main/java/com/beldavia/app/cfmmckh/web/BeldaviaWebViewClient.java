/*
 * Handles a WebView's navigation callbacks: it shows a bundled error page when loads fail and
 * accepts TLS certificate errors only for one pinned certificate. The pageReady flag gates a
 * one-time ready message. Every load error, certificate error and legacy URL override resets it,
 * so the next finished page sends the message and clears back history again. A certificate error
 * is accepted only if the SHA-256 of the server certificate's DER encoding equals an embedded
 * 32-byte value. Otherwise a dialog lets the user cancel the load or end the process.
 */
package com.beldavia.app.cfmmckh.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.beldavia.common.handle.MyHandle;
import com.beldavia.common.utils.WriteLogFile;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

public class BeldaviaWebViewClient extends WebViewClient {
    private Context context;
    /**
     * Asset page bundled with the app, loaded in place of any failed main-frame page.
     */
    private String errorPageUrl = "file:///android_asset/error_index.html";
    /**
     * False until the first page finishes after construction or after a reset.
     */
    private boolean pageReady = false;
    private boolean clearHistoryOnReload;

    public BeldaviaWebViewClient(Context context) {
        this.context = context;
        pageReady = false;
        clearHistoryOnReload = false;
    }

    private boolean isTrustedCertificate(SslCertificate sslCertificate) {
        // Expected 32-byte SHA-256 digest, compared byte for byte with the computed fingerprint.
        byte[] trustedFingerprint = {(byte) 0x23, (byte) 0x4c, (byte) 0x6e, (byte) 0x87,
                (byte) 0xbc, (byte) 0x98, (byte) 0xf4, (byte) 0x54,
                (byte) 0x27, (byte) 0x77, (byte) 0xc9, (byte) 0x65,
                (byte) 0x5f, (byte) 0xf8, (byte) 0xa6, (byte) 0x09,
                (byte) 0x24, (byte) 0x94, (byte) 0x05, (byte) 0xc7,
                (byte) 0x4c, (byte) 0x9e, (byte) 0xed, (byte) 0xb7,
                (byte) 0x5b, (byte) 0xdb, (byte) 0x12, (byte) 0x40,
                (byte) 0x20, (byte) 0xd7, (byte) 0x00, (byte) 0x6d};

        // The Bundle from saveState holds the DER bytes under this key; a null value counts as no
        // match.
        byte[] derBytes = SslCertificate.saveState(sslCertificate).getByteArray("x509-certificate");
        if (derBytes != null) {

            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                Certificate verCert = certFactory.generateCertificate(new ByteArrayInputStream(derBytes));

                MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");
                // The digest is taken over the re-parsed certificate's encoding, so the pinned
                // value must be the SHA-256 of the DER form.
                byte[] fingerprint = msgDigest.digest(verCert.getEncoded());

                return Arrays.equals(fingerprint, trustedFingerprint);
            } catch (Exception e) {
                // A parse or digest failure is treated the same as a mismatch.
                return false;
            }
        }
        return false;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        if (clearHistoryOnReload) {
            Log.e("tag", "清缓存:" + url + "    isReload:" + isReload);
            view.clearHistory();
            clearHistoryOnReload = false;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Runs once per reset: posts message -101 to MyHandle and clears history, so back
        // navigation cannot return to pages loaded before this point.
        if (!pageReady) {
            MyHandle.getMyHandle().sendEmptyMessage(-101);
            pageReady = true;
            view.clearHistory();
        }
    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        Log.e("tag", "旧版加载错误");
        WriteLogFile.witeLog("网络异常，页面加载错误");
        // Loading the error page after the reset means its own onPageFinished sends the ready
        // message and clears history.
        view.loadUrl(errorPageUrl);
        pageReady = false;
    }

    //android 6.0 以上的页面加载错误回调
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        WriteLogFile.witeLog("网络异常，页面加载错误");
        pageReady = false;
        // On API 23 and later, connection errors also show a toast, and subresource failures
        // return early so only main-frame failures replace the page; below API 23 every call loads
        // the error page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (error.getErrorCode() == ERROR_CONNECT) {
                Toast.makeText(context, "网络连接异常！", Toast.LENGTH_SHORT).show();
            }
            if (!request.isForMainFrame()) {
                return;
            }
        }
        view.loadUrl(errorPageUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(webView, request);
    }


    /**
     * 证书与内置指纹一致时直接继续，否则提示用户并取消加载
     */
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        // Reset even when the load proceeds, so the next finished page triggers the ready logic
        // again.
        pageReady = false;
        // Only these four codes are handled; any other primary error leaves the switch without a
        // call on the handler.
        switch (error.getPrimaryError()) {
            case SslError.SSL_DATE_INVALID:
            case SslError.SSL_EXPIRED:
            case SslError.SSL_INVALID:
            case SslError.SSL_UNTRUSTED:
                if (isTrustedCertificate(error.getCertificate())) {
                    handler.proceed();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("服务器证书错误或已过期，请联系开户机构确认。");
                    builder.setTitle("警告");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancelling the handler aborts the load that hit the certificate
                            // error.
                            handler.cancel();
                        }
                    });
                    builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Ends the app's own process immediately instead of returning to the
                            // page.
                            android.os.Process.killProcess(android.os.Process.myPid());

                        }
                    });
                    builder.create().show();
                }
                break;
        }
    }

    /**
     * 旧版回调：API 26 以下手动加载url
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        pageReady = false;
        // Below API 26 the view loads the URL itself and returns true; from API 26 it returns
        // false and lets WebView load normally.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            view.loadUrl(url);
            return true;
        }
        return false;
    }
}
