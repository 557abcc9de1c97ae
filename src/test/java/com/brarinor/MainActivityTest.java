package com.brarinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SERVER_URL = "https://localhost/admin";
    private static final String OFFLINE_PAGE = "file:///android_asset/offline.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void installWebView() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private boolean overlayShown() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1).isShown();
    }

    @Test
    public void startLoadsServerUrlUnderOverlayAndSavedBaseUrlReplacesFirstNavigation() {
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(SERVER_URL, loaded());
        assertTrue(overlayShown());
        client.onPageStarted(webView, SERVER_URL, null);
        assertEquals(SERVER_URL, loaded());
        client.onPageFinished(webView, SERVER_URL);
        assertFalse(overlayShown());

        activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("baseUrl", "https://localhost/admin/inbox").commit();
        launch(new Intent(Intent.ACTION_MAIN));
        client.onPageStarted(webView, SERVER_URL, null);
        assertEquals("https://localhost/admin/inbox", loaded());
        client.onPageStarted(webView, loaded(), null);
        assertEquals("https://localhost/admin/inbox", loaded());
        assertTrue(overlayShown());
    }
}
