/*
 * Checks the loading flow: after setup the content view holds a ProgressBar and the WebView has
 * been asked for the configured home URL, and the view switches once the page is reported
 * finished.
 */
package com.beldavia.app.cfmmckh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsLoadingUntilThePageIsReadyThenTheWebView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ProgressBar);
        assertEquals("http://localhost:8080/", shadowOf(activity.webView).getLastLoadedUrl());

        // Finishing the page through the WebView's client queues the ready message; idling the
        // main looper delivers it, after which the WebView must be the first content child.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "http://localhost:8080/");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity.webView, content.getChildAt(0));
    }
}
