/*
 * Each test first loads a page through the address bar so the tab has a web view. Through page()
 * it then reaches the app's WebViewClient, WebChromeClient, download listener and JavaScript
 * bridge. Requests that need an answer use Robolectric handler shadows that record proceed, cancel
 * or credentials, and dialogs are answered by clicking their buttons. Cases that fetch content use
 * serve() for a local URL. Where the app's reply comes later, waitFor() holds until a toast
 * appears. The checks cover the clipboard, bookmarks, site exceptions, saved files, the download
 * queue, intents started for other apps and the zoom factor recorded by a shadow.
 */
package fr.telvovio.bbbrowser;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.internal.view.menu.ContextMenuBuilder;

import fr.telvovio.bbbrowser.browser.JavaScriptInterface;
import fr.telvovio.bbbrowser.helpers.BBBookmarkHelper;
import fr.telvovio.bbbrowser.helpers.BBSiteExceptionHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a page does to the app, stood for by calls to the clients and listeners that the app set
 * on the tab's web view.
 */
public class BBPageEventsTest extends BBAppTestCase {

    private void grantStorage() {
        // Grants external storage read and write, so saving images, downloads and the file chooser
        // run with the permission held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void longPress(int type, String url) {
        // Sets the hit test result for the given type and URL, then builds a context menu on the
        // web view so the app's long-press dialog opens.
        page().setHitTestResult(ShadowWebView.createHitTestResult(type, url));
        webView().createContextMenu(new ContextMenuBuilder(activity));
        idle();
    }

    @Test
    public void longPressCopiesBookmarksAndSavesImages() throws Exception {
        typeUrl("example.com");
        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/link");
        // For a link the save-image button is hidden. Copy places the link URL as the first item
        // of the primary clip.
        assertFalse(dialog().findViewById(R.id.longClickSaveImageButton).isShown());
        clickInDialog(R.id.longClickCopyLinkButton);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/link", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/link");
        // Bookmarking the link stores it first in the bookmark list.
        clickInDialog(R.id.longClickBookmarkLinkButton);
        assertEquals("https://example.org/link", BBBookmarkHelper.getBookmarks(activity).get(0).getUrl());

        // A 4 by 4 PNG is encoded and served locally so there is a real image to save. The saved
        // file keeps the last path segment, pic.png, in the public Pictures folder.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String imageUrl = serve("/pic.png", "image/png", png.toByteArray());
        grantStorage();
        longPress(WebView.HitTestResult.IMAGE_TYPE, imageUrl);
        clickInDialog(R.id.longClickSaveImageButton);
        // Saving needs the served image to be fetched, so the test waits on the toast before
        // checking the file.
        waitFor(() -> "Image saved".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pic.png").exists());
    }

