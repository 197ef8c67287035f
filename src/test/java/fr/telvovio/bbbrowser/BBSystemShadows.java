package fr.telvovio.bbbrowser;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Shadows that stand for system services Robolectric leaves silent, so that a test can see what
 * the app handed them.
 */
public class BBSystemShadows {

    /** The print service: keeps the last job instead of printing it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static String lastJobName;
        static PrintAttributes lastAttributes;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            lastJobName = printJobName;
            lastAttributes = attributes;
            return null;
        }
    }

    /** The web view, also keeping what Robolectric's own shadow drops: stop and zoom. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        int stopLoadingInvocations;
        float lastZoomFactor;

        @Implementation
        protected void stopLoading() {
            stopLoadingInvocations++;
        }

        @Implementation
        protected void zoomBy(float zoomFactor) {
            lastZoomFactor = zoomFactor;
        }
    }

    /** The web view's answer to a login request: keeps the credentials it was given. */
    @Implements(HttpAuthHandler.class)
    public static class RecordingHttpAuthHandler {
        String userName;
        String password;

        @Implementation
        protected void proceed(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }
    }
}
