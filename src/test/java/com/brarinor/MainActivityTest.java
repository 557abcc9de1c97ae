/*
 * Drives MainActivity under Robolectric and checks the loading overlay, deep links, offline-page
 * redirects, retry, back handling and the media permission request. Each test calls launch, which
 * builds a fresh activity and keeps its bridge WebView and WebViewClient. The tests then call the
 * client's callbacks directly, as the engine would. Assertions read the last URL handed to
 * loadUrl, and whether the last child of the content view is shown; that child is taken to be the
 * overlay. The @Before step runs before every launch, so a WebView package is always reported as
 * installed.
 */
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

import com.getcapacitor.WebViewListener;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Start URL of a plain launch; loaded() is compared against it.
     */
    private static final String SERVER_URL = "https://localhost/admin";
    /**
     * Prefix of the offline page URL; failure tests expect a query naming the failure to follow
     * it.
     */
    private static final String OFFLINE_PAGE = "file:///android_asset/offline.html";

    /**
     * Set by launch and replaced on each call, so a test that launches several times only touches
     * the newest activity, WebView and client.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    /**
     * Registers a WebView package with the shadow, so the activity's WebView finds one installed
     * when a test launches it.
     */
    @Before
    public void installWebView() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /**
     * setup creates, starts and resumes the activity. Draining the main looper afterwards means
     * work posted during startup has run before the assertions.
     */
    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // The client is read from the shadow after setup, so it is whichever client the bridge
        // installed. Tests invoke its callbacks in place of a real engine.
        client = shadowOf(webView).getWebViewClient();
        idle();
    }

    /**
     * Runs the tasks queued on the main looper at the current clock time without advancing it.
     * Delayed tasks stay pending until idleFor moves time forward.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Last URL passed to loadUrl, which is not necessarily the page the WebView reports as
     * current.
     */
    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * isShown is true only if this last child and all its ancestors are visible.
     */
    private boolean overlayShown() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1).isShown();
    }

    /**
     * Minimal request in which only the URL and the main-frame flag vary. The client can use
     * isForMainFrame to tell a subresource failure from a page failure.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Simulates a DNS failure with ERROR_HOST_LOOKUP; the offline page URL is expected to carry
     * that number as its code parameter.
     */
    private void failLoad(String url, boolean mainFrame) {
        client.onReceivedError(webView, request(url, mainFrame), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    /**
     * Simulates an HTTP status with an empty body on a main-frame request, for checking how a
     * status maps to a page type.
     */
    private void failHttp(String url, int status) {
        client.onReceivedHttpError(webView, request(url, true),
                new WebResourceResponse("text/html", "utf-8", status, "Error", null, null));
    }

    /**
     * The overlay hides on onPageFinished. If app_prefs holds a saved baseUrl, the first
     * onPageStarted of a new launch loads that URL instead. A second onPageStarted for that URL
     * does not redirect again, and the overlay stays up.
     */
    @Test
    public void startLoadsServerUrlUnderOverlayAndSavedBaseUrlReplacesFirstNavigation() {
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(SERVER_URL, loaded());
        assertTrue(overlayShown());
        // A one-element array lets the anonymous listener set a flag; the check proves that
        // onPageStarted reaches the bridge's listeners.
        boolean[] bridgeSawStart = {false};
        activity.getBridge().addWebViewListener(new WebViewListener() {
            @Override public void onPageStarted(WebView view) { bridgeSawStart[0] = true; }
        });
        client.onPageStarted(webView, SERVER_URL, null);
        assertTrue(bridgeSawStart[0]);
        assertEquals(SERVER_URL, loaded());
        client.onPageFinished(webView, SERVER_URL);
        assertFalse(overlayShown());

        // commit writes synchronously, so the relaunch below reads the saved value.
        activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("baseUrl", "https://localhost/admin/inbox").commit();
        launch(new Intent(Intent.ACTION_MAIN));
        client.onPageStarted(webView, SERVER_URL, null);
        assertEquals("https://localhost/admin/inbox", loaded());
        client.onPageStarted(webView, loaded(), null);
        assertEquals("https://localhost/admin/inbox", loaded());
        assertTrue(overlayShown());
    }

    @Test
    public void deepLinkOnOwnHostLoadsUnderOverlayAndOtherHostsAndSchemesAreIgnored() {
        // The host is matched without regard to case, so LOCALHOST is accepted, and http is
        // accepted alongside https.
        launch(new Intent().putExtra("url", "http://LOCALHOST/admin/chats/1"));
        assertEquals("http://LOCALHOST/admin/chats/1", loaded());
        assertTrue(overlayShown());
        client.onPageFinished(webView, loaded());
        assertFalse(overlayShown());

        // newIntent delivers the intent to the running activity; idle lets the load it posts run.
        controller.newIntent(new Intent().putExtra("url", "https://localhost/admin/chats/2"));
        idle();
        assertEquals("https://localhost/admin/chats/2", loaded());
        assertTrue(overlayShown());
        // A progress of 95 hides the overlay on its own, without onPageFinished.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 95);
        assertFalse(overlayShown());

        // A foreign host and an ftp scheme both leave the last loaded URL and the hidden overlay
        // unchanged.
        controller.newIntent(new Intent().putExtra("url", "https://example.com/admin"));
        controller.newIntent(new Intent().putExtra("url", "ftp://localhost/admin"));
        idle();
        assertEquals("https://localhost/admin/chats/2", loaded());
        assertFalse(overlayShown());
    }

    @Test
    public void failedPageShowsOfflinePageWithEncodedQueryAndHidesOverlay() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        failLoad("https://localhost/admin/img.png", false);
        assertEquals(SERVER_URL, loaded());
        assertTrue(overlayShown());

        String failed = "https://localhost/admin/search?q=a&b=c";
        failLoad(failed, true);
        Uri offline = Uri.parse(loaded());
        assertTrue(loaded().startsWith(OFFLINE_PAGE + "?type=offline&"));
        assertEquals(failed, offline.getQueryParameter("failed"));
        assertEquals("localhost", offline.getQueryParameter("host"));
        assertEquals("/admin/search", offline.getQueryParameter("path"));
        assertEquals(String.valueOf(WebViewClient.ERROR_HOST_LOOKUP), offline.getQueryParameter("code"));
        assertFalse(overlayShown());
        try (InputStream page = activity.getAssets().open("offline.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("href=\"app://retry\""));
        }
    }

    /**
     * 404 maps to notfound and 500 to server. An SSL error cancels the handler and loads the
     * offline page with type ssl and path /admin/secure.
     */
    @Test
    public void httpAndSslErrorsPickTheOfflinePageType() {
        launch(new Intent(Intent.ACTION_MAIN));
        failHttp("https://localhost/admin/gone", 404);
        assertEquals("notfound", Uri.parse(loaded()).getQueryParameter("type"));
        failHttp("https://localhost/admin/broken", 500);
        assertEquals("server", Uri.parse(loaded()).getQueryParameter("type"));

        webView.loadUrl("https://localhost/admin/secure");
        SslErrorHandler handler = new SslErrorHandler();
        client.onReceivedSslError(webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://localhost/admin/secure"));
        assertTrue(shadowOf(handler).wasCancelCalled());
        Uri offline = Uri.parse(loaded());
        assertEquals("ssl", offline.getQueryParameter("type"));
        assertEquals("/admin/secure", offline.getQueryParameter("path"));
    }

    @Test
    public void retryReloadsFailedUrlWithCacheBusterBypassingCacheForThatLoad() {
        launch(new Intent(Intent.ACTION_MAIN));
        WebSettings settings = webView.getSettings();
        int previousMode = settings.getCacheMode();
        String failed = "https://localhost/admin/chats?id=7&q=a%26b";
        failLoad(failed, true);
        client.onPageFinished(webView, loaded());

        // Ordinary navigation on the app's own host is left to the WebView (false).
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://localhost/admin/x", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("app://retry", true)));
        assertTrue(overlayShown());
        idle();
        assertTrue(loaded(), loaded().matches("https://localhost/admin/chats\\?id=7&q=a%26b&_r=\\d+"));
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(previousMode, settings.getCacheMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4800));
        assertFalse(overlayShown());
    }

    /**
     * On the login path, back finishes the activity. On the offline page, the first back only
     * shows a toast, and a second press 1500 ms later moves the task back without a second toast.
     * Elsewhere, back calls goBack once.
     */
    @Test
    public void backRemovesTaskOnLoginPageAsksTwiceOnOfflinePageAndElseGoesBackInHistory() {
        launch(new Intent(Intent.ACTION_MAIN));
        webView.loadUrl("https://localhost/admin/auth/login");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        launch(new Intent(Intent.ACTION_MAIN));
        failLoad("https://localhost/admin", true);
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(1, ShadowToast.shownToastCount());

        launch(new Intent(Intent.ACTION_MAIN));
        client.onPageFinished(webView, SERVER_URL);
        // Two history entries make canGoBack true, so goBack lands on SERVER_URL.
        shadowOf(webView).pushEntryToHistory(SERVER_URL);
        shadowOf(webView).pushEntryToHistory("https://localhost/admin/chats/3");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(SERVER_URL, webView.getUrl());
        assertFalse(activity.isFinishing());
    }

    /**
     * READ_MEDIA_IMAGES is requested on launch only while it is not granted; after
     * grantPermissions, a new launch requests nothing.
     */
    @Test
    public void startAsksForMediaPermissionOnlyWhenNotGranted() {
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        launch(new Intent(Intent.ACTION_MAIN));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
