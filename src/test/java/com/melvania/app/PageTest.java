/*
 * Drives MainActivity through its WebViewClient, WebChromeClient, download listener and bridge
 * object as the engine and the page would call them. It reads each outcome from Robolectric's
 * record of started activities, toasts, dialogs and loaded URLs. Each test begins with a fresh
 * launch, so the served paths and the request log start empty. Helpers build the requests,
 * responses and chooser parameters that the callbacks take. assertOpened consumes one started
 * activity per call, so a later assertNull only sees activities started after it.
 */
package com.melvania.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.webkit.WebViewCompat;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The page jobs, driven as the WebView engine and the page would drive the running app. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Also used by PrintTest; its 23 characters pass the bridge's token checks, unlike the
     * 19-character prefix and the 61-character token in the bridge test.
     */
    static final String TOKEN = "bill_0123456789-ABCDEFG";
    ActivityController<MainActivity> controller;
    MainActivity app;
    WebViewClient engine;

    /**
     * Runs before every test; engine is the client that the app installed on its WebView.
     */
    @Before
    public void start() throws Exception {
        controller = TestSupport.launch();
        app = controller.get();
        engine = shadowOf(app.web).getWebViewClient();
    }

    @Test
    public void linksStayInsideOnlyWhenTrustedAndNotPdf() {
        // A trusted main-frame page stays in the WebView: the client returns false and nothing is
        // started.
        assertFalse(engine.shouldOverrideUrlLoading(app.web, request("https://harborcopy.example/orders", true)));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A PDF URL on the trusted host still leaves the app and opens in a browsable viewer.
        assertTrue(engine.shouldOverrideUrlLoading(app.web, request("https://harborcopy.example/bill/pdf", true)));
        assertOpened("https://harborcopy.example/bill/pdf");
        // Non-web schemes such as tel are handed to the system.
        assertTrue(engine.shouldOverrideUrlLoading(app.web, request("tel:5550100", true)));
        assertOpened("tel:5550100");
        // An untrusted subframe navigation is swallowed: true is returned but no activity starts.
        assertTrue(engine.shouldOverrideUrlLoading(app.web, request("https://ads.example/frame", false)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void trustRequiresHttpsOnTheSiteHostAndDefaultPortWithoutUserInfo() {
        // An explicit :443 equals the default port, so this URL is still trusted.
        assertTrue(MainActivity.trusted("https://harborcopy.example:443/a"));
        // Each fails one rule: plain http, a host that only begins with the site's name, a
        // non-default port, user info, and null.
        for (String url : new String[] {"http://harborcopy.example/", "https://harborcopy.example.evil.example/", "https://harborcopy.example:8443/",
                "https://user@harborcopy.example/", null}) assertFalse(url, MainActivity.trusted(url));
        // intent: URLs are refused with a toast instead of being handed to the system.
        assertTrue(engine.shouldOverrideUrlLoading(app.web, request("intent://scan/#Intent;end", true)));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("This link cannot be opened here.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupsOnAGestureAndDownloadsAreRoutedLikeLinks() {
        WebChromeClient chrome = shadowOf(app.web).getWebChromeClient();
        // Without a user gesture (third argument false) no popup is created.
        assertFalse(chrome.onCreateWindow(app.web, false, false, Message.obtain()));
        WebView.WebViewTransport transport = app.web.new WebViewTransport();
        // With a gesture, the app puts a new WebView into the transport that the message carries.
        assertTrue(chrome.onCreateWindow(app.web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        // The popup's first trusted navigation is moved into the main WebView, and the popup is
        // destroyed.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://harborcopy.example/help", true));
        assertEquals("https://harborcopy.example/help", shadowOf(app.web).getLastLoadedUrl());
        assertTrue(shadowOf(popup).wasDestroyCalled());
        // Downloads pass the same trust check as links: the site's file opens outside the app, and
        // a file from another host is refused with a toast.
        shadowOf(app.web).getDownloadListener().onDownloadStart("https://harborcopy.example/files/a.csv", "", "", "text/csv", 10);
        assertOpened("https://harborcopy.example/files/a.csv");
        shadowOf(app.web).getDownloadListener().onDownloadStart("https://cdn.example/a.csv", "", "", "text/csv", 10);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("This download must be opened from the website.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainFrameFailureShowsOfflineAndTryAgainReloads() {
        // A main-frame error with no error details still shows the offline panel and removes the
        // splash at once.
        engine.onReceivedError(app.web, request("https://harborcopy.example/orders", true), null);
        assertEquals(View.VISIBLE, app.offline.getVisibility());
        assertNull(app.splash.getParent());
        // Try again reloads whatever URL the WebView holds, so the test loads that URL first.
        app.web.loadUrl("https://harborcopy.example/orders");
        ((Button) app.offline.getChildAt(1)).performClick();
        // After Try again (the panel's second child), the panel is hidden and the current trusted
        // URL is loaded again.
        assertEquals(View.GONE, app.offline.getVisibility());
        assertEquals("https://harborcopy.example/orders", shadowOf(app.web).getLastLoadedUrl());
    }

    @Test
    public void onlyMainFrameErrorsSslErrorsAnd5xxGoOfflineAndRetryFallsBackHome() {
        // A subframe error and a 404 on the main frame both leave the panel hidden.
        engine.onReceivedError(app.web, request("https://harborcopy.example/ad", false), null);
        engine.onReceivedHttpError(app.web, request("https://harborcopy.example/x", true), response(404));
        assertEquals(View.GONE, app.offline.getVisibility());
        // A 5xx on the main frame counts as a failure.
        engine.onReceivedHttpError(app.web, request("https://harborcopy.example/x", true), response(502));
        assertEquals(View.VISIBLE, app.offline.getVisibility());
        // Any new page start hides the panel again.
        engine.onPageStarted(app.web, "https://harborcopy.example/", null);
        assertEquals(View.GONE, app.offline.getVisibility());
        boolean[] cancelled = {false};
        // A certificate error is cancelled, never allowed to proceed, and it also shows the panel.
        engine.onReceivedSslError(app.web, new SslErrorHandler() {
            @Override public void cancel() {cancelled[0] = true;}
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://harborcopy.example/"));
        assertTrue(cancelled[0]);
        assertEquals(View.VISIBLE, app.offline.getVisibility());
        // With an untrusted URL current, Try again loads the site's home instead, written without
        // a trailing slash or the app query.
        app.web.loadUrl("https://elsewhere.example/");
        ((Button) app.offline.getChildAt(1)).performClick();
        assertEquals("https://harborcopy.example", shadowOf(app.web).getLastLoadedUrl());
    }

    @Test
    public void normalBillMessageOpensTheBillPdf() {
        // A "normal" action with a valid token opens the bill's PDF endpoint in a browsable
        // viewer.
        TestSupport.bridge(app).postMessage("{\"action\":\"normal\",\"token\":\"" + TOKEN + "\"}");
        assertOpened("https://harborcopy.example/api/public/bill/" + TOKEN + "/pdf");
    }

    @Test
    public void bridgeIgnoresBadTokensOtherOriginsSubframesAndBadJson() {
        WebViewCompat.MessageChannel page = TestSupport.bridge(app);
        // Each of these six messages must be dropped: a 19-character token, a 61-character one, a
        // token with /x appended, a message from another origin, one from a site frame that is not
        // the main frame, and truncated JSON.
        page.postMessage("{\"action\":\"normal\",\"token\":\"" + TOKEN.substring(0, 19) + "\"}");
        page.postMessage("{\"action\":\"normal\",\"token\":\"" + "a".repeat(61) + "\"}");
        page.postMessage("{\"action\":\"normal\",\"token\":\"" + TOKEN + "/x\"}");
        page.postMessage("{\"action\":\"normal\",\"token\":\"" + TOKEN + "\"}", "https://evil.example/", true);
        page.postMessage("{\"action\":\"normal\",\"token\":\"" + TOKEN + "\"}", "https://harborcopy.example/frame", false);
        page.postMessage("{\"action\":\"normal\",");
        assertNull(shadowOf(app).getNextStartedActivity());
        // 60 characters is still accepted, so the upper limit lies between 60 and 61.
        page.postMessage("{\"action\":\"normal\",\"token\":\"" + "a".repeat(60) + "\"}");
        assertOpened("https://harborcopy.example/api/public/bill/" + "a".repeat(60) + "/pdf");
    }

    @Test
    public void fileChooserOpensThePickerAndHandsThePickedFilesBack() {
        // The engine parses the picker's answer: one picked document, or nothing.
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.Statics.class}, (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
        // With this provider installed, each WebViewFactory provider call returns the statics
        // proxy, so FileChooserParams.parseResult gives the intent's data for RESULT_OK and null
        // otherwise.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
        // Collects every value the page's callback receives; its size shows one answer per
        // chooser.
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        // Multiple mode must open an ACTION_OPEN_DOCUMENT picker that allows several picks.
        assertTrue(shadowOf(app.web).getWebChromeClient().onShowFileChooser(app.web, page, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri picked = Uri.parse("content://docs/invoice.pdf");
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answers.get(0));
        // Single mode must set EXTRA_ALLOW_MULTIPLE to false; the default of true in the lookup
        // makes a missing extra fail.
        shadowOf(app.web).getWebChromeClient().onShowFileChooser(app.web, page, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        picker = shadowOf(app).getNextStartedActivityForResult().intent;
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // Cancelling must still answer the callback, with null.
        shadowOf(app).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void backGoesBackInHistoryElseAsksBeforeClosing() {
        // With history present, back calls goBack on the WebView once.
        shadowOf(app.web).setCanGoBack(true);
        app.onBackPressed();
        assertEquals(1, shadowOf(app.web).getGoBackInvocations());
        shadowOf(app.web).setCanGoBack(false);
        // Without history, back asks first, and the positive button finishes the activity.
        app.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Close Harbor Copy Studio? Save your work first.", shadowOf(ask).getMessage());
        TestSupport.click(ask);
        assertTrue(app.isFinishing());
    }

    @Test
    public void recreationRestoresThePageInsteadOfLoadingHome() {
        // After recreation, the new WebView must show this history entry and not the home URL.
        shadowOf(app.web).pushEntryToHistory("https://harborcopy.example/orders/7");
        MainActivity again = controller.recreate().get();
        assertEquals("https://harborcopy.example/orders/7", again.web.getUrl());
    }

    void assertOpened(String url) {
        // Takes the next started activity off the queue, so each call consumes one launch; if none
        // was started, this fails with a NullPointerException.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(url, opened.getDataString());
    }

    static WebResourceResponse response(int status) {
        // Only the status code varies; headers are empty and there is no body.
        return new WebResourceResponse("text/html", "utf-8", status, "status", Map.of(), null);
    }

    static WebChromeClient.FileChooserParams chooser(int mode) {
        // Only the mode varies; createIntent returns null, so the picker intent checked in the
        // file test is built by the app itself.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() {return mode;}
            @Override public String[] getAcceptTypes() {return new String[0];}
            @Override public boolean isCaptureEnabled() {return false;}
            @Override public CharSequence getTitle() {return null;}
            @Override public String getFilenameHint() {return null;}
            @Override public Intent createIntent() {return null;}
        };
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Every request is a GET with a gesture and no redirect; only the URL and the main-frame
        // flag vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() {return Uri.parse(url);}
            @Override public boolean isForMainFrame() {return mainFrame;}
            @Override public boolean isRedirect() {return false;}
            @Override public boolean hasGesture() {return true;}
            @Override public String getMethod() {return "GET";}
            @Override public Map<String, String> getRequestHeaders() {return Map.of();}
        };
    }
}
