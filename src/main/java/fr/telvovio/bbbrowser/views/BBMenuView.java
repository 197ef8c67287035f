/*
 * Shows the tab list menu: a scrollable column of BBTabView rows, one per BBTab, next to fixed
 * items for bookmarks, history, a private tab and a new tab. reloadTabs rebuilds the whole column
 * from a list each time it is called and reports taps and removals through one OnMenuViewListener.
 * The four fixed items each forward to a matching listener method and are ignored while no
 * listener is set.
 */
package fr.telvovio.bbbrowser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.models.BBTab;

import java.util.List;

public class BBMenuView extends LinearLayout {

    private final Context context;
    private ScrollView menuTabsScrollView;
    private LinearLayout menuTabsLayout;
    /**
     * Row of the selected tab from the last reloadTabs call, or null; used only to find where to
     * scroll.
     */
    private BBTabView selectedTabView;
    private OnMenuViewListener onMenuViewListener;
    public interface OnMenuViewListener {
        void clickedBookmarks(BBMenuView view);
        void clickedHistory(BBMenuView view);
        void clickedPrivateTab(BBMenuView view);
        void clickedNewTab(BBMenuView view);
        void removedTab(BBMenuView view, BBTab tab);
        void selectTab(BBMenuView view, BBTab tab);
    }

    public void setOnMenuViewListener(BBMenuView.OnMenuViewListener onMenuViewListener) {
        this.onMenuViewListener = onMenuViewListener;
    }

    public BBMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public BBMenuView(Context context) {
        super(context);
        this.context = context;
        this.construct();
    }

    private void construct() {
        LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.view_menu, this, true);
        menuTabsScrollView = view.findViewById(R.id.menuTabsScrollView);
        menuTabsLayout = view.findViewById(R.id.menuTabsLayout);
        BBMenuItemView menuBookmarks = view.findViewById(R.id.menuBookmarksMenuItem);
        BBMenuItemView menuHistory = view.findViewById(R.id.menuHistoryMenuItem);
        BBMenuItemView menuPrivateTab = view.findViewById(R.id.menuPrivateTabMenuItem);
        BBMenuItemView menuNewTab = view.findViewById(R.id.menuNewTabMenuItem);

        menuBookmarks.setOnClickListener(v -> this.bookmarksAction());
        menuHistory.setOnClickListener(v -> this.historyAction());
        menuPrivateTab.setOnClickListener(v -> this.privateTabAction());
        menuNewTab.setOnClickListener(v -> this.newTabAction());
    }

    public void reloadTabs(List<BBTab> bbTabs, BBTab selectedTab, boolean scrollToSelectedTab) {
        // Rows are discarded and recreated, not reused, so rows from an earlier call and their
        // listeners are dropped. A null or empty list leaves the column empty and nothing is
        // scrolled.
        this.menuTabsLayout.removeAllViews();
        this.selectedTabView = null;
        if (bbTabs != null && bbTabs.size() > 0) {
            // One listener instance shared by every row: it takes the row out of the column at
            // once, before the listener is told, so the row disappears without waiting for another
            // reload.
            BBTabView.OnTabViewListener onTabViewListener = (view, tab) -> {
                this.menuTabsLayout.removeView(view);
                if (this.onMenuViewListener != null) {
                    this.onMenuViewListener.removedTab(this, tab);
                }
            };
            // The tapped row's tab comes from the tag set on it below; a view without a BBTab tag
            // is ignored.
            View.OnClickListener onClickListener = v -> {
                if (v.getTag() instanceof BBTab) {
                    BBTab tab = (BBTab)v.getTag();
                    if (this.onMenuViewListener != null) {
                        this.onMenuViewListener.selectTab(this, tab);
                    }
                }
            };
            for (int i=0; i<bbTabs.size(); i++) {
                BBTab tab = bbTabs.get(i);
                BBTabView tabView = new BBTabView(this.context, tab);
                tabView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                tabView.setTag(tab);
                // With three tabs, row 0 shows neither separator, row 1 only the top one, and row
                // 2 both, so lines fall between rows and under the last; a single tab shows only
                // its bottom one.
                tabView.setTopSeparatorVisibility(i > 0 ? VISIBLE : GONE);
                tabView.setBottomSeparatorVisibility(i == bbTabs.size() - 1 ? VISIBLE : GONE);
                // Selection compares references with ==, so selectedTab must be the same object as
                // an entry of the list; an equal copy selects no row.
                tabView.setSelected(selectedTab != null && tab == selectedTab);
                tabView.setOnTabViewListener(onTabViewListener);
                tabView.setOnClickListener(onClickListener);
                this.menuTabsLayout.addView(tabView);
                if (tab == selectedTab) {
                    this.selectedTabView = tabView;
                }
            }
            if (scrollToSelectedTab && this.selectedTabView != null) {
                // Posted so the scroll runs after the new rows are laid out; before layout a
                // freshly added row's getTop() is still 0.
                this.menuTabsLayout.post(() -> menuTabsScrollView.smoothScrollTo(0, this.selectedTabView.getTop()));
            }
        }
    }

    private void bookmarksAction() {
        if (this.onMenuViewListener != null) {
            this.onMenuViewListener.clickedBookmarks(this);
        }
    }

    private void historyAction() {
        if (this.onMenuViewListener != null) {
            this.onMenuViewListener.clickedHistory(this);
        }
    }

    private void privateTabAction() {
        if (this.onMenuViewListener != null) {
            this.onMenuViewListener.clickedPrivateTab(this);
        }
    }

    private void newTabAction() {
        if (this.onMenuViewListener != null) {
            this.onMenuViewListener.clickedNewTab(this);
        }
    }
}
