package com.brarinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start: launches it in its host, Robolectric, as the launcher does, through the
 * manifest's launcher intent. Run it with {@code mvn -q test -Dtest=LaunchApp}; the plain test run
 * skips it. The host plays the device's part: an installed WebView package, and the engine's
 * page-started and page-finished callbacks for the URL the app asked it to load.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        BridgeActivity activity = (BridgeActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        WebView webView = activity.getBridge().getWebView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View overlay = content.getChildAt(content.getChildCount() - 1);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("Loading " + url + ", overlay " + (overlay.isShown() ? "showing" : "hidden"));
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        System.out.println("Loaded " + url + ", overlay " + (overlay.isShown() ? "showing" : "hidden"));
    }
}
