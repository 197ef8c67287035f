/*
 * Drives bookmarks, history and dashboard shortcuts through the screen, then checks the result
 * both in the views and in the helpers' stored data. Each test starts from a freshly launched
 * activity. It adds data either by typing addresses or by calling the helpers directly, then opens
 * a list from a menu and acts on its rows.
 */
package fr.telvovio.bbbrowser;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.telvovio.bbbrowser.fragments.BBBookmarksFragment;
import fr.telvovio.bbbrowser.fragments.BBMainFragment;
import fr.telvovio.bbbrowser.helpers.BBBookmarkHelper;
import fr.telvovio.bbbrowser.helpers.BBHistoryHelper;
import fr.telvovio.bbbrowser.models.BBBookmark;
import fr.telvovio.bbbrowser.models.BBHistoryItem;
import fr.telvovio.bbbrowser.views.BBDashboardItemView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BBBookmarksHistoryTest extends BBAppTestCase {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used to date history items into
     * older day sections.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Asks the adapter for a newly built row, so position is the adapter's index, not the index
     * among the children the list currently shows.
     */
    private View row(int listId, int position) {
        ListView list = view(listId);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Bookmarks are reached from the tabs button's menu, not the more menu.
     */
    private void openBookmarks() {
        click(R.id.toolbarTabsImageButton);
        click(R.id.menuBookmarksMenuItem);
    }

    @Test
    public void bookmarksAreAddedListedOpenedEditedAndDeleted() {
        typeUrl("one.com");
        click(R.id.toolbarMoreImageButton);
        click(R.id.menuAddBookmarkMenuItem);
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        typeUrl("two.com");
        click(R.id.toolbarMoreImageButton);
        click(R.id.menuAddBookmarkMenuItem);

        openBookmarks();
        assertEquals(2, ((ListView) view(R.id.bookmarksListView)).getAdapter().getCount());
        // A finger's long press on the first row as the list shows it: down, held, up.
        View shownTitle = ((ListView) view(R.id.bookmarksListView)).getChildAt(0).findViewById(R.id.bookmarkTitleTextView);
        long time = SystemClock.uptimeMillis();
        shownTitle.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
        // The up event's time is read after idle(), which moved the clock forward, so the press
        // lasts long enough to count as a long press.
        shownTitle.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        assertTrue(topFragment() instanceof BBBookmarksFragment);
        assertTrue(dialog().isShowing());
        EditText title = dialog().findViewById(R.id.editBookmarkTitleEditText);
        title.setText("");
        // An empty title disables Save, so a bookmark can't be stored with a blank title.
        assertFalse(dialog().findViewById(R.id.editBookmarkSaveButton).isEnabled());
        title.setText("First");
        clickInDialog(R.id.editBookmarkSaveButton);
        // The edit is stored at once, and index 0 in the helper matches row 0 in the list.
        assertEquals("First", BBBookmarkHelper.getBookmarks(activity).get(0).getTitle());
        // A long click on a newly built row opens the same edit dialog without a touch sequence.
        row(R.id.bookmarksListView, 1).findViewById(R.id.bookmarkTitleTextView).performLongClick();
        ((EditText) dialog().findViewById(R.id.editBookmarkAddressEditText)).setText("httpbin.org");
        clickInDialog(R.id.editBookmarkSaveButton);
        // The address is stored as typed, without a scheme.
        assertEquals("httpbin.org", BBBookmarkHelper.getBookmarks(activity).get(1).getUrl());

        row(R.id.bookmarksListView, 1).findViewById(R.id.bookmarkDeleteButton).performClick();
        idle();
        assertEquals(1, BBBookmarkHelper.getBookmarks(activity).size());

        // A tap on the title closes the list and loads the bookmark in the main fragment.
        row(R.id.bookmarksListView, 0).findViewById(R.id.bookmarkTitleTextView).performClick();
        idle();
        assertTrue(topFragment() instanceof BBMainFragment);
        assertEquals("http://one.com", page().getLastLoadedUrl());
    }

    @Test
    public void bookmarksAreSelectedWithSwipesAndOpenedWithEnter() {
        // Added straight through the helper, so index 0 is a.com, as the final load confirms.
        for (String url : new String[]{"a.com", "b.com", "c.com"}) {
            BBBookmark bookmark = new BBBookmark();
            bookmark.setTitle(url);
            bookmark.setUrl(url);
            BBBookmarkHelper.addBookmark(activity, bookmark);
        }
        openBookmarks();
        ListAdapter bookmarks = ((ListView) view(R.id.bookmarksListView)).getAdapter();

        // The first upward swipe selects the last of the three bookmarks, and the next selects the
        // one above it.
        swipe(300, 100);
        assertTrue(((BBBookmark) bookmarks.getItem(2)).isSelected());
        swipe(300, 100);
        assertTrue(((BBBookmark) bookmarks.getItem(1)).isSelected());
        swipe(100, 300);
        swipe(100, 300);
        assertTrue(((BBBookmark) bookmarks.getItem(0)).isSelected());

        // Enter opens the selected bookmark; index 0 was selected, so a.com loads.
        pressKey(KeyEvent.KEYCODE_ENTER);
        assertTrue(topFragment() instanceof BBMainFragment);
        assertEquals("http://a.com", page().getLastLoadedUrl());
    }

    @Test
    public void historyIsShownInDaySectionsOpenedAndCleared() {
        long now = System.currentTimeMillis();
        // An item 30 days old falls under Earlier and one 3 days old under Last 7 days; typeUrl
        // adds today's visit.
        BBHistoryHelper.addHistoryItem(activity, new BBHistoryItem("Old", "old.com", now - 30 * DAY));
        BBHistoryHelper.addHistoryItem(activity, new BBHistoryItem("Week", "week.com", now - 3 * DAY));
        typeUrl("today.com");

        click(R.id.toolbarTabsImageButton);
        click(R.id.menuHistoryMenuItem);
        ListAdapter history = ((ListView) view(R.id.historyListView)).getAdapter();
        // Three sections, each a header plus one item: 3 × (1 + 1) = 6 rows, with the oldest
        // section first.
        assertEquals(6, history.getCount());
        // Headers sit at rows 0, 2 and 4, each followed by its single item at rows 1, 3 and 5.
        assertEquals("Earlier", ((TextView) row(R.id.historyListView, 0)).getText().toString());
        assertEquals("Last 7 days", ((TextView) row(R.id.historyListView, 2)).getText().toString());
        assertEquals("Today", ((TextView) row(R.id.historyListView, 4)).getText().toString());
        assertFalse(history.isEnabled(4));

        // Row 3 is the item under Last 7 days, so tapping its content opens week.com.
        row(R.id.historyListView, 3).findViewById(R.id.historyContentLayout).performClick();
        idle();
        assertTrue(topFragment() instanceof BBMainFragment);
        assertEquals("http://week.com", page().getLastLoadedUrl());

        click(R.id.toolbarMoreImageButton);
        click(R.id.menuSettingsMenuItem);
        click(R.id.settingsPrivacySecurityItem);
        click(R.id.settingsPrivacySecurityClearHistoryButton);
        // The right button of the confirmation dialog carries out the clear.
        clickInDialog(R.id.dialogDefaultRightButton);
        assertEquals("History cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(BBHistoryHelper.getHistoryItems(activity).isEmpty());
    }

    @Test
    public void dashboardShortcutIsAddedOpenedKeptAfterLoadingAndDeleted() {
        // Slot 2 matches index 2 in getDashboardBookmark below.
        BBDashboardItemView slot = view(R.id.dashboardItem2);
        slot.findViewById(R.id.dashboardItemButton).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.addBookMarkUrlEditText)).setText("news.example");
        clickInDialog(R.id.addBookmarkAddButton);
        assertTrue(slot.findViewById(R.id.dashboardItemBookmarkLayout).isShown());
        assertEquals("http://news.example", ((TextView) slot.findViewById(R.id.dashboardItemUrlTextView)).getText().toString());

        slot.findViewById(R.id.dashboardItemBookmarkLayout).performClick();
        idle();
        assertEquals("http://news.example", page().getLastLoadedUrl());
        // Robolectric's web view loads nothing, so the title and page-finished callbacks are fired
        // by hand through the clients the app registered.
        page().getWebChromeClient().onReceivedTitle(webView(), "News");
        page().getWebViewClient().onPageFinished(webView(), "http://news.example/");
        // Both checks compare against webView().getTitle() rather than a literal, since the saved
        // and shown titles should follow what the web view reports.
        assertEquals(webView().getTitle(), BBBookmarkHelper.getDashboardBookmark(activity, 2).getTitle());
        assertEquals(webView().getTitle(), ((TextView) slot.findViewById(R.id.dashboardItemTitleTextView)).getText().toString());

        // A long press on a filled slot opens the delete dialog.
        slot.findViewById(R.id.dashboardItemBookmarkLayout).performLongClick();
        idle();
        clickInDialog(R.id.deleteBookmarkDeleteButton);
        assertNull(BBBookmarkHelper.getDashboardBookmark(activity, 2));
        assertTrue(slot.findViewById(R.id.dashboardItemNoBookmarkLayout).isShown());
    }
}
