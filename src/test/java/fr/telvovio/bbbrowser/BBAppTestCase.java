package fr.telvovio.bbbrowser;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import fr.telvovio.bbbrowser.activities.BBMainActivity;
import fr.telvovio.bbbrowser.views.BBCustomWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts BBMainActivity as the launcher does and drives it through its own views, the way a
 * person would: taps, typed text with the editor action, keys.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BBAppTestCase {

    protected ActivityController<BBMainActivity> controller;
    protected BBMainActivity activity;

    private HttpServer server;

    @Before
    public void startApp() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body at path from a local HTTP server on 127.0.0.1; returns its URL. */
    protected String serve(String path, String contentType, byte[] body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected void start(Intent intent) {
        controller = Robolectric.buildActivity(BBMainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /** Runs what the app posted on the main looper, delayed tasks included. */
    protected void idle() {
        for (int frame = 0; frame < 2; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Robolectric draws no frames: step the drawers' slide as a frame's draw would.
            DrawerLayout drawer = activity.findViewById(R.id.mainDrawerLayout);
            drawer.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the work of an AsyncTask or another thread to reach the main looper. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected void click(int id) {
        View view = view(id);
        view.performClick();
        idle();
    }

    /** A switch row reacts to a tap on its row, not on the outer view. */
    protected void tapSwitch(int id) {
        view(id).findViewById(R.id.switchLayout).performClick();
        idle();
    }

    protected void typeUrl(String text) {
        EditText urlField = view(R.id.toolbarUrlEditText);
        urlField.requestFocus();
        urlField.setText(text);
        urlField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    protected void pressKey(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** A fling from one height to another, as the activity receives it. */
    protected void swipe(float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 100, toY, 0));
        idle();
    }

    protected Fragment topFragment() {
        return activity.historyFragment.get(activity.historyFragment.size() - 1);
    }

    /** The web view of the tab on screen (drawn over the dashboard), or null on the new tab page. */
    protected BBCustomWebView webView() {
        ViewGroup content = view(R.id.mainContentLayout);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof BBCustomWebView && content.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (BBCustomWebView) content.getChildAt(i);
            }
        }
        return null;
    }

    protected ShadowWebView page() {
        return shadowOf(webView());
    }

    protected String addressField() {
        return ((EditText) view(R.id.toolbarUrlEditText)).getText().toString();
    }

    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected void clickInDialog(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }
}