    @Test
    public void downloadsGoToTheDownloadManagerAndBlobsThroughTheInterface() throws Exception {
        typeUrl("example.com");
        grantStorage();
        // The file name comes from the Content-Disposition header rather than the URL: the request
        // is for get?id=7, yet the toast names report.pdf. One request is queued with
        // DownloadManager.
        page().getDownloadListener().onDownloadStart("https://files.example.org/get?id=7", "agent",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        waitFor(() -> "Downloading report.pdf".equals(ShadowToast.getTextOfLatestToast()));
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // DownloadManager takes only http and https, so for a blob the app loads a javascript: URL
        // that quotes the blob URL.
        page().getDownloadListener().onDownloadStart("blob:https://example.com/1234", "agent", "", "image/png", 3);
        assertTrue(page().getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(page().getLastLoadedUrl().contains("'blob:https://example.com/1234'"));

        // The script's reply is played by calling the bridge registered as Android with a data URL
        // holding the MIME type and the base64 of bytes 1, 2, 3.
        byte[] data = {1, 2, 3};
        JavaScriptInterface pageBridge = (JavaScriptInterface) page().getJavascriptInterface("Android");
        pageBridge.getBase64FromBlobData("data:image/png;base64," + Base64.getEncoder().encodeToString(data));
        idle();
        // The bytes are written to a .png file in Downloads, and the toast ends with that file's
        // name.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        assertArrayEquals(data, Files.readAllBytes(saved[0].toPath()));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(saved[0].getName()));
    }

    @Test
    public void certificateErrorsProceedRememberOrCancelAndSiteExceptionsAreListed() {
        typeUrl("https://bad.example/page");
        SslErrorHandler remembered = Shadow.newInstanceOf(SslErrorHandler.class);
        page().getWebViewClient().onReceivedSslError(webView(), remembered, sslError("https://bad.example/page"));
        idle();
        // Ticking remember and then proceeding calls proceed on the handler and stores the site.
        // Another path on bad.example then counts as an exception.
        clickInDialog(R.id.sslErrorRememberLayout);
        clickInDialog(R.id.sslErrorProceedButton);
        assertTrue(shadowOf(remembered).wasProceedCalled());
        assertTrue(BBSiteExceptionHelper.isSiteInExceptions(activity, "https://bad.example/other"));

        SslErrorHandler again = Shadow.newInstanceOf(SslErrorHandler.class);
        // A later error on the same host, even for a sub-resource, proceeds at once without a
        // dialog or any idle.
        page().getWebViewClient().onReceivedSslError(webView(), again, sslError("https://bad.example/style.css"));
        assertTrue(shadowOf(again).wasProceedCalled());

        SslErrorHandler cancelled = Shadow.newInstanceOf(SslErrorHandler.class);
        // A different host gets the dialog; its handler gets no call until cancel is clicked.
        page().getWebViewClient().onReceivedSslError(webView(), cancelled, sslError("https://other.example/lib.js"));
        idle();
        assertFalse(shadowOf(cancelled).wasProceedCalled());
        clickInDialog(R.id.sslErrorCancelButton);
        assertTrue(shadowOf(cancelled).wasCancelCalled());

        click(R.id.toolbarMoreImageButton);
        click(R.id.menuSettingsMenuItem);
        click(R.id.settingsPrivacySecurityItem);
        click(R.id.settingsPrivacySecuritySiteExceptionsButton);
        // The site-exceptions screen lists the one remembered site. Deleting its row removes the
        // exception and shows the empty-list text.
        ListView list = view(R.id.settingsSiteExceptionsListView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.siteExceptionDeleteButton).performClick();
        idle();
        assertFalse(BBSiteExceptionHelper.isSiteInExceptions(activity, "https://bad.example/"));
        assertTrue(view(R.id.settingsSiteExceptionsNoExceptionsTextView).isShown());
    }

    @Test
    @Config(shadows = BBSystemShadows.RecordingHttpAuthHandler.class)
    public void loginPromptFileChooserAndLocationRequest() {
        typeUrl("example.com");
        HttpAuthHandler login = Shadow.newInstanceOf(HttpAuthHandler.class);
        // The user name and password typed in the login dialog reach the handler, as recorded by
        // the shadow.
        page().getWebViewClient().onReceivedHttpAuthRequest(webView(), login, "example.com", "members");
        idle();
        ((EditText) dialog().findViewById(R.id.authenticationUserNameEditText)).setText("ann");
        ((EditText) dialog().findViewById(R.id.authenticationPasswordEditText)).setText("secret");
        clickInDialog(R.id.authenticationOKButton);
        BBSystemShadows.RecordingHttpAuthHandler answer = Shadow.extract(login);
        assertEquals("ann", answer.userName);
        assertEquals("secret", answer.password);

        grantStorage();
        // Robolectric's web view cannot parse a picked file, so the chooser is left unanswered.
        Uri[][] chosen = {{Uri.EMPTY}};
        page().getWebChromeClient().onShowFileChooser(webView(), uris -> chosen[0] = uris, null);
        // The chooser is started for a result with ACTION_GET_CONTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);

        // With location permission granted, the page is not allowed until the dialog's right
        // button passes allow true to the callback.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean[] allowed = new boolean[1];
        page().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
        clickInDialog(R.id.dialogDefaultRightButton);
        assertTrue(allowed[0]);
    }

    private SslError sslError(String url) {
        // Builds an SSL_UNTRUSTED error for the given URL; the tests vary only that URL to set the
        // host the app sees.
        return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("bad", "bad", "", ""), url);
    }

    private WebResourceRequest request(String url) {
        // A GET sub-resource request with no main-frame flag, redirect, gesture or headers, as
        // shouldInterceptRequest receives for scripts.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void adBlockingAnswersAdRequestsWithAnEmptyResponseOnceSwitchedOn() throws Exception {
        typeUrl("example.com");
        WebViewClient client = page().getWebViewClient();
        // A null reply means the request goes through. Before the settings switch is tapped, even
        // the ad host is let through.
        assertNull(client.shouldInterceptRequest(webView(), request("https://ad.doubleclick.net/banner.js")));

        click(R.id.toolbarMoreImageButton);
        click(R.id.menuSettingsMenuItem);
        click(R.id.settingsGeneralItem);
        tapSwitch(R.id.settingsGeneralAdBlockSwitch);

        // Once ad blocking is on, the ad host gets an empty response whose stream is at its end at
        // once (read gives -1), while other hosts still get null.
        WebResourceResponse blocked = client.shouldInterceptRequest(webView(), request("https://ad.doubleclick.net/banner.js"));
        assertEquals(-1, blocked.getData().read());
        assertNull(client.shouldInterceptRequest(webView(), request("https://example.com/app.js")));
    }

    @Test
    @Config(shadows = BBSystemShadows.RecordingWebView.class)
    public void fullScreenVideoPinchZoomAndLinksToOtherApps() {
        typeUrl("example.com");
        View video = new View(activity);
        // The custom view becomes the first child of the full-screen layout, which is shown;
        // onHideCustomView hides the layout again.
        page().getWebChromeClient().onShowCustomView(video, () -> { });
        RelativeLayout fullScreen = view(R.id.mainFullscreenVideoLayout);
        assertTrue(fullScreen.isShown());
        assertEquals(video, fullScreen.getChildAt(0));
        page().getWebChromeClient().onHideCustomView();
        assertFalse(fullScreen.isShown());

        // The finger spread goes from 100 to 200 on the middle step and from 200 to 300 on the
        // last. The asserted 1.5 is the last ratio, 300 / 200.
        pinch(100, 200, 0, 300);
        assertEquals(1.5f, ((BBSystemShadows.RecordingWebView) page()).lastZoomFactor, 0.01f);

        WebViewClient client = page().getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView(), "https://example.com/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView(), "tel:0102030405"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView(), "market://details?id=fr.example"));
        assertEquals("market://details?id=fr.example", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView(), "mailto:ann@example.com"));
        assertEquals("ann@example.com", shadowOf(activity).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(client.shouldOverrideUrlLoading(webView(), "intent://maps.google.com/?q=paris"));
        assertEquals("https://maps.google.com/?q=paris", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Two fingers moving apart: from x1, x2 to x3, x4, as a trackpad sends them. */
    private void pinch(float x1, float x2, float x3, float x4) {
        // The three events share one base time, 10 ms apart, and go through generic motion
        // dispatch, not touch dispatch.
        long time = SystemClock.uptimeMillis();
        // Pointer index 1 is shifted into the action's pointer bits, so the second finger goes
        // down while the first is already counted. The middle move is halfway between start and
        // end.
        activity.dispatchGenericMotionEvent(fingers(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x1, x2));
        activity.dispatchGenericMotionEvent(fingers(time + 10, MotionEvent.ACTION_MOVE, (x1 + x3) / 2, (x2 + x4) / 2));
        activity.dispatchGenericMotionEvent(fingers(time + 20, MotionEvent.ACTION_MOVE, x3, x4));
        idle();
    }

    /**
     * Two pointers with ids 0 and 1 at x = xa and xb, both at y 200, so only the horizontal gap
     * changes between events; meta, button, device, edge, source and flags are 0 and precision is
     * 1.
     */
    private MotionEvent fingers(long time, int action, float xa, float xb) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? xa : xb;
            coords[i].y = 200;
        }
        return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
