package com.brarinor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_BASE_URL = "baseUrl";
    /**
     * Request code passed to requestPermissions by maybeAsk for the media read permission.
     */
    private static final int REQ_MEDIA = 1001;
    /**
     * Created lazily by ensureOverlay and attached once to the content view; after that it is only
     * switched between VISIBLE and GONE.
     */
    private FrameLayout loadingOverlay; 
    private SharedPreferences prefs;
    /**
     * URL to load next, set from the saved preference in onCreate or by handleIntent, and reset to
     * null once it has been handed to loadUrl.
     */
    private String pendingUrl = null;
    /**
     * Becomes true after the first finished page or error page; until then onPageFinished hides
     * the startup overlay.
     */
    private boolean initialLoadFinished = false;
    /**
     * Set only when onPageStarted swaps in pendingUrl, so that swap happens at most once per
     * activity instance.
     */
    private boolean firstNavigationDone = false;
    /**
     * True while the overlay covers a deep-link load; the progress callback, onPageFinished or a
     * 5-second timer hides the overlay and clears it.
     */
    private boolean deepLinkOverlayActive = false;
    /**
     * Set by onNewIntent when no WebView is available yet, so onResume performs the pending
     * navigation later.
     */
    private boolean navigateWhenBridgeReady = false;
    /**
     * Time of the last back press that showed the exit toast; a second press within
     * BACK_THRESHOLD_MS of it sends the task to the background.
     */
    private long lastBackPress = 0;
    private static final int BACK_THRESHOLD_MS = 2000;
    /**
     * True while an error or bundled asset page is shown; onBackPressed then asks for a double
     * press instead of walking WebView history.
     */
    private boolean showingError = false;
    /**
     * Last non-asset URL that finished loading, used by getRetryUrl when no http base URL is
     * saved.
     */
    private String lastGoodUrl = null;
    /**
     * Failing URL from the most recent error callback; a retry reloads it before any fallback.
     * Nothing resets it after a successful load.
     */
    private String lastFailedUrl = null;
    /**
     * HTTP status, WebView error code, or the fixed -1200 set for certificate errors; passed to
     * the offline page as code.
     */
    private int lastFailedCode = 0;
    private boolean isLoginUrl(String url) {
        return url != null && url.matches(".*/(login|admin/auth/login)(\\?.*)?$");
    }
    private boolean isLogoutUrl(String url) {
        return url != null && url.matches(".*/logout(\\?.*)?$");
    }
    private boolean isHomeUrl(String url) {
        return url != null && url.matches(".*/admin(/|\\?.*)?$");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps content inside the system bars; the translucent status flag is cleared and bar
        // backgrounds are drawn so the status bar gets a solid color.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String savedBase = prefs.getString(KEY_BASE_URL, null);
        // An empty saved string counts as absent, leaving the bridge's own start URL in place.
        if (savedBase != null && !savedBase.isEmpty()) pendingUrl = savedBase;
        ensureOverlay();
        // Shown at once so the first load stays covered until onPageFinished or an error callback
        // hides it.
        loadingOverlay.setVisibility(View.VISIBLE);
        // getSafeWebView can return null; then no custom clients are installed and only
        // handleIntent runs.
        WebView wv = getSafeWebView();
        if (wv != null) {
            // Extends the bridge's client so Capacitor's handling still runs through the super
            // calls.
            wv.setWebViewClient(new BridgeWebViewClient(getBridge()) {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Replace the very first navigation with the pending (saved or deep-link) URL
                    if (!firstNavigationDone && pendingUrl != null && !pendingUrl.isEmpty()) {
                        firstNavigationDone = true;
                        // A failure to stop is ignored so the pending URL still loads; the
                        // replaced start is not reported to super.
                        try { view.stopLoading(); } catch (Exception ignore) {}
                        view.loadUrl(pendingUrl);
                        pendingUrl = null;
                        return;
                    }
                    super.onPageStarted(view, url, favicon);
                }
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Failed subresources such as images leave the page alone; only the main
                    // document is replaced by the offline page.
                    if (!request.isForMainFrame()) return;
                    showingError = true;
                    lastFailedUrl = request.getUrl() != null ? request.getUrl().toString() : null;
                    lastFailedCode = error.getErrorCode();
                    Uri u = request.getUrl();
                    String host = (u != null && u.getHost() != null) ? u.getHost() : "";
                    String path = (u != null && u.getPath() != null) ? u.getPath() : "";
                    view.loadUrl("file:///android_asset/offline.html?type=offline"
                            + "&code=" + Uri.encode(String.valueOf(lastFailedCode))
                            + "&host=" + Uri.encode(host)
                            + "&path=" + Uri.encode(path)
                            + "&failed=" + Uri.encode(lastFailedUrl != null ? lastFailedUrl : ""));
                    // The error page also counts as the initial load, so later finishes do not
                    // treat the next page as the first.
                    runOnUiThread(() -> { hideOverlay(); initialLoadFinished = true; });
                }
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    showingError = true;
                    lastFailedUrl = failingUrl;
                    lastFailedCode = errorCode;
                    Uri u = failingUrl != null ? Uri.parse(failingUrl) : null;
                    String host = (u != null && u.getHost() != null) ? u.getHost() : "";
                    String path = (u != null && u.getPath() != null) ? u.getPath() : "";
                    view.loadUrl("file:///android_asset/offline.html?type=offline"
                            + "&code=" + Uri.encode(String.valueOf(errorCode))
                            + "&host=" + Uri.encode(host)
                            + "&path=" + Uri.encode(path)
                            + "&failed=" + Uri.encode(failingUrl == null ? "" : failingUrl));
                    runOnUiThread(() -> { hideOverlay(); initialLoadFinished = true; });
                }
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    if (!request.isForMainFrame()) return;
                    showingError = true;
                    lastFailedUrl = request.getUrl() != null ? request.getUrl().toString() : null;
                    lastFailedCode = errorResponse.getStatusCode();
                    String type;
                    // 404 and 410 select type "notfound"; every other status, including 405 and
                    // the 5xx codes, selects "server".
                    if (lastFailedCode == 404 || lastFailedCode == 410) type = "notfound";
                    else if (lastFailedCode == 405) type = "server";
                    else if (lastFailedCode == 500 || lastFailedCode == 502 || lastFailedCode == 503) type = "server";
                    else type = "server";
                    Uri u = request.getUrl();
                    String host = (u != null && u.getHost() != null) ? u.getHost() : "";
                    String path = (u != null && u.getPath() != null) ? u.getPath() : "";
                    view.loadUrl("file:///android_asset/offline.html?type=" + type
                            + "&code=" + Uri.encode(String.valueOf(lastFailedCode))
                            + "&host=" + Uri.encode(host)
                            + "&path=" + Uri.encode(path)
                            + "&failed=" + Uri.encode(lastFailedUrl != null ? lastFailedUrl : ""));
                    runOnUiThread(() -> { hideOverlay(); initialLoadFinished = true; });
                }
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Cancelling refuses the certificate and aborts the load. The URL recorded is
                    // whatever view.getUrl() reports at that moment.
                    handler.cancel();
                    showingError = true;
                    lastFailedUrl = (view != null) ? view.getUrl() : null;
                    lastFailedCode = -1200;
                    Uri u = lastFailedUrl != null ? Uri.parse(lastFailedUrl) : null;
                    String host = (u != null && u.getHost() != null) ? u.getHost() : "";
                    String path = (u != null && u.getPath() != null) ? u.getPath() : "";
                    view.loadUrl("file:///android_asset/offline.html?type=ssl"
                            + "&code=" + Uri.encode(String.valueOf(lastFailedCode))
                            + "&host=" + Uri.encode(host)
                            + "&path=" + Uri.encode(path)
                            + "&failed=" + Uri.encode(lastFailedUrl != null ? lastFailedUrl : ""));
                    runOnUiThread(() -> { hideOverlay(); initialLoadFinished = true; });
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Asset pages, including the offline page, keep showingError true and never
                    // become lastGoodUrl, so retries and back handling do not treat them as real
                    // pages.
                    if (url != null && url.startsWith("file:///android_asset/")) {
                        hideOverlay();
                        deepLinkOverlayActive = false;
                        showingError = true;
                        initialLoadFinished = true;
                    } else {
                        // Hides the startup overlay on the first real finish, and the deep-link
                        // overlay whenever one is active.
                        if (!initialLoadFinished) { hideOverlay(); initialLoadFinished = true; }
                        if (deepLinkOverlayActive) { hideOverlay(); deepLinkOverlayActive = false; }
                        // A finished real page clears the error state, so back again navigates
                        // WebView history.
                        if (url != null) showingError = false;
                        lastGoodUrl = url;
                    }
                    super.onPageFinished(view, url);
                }
                // Handles app://retry links from the offline page
                private boolean handleAppScheme(Uri uri, WebView view) {
                    // Only the "retry" host is acted on; any other app: host returns false.
                    if (!"app".equals(uri.getScheme())) return false;
                    String host = uri.getHost();
                    if ("retry".equals(host)) {
                        showOverlay();
                        // Prefers the exact URL that failed; otherwise getRetryUrl walks the saved
                        // base URL, lastGoodUrl and then the bridge server URL.
                        String target = lastFailedUrl != null && !lastFailedUrl.isEmpty() ? lastFailedUrl : getRetryUrl();
                        String finalTarget = addCacheBuster(target);
                        // Runs on the WebView's thread. Cache mode is LOAD_NO_CACHE for this load
                        // only and goes back to the previous mode 1200 ms later, so later
                        // navigations use normal caching.
                        view.post(() -> {
                            WebSettings s = view.getSettings();
                            int prevMode = s.getCacheMode();
                            s.setCacheMode(WebSettings.LOAD_NO_CACHE);
                            view.stopLoading();
                            view.loadUrl(finalTarget);
                            view.postDelayed(() -> s.setCacheMode(prevMode), 1200);
                        });
                        // onPageFinished hides the overlay only for the first load or a deep link,
                        // so after a successful retry this 6-second timer removes it unless an
                        // error callback does so first.
                        loadingOverlay.postDelayed(() -> {
                            if (loadingOverlay != null && loadingOverlay.getVisibility() == View.VISIBLE) hideOverlay();
                        }, 6000);
                        return true;
                    }
                    return false;
                }
                private String addCacheBuster(String url) {
                    if (url == null || url.isEmpty()) return url;
                    try {
                        Uri u = Uri.parse(url);
                        Uri.Builder b = u.buildUpon().clearQuery();
                        String existing = u.getEncodedQuery();
                        String buster = String.valueOf(System.currentTimeMillis());
                        String q = (existing == null || existing.isEmpty()) ? ("_r=" + buster) : (existing + "&_r=" + buster);
                        b.encodedQuery(q);
                        return b.build().toString();
                    } catch (Exception e) {
                        return url + (url.contains("?") ? "&" : "?") + "_r=" + System.currentTimeMillis();
                    }
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri u = request.getUrl();
                    // Only app: URLs are intercepted; returning false lets every other URL load
                    // inside the WebView.
                    if ("app".equals(u.getScheme())) return handleAppScheme(u, view);
                    return false;
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                    Uri u = Uri.parse(urlString);
                    if ("app".equals(u.getScheme())) return handleAppScheme(u, view);
                    return false;
                }
            });
            wv.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Progress of 95 or more counts as loaded enough to uncover a deep-linked page
                    // before onPageFinished fires.
                    if (deepLinkOverlayActive && newProgress >= 95) {
                        hideOverlay();
                        deepLinkOverlayActive = false;
                    }
                    super.onProgressChanged(view, newProgress);
                }
            });
        }
        // A valid url extra overwrites the saved base in pendingUrl, so the first-navigation swap
        // in onPageStarted opens the deep link instead.
        handleIntent(getIntent());
    }
    private void openStorePage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }
    /**
     * Tries, in order, the saved base URL, lastGoodUrl and the bridge server URL; the "http"
     * prefix check accepts both http and https. "about:blank" is returned only when there is no
     * bridge.
     */
    private String getRetryUrl() {
        String saved = prefs != null ? prefs.getString(KEY_BASE_URL, null) : null;
        if (saved != null && saved.startsWith("http")) return saved;
        if (lastGoodUrl != null && lastGoodUrl.startsWith("http")) return lastGoodUrl;
        try {
            if (getBridge() != null && getBridge().getServerUrl() != null) return getBridge().getServerUrl();
        } catch (Throwable ignore) {}
        return getBridge() != null ? getBridge().getServerUrl() : "about:blank";
    }
    @Override
    public void onResume() {
        super.onResume();
        // Completes a navigation that onNewIntent deferred because no WebView existed. If the
        // WebView is still missing, both flags stay set for the next resume.
        if (navigateWhenBridgeReady && pendingUrl != null) {
            WebView wv = getSafeWebView();
            if (wv != null) {
                deepLinkOverlayActive = true;
                showOverlay();
                // pendingUrl is read when the posted runnable runs, not when it is posted, and is
                // cleared even if loadUrl throws.
                wv.post(() -> {
                    try { wv.loadUrl(pendingUrl); } catch (Exception ignore) {}
                    pendingUrl = null;
                });
                navigateWhenBridgeReady = false;
                // Fallback so the deep-link overlay is removed after 5 seconds even if neither the
                // progress nor the finish callback fires.
                loadingOverlay.postDelayed(() -> {
                    if (deepLinkOverlayActive) { hideOverlay(); deepLinkOverlayActive = false; }
                }, 5000);
            }
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent() so it returns the newest intent rather than the one that created the
        // activity.
        setIntent(intent);
        handleIntent(intent);
        if (pendingUrl != null) {
            WebView wv = getSafeWebView();
            if (wv != null) {
                deepLinkOverlayActive = true;
                showOverlay();
                wv.post(() -> {
                    try { wv.loadUrl(pendingUrl); } catch (Exception ignore) {}
                    pendingUrl = null;
                });
                // Same 5-second fallback as onResume for a deep link loaded straight away.
                loadingOverlay.postDelayed(() -> {
                    if (deepLinkOverlayActive) { hideOverlay(); deepLinkOverlayActive = false; }
                }, 5000);
            } else {
                // No WebView yet: the overlay goes up now and onResume performs the load.
                navigateWhenBridgeReady = true;
                deepLinkOverlayActive = true;
                showOverlay();
            }
        }
    }
    /**
     * Sets pendingUrl only for a non-empty url extra that passes isAppUrl; anything else leaves
     * pendingUrl as it was.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String url = intent.getStringExtra("url");
        if (url == null || url.isEmpty()) return;
        if (!isAppUrl(url)) return;
        pendingUrl = url;
    }
    // Only pages served from the app's own server are opened from an intent
    private boolean isAppUrl(String url) {
        Uri u = Uri.parse(url);
        String scheme = u.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return false;
        String host = u.getHost();
        if (host == null || host.isEmpty()) return false;
        String saved = prefs != null ? prefs.getString(KEY_BASE_URL, null) : null;
        if (saved != null && host.equalsIgnoreCase(Uri.parse(saved).getHost())) return true;
        try {
            String server = getBridge() != null ? getBridge().getServerUrl() : null;
            if (server != null && host.equalsIgnoreCase(Uri.parse(server).getHost())) return true;
        } catch (Throwable ignore) {}
        return false;
    }
    private void ensureOverlay() {
        // Safe to call repeatedly. The overlay is appended as the last child of the content view,
        // so it draws above the WebView, and it starts GONE for callers to show.
        if (loadingOverlay != null) return;
        FrameLayout content = getWindow().getDecorView().findViewById(android.R.id.content);
        loadingOverlay = new FrameLayout(this);
        loadingOverlay.setBackgroundColor(0xFF0F172A);
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        FrameLayout.LayoutParams pbLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        loadingOverlay.addView(pb, pbLp);
        content.addView(loadingOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingOverlay.setVisibility(View.GONE);
    }
    private void showOverlay() {
        // Both helpers hop to the UI thread because they are also called from WebView callbacks
        // and delayed runnables; hide does nothing while no overlay exists.
        runOnUiThread(() -> { ensureOverlay(); loadingOverlay.setVisibility(View.VISIBLE); });
    }
    private void hideOverlay() {
        runOnUiThread(() -> { if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE); });
    }
    private WebView getSafeWebView() {
        // Any throwable from the bridge yields null, so every caller must handle a missing
        // WebView.
        try { return getBridge() != null ? getBridge().getWebView() : null; } catch (Throwable t) { return null; }
    }
    private void confirmExitOrToast() {
        long now = System.currentTimeMillis();
        // Presses at 0 ms and 1500 ms send the task to the background. Presses at 0 ms and 2500 ms
        // show the toast again and restart the window. The activity is kept rather than finished.
        if (now - lastBackPress < BACK_THRESHOLD_MS) { moveTaskToBack(true); return; }
        lastBackPress = now; Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
    }
    @Override public void onBackPressed() {
        WebView wv = getSafeWebView(); String current = wv != null ? wv.getUrl() : null;
        // Checks run in this order: a login page closes the activity and removes its task; then
        // error or blank screens; then WebView history; then exit confirmation.
        if (isLoginUrl(current)) { finishAndRemoveTask(); return; }
        boolean offline = showingError || current == null || "about:blank".equals(current) || current.startsWith("file:///android_asset/offline.html");
        if (offline) { confirmExitOrToast(); return; }
        if (wv != null && wv.canGoBack()) { wv.goBack(); return; }
        confirmExitOrToast();
    }
    @Override
    public void onStart() {
        super.onStart();
        // Android 13 and later use the images permission; older versions use
        // READ_EXTERNAL_STORAGE. It is asked on every start while not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            maybeAsk(new String[]{android.Manifest.permission.READ_MEDIA_IMAGES});
        } else {
            maybeAsk(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE});
        }
    }
    private void maybeAsk(String[] perms) {
        // Requests the whole array once as soon as any permission is missing; the break prevents
        // repeated requests.
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, perms, REQ_MEDIA);
                break;
            }
        }
    }
}
