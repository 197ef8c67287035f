/*
 * Drives the browser's main screen the way a user would and checks what each action leaves behind:
 * the URL last loaded into the tab's web view, the address field text, which panels are shown, the
 * rows in the drawer's tab list, toasts and started intents. Tests type into the address bar,
 * click views, press keys or deliver intents. They call idle() before asserting on effects that
 * appear only after the looper runs. The private helpers at the end cover the done action on a
 * field, a long press on a link and typing without submitting.
 */
package fr.telvovio.bbbrowser;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.print.PrintAttributes;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.internal.view.menu.ContextMenuBuilder;

import fr.telvovio.bbbrowser.fragments.BBBookmarksFragment;
import fr.telvovio.bbbrowser.fragments.BBMainFragment;
import fr.telvovio.bbbrowser.fragments.BBReaderFragment;
import fr.telvovio.bbbrowser.helpers.BBHistoryHelper;
import fr.telvovio.bbbrowser.helpers.BBPredictionHelper;
import fr.telvovio.bbbrowser.utils.BBUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BBBrowsingTest extends BBAppTestCase {

    @Test
    public void startShowsAddressBarAndDashboardThenOpensLinksFromOtherApps() {
        // A fresh screen has an empty address field and shows the dashboard; webView() is null
        // while the current tab has no loaded page.
        assertEquals("", addressField());
        assertTrue(view(R.id.mainDashboardView).isShown());
        assertNull(webView());

        // newIntent hands a VIEW intent to the running activity, as when another app opens a link;
        // start() later checks that a launching intent is followed the same way.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page")));
        idle();

        // An https link is loaded unchanged, scheme included, and the same text appears in the
        // address field.
        assertEquals("https://example.org/page", page().getLastLoadedUrl());
        assertEquals("https://example.org/page", addressField());
        assertTrue(webView().isShown());

        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/start")));
        assertEquals("https://example.org/start", page().getLastLoadedUrl());
    }

    @Test
    public void addressBarLoadsUrlsAndSearchesWords() {
        typeUrl("example.com/a");
        assertEquals("http://example.com/a", page().getLastLoadedUrl());
        // The tab's settings must refuse mixed content, so an https page cannot pull in http
        // resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView().getSettings().getMixedContentMode());
        assertEquals("example.com/a", BBHistoryHelper.getHistoryItems(activity).get(0).getUrl());
        assertEquals("example.com/a", BBPredictionHelper.getPredictions(activity, null).get(0).getUrl());

        // Text with a space is not taken as an address; the words go into a search query joined by
        // +, so "red apples" becomes q=red+apples.
        typeUrl("red apples");
        assertEquals("http://www.google.com/search?q=red+apples", page().getLastLoadedUrl());
    }

    @Test
    public void suggestionsFilterVisitedPagesAndLoadThePickedOne() {
        // Two visits give the predictions two entries, so the filter has something to drop.
        typeUrl("example.com/news");
        typeUrl("other.org");

        // The text is set without being submitted, so no page loads. exam keeps example.com/news
        // and drops other.org, leaving one row.
        typeWithoutLoading("exam");
        ListView list = view(R.id.predictionsListView);
        assertTrue(view(R.id.mainPredictionsView).isShown());
        assertEquals(1, list.getAdapter().getCount());

        // Picking row 0 loads that entry with the http scheme added and hides the suggestions
        // panel.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("http://example.com/news", page().getLastLoadedUrl());
        assertFalse(view(R.id.mainPredictionsView).isShown());

        typeWithoutLoading("or");
        // The cancel button hides the panel even though text is still in the field.
        click(R.id.predictionsCancelButton);
        assertFalse(view(R.id.mainPredictionsView).isShown());
    }

    @Test
    public void tabsMenuOpensSwitchesClosesAndSwipesBetweenTabs() {
        DrawerLayout drawer = view(R.id.mainDrawerLayout);
        LinearLayout rows = view(R.id.menuTabsLayout);
        typeUrl("first.com");

        // The tabs button opens the drawer on the start side. Choosing a new tab closes the
        // drawer, adds a second row and leaves that tab with no web view.
        click(R.id.toolbarTabsImageButton);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        click(R.id.menuNewTabMenuItem);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(2, rows.getChildCount());
        assertEquals("2", ((TextView) view(R.id.toolbarTabsCountTextView)).getText().toString());
        assertNull(webView());

        click(R.id.toolbarTabsImageButton);
        // A private tab is marked by the dark blue toolbar background.
        click(R.id.menuPrivateTabMenuItem);
        assertEquals(3, rows.getChildCount());
        assertEquals(activity.getColor(R.color.blue_dark), ((ColorDrawable) view(R.id.toolbarLayout).getBackground()).getColor());

        click(R.id.toolbarTabsImageButton);
        // Row 0 is the first tab; choosing it brings back its page in the address field.
        rows.getChildAt(0).performClick();
        idle();
        assertEquals("http://first.com", addressField());

        click(R.id.toolbarTabsImageButton);
        // The swipes move between existing tabs without adding any: one way lands on a tab with no
        // web view, and the reverse swipe returns to the first tab.
        swipe(300, 100);
        assertEquals(3, rows.getChildCount());
        assertNull(webView());
        swipe(100, 300);
        assertEquals("http://first.com", addressField());

        // Deleting the first tab's row leaves two rows, and the tab now shown has no web view.
        rows.getChildAt(0).findViewById(R.id.tabDeleteButton).performClick();
        idle();
        assertEquals(2, rows.getChildCount());
        assertNull(webView());
    }

    @Test
    public void linkOpenedInBackgroundTabShowsBadgeAndSwitchBar() {
        typeUrl("first.com");
        // A long press on a link is acted out by setting the hit test result and building a
        // context menu on the web view.
        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://second.org/");
        dialog().findViewById(R.id.longClickOpenLinkNewTabButton).performClick();
        assertTrue(view(R.id.mainNewTabBarView).isShown());
        // The bar fades after 3 s; Robolectric runs the fade as soon as the looper idles.
        idle();

        // The current tab keeps the first page, while the count shows 2 and a badge marks the
        // unseen tab.
        assertEquals("http://first.com", addressField());
        assertEquals("2", ((TextView) view(R.id.toolbarTabsCountTextView)).getText().toString());
        assertTrue(view(R.id.toolbarTabsBadgeImageView).isShown());

        // The bar's switch button moves to the new tab, keeps the https URL as given and clears
        // the badge.
        activity.findViewById(R.id.newTabBarSwitchButton).performClick();
        idle();
        assertEquals("https://second.org/", addressField());
        assertFalse(view(R.id.toolbarTabsBadgeImageView).isShown());
    }

    /**
     * The recording shadow web view also counts stopLoading calls, which the stop step below
     * reads.
     */
    @Test
    @Config(shadows = BBSystemShadows.RecordingWebView.class)
    public void backForwardReloadStopAndTheBackKeyOrder() {
        typeUrl("a.com");
        page().pushEntryToHistory("http://a.com");
        typeUrl("b.com");
        page().pushEntryToHistory("http://b.com");

        click(R.id.toolbarTabsImageButton);
        // Back is handled in a fixed order. It first closes the open drawer, then goes back in the
        // page history. With no history left it shows the dashboard and drops the web view.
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

        // The delete button is set visible by hand before the click, which must call stopLoading
        // exactly once.
        view(R.id.toolbarDeleteImageButton).setVisibility(View.VISIBLE);
        click(R.id.toolbarDeleteImageButton);
        assertEquals(1, ((BBSystemShadows.RecordingWebView) page()).stopLoadingInvocations);

        // After two more presses of back, the app hands over to the launcher through an intent
        // with the home category.
        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        idle();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void findOnPageCountsMatchesStepsAndCancels() {
        typeUrl("example.com");
        click(R.id.toolbarMoreImageButton);
        // Find on page swaps the main toolbar for the search toolbar.
        click(R.id.menuFindOnPageMenuItem);
        assertTrue(view(R.id.mainSearchToolbarTop).isShown());
        assertFalse(view(R.id.mainToolbar).isShown());

        ((EditText) view(R.id.searchToolbarTopUrlEditText)).setText("cat");
        // WebView has no public getter for its find listener, so the app's listener is read
        // through two private fields. Calling it directly reports matches as the engine would.
        WebView.FindListener findListener = ReflectionHelpers.getField(ReflectionHelpers.getField(webView(), "mFindListener"), "mUserFindListener");
        // The active match index is zero-based: (1, 4) reads "2 of 4 results" and enables next.
        findListener.onFindResultReceived(1, 4, true);
        TextView results = view(R.id.searchToolbarBottomTextView);
        assertEquals("2 of 4 results", results.getText().toString());
        assertTrue(view(R.id.searchToolbarBottomNextButton).isEnabled());

        // No matches reads "No results" and disables previous. A single match at index 0 reads "1
        // of 1 results" and enables previous again.
        findListener.onFindResultReceived(0, 0, true);
        assertEquals("No results", results.getText().toString());
        assertFalse(view(R.id.searchToolbarBottomPreviousButton).isEnabled());
        findListener.onFindResultReceived(0, 1, true);
        assertEquals("1 of 1 results", results.getText().toString());
        assertTrue(view(R.id.searchToolbarBottomPreviousButton).isEnabled());

        // Cancelling restores the main toolbar.
        click(R.id.searchToolbarTopCancelButton);
        assertFalse(view(R.id.mainSearchToolbarTop).isShown());
        assertTrue(view(R.id.mainToolbar).isShown());
    }

    @Test
    public void desktopModeSwitchesTheUserAgentFromMenuAndKey() {
        typeUrl("example.com");
        // The default agent is kept so the switch back can be compared with it.
        String mobileAgent = webView().getSettings().getUserAgentString();

        click(R.id.toolbarMoreImageButton);
        // The menu switch and the D key toggle the same setting: the first sets the desktop agent,
        // the second restores the default, and each change shows its toast.
        tapSwitch(R.id.menuDesktopModeSwitch);
        assertEquals(BBUtils.USER_AGENT_DESKTOP, webView().getSettings().getUserAgentString());
        assertEquals("Desktop mode enabled", ShadowToast.getTextOfLatestToast());

        pressKey(KeyEvent.KEYCODE_D);
        assertEquals(mobileAgent, webView().getSettings().getUserAgentString());
        assertEquals("Desktop mode disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAndAddToHomeScreen() {
        typeUrl("example.com");
        click(R.id.toolbarMoreImageButton);
        // Share starts a chooser; the wrapped send intent carries the current URL as its text.
        click(R.id.menuShareMenuItem);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://example.com", share.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.toolbarMoreImageButton);
        click(R.id.menuAddHomeScreenMenuItem);
        // The dialog shows the current URL. After an icon is chosen and saved, a pinned shortcut
        // exists whose id is that URL.
        assertEquals("http://example.com", ((TextView) dialog().findViewById(R.id.addHomeScreenUrlTextView)).getText().toString());
        clickInDialog(R.id.addHomeScreenIconImageButton);
        clickInDialog(R.id.addHomeScreenSaveButton);
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        assertEquals("http://example.com", shortcuts.getPinnedShortcuts().get(0).getId());
        assertEquals("Shortcut added to the home screen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = BBSystemShadows.RecordingPrintManager.class)
    public void printSendsThePageToThePrintService() {
        typeUrl("example.com");
        click(R.id.toolbarMoreImageButton);
        click(R.id.menuPrintMenuItem);
        assertEquals(webView().getTitle(), BBSystemShadows.RecordingPrintManager.lastJobName);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, BBSystemShadows.RecordingPrintManager.lastAttributes.getMediaSize());
    }

    @Test
    public void keyboardShortcutsOfTheMainScreenBookmarksAndReader() {
        typeUrl("example.com");
        // Keys of the main screen: L reloads, A opens the drawer, Q closes it and W adds a tab.
        pressKey(KeyEvent.KEYCODE_L);
        assertEquals(1, page().getReloadInvocations());

        pressKey(KeyEvent.KEYCODE_A);
        assertTrue(((DrawerLayout) view(R.id.mainDrawerLayout)).isDrawerOpen(Gravity.START));
        pressKey(KeyEvent.KEYCODE_Q);
        assertFalse(((DrawerLayout) view(R.id.mainDrawerLayout)).isDrawerOpen(Gravity.START));
        pressKey(KeyEvent.KEYCODE_W);
        assertEquals("2", ((TextView) view(R.id.toolbarTabsCountTextView)).getText().toString());
        assertNull(webView());
        // Switching back to the first tab, which has a loaded page, before the screen-changing
        // keys.
        click(R.id.toolbarTabsImageButton);
        ((LinearLayout) view(R.id.menuTabsLayout)).getChildAt(0).performClick();
        idle();

        // K shows bookmarks and J returns to the main fragment. R opens the reader, where S opens
        // its search and P returns to main. S on the main screen opens its own search.
        pressKey(KeyEvent.KEYCODE_K);
        assertTrue(topFragment() instanceof BBBookmarksFragment);
        pressKey(KeyEvent.KEYCODE_J);
        assertTrue(topFragment() instanceof BBMainFragment);

        pressKey(KeyEvent.KEYCODE_R);
        assertTrue(topFragment() instanceof BBReaderFragment);
        pressKey(KeyEvent.KEYCODE_S);
        assertTrue(view(R.id.readerSearchToolbarTop).isShown());
        // The reader's search field is found through the top fragment's view, since the main
        // screen has a field with the same id.
        doneTyping(topFragment().getView().findViewById(R.id.searchToolbarTopUrlEditText));
        pressKey(KeyEvent.KEYCODE_P);
        assertTrue(topFragment() instanceof BBMainFragment);

        pressKey(KeyEvent.KEYCODE_S);
        assertTrue(view(R.id.mainSearchToolbarTop).isShown());
    }

    /**
     * Sends the done action to the field, as the soft keyboard would, then runs the looper so the
     * result shows.
     */
    private void doneTyping(EditText field) {
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /**
     * Sets the hit test result for the given type and URL, then builds a context menu on the web
     * view so the app's long-press dialog opens.
     */
    private void longPress(int type, String url) {
        page().setHitTestResult(ShadowWebView.createHitTestResult(type, url));
        webView().createContextMenu(new ContextMenuBuilder(activity));
        idle();
    }


    /**
     * Focuses the address field and sets its text. Nothing submits it, so only reactions to text
     * changes, such as suggestions, run.
     */
    private void typeWithoutLoading(String text) {
        EditText urlField = view(R.id.toolbarUrlEditText);
        urlField.requestFocus();
        urlField.setText(text);
        idle();
    }
}
