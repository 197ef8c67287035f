/*
 * Lists saved bookmarks and lets the user open, edit or delete them by touch. The user can also
 * move a highlight with swipeUp/swipeDown and open the highlighted bookmark with Enter. Data is
 * read from BBBookmarkHelper into one list kept for the fragment's life. reloadDatas refills that
 * list, and reloadDisplay switches between the list and the empty-state text. selectedIndex drives
 * the per-bookmark selected flag that updateSelection writes. Deletions are saved by passing the
 * whole remaining list to BBBookmarkHelper.updateBookmarks.
 */
package fr.telvovio.bbbrowser.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.adapters.BBBookmarkAdapter;
import fr.telvovio.bbbrowser.helpers.BBBookmarkHelper;
import fr.telvovio.bbbrowser.interfaces.BBActivityInterface;
import fr.telvovio.bbbrowser.models.BBBookmark;
import fr.telvovio.bbbrowser.views.BBEditBookmarkDialog;
import fr.telvovio.bbbrowser.views.BBHeaderView;
import fr.telvovio.bbbrowser.views.BBToolBarDefault;

import java.util.ArrayList;

public class BBBookmarksFragment extends Fragment {

    private Context context;

    private BBActivityInterface activityInterface;
    private BBBookmarkAdapter bookmarksAdapter;
    private ListView bookmarksListView;
    private TextView bookmarksNoBookmarksTitleView;

    /**
     * -1 means nothing is highlighted; any other value is an index into bookmarks.
     */
    private int selectedIndex = -1;
    /**
     * This list is final and is refilled in place, so the adapter built with it in construct()
     * keeps the same list object.
     */
    private final ArrayList<BBBookmark> bookmarks = new ArrayList<>();

    public void setActivityInterface(BBActivityInterface activityInterface) {
        this.activityInterface = activityInterface;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        construct();
    }

    private void construct() {
        if (getView()==null) return;

        BBHeaderView headerView = getView().findViewById(R.id.bookmarksHeaderView);
        bookmarksListView = getView().findViewById(R.id.bookmarksListView);
        bookmarksNoBookmarksTitleView = getView().findViewById(R.id.bookmarksNoBookmarksTitleView);
        BBToolBarDefault toolBar = getView().findViewById(R.id.bookmarksToolBar);

        headerView.setTitle(getString(R.string.bookmarks));

        bookmarksAdapter = new BBBookmarkAdapter(context, bookmarks);
        bookmarksAdapter.setOnBookmarkAdapterListener(new BBBookmarkAdapter.OnBookmarkAdapterListener() {
            @Override
            public void clickedSelectBookmark(BBBookmarkAdapter sender, BBBookmark bookmark) {
                selectBookmark(bookmark);
            }

            @Override
            public void clickedEditBookmark(BBBookmarkAdapter sender, BBBookmark bookmark) {
                // The highlight is cleared first so a stale index does not point at the wrong row
                // after the list is reloaded.
                removeSelection();
                BBEditBookmarkDialog dialog = new BBEditBookmarkDialog(context, bookmarks, bookmark);
                // Once the dialog reports back, the list is reread from storage rather than
                // patched in memory.
                dialog.setOnEditBookmarkDialogListener(sender1 -> reloadDatas());
                dialog.show();
            }

            @Override
            public void clickedDeleteBookmark(BBBookmarkAdapter sender, BBBookmark bookmark) {
                removeSelection();
                deleteBookmark(bookmark);
            }
        });
        bookmarksListView.setAdapter(bookmarksAdapter);

        toolBar.setOnToolBarDefaultListener(fragment -> {
            if (activityInterface!=null) activityInterface.popFragment();
        });

        reloadDatas();
    }

    /**
     * The host calls this with raw key events, and only key-up events act. J closes the screen.
     * Enter opens the highlighted bookmark only when the index is in range, so with nothing
     * highlighted (-1) Enter is ignored.
     */
    public void dispatchKeyEvent(KeyEvent event) {
        if (event.getAction()==KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_J:
                    hideBookmarks();
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    if (selectedIndex>=0 && selectedIndex<bookmarks.size()) {
                        selectBookmark(bookmarks.get(selectedIndex));
                    }
                    break;
            }
        }
    }

    private void reloadDatas() {
        bookmarks.clear();
        bookmarks.addAll(BBBookmarkHelper.getBookmarks(context));
        reloadDisplay();
    }

    private void reloadDisplay() {
        // The adapter is notified only when there are rows; an empty list is hidden instead.
        if (bookmarks.size()>0) {
            bookmarksListView.setVisibility(View.VISIBLE);
            bookmarksNoBookmarksTitleView.setVisibility(View.GONE);

            bookmarksAdapter.notifyDataSetChanged();
        } else {
            bookmarksListView.setVisibility(View.GONE);
            bookmarksNoBookmarksTitleView.setVisibility(View.VISIBLE);
        }
    }

    private void hideBookmarks() {
        if (activityInterface!=null) activityInterface.popFragment();
    }

    /**
     * Opens the bookmark and then closes the screen. With no activity interface set, neither step
     * happens.
     */
    private void selectBookmark(BBBookmark bookmark) {
        if (activityInterface!=null) {
            activityInterface.selectBookmark(bookmark);
            activityInterface.popFragment();
        }
    }

    private void deleteBookmark(BBBookmark bookmark) {
        // Matches by identity (==), not equals(), so only the exact object the adapter passed back
        // counts. If that object is not in the list, nothing is removed or saved.
        BBBookmark b = null;
        for (BBBookmark bm : bookmarks) {
            if (bm==bookmark) {
                b = bookmark;
                break;
            }
        }

        if (b!=null) {
            bookmarks.remove(b);
            // The whole remaining list is written, so storage ends up with the in-memory order
            // after the removal.
            BBBookmarkHelper.updateBookmarks(context, bookmarks);
            bookmarksAdapter.notifyDataSetChanged();
            reloadDisplay();
        }
    }

    /**
     * Moves the highlight one step up and wraps around. With 3 bookmarks, -1 or 0 both go to 2,
     * and 2 goes to 1.
     */
    public void swipeUp() {
        if (bookmarks==null || bookmarks.size()==0) return;

        if (selectedIndex==-1) {
            selectedIndex = bookmarks.size() - 1;
        } else {
            selectedIndex--;
            if (selectedIndex<0) {
                selectedIndex = bookmarks.size() - 1;
            }
        }

        updateSelection();
    }

    /**
     * Moves the highlight one step down and wraps around. With 3 bookmarks, 2 goes to 0. From -1
     * it starts at the last item, the same starting point as swipeUp.
     */
    public void swipeDown() {
        if (bookmarks==null || bookmarks.size()==0) return;

        if (selectedIndex==-1) {
            selectedIndex = bookmarks.size() - 1;
        } else {
            selectedIndex++;
            if (selectedIndex>=bookmarks.size()) {
                selectedIndex = 0;
            }
        }

        updateSelection();
    }

    private void removeSelection() {
        selectedIndex = -1;
        updateSelection();
    }

    private void updateSelection() {
        // Sets every bookmark's flag so that only the one at selectedIndex is on; with -1, all
        // flags are off.
        for (int i=0; i<bookmarks.size(); i++) bookmarks.get(i).setSelected(i==selectedIndex);
        bookmarksAdapter.notifyDataSetChanged();
        if (selectedIndex>=0) {
            // The scroll is posted to run on a later pass of the UI thread, after the adapter
            // notification above.
            bookmarksListView.post(() -> bookmarksListView.smoothScrollToPosition(selectedIndex));
        }
    }
}
