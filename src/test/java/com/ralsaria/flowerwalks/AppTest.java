package com.ralsaria.flowerwalks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;

/**
 * Clears the app's static state, which lives on between tests in one Robolectric sandbox.
 */
public abstract class AppTest {

    @Before
    public void resetAppState() {
        MainActivity.indexLoaded = true;
        MainActivity.isResumed = false;
        LocationController.sKeepTracking = false;
        ReflectionHelpers.setStaticField(LocationController.class, "instance", null);
        AppHost.prepare();
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // What the WebView asks the app's client when a link on the page is tapped: from API 24 with a
    // request, below it with the URL.
    @SuppressWarnings("deprecation")
    static boolean tap(MainActivity activity, String url, boolean withRequest) {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        if (!withRequest) {
            return client.shouldOverrideUrlLoading(activity.webView, url);
        }
        return client.shouldOverrideUrlLoading(activity.webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    static String lastUrl(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    // Taps a button of the dialog on screen, as the user does.
    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
