/*
 * Drives the main activity's fragment history and the bookmarks list through the same activity and
 * fragment calls that user actions end in, and calls idle() before each check. Navigation state is
 * read from the activity's historyFragment list and from the fragment shown on top.
 */
package fr.telvovio.bbbrowser;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import fr.telvovio.bbbrowser.fragments.BBBookmarksFragment;
import fr.telvovio.bbbrowser.fragments.BBMainFragment;
import fr.telvovio.bbbrowser.fragments.BBSettingsFragment;
import fr.telvovio.bbbrowser.fragments.BBSettingsGeneralFragment;
import fr.telvovio.bbbrowser.helpers.BBBookmarkHelper;
import fr.telvovio.bbbrowser.models.BBBookmark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BBScreenRulesTest extends BBAppTestCase {

    @Test
    public void fragmentHistoryPushesEachClassOncePopsAndGoesBackToFirst() {
        // Showing the same screen twice keeps only one entry for it, so the history holds two.
        activity.showSettings();
        activity.showSettings();
        idle();
        assertEquals(2, activity.historyFragment.size());
        activity.showSettingsGeneral();
        idle();
        assertTrue(topFragment() instanceof BBSettingsGeneralFragment);

        // Popping removes only the top entry, which uncovers the settings screen.
        activity.popFragment();
        idle();
        assertEquals(2, activity.historyFragment.size());
        assertTrue(topFragment() instanceof BBSettingsFragment);

        activity.showAbout();
        idle();
        // backToFirst leaves only the first entry, the main fragment, and the fragment manager
        // holds no other fragment.
        activity.backToFirst(true);
        idle();
        assertEquals(1, activity.historyFragment.size());
        assertTrue(topFragment() instanceof BBMainFragment);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

        // Popping with one entry left sends the user to the home screen through a HOME intent.
        activity.popFragment();
        idle();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void bookmarkSwipesStartAtTheLastAndWrapAround() {
        for (String url : new String[]{"a.com", "b.com", "c.com"}) {
            BBBookmark bookmark = new BBBookmark();
            bookmark.setUrl(url);
            BBBookmarkHelper.addBookmark(activity, bookmark);
        }
        activity.showBookmarks();
        idle();
        BBBookmarksFragment bookmarks = (BBBookmarksFragment) topFragment();
        List<Integer> selected = new ArrayList<>();
        // With nothing selected, the first swipe up selects the last of the three rows; later
        // swipes move up and wrap from 0 back to 2.
        for (int i = 0; i < 4; i++) {
            bookmarks.swipeUp();
            selected.add(selectedIndex());
        }
        assertEquals(Arrays.asList(2, 1, 0, 2), selected);

        // Reopening builds a new fragment, and its first swipe down again lands on the last row,
        // then wraps to 0 and goes on to 1.
        activity.popFragment();
        activity.showBookmarks();
        idle();
        bookmarks = (BBBookmarksFragment) topFragment();
        selected.clear();
        for (int i = 0; i < 3; i++) {
            bookmarks.swipeDown();
            selected.add(selectedIndex());
        }
        assertEquals(Arrays.asList(2, 0, 1), selected);
    }

    /**
     * Returns the index of the first selected bookmark row, or -1 if no row is selected.
     */
    private int selectedIndex() {
        ListAdapter adapter = ((ListView) topFragment().getView().findViewById(R.id.bookmarksListView)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((BBBookmark) adapter.getItem(i)).isSelected()) {
                return i;
            }
        }
        return -1;
    }
}
