package fr.telvovio.bbbrowser;

import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import fr.telvovio.bbbrowser.helpers.BBHistoryHelper;
import fr.telvovio.bbbrowser.helpers.BBPredictionHelper;
import fr.telvovio.bbbrowser.models.BBPrediction;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BBBrowsingTest extends BBAppTestCase {

    @Test
    public void startShowsAddressBarAndDashboardThenOpensLinksFromOtherApps() {
        assertEquals("", addressField());
        assertTrue(view(R.id.mainDashboardView).isShown());
        assertNull(webView());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page")));
        idle();

        assertEquals("https://example.org/page", page().getLastLoadedUrl());
        assertEquals("https://example.org/page", addressField());
        assertTrue(webView().isShown());
    }

    @Test
    public void addressBarLoadsUrlsAndSearchesWords() {
        typeUrl("example.com/a");
        assertEquals("http://example.com/a", page().getLastLoadedUrl());
        assertEquals("example.com/a", BBHistoryHelper.getHistoryItems(activity).get(0).getUrl());
        assertEquals("example.com/a", BBPredictionHelper.getPredictions(activity, null).get(0).getUrl());

        typeUrl("red apples");
        assertEquals("http://www.google.com/search?q=red+apples", page().getLastLoadedUrl());
    }

    @Test
    public void suggestionsFilterVisitedPagesAndLoadThePickedOne() {
        typeUrl("example.com/news");
        typeUrl("other.org");

        typeUrl2("exam");
        ListView list = view(R.id.predictionsListView);
        assertTrue(view(R.id.mainPredictionsView).isShown());
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("http://example.com/news", page().getLastLoadedUrl());
        assertFalse(view(R.id.mainPredictionsView).isShown());

        typeUrl2("or");
        click(R.id.predictionsCancelButton);
        assertFalse(view(R.id.mainPredictionsView).isShown());
    }

    @Test
    public void tabsMenuOpensSwitchesClosesAndSwipesBetweenTabs() {
        DrawerLayout drawer = view(R.id.mainDrawerLayout);
        LinearLayout rows = view(R.id.menuTabsLayout);
        typeUrl("first.com");

        click(R.id.toolbarTabsImageButton);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        click(R.id.menuNewTabMenuItem);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(2, rows.getChildCount());
        assertEquals("2", ((TextView) view(R.id.toolbarTabsCountTextView)).getText().toString());
        assertNull(webView());

        click(R.id.toolbarTabsImageButton);
        click(R.id.menuPrivateTabMenuItem);
        assertEquals(3, rows.getChildCount());
        assertEquals(activity.getColor(R.color.blue_dark), ((ColorDrawable) view(R.id.toolbarLayout).getBackground()).getColor());

        click(R.id.toolbarTabsImageButton);
        rows.getChildAt(0).performClick();
        idle();
        assertEquals("http://first.com", addressField());

        click(R.id.toolbarTabsImageButton);
        swipe(300, 100);
        assertEquals(3, rows.getChildCount());
        assertNull(webView());
        swipe(100, 300);
        assertEquals("http://first.com", addressField());

        rows.getChildAt(0).findViewById(R.id.tabDeleteButton).performClick();
        idle();
        assertEquals(2, rows.getChildCount());
        assertNull(webView());
    }

    @Test
    public void linkOpenedInBackgroundTabShowsBadgeAndSwitchBar() {
        typeUrl("first.com");
        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://second.org/");
        dialog().findViewById(R.id.longClickOpenLinkNewTabButton).performClick();
        assertTrue(view(R.id.mainNewTabBarView).isShown());
        // The bar fades after 3 s; Robolectric runs the fade as soon as the looper idles.
        idle();

        assertEquals("http://first.com", addressField());
        assertEquals("2", ((TextView) view(R.id.toolbarTabsCountTextView)).getText().toString());
        assertTrue(view(R.id.toolbarTabsBadgeImageView).isShown());

        activity.findViewById(R.id.newTabBarSwitchButton).performClick();
        idle();
        assertEquals("https://second.org/", addressField());
        assertFalse(view(R.id.toolbarTabsBadgeImageView).isShown());
    }

    @Test
    public void backForwardReloadStopAndTheBackKeyOrder() {
        typeUrl("a.com");
        page().pushEntryToHistory("http://a.com");
        typeUrl("b.com");
        page().pushEntryToHistory("http://b.com");

        click(R.id.toolbarTabsImageButton);
        activity.onBackPressed();
        idle();
        assertFalse(((DrawerLayout) view(R.id.mainDrawerLayout)).isDrawerOpen(Gravity.START));

        activity.onBackPressed();
        idle();
        assertEquals("http://a.com", webView().getUrl());

        activity.onBackPressed();
        idle();
        assertNull(webView());
        assertTrue(view(R.id.mainDashboardView).isShown());

        click(R.id.toolbarMoreImageButton);
        click(R.id.menuHomeForwardMenuItem);
        assertEquals("http://a.com", page().getLastLoadedUrl());

        click(R.id.toolbarMoreImageButton);
        click(R.id.menuReloadMenuItem);
        assertEquals(1, page().getReloadInvocations());

        view(R.id.toolbarDeleteImageButton).setVisibility(View.VISIBLE);
        click(R.id.toolbarDeleteImageButton);
        assertFalse(view(R.id.toolbarDeleteImageButton).isShown());

        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        idle();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    private void longPress(int type, String url) {
        page().setHitTestResult(ShadowWebView.createHitTestResult(type, url));
        webView().createContextMenu(new ContextMenuBuilder(activity));
        idle();
    }

    private void swipe(float fromY, float toY) {
        long time = android.os.SystemClock.uptimeMillis();
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 100, toY, 0));
        idle();
    }

    private void typeUrl2(String text) {
        android.widget.EditText urlField = view(R.id.toolbarUrlEditText);
        urlField.requestFocus();
        urlField.setText(text);
        idle();
    }
}
