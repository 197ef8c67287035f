/*
 * Web view that reports taps and long presses to a listener; for a long press it also resolves the
 * link URL and image URL under the finger. onCreateContextMenu classifies the hit-test result and
 * either reports at once or asks the page for the focused link's href. That href arrives as a
 * Message on a main-thread handler, which then reports it. url and imageUrl are shared by both
 * paths, so the handler pairs the href with the imageUrl set by the latest context-menu pass.
 */
package fr.telvovio.bbbrowser.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class BBCustomWebView extends WebView implements View.OnTouchListener {

    public interface OnCustomWebViewListener {
        void longTouchedWebView(final BBCustomWebView bbCustomWebView, final String linkUrl, final String imageUrl);
        void touchedWebView(final BBCustomWebView bbCustomWebView);
    }

    private OnCustomWebViewListener onCustomWebViewListener;

    public void setOnCustomWebViewListener(OnCustomWebViewListener onCustomWebViewListener) {
        this.onCustomWebViewListener = onCustomWebViewListener;
    }

    // Datas

    private String url;
    private String imageUrl;

    // Handler

    private Handler webViewHandler;

    public BBCustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct();
    }

    public BBCustomWebView(Context context) {
        super(context);
        construct();
    }

    private void construct() {
        // Bound to the main looper, so the listener is called on the UI thread. The href comes in
        // the message bundle under "url", with an empty string when it is absent.
        this.webViewHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message){
                url = message.getData().getString("url", "");
                if (onCustomWebViewListener != null) {
                    onCustomWebViewListener.longTouchedWebView(BBCustomWebView.this, url, imageUrl);
                }
            }
        };
        setOnTouchListener(this);
    }

    /**
     * Called on long press when the context menu is built. Both URLs are reset first, so no value
     * from an earlier press leaks into this one.
     */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {

        super.onCreateContextMenu(menu);

        this.url = "";
        this.imageUrl = "";

        boolean needFocusNode = true;

        HitTestResult result = getHitTestResult();

        // Only extras starting with "http" are classified. A null or other extra skips the switch
        // and leaves needFocusNode true, so the href is requested asynchronously.
        if (result.getExtra() != null && result.getExtra().startsWith("http")) {

            // Plain links and plain images are fully known here and reported at once; any other
            // type is reported with empty URLs.
            switch (result.getType()) {
                case HitTestResult.SRC_ANCHOR_TYPE:
                    this.url = result.getExtra();
                    needFocusNode = false;
                    break;
                case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                    // The link URL is fetched asynchronously through the handler
                    this.imageUrl = result.getExtra();
                    break;
                case HitTestResult.IMAGE_TYPE:
                    this.imageUrl = result.getExtra();
                    needFocusNode = false;
                    break;
                default:
                    needFocusNode = false;
                    break;
            }
        }

        if (needFocusNode) {
            requestFocusNodeHref(this.webViewHandler.obtainMessage());
        } else {
            if (this.onCustomWebViewListener != null) {
                this.onCustomWebViewListener.longTouchedWebView(this, this.url, this.imageUrl);
            }
        }
    }

    // View.OnTouchListener

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN is reported, so there is one call per gesture. Returning false keeps
        // scrolling and clicks in the web view working.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.onCustomWebViewListener != null) {
                this.onCustomWebViewListener.touchedWebView(this);
            }
        }
        return false;
    }
}
