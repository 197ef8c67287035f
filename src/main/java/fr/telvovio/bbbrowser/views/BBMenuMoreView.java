/*
 * Builds a secondary menu panel from the view_menu_more layout and turns each item's click into a
 * call on one OnMenuMoreViewListener, passing this view back. The panel has a general section and
 * a reader section, and setMenuGeneral and setMenuReader show exactly one of them at a time.
 * showTabContent and showHomeFowardButton hide or show further groups, and the remove-ads item is
 * shown or hidden once, at construction, from a stored boolean preference. The desktop-mode switch
 * also holds a checked state: updateDesktopMode sets it from outside, and a click reports its
 * current value back to the listener.
 */
package fr.telvovio.bbbrowser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.utils.BBUtils;

public class BBMenuMoreView extends LinearLayout {

    /**
     * Kept from the constructor because construct() uses it both to get the inflater and to read
     * the remove-ads preference.
     */
    private final Context context;
    /**
     * Parent of the general items; its visibility is the opposite of menuTabReaderLayout after
     * setMenuGeneral or setMenuReader.
     */
    private LinearLayout menuTabGeneralLayout;
    private BBMenuItemView menuHomeForwardMenuItem;
    private BBSwitchView menuDesktopModeSwitch;
    private LinearLayout menuTabReaderLayout;
    private LinearLayout menuTabContentLayout;

    /**
     * Null until setOnMenuMoreViewListener is called; every action method checks it, so clicks
     * before that point do nothing.
     */
    private BBMenuMoreView.OnMenuMoreViewListener onMenuMoreViewListener;
    public interface OnMenuMoreViewListener {
        void clickedRemoveAds(BBMenuMoreView view);
        void clickedForward(BBMenuMoreView view);
        void clickedSettings(BBMenuMoreView view);
        void clickedReader(BBMenuMoreView view);
        void clickedPrint(BBMenuMoreView view);
        void clickedAddHomeScreen(BBMenuMoreView view);
        void clickedAddBookmark(BBMenuMoreView view);
        void clickedShare(BBMenuMoreView view);
        void clickedReload(BBMenuMoreView view);
        void clickedFindOnPage(BBMenuMoreView view);

        void clickedReaderFindOnPage(BBMenuMoreView view);
        void clickedReaderInvertColors(BBMenuMoreView view);
        /**
         * isChecked is the switch state read when the click callback runs, not a value tracked by
         * this class.
         */
        void clickedDesktopMode(BBMenuMoreView view, boolean isChecked);
    }

    public void setOnMenuMoreViewListener(OnMenuMoreViewListener onMenuMoreViewListener) {
        this.onMenuMoreViewListener = onMenuMoreViewListener;
    }

    public BBMenuMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // construct() reads this.context, so the field has to be assigned before the call.
        this.construct();
    }

    public BBMenuMoreView(Context context) {
        super(context);
        this.context = context;
        this.construct();
    }

    private void construct() {
        LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this as root and attachToRoot true, so the returned view is this view and
        // each findViewById below searches its new children.
        View view = layoutInflater.inflate(R.layout.view_menu_more, this, true);
        menuTabGeneralLayout = view.findViewById(R.id.menuTabGeneralLayout);
        BBMenuItemView menuRemoveAds = view.findViewById(R.id.menuRemoveAdsMenuItem);
        menuHomeForwardMenuItem = view.findViewById(R.id.menuHomeForwardMenuItem);
        BBMenuItemView menuSettings = view.findViewById(R.id.menuSettingsMenuItem);
        menuDesktopModeSwitch = view.findViewById(R.id.menuDesktopModeSwitch);
        menuTabContentLayout = view.findViewById(R.id.menuTabContentLayout);
        BBMenuItemView menuTabPrint = view.findViewById(R.id.menuPrintMenuItem);
        BBMenuItemView menuTabHomeScreen = view.findViewById(R.id.menuAddHomeScreenMenuItem);
        BBMenuItemView menuTabBookmark = view.findViewById(R.id.menuAddBookmarkMenuItem);
        BBMenuItemView menuTabReader = view.findViewById(R.id.menuReaderMenuItem);
        BBMenuItemView menuTabFindOnPage = view.findViewById(R.id.menuFindOnPageMenuItem);
        BBMenuItemView menuTabForward = view.findViewById(R.id.menuForwardMenuItem);
        BBMenuItemView menuTabReload = view.findViewById(R.id.menuReloadMenuItem);
        BBMenuItemView menuTabShare = view.findViewById(R.id.menuShareMenuItem);

        BBMenuItemView menuTabReaderFindOnPage = view.findViewById(R.id.menuReaderFindOnPageMenuItem);
        BBMenuItemView menuTabReaderInvertColors = view.findViewById(R.id.menuReaderInvertColorsMenuItem);
        menuTabReaderLayout = view.findViewById(R.id.menuTabReaderLayout);

        // Read only here: if the preference changes later, the item keeps its old visibility until
        // a new BBMenuMoreView is built. True means hidden.
        boolean iapRemoveAdvertising = BBUtils.getSharedPreferenceBooleanValue(this.context, "iap_remove_advertising");
        menuRemoveAds.setVisibility(iapRemoveAdvertising ? GONE : VISIBLE);

        menuRemoveAds.setOnClickListener(v -> this.removeAdsAction());
        // This item and menuTabForward both end in clickedForward, so the listener cannot tell
        // which one was tapped.
        menuHomeForwardMenuItem.setOnClickListener(v -> this.forwardMenuAction());
        menuSettings.setOnClickListener(v -> this.settingsAction());
        menuTabPrint.setOnClickListener(v -> this.printAction());
        menuTabHomeScreen.setOnClickListener(v -> this.addHomeScreenAction());
        menuTabBookmark.setOnClickListener(v -> this.addBookmarkAction());
        menuTabReader.setOnClickListener(v -> this.readerAction());
        menuTabFindOnPage.setOnClickListener(v -> this.findOnPageAction());
        menuTabForward.setOnClickListener(v -> this.forwardAction());
        menuTabReload.setOnClickListener(v -> this.reloadAction());
        menuTabShare.setOnClickListener(v -> this.shareAction());

        menuTabReaderFindOnPage.setOnClickListener(v -> this.readerFindOnPageAction());
        menuTabReaderInvertColors.setOnClickListener(v -> this.readerInvertColorsAction());

        // Unlike the other items, the switch uses BBSwitchView's own listener and passes its
        // checked state along with the event.
        menuDesktopModeSwitch.setOnClickSwitchViewListener(view1 -> {
            if (onMenuMoreViewListener != null) {
                onMenuMoreViewListener.clickedDesktopMode(this, menuDesktopModeSwitch.isChecked());
            }
        });

    }

    /**
     * Shows or hides the whole tab-content group at once; it does not touch the general or reader
     * section.
     */
    public void showTabContent(boolean isShown) {
        this.menuTabContentLayout.setVisibility(isShown ? VISIBLE : GONE);
    }

    /**
     * Only the home forward item is affected; the forward item in the tab-content group is left as
     * it is.
     */
    public void showHomeFowardButton(boolean isHomeVisible) {
        this.menuHomeForwardMenuItem.setVisibility(isHomeVisible ? VISIBLE : GONE);
    }

    /**
     * Also the fallback of setMenuReader(false), so both calls leave the general section visible
     * and the reader section gone.
     */
    public void setMenuGeneral() {
        this.menuTabGeneralLayout.setVisibility(VISIBLE);
        this.menuTabReaderLayout.setVisibility(GONE);
    }

    /**
     * With true the reader section replaces the general one; with false the work is handed to
     * setMenuGeneral.
     */
    public void setMenuReader(boolean isReader) {
        if (isReader) {
            this.menuTabGeneralLayout.setVisibility(GONE);
            this.menuTabReaderLayout.setVisibility(VISIBLE);
        }
        else {
            this.setMenuGeneral();
        }
    }

    /**
     * Only changes the switch's checked state; this class keeps no copy of it.
     */
    public void updateDesktopMode(boolean isDesktopMode) {
        this.menuDesktopModeSwitch.setChecked(isDesktopMode);
    }

    private void removeAdsAction() {
        if (this.onMenuMoreViewListener != null) {
            this.onMenuMoreViewListener.clickedRemoveAds(this);
        }
    }

    /**
     * Fires the same callback as forwardAction; the two items differ only in where they sit in the
     * layout.
     */
    private void forwardMenuAction() {
        if (this.onMenuMoreViewListener != null) {
            this.onMenuMoreViewListener.clickedForward(this);
        }
    }

    private void settingsAction() {
        if (this.onMenuMoreViewListener != null) {
            this.onMenuMoreViewListener.clickedSettings(this);
        }
    }

    private void printAction() {
        if (this.onMenuMoreViewListener != null) {
            this.onMenuMoreViewListener.clickedPrint(this);
        }
    }

    private void addHomeScreenAction() {
        if (this.onMenuMoreViewListener != null) {
            this.onMenuMoreViewListener.clickedAddHomeScreen(this);
        }
    }

    private void addBookmarkAction() {
        if (this.onMenuMoreViewListener != null) {
            this.onMenuMoreViewListener.clickedAddBookmark(this);
        }
    }

    private void readerAction() {
        if (this.onMenuMoreViewListener != null) {
            this.onMenuMoreViewListener.clickedReader(this);
        }
    }

    private void findOnPageAction() {
        if (this.onMenuMoreViewListener != null) {
            this.onMenuMoreViewListener.clickedFindOnPage(this);
        }
    }

    private void forwardAction() {
        if (this.onMenuMoreViewListener != null) {
            this.onMenuMoreViewListener.clickedForward(this);
        }
    }

    private void reloadAction() {
        if (this.onMenuMoreViewListener != null) {
            this.onMenuMoreViewListener.clickedReload(this);
        }
    }

    private void shareAction() {
        if (this.onMenuMoreViewListener != null) {
            this.onMenuMoreViewListener.clickedShare(this);
        }
    }

    private void readerFindOnPageAction() {
        if (this.onMenuMoreViewListener != null) {
            this.onMenuMoreViewListener.clickedReaderFindOnPage(this);
        }
    }

    private void readerInvertColorsAction() {
        if (this.onMenuMoreViewListener != null) {
            this.onMenuMoreViewListener.clickedReaderInvertColors(this);
        }
    }
}
