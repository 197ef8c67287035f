/*
 * Runs the browser's main screen. It keeps an ordered list of tabs, and each tab holds a WebView
 * that loadUrl creates the first time that tab loads a page; loadTab switches which tab is shown.
 * construct runs from onActivityCreated: it wires the toolbar, dashboard, prediction, find and
 * new-tab-bar views, then restores saved tabs or opens a first tab, so setActivityInterface and
 * setExternalUrlString must be called before then. WebView callbacks find their tab through the
 * view's tag and pass changes to updateTab, which refreshes the toolbar, the activity's tab list
 * and menu, and saves the tab URLs. Non-web schemes are handed to other apps as intents, and SSL
 * errors and HTTP auth are answered through dialogs. Downloads, image saving, local files, file
 * choosing and geolocation are started through BBMainFragmentPermissionsDispatcher, and
 * downloadFile, saveImage, loadFile, showFileChooser and askGeolocation here do the actual work.
 */
package fr.telvovio.bbbrowser.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.activities.BBMainActivity;
import fr.telvovio.bbbrowser.browser.BBAdBlock;
import fr.telvovio.bbbrowser.browser.JavaScriptInterface;
import fr.telvovio.bbbrowser.dialogs.BBAuthenticationDialog;
import fr.telvovio.bbbrowser.dialogs.BBSiteExceptionDialog;
import fr.telvovio.bbbrowser.helpers.BBBookmarkHelper;
import fr.telvovio.bbbrowser.helpers.BBHistoryHelper;
import fr.telvovio.bbbrowser.helpers.BBPredictionHelper;
import fr.telvovio.bbbrowser.helpers.BBSiteExceptionHelper;
import fr.telvovio.bbbrowser.helpers.BBTabHelper;
import fr.telvovio.bbbrowser.interfaces.BBActivityInterface;
import fr.telvovio.bbbrowser.models.BBBookmark;
import fr.telvovio.bbbrowser.models.BBHistoryItem;
import fr.telvovio.bbbrowser.models.BBPrediction;
import fr.telvovio.bbbrowser.models.BBTab;
import fr.telvovio.bbbrowser.utils.BBAsyncTask;
import fr.telvovio.bbbrowser.utils.BBUtils;
import fr.telvovio.bbbrowser.views.BBAddHomeScreenDialog;
import fr.telvovio.bbbrowser.views.BBCustomWebView;
import fr.telvovio.bbbrowser.views.BBDashboardView;
import fr.telvovio.bbbrowser.views.BBDefaultDialog;
import fr.telvovio.bbbrowser.views.BBLongClickDialog;
import fr.telvovio.bbbrowser.views.BBNewTabBarView;
import fr.telvovio.bbbrowser.views.BBPredictionsView;
import fr.telvovio.bbbrowser.views.BBSearchToolBarBottom;
import fr.telvovio.bbbrowser.views.BBSearchToolBarTop;
import fr.telvovio.bbbrowser.views.BBToolBar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class BBMainFragment extends Fragment {

    /**
     * Set in onAttach and used for helpers, dialogs, toasts, system services and every WebView
     * this fragment creates.
     */
    private Context context;

    /**
     * The tab whose WebView or dashboard is on screen. It stays null until the first foreground
     * loadTab, so most actions check it before use.
     */
    private BBTab currentTab;
    /**
     * Order matters: swipeUp and swipeDown step through it with wrap-around, removeTab picks a
     * neighbour by index, and saveStartupTabs persists the URLs in this order.
     */
    private final List<BBTab> tabs = new ArrayList<>();
    /**
     * loadTab's foreground path and updateTab call this without a null check, so it must be set
     * before construct runs.
     */
    private BBActivityInterface activityInterface;

    private RelativeLayout mainContentLayout;
    private BBDashboardView mainDashboardView;
    private BBPredictionsView mainPredictionsView;
    private BBSearchToolBarTop mainSearchToolbarTop;
    private BBSearchToolBarBottom mainSearchToolbarBottom;
    private BBNewTabBarView mainNewTabBarView;
    private ProgressBar mainProgressBar;
    private BBToolBar mainToolbar;
    private RelativeLayout mainFullscreenVideoLayout;

    /**
     * Holds the zoom step for one pinch event only; pinchForScale resets it to 1 after each zoomBy
     * call.
     */
    private float scaleFactor = 1f;
    private BBAdBlock adBlock;

    /**
     * The three download fields are filled by the WebView download listener so that downloadFile,
     * which takes no arguments, can read them after the permission step. A second download started
     * before the first is handled overwrites them.
     */
    private String currentFileDownloadUrl;
    private String currentContentDisposition;
    private String currentMimetype;
    /**
     * Only construct reads this field, and it is cleared there, so it takes effect only if set
     * before onActivityCreated.
     */
    private String externalUrlString;
    /**
     * Time in milliseconds of the last URL accepted by manageExternalUrl; 0 means none has been
     * accepted yet.
     */
    private long externalUrlTime = 0;
    /**
     * The WebView's pending file chooser request, stored by showFileChooser and answered and
     * cleared in onActivityResult.
     */
    private ValueCallback<Uri[]> currentFilePathCallback;

    /**
     * Read only once, by construct; setting it after the view is built has no effect unless
     * construct runs again.
     */
    public void setExternalUrlString(String externalUrlString) {
        this.externalUrlString = externalUrlString;
    }

    public void setActivityInterface(BBActivityInterface activityInterface) {
        this.activityInterface = activityInterface;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Stored so that work done before the view exists, such as BBAdBlock creation in
        // construct, has a context.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Everything in construct needs the inflated view, so it runs here rather than in
        // onAttach.
        construct();
    }

    private void construct() {
        // Without the inflated layout none of the findViewById lookups below can succeed, so the
        // whole setup is skipped.
        if (getView() == null) {
            return;
        }

        // One ad blocker is shared by every tab's WebView through shouldInterceptRequest, which
        // consults it only while the "adblock" preference is on.
        this.adBlock = new BBAdBlock(context);

        this.mainContentLayout = getView().findViewById(R.id.mainContentLayout);
        this.mainDashboardView = getView().findViewById(R.id.mainDashboardView);
        this.mainPredictionsView = getView().findViewById(R.id.mainPredictionsView);
        this.mainSearchToolbarTop = getView().findViewById(R.id.mainSearchToolbarTop);
        this.mainSearchToolbarBottom = getView().findViewById(R.id.mainSearchToolbarBottom);
        this.mainNewTabBarView = getView().findViewById(R.id.mainNewTabBarView);
        this.mainProgressBar = getView().findViewById(R.id.mainProgressBar);
        this.mainToolbar = getView().findViewById(R.id.mainToolbar);
        this.mainFullscreenVideoLayout = getView().findViewById(R.id.mainFullscreenVideoLayout);

        // Listener Dashboard
        this.mainDashboardView.setOnDashboardViewListener((dashboardView, dashboardItemView) -> {
            // Opening a dashboard shortcut records it as a prediction and a history item and
            // remembers the item view on the current tab, so onReceivedTitle and onPageFinished
            // can later update that bookmark's title, secure flag and thumbnail.
            BBBookmark bookmark = dashboardItemView.getBookmark();
            // A bookmark without a URL, or with an empty one, is ignored.
            if (bookmark != null && bookmark.getUrl() != null && !(bookmark.getUrl().length() <= 0)) {
                currentTab.setCurrentDashboardItemView(dashboardItemView);
                BBPredictionHelper.addPrediction(context, new BBPrediction(bookmark.getTitle(), bookmark.getUrl()));
                BBHistoryHelper.addHistoryItem(context, new BBHistoryItem(bookmark.getTitle(), bookmark.getUrl(), System.currentTimeMillis()));
                loadUrl(currentTab, bookmark.getUrl());
            }
        });

        // Listener Predictions
        this.mainPredictionsView.setOnPredictionsViewListener(new BBPredictionsView.OnPredictionsViewListener() {
            @Override
            public void selectPrediction(BBPredictionsView predictionsView, BBPrediction prediction) {
                // The keyboard is hidden and the toolbar text is replaced with the chosen URL
                // before loading, so the URL field is not left showing the partial input.
                mainToolbar.hideKeyboard();
                BBHistoryHelper.addHistoryItem(context, new BBHistoryItem(prediction.getTitle(), prediction.getUrl(), System.currentTimeMillis()));
                mainToolbar.setUrl(prediction.getUrl(), false, false, true);
                loadUrl(currentTab, prediction.getUrl());
            }

            @Override
            public void clickedCancel(BBPredictionsView predictionsView) {
                mainToolbar.hideKeyboard();
                // Cancelling restores the toolbar to the current tab's URL and SSL state,
                // discarding whatever was typed.
                showPredictions(false, null);
                if (currentTab != null) {
                    mainToolbar.setUrl(currentTab.getUrlString(), false, currentTab.isSslError(), true);
                }
            }
        });

        // Listener SearchToolBarTop
        this.mainSearchToolbarTop.setOnSearchToolBarTopListener(new BBSearchToolBarTop.OnSearchToolBarTopListener() {
            @Override
            public void updatedSearchText(BBSearchToolBarTop bbSearchToolBarTop, String find) {
                if (currentTab != null && currentTab.getWebView() != null) {
                    if (find.length() > 0) {
                        // Match counts come back through the find listener installed in loadUrl,
                        // which updates the bottom bar once counting is done.
                        currentTab.getWebView().findAllAsync(find);
                    }
                    else {
                        mainSearchToolbarBottom.setNoResults();
                    }
                }
            }

            @Override
            public void clickedCancel(BBSearchToolBarTop bbSearchToolBarTop) {
                hideFind();
            }
        });

        // Listener SearchToolbarBottom
        this.mainSearchToolbarBottom.setOnSearchToolBarBottomListener(new BBSearchToolBarBottom.OnSearchToolBarBottomListener() {
            // findNext(false) moves to the previous match and findNext(true) to the next; both do
            // nothing when no tab or WebView exists.
            @Override
            public void clickedPrevious(BBSearchToolBarBottom bbSearchToolBarBottom) {
                if (currentTab != null && currentTab.getWebView() != null) {
                    currentTab.getWebView().findNext(false);
                }
            }

            @Override
            public void clickedNext(BBSearchToolBarBottom bbSearchToolBarBottom) {
                if (currentTab != null && currentTab.getWebView() != null) {
                    currentTab.getWebView().findNext(true);
                }
            }
        });

        // Listener NewTabBarView
        this.mainNewTabBarView.setOnNewTabBarViewListener(bbNewTabBarView -> {
            // Load unread tab
            BBTab tabToLoad = null;
            // The bar opens the first unread tab in list order and then hides. If no tab is
            // unread, nothing happens and the bar stays visible.
            for (BBTab tab : tabs) {
                if (tab.isUnread()) {
                    tabToLoad = tab;
                    break;
                }
            }
            if (tabToLoad != null) {
                mainNewTabBarView.setVisibility(View.GONE);
                loadTab(tabToLoad);
            }
        });

        // Listener Toolbar
        this.mainToolbar.setOnToolBarListener(new BBToolBar.OnToolBarListener() {
            // The tabs and more buttons only toggle menus on the activity through tabsAction and
            // moreAction.
            @Override
            public void clickedTabs(BBToolBar bbToolBar) {
                tabsAction();
            }

            @Override
            public void clickedMore(BBToolBar bbToolBar) {
                moreAction();
            }

            @Override
            public void loadUrlString(BBToolBar bbToolBar, String urlString) {
                // Input that BBUtils.isValidUrl accepts is loaded directly and recorded as a
                // prediction and a history entry. Anything else is turned into a search URL by
                // BBUtils.getSearchUrl and is not recorded at this point.
                if (currentTab == null) {
                    return;
                }

                if (BBUtils.isValidUrl(urlString)) {
                    BBPredictionHelper.addPrediction(context, new BBPrediction("", urlString));
                    BBHistoryHelper.addHistoryItem(context, new BBHistoryItem("", urlString, System.currentTimeMillis()));
                    loadUrl(currentTab, urlString);
                }
                else {
                    loadUrl(currentTab, BBUtils.getSearchUrl(context, urlString));
                }
                // The previous site's favicon is cleared, so the tab does not show it while the
                // new page loads; onReceivedIcon and onReceivedTouchIconUrl fill it in again.
                currentTab.setIcon(null);
                currentTab.setIconUrlString("");
            }

            @Override
            public void clickedPreviousBack(BBToolBar bbToolBar) {
                goBack();
            }

            @Override
            public void clickedStopLoading(BBToolBar bbToolBar) {
                if (currentTab == null || currentTab.getWebView() == null) {
                    return;
                }
                currentTab.getWebView().stopLoading();
            }

            @Override
            public void mustUpdatePredictionsShow(BBToolBar bbToolBar, boolean show) {
                // Predictions appear only when the URL field holds more than one character: "a"
                // hides them and "ab" shows them for "ab".
                showPredictions(show && bbToolBar.getUrl().length() > 1, bbToolBar.getUrl());
            }
        });

        // Startup tab
        boolean loadFromStart = false;
        // Saved tabs are restored when the startup preference equals the tabs_from_last_time
        // string, or when backAction set the temporary flag before exiting. The flag is reset at
        // once, so it affects only one launch.
        String startupTab = BBUtils.getSharedPreferenceValue(context, "startup_tab");
        boolean temporaryTab = BBUtils.getSharedPreferenceBooleanValue(context, "startup_tab_temporary");
        if (temporaryTab || (startupTab != null && startupTab.contentEquals(getString(R.string.tabs_from_last_time)))) {
            BBUtils.setSharedPreferenceValue(context, "startup_tab_temporary", false);
            List<String> startupUrls = BBTabHelper.getTabsUrls(context);
            for (String url : startupUrls) {
                // loadFromStart becomes true only when at least one saved URL exists; an empty
                // saved list falls through to a fresh default tab below.
                loadFromStart = true;
                addNewTab(url);
            }
        }

        // An external URL replaces the default blank tab, but restored tabs are still added.
        // addNewTab posts its work to the main looper, so restored tabs are not in tabs yet when
        // manageExternalUrl runs here; it sees no tabs and opens the URL in a new tab.
        if (this.externalUrlString != null && this.externalUrlString.length() > 0) {
            manageExternalUrl(this.externalUrlString);
            this.externalUrlString = null;
        }
        else {
            if (!loadFromStart) {
                addNewTab();
            }
        }
    }

    /**
     * Only the current tab's WebView is resumed; background tabs stay paused until loadTab shows
     * them.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (currentTab != null && currentTab.getWebView() != null) {
            currentTab.getWebView().onResume();
        }
    }

    /**
     * All WebViews are paused, including hidden background ones.
     */
    @Override
    public void onPause() {
        super.onPause();

        for (BBTab bbTab : tabs) {
            if (bbTab.getWebView() != null) {
                bbTab.getWebView().onPause();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful pick is parsed into URIs for the pending WebView request. Any other request
        // code, a cancel, or a failure delivers null, which completes the request without files.
        if (requestCode == BBUtils.FILECHOOSER_RESULTCODE && resultCode == Activity.RESULT_OK && currentFilePathCallback != null) {
            currentFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        }
        else {
            if (currentFilePathCallback != null) {
                currentFilePathCallback.onReceiveValue(null);
            }
        }
        // Cleared in every case, so a later result cannot reach a request that has already been
        // answered.
        currentFilePathCallback = null;
    }

    /**
     * Ignores null or empty input.
     */
    public void manageExternalUrl(String urlString) {
        if (urlString != null && urlString.length() != 0) {
            // Debounce: a URL arriving within 1000 ms of the previous accepted one is dropped. For
            // example, with one accepted at t=5000, a URL at t=5800 is ignored and one at t=6100
            // is handled.
            if (externalUrlTime != 0 && System.currentTimeMillis() <= externalUrlTime + 1000) {
                return;
            }

            // A single tab that has never loaded a page, so it has no WebView, is reused rather
            // than adding a second tab.
            if (tabs.size() == 1 && currentTab != null && currentTab.getWebView() == null) {
                // Load in current tab
                loadUrl(currentTab, urlString);
            }
            else {
                // Load in new tab
                addNewTab(urlString);
            }

            // After 1 second, set that url was external
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // One second later, whichever tab is current is marked as opened from outside;
                // backAction uses this mark to exit the app once that tab runs out of history. The
                // delay lets the deferred addNewTab make the new tab current first.
                if (currentTab != null) {
                    currentTab.setFromExternal(true);
                }
            }, 1000);

            externalUrlTime = System.currentTimeMillis();
        }
    }

    /*
        Listener Action
     */

    public void backAction() {
        // Back works in stages. With no page shown, the home screen is launched instead of closing
        // the activity. Otherwise an open find bar closes first, then WebView history is walked
        // back, and only then is the tab returned to its blank page.
        if (currentTab == null || currentTab.getWebView() == null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else {
            if (mainSearchToolbarTop.isVisible()) {
                hideFind();
            }
            else if (currentTab.getWebView().canGoBack()) {
                goBack();
            }
            else {
                // The page being left is saved as the tab's forward URL, so goForward can reload
                // it after this WebView is destroyed.
                currentTab.setForwardUrlString(currentTab.getWebView().getUrl());
                currentTab.setIcon(null);
                currentTab.setIconUrlString("");
                currentTab.setTitle(getString(R.string.new_tab_page));
                currentTab.setUrlString("");
                // The WebView is detached, destroyed and cleared from the tab, so the loadTab call
                // below takes its no-WebView branch and shows the homescreen.
                mainContentLayout.removeView(currentTab.getWebView());
                currentTab.getWebView().destroy();
                currentTab.setWebView(null);
                loadTab(currentTab);
                // The URL and title were already reset above, and updateTab ignores empty strings,
                // so this call only refreshes the toolbar, the tab list and the saved URLs.
                updateTab(currentTab, null,null,"", "");
                // For a tab opened from another app, backing out of it exits the app and sets the
                // temporary startup flag, so the next launch restores the open tabs.
                if (currentTab.isFromExternal() && activityInterface != null) {
                    BBUtils.setSharedPreferenceValue(context, "startup_tab_temporary", true);
                    activityInterface.exit();
                }
            }
        }
    }

    public void dispatchKeyEvent(KeyEvent event) {
        // Single-letter shortcuts act on key release, and only while neither the URL field nor the
        // search field has focus, so typing in those fields never triggers them.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (!mainToolbar.hasUrlEditTextFocus() && !mainSearchToolbarTop.hasSearchFocus()) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_A:
                    case KeyEvent.KEYCODE_Q:
                        if (activityInterface != null) {
                            activityInterface.toggleMenu();
                        }
                        break;
                    case KeyEvent.KEYCODE_T:
                        scrollToTop();
                        break;
                    case KeyEvent.KEYCODE_B:
                        scrollToBottom();
                        break;
                    case KeyEvent.KEYCODE_W:
                    case KeyEvent.KEYCODE_Z:
                        addNewTab();
                        break;
                    case KeyEvent.KEYCODE_P:
                        goBack();
                        break;
                    case KeyEvent.KEYCODE_N:
                        goForward();
                        break;
                    case KeyEvent.KEYCODE_L:
                        reload();
                        break;
                    case KeyEvent.KEYCODE_O:
                        zoomOut();
                        break;
                    case KeyEvent.KEYCODE_I:
                        zoomIn();
                        break;
                    case KeyEvent.KEYCODE_DEL:
                        // removeTab returns early while the activity's menu is closed, so this key
                        // closes a tab only when the menu is open.
                        removeTab(currentTab);
                        break;
                    case KeyEvent.KEYCODE_U:
                        mainToolbar.selectUrl();
                        break;
                    case KeyEvent.KEYCODE_S:
                        showFind();
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                        // Enter steps to the next match only while the find bar is showing;
                        // otherwise it is ignored here.
                        if (mainSearchToolbarTop.getVisibility() == View.VISIBLE) {
                            if (currentTab != null && currentTab.getWebView() != null) {
                                currentTab.getWebView().findNext(true);
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_R:
                        showReader();
                        break;
                    case KeyEvent.KEYCODE_K:
                        if (activityInterface != null) {
                            activityInterface.showBookmarks();
                        }
                        break;
                    case KeyEvent.KEYCODE_H:
                        if (activityInterface != null) {
                            activityInterface.showHistory();
                        }
                        break;
                    case KeyEvent.KEYCODE_D:
                        if (currentTab == null) {
                            return;
                        }
                        // Toggling desktop mode informs the activity, then updateUserAgent with
                        // reload set reapplies the user agent and viewport and reloads the page.
                        currentTab.setDesktopMode(!currentTab.isDesktopMode());
                        if (activityInterface != null) {
                            activityInterface.updateDesktopMode(currentTab.isDesktopMode());
                        }
                        updateUserAgent(currentTab, true);
                        break;
                }
            }
        }
    }

    /*
        Tabs
     */

    public void loadTab(BBTab tab, String urlString, boolean backgroundLoading) {

        // With backgroundLoading, the tab only gets its URL loaded: currentTab and the visible UI
        // are untouched, and loadUrl hides the new WebView because the tab is not current. An
        // empty URL does nothing in this mode.
        if (backgroundLoading) {
            if (urlString != null && urlString.length() > 0) {
                loadUrl(tab, urlString);
            }
        }
        else {
            // Set current tab
            currentTab = tab;

            // Pause and hide all webviews
            for (BBTab otherTab : tabs) {
                // Every WebView, the new current one included, is paused and hidden first; the
                // current one is resumed and shown again below if it exists.
                if (otherTab.getWebView() != null) {
                    otherTab.getWebView().onPause();
                    otherTab.getWebView().setVisibility(View.GONE);
                }
            }

            // Update private mode
            mainToolbar.setPrivate(currentTab.isPrivateBrowsing());

            // Update desktop mode
            if (activityInterface != null) {
                activityInterface.updateDesktopMode(currentTab.isDesktopMode());
            }

            // Hide progress bar
            mainProgressBar.setVisibility(View.GONE);

            // A tab with a WebView shows its page and URL. A tab without one shows the homescreen
            // and an empty URL bar, passing !isMenuOpen() as the toolbar's second flag, and asks
            // the activity to redraw its tab list.
            if (currentTab.getWebView() != null) {
                // Hide dashboard
                mainDashboardView.setVisibility(View.GONE);

                // Show current webview
                currentTab.getWebView().onResume();
                currentTab.getWebView().setVisibility(View.VISIBLE);

                // Update toolbar url
                mainToolbar.setUrl(currentTab.getUrlString(), false, currentTab.isSslError(), true);

                updateTab(currentTab, null,null, null, null);
            }
            else {
                // Update homescreen
                updateHomescreen();

                // Update url bar
                mainToolbar.setUrl("", !activityInterface.isMenuOpen(), false, true);

                // Reload tabs
                activityInterface.reloadTabs(tabs, currentTab);
            }

            // Update more menu
            activityInterface.updateMoreMenu(currentTab);

            // Load url
            if (urlString != null && urlString.length() > 0) {
                // The URL is loaded after currentTab and the UI are switched, so loadUrl sees this
                // tab as current: it keeps the WebView visible and shows the stop button.
                loadUrl(currentTab, urlString);
            }
        }
    }

    public void loadTab(BBTab tab) {
        // Opening a tab in the foreground marks it as read, so the new-tab bar no longer picks it.
        tab.setUnread(false);
        loadTab(tab, null, false);
    }

    /**
     * A null tab makes a new tab for the URL. Otherwise the tab's WebView is created and
     * configured on first use, after which every call refreshes the tab state and starts the load.
     */
    private void loadUrl(BBTab tab, String urlString) {
        // Verify tab
        if (tab == null) {
            addNewTab(urlString);
            return;
        }

        // Add new webview if needed
        if (tab.getWebView() == null) {
            // A new WebView starts with empty history, so any forward URL left by backAction is
            // dropped.
            tab.setForwardUrlString("");

            BBCustomWebView webView = new BBCustomWebView(context);
            webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // The tag links the WebView back to its tab; the page callbacks below read it to know
            // which tab to update.
            webView.setTag(tab);
            webView.setInitialScale(100);
            // Wide viewport with overview mode makes pages lay out at their own width and then fit
            // the screen; updateUserAgent later turns wide viewport off in desktop mode.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);

            // Add Javascript interface
            webView.addJavascriptInterface(new JavaScriptInterface(context), "Android");

            // Add webview settings
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setGeolocationEnabled(true);
            // Mixed content is never allowed, so HTTP subresources on an HTTPS page are not
            // loaded.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            // Third Party Cookies
            boolean useThirdPartyCookies = BBUtils.getSharedPreferenceBooleanValue(context, "third_party_cookies");
            // Each new WebView reads the third-party cookie preference; setThirdPartyCookies
            // updates WebViews that already exist.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, useThirdPartyCookies);

            // Register for context menu
            registerForContextMenu(webView);

            // Listener on CustomWebView
            webView.setOnCustomWebViewListener(new BBCustomWebView.OnCustomWebViewListener() {
                // Touching the page hides the toolbar's keyboard.
                @Override
                public void touchedWebView(BBCustomWebView bbCustomWebView) {
                    mainToolbar.hideKeyboard();
                }

                @Override
                public void longTouchedWebView(BBCustomWebView bbCustomWebView, String linkUrl, String imageUrl) {
                    // The long-press dialog opens only for a link or image whose URL starts with
                    // "http", which also covers https.
                    if ((linkUrl != null && linkUrl.startsWith("http")) || (imageUrl != null && imageUrl.startsWith("http"))){
                        BBLongClickDialog longClickDialog = new BBLongClickDialog(context, linkUrl, imageUrl);
                        longClickDialog.setOnLongClickDialogListener(new BBLongClickDialog.OnLongClickDialogListener() {
                            @Override
                            public void clickedSaveImage(BBLongClickDialog longClickDialog, String imageUrl) {
                                if (imageUrl != null && imageUrl.length() > 0) {
                                    // Saving goes through the permission dispatcher rather than
                                    // calling saveImage directly.
                                    BBMainFragmentPermissionsDispatcher.saveImageWithPermissionCheck(BBMainFragment.this, imageUrl);
                                }
                            }

                            @Override
                            public void clickedOpenLinkInNewTab(BBLongClickDialog longClickDialog, String linkUrl, String imageUrl) {
                                // For open, copy and bookmark, the link URL is used when present
                                // and the image URL otherwise.
                                if (linkUrl != null && linkUrl.length() > 0) {
                                    addNewTabInBackground(linkUrl);
                                }
                                else if (imageUrl != null && imageUrl.length() > 0) {
                                    addNewTabInBackground(imageUrl);
                                }
                            }

                            @Override
                            public void clickedCopyLink(BBLongClickDialog longClickDialog, String linkUrl, String imageUrl) {
                                if (linkUrl != null && linkUrl.length() > 0) {
                                    copyTextToClipboard(linkUrl);
                                }
                                else if (imageUrl != null && imageUrl.length() > 0) {
                                    copyTextToClipboard(imageUrl);
                                }
                            }

                            @Override
                            public void clickedBookmarkLink(BBLongClickDialog longClickDialog, String linkUrl, String imageUrl) {
                                if (linkUrl != null && linkUrl.length() > 0) {
                                    addBookmark(linkUrl);
                                }
                                else if (imageUrl != null && imageUrl.length() > 0) {
                                    addBookmark(imageUrl);
                                }
                            }
                        });
                        longClickDialog.show();
                    }
                }
            });

            // Add download listener
            webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                // blob: URLs are turned by JavaScriptInterface.getBase64StringFromBlobUrl into a
                // string that is loaded in the same WebView. Any other URL is stored in the fields
                // read by downloadFile and then passed to the permission dispatcher.
                if (url.startsWith("blob:")) {
                    String originalData = JavaScriptInterface.getBase64StringFromBlobUrl(url);
                    webView.loadUrl(originalData);
                }
                else {
                    currentFileDownloadUrl = url;
                    currentContentDisposition = contentDisposition;
                    currentMimetype = mimetype;
                    BBMainFragmentPermissionsDispatcher.downloadFileWithPermissionCheck(BBMainFragment.this);
                }
            });

            // Find listener
            webView.setFindListener((activeMatchIndex, numberOfMatches, isDoneCounting) -> {
                // The bottom bar is updated only once counting has finished, so partial counts are
                // never shown.
                if (isDoneCounting) {
                    mainSearchToolbarBottom.update(activeMatchIndex, numberOfMatches);
                }
            });

            // Add webview client
            webView.setWebViewClient(new WebViewClient() {
                // While the "adblock" preference is on (off by default), a request that BBAdBlock
                // flags is answered with an empty text/plain body instead of being fetched.
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if (BBUtils.getSharedPreferenceBooleanValue(context, "adblock", false)) {
                        if (adBlock.isAd(request.getUrl().toString())) {
                            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
                        }
                    }
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("intent://play.app.goo.gl")) {
                        try {
                            String findString = Pattern.quote("id%3D");
                            String[] splitArray = url.split(findString);
                            String packageName = "";
                            if (splitArray.length > 1) {
                                String[] splitArray2 = splitArray[1].split(Pattern.quote("%26"));
                                if (splitArray2.length > 0) {
                                    packageName = splitArray2[0];
                                }
                            }
                            if (packageName != null && packageName.length() > 0) {
                                String baseUrl = url.replace("intent://play.app.goo.gl/?link=https://play.google.com/store/apps/", "market://");
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl));
                                intent.setData(Uri.parse("market://details?id=" + packageName));
                                startActivity(intent);
                            }
                            else {
                                Toast.makeText(context, getString(R.string.unable_open_link), Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (Exception e) {
                            Toast.makeText(context, getString(R.string.unable_open_link), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }

                    // Google Maps
                    if (url.startsWith("intent://maps.google") || (url.contains("intent") && url.contains("google") && url.contains("maps"))) {
                        try {
                            url = url.replace("intent://", "https://");
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        } catch (Exception e) {
                            Log.d("BBMainFragment", "Error shouldOverrideUrlLoading : " + e.getMessage());
                        }
                        return true;
                    }

                    // Market link
                    if (url.startsWith("market://")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                        catch (Exception e) {
                            Toast.makeText(context, getString(R.string.unable_open_link), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }

                    // Http / Https
                    if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
                        // Hide find
                        hideFind();

                        // Add to history
                        BBHistoryHelper.addHistoryItem(context, new BBHistoryItem("", url, System.currentTimeMillis()));

                        // Only http, https and file URLs are loaded by the WebView itself; first
                        // the find bar is closed and a history entry is added.
                        return false;
                    }

                    // Tel
                    if (url.startsWith("tel:")) {
                        // tel: links open the dialer prefilled with the number rather than
                        // calling.
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                        }
                        catch (Exception e) {
                            Log.d("BBMainFragment", "Error shouldOverrideUrlLoading : " + e.getMessage());
                        }
                        return true;
                    }

                    // Mail
                    if (url.startsWith("mailto:")) {
                        // mailto: opens a plain-text send intent carrying only the recipient from
                        // the parsed address; subject and body in the link are not passed on.
                        try {
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ MailTo.parse(url).getTo() });
                            startActivity(intent);
                        }
                        catch (Exception e) {
                            Log.d("BBMainFragment", "Error shouldOverrideUrlLoading : " + e.getMessage());
                        }
                        return true;
                    }

                    // Every remaining scheme is offered to other apps through ACTION_VIEW. The
                    // method returns true even when no app handles it, so the WebView never tries
                    // to load it.
                    try {
                        // Any other link
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.d("BBMainFragment", "Error shouldOverrideUrlLoading : " + e.getMessage());
                    }
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    // The tab's URL is refreshed as soon as loading starts, so the toolbar follows
                    // redirects and link clicks.
                    if (view.getTag() instanceof BBTab) {
                        BBTab tab = (BBTab) view.getTag();
                        updateTab(tab, null, null, null, url);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // When a page opened from the dashboard finishes, its bookmark is saved with a
                    // secure flag (the URL starts with "https"). A thumbnail is captured only if
                    // the tab is on screen, since the capture uses the visible region. The item
                    // link is then cleared, so later pages in the tab leave the bookmark alone.
                    if (view.getTag() instanceof BBTab) {
                        BBTab tab = (BBTab) view.getTag();
                        updateTab(tab, null, null, null, url);

                        // Expect from dashboard
                        if (tab != null && tab.getCurrentDashboardItemView() != null && tab.getCurrentDashboardItemView().getBookmark() != null) {

                            // Secure
                            tab.getCurrentDashboardItemView().getBookmark().setSecure(url.startsWith("https"));
                            tab.getCurrentDashboardItemView().getBookmark().save(context);

                            // Thumbnail
                            if (tab == currentTab) {
                                Bitmap bitmap = BBUtils.getBitmapForVisibleRegion(view);
                                if (bitmap != null) {
                                    BBUtils.saveThumbnail(context, bitmap, tab.getCurrentDashboardItemView().getBookmark());
                                    tab.getCurrentDashboardItemView().reloadDatas();
                                }
                            }

                            tab.setCurrentDashboardItemView(null);
                        }
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // A WebView without a tab is cancelled outright. If the URL is in the site
                    // exception list, the load proceeds and the tab is flagged, so the toolbar
                    // shows the SSL state. Otherwise a dialog asks the user.
                    BBTab tab = null;
                    if (view.getTag() instanceof BBTab) {
                        tab = (BBTab) view.getTag();
                    }
                    if (tab == null) {
                        handler.cancel();
                    }
                    else {
                        if (BBSiteExceptionHelper.isSiteInExceptions(context, error.getUrl())) {
                            tab.setSslError(true);
                            handler.proceed();
                        }
                        else {
                            BBSiteExceptionDialog siteExceptionDialog = new BBSiteExceptionDialog(context, tab);
                            siteExceptionDialog.setOnSiteExceptionDialogListener(new BBSiteExceptionDialog.OnSiteExceptionDialogListener() {
                                @Override
                                public void clickedCancel(BBSiteExceptionDialog bbSiteExceptionDialog) {
                                    handler.cancel();
                                }

                                @Override
                                public void clickedProceed(BBSiteExceptionDialog bbSiteExceptionDialog, BBTab tab, boolean addException) {
                                    // Proceeding flags the tab. When the user asked to remember
                                    // the choice, the host of the failing URL is stored; a
                                    // malformed URL is logged and the load still proceeds.
                                    tab.setSslError(true);
                                    if (addException) {
                                        try {
                                            URL uri = new URL(error.getUrl());
                                            BBSiteExceptionHelper.addSiteException(context, uri.getHost());
                                        }
                                        catch (Exception e) {
                                            BBUtils.log("BBMainFragment", "Error onReceivedSslError : " + e.getMessage());
                                        }
                                    }

                                    handler.proceed();
                                }
                            });
                            try {
                                siteExceptionDialog.show();
                            }
                            catch (Exception e) {
                                BBUtils.log("BBMainFragment", "Error onReceivedSslError : " + e.getMessage());
                            }
                        }
                    }
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    // The dialog's callback passes the entered username and password to the
                    // handler.
                    BBAuthenticationDialog authenticationDialog = new BBAuthenticationDialog(context);
                    authenticationDialog.setOnAuthenticationDialogListener((bbAuthenticationDialog, username, password) -> {
                        handler.proceed(username, password);
                    });
                    authenticationDialog.show();
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Load errors get only the default WebViewClient handling.
                    super.onReceivedError(view, request, error);
                }
            });

            // Add webchrome client
            webView.setWebChromeClient(new WebChromeClient() {
                // Geolocation prompts go through the permission dispatcher; askGeolocation shows
                // the actual allow or deny dialog.
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    BBMainFragmentPermissionsDispatcher.askGeolocationWithPermissionCheck(BBMainFragment.this, origin, callback);
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // Returning true tells the WebView this fragment owns filePathCallback; it is
                    // answered later in onActivityResult.
                    BBMainFragmentPermissionsDispatcher.showFileChooserWithPermissionCheck(BBMainFragment.this, filePathCallback);
                    return true;
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    // A throwaway WebView satisfies the new-window request. After 500 ms the link
                    // under the last touch on the opening page is read and opened as a new tab,
                    // unless the activity has just received a new intent. The temporary WebView is
                    // destroyed either way.
                    WebView newWebView = new WebView(context);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();

                    // Retrieve Link
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (activityInterface != null && !activityInterface.justReceivedNewIntent()) {
                            WebView.HitTestResult result = view.getHitTestResult();
                            if (result.getExtra() != null && result.getExtra().length() > 0) {
                                addNewTab(result.getExtra());
                            }
                        }
                        newWebView.destroy();
                    }, 500);
                    return true;
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);

                    // Empty titles are ignored. The title is trimmed, and when the tab was opened
                    // from the dashboard, its bookmark's title is updated and saved too.
                    if (TextUtils.isEmpty(title)) {
                        return;
                    }
                    if (view.getTag() instanceof BBTab) {
                        BBTab tab = (BBTab) view.getTag();
                        updateTab(tab, null, null, view.getTitle() != null ? view.getTitle().trim() : view.getTitle(), null);

                        // Expected from dashboard
                        if (tab != null && tab.getCurrentDashboardItemView() != null && tab.getCurrentDashboardItemView().getBookmark() != null) {
                            tab.getCurrentDashboardItemView().getBookmark().setTitle(view.getTitle().trim());
                            tab.getCurrentDashboardItemView().getBookmark().save(context);
                            tab.getCurrentDashboardItemView().reloadDatas();
                        }
                    }
                }

                @Override
                public void onReceivedIcon(WebView view, Bitmap icon) {
                    super.onReceivedIcon(view, icon);

                    if (view.getTag() instanceof BBTab) {
                        BBTab tab = (BBTab) view.getTag();
                        // The favicon bitmap is stored on the tab through updateTab, which also
                        // refreshes the tab list.
                        updateTab(tab, icon, null, null, null);
                    }
                }

                @Override
                public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
                    super.onReceivedTouchIconUrl(view, url, precomposed);

                    if (view.getTag() instanceof BBTab) {
                        BBTab tab = (BBTab) view.getTag();
                        if (url != null && url.length() > 0) {
                            // Update if host not same
                            if (tab.getIconUrlString() == null || tab.getIconUrlString().length() == 0) {
                                tab.setIconUrlString(url);
                                updateTab(tab, null, url, null, null);
                            }
                            else {
                                URI uriOld = URI.create(url);
                                URI uriNew = URI.create(tab.getIconUrlString());
                                if (!uriOld.getHost().contentEquals(uriNew.getHost())) {
                                    tab.setIconUrlString(url);
                                    updateTab(tab, null, url, null, null);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);

                    if (view.getTag() instanceof BBTab) {
                        BBTab tab = (BBTab) view.getTag();
                        if (tab == currentTab) {
                            if (newProgress < 100) {
                                mainProgressBar.setVisibility(View.VISIBLE);
                                mainProgressBar.setProgress(newProgress);
                                mainToolbar.showDeleteButton(true);
                            }
                            else {
                                mainProgressBar.setVisibility(View.GONE);
                                mainToolbar.showDeleteButton(false);
                            }
                        }
                    }
                }

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    super.onShowCustomView(view, callback);

                    mainFullscreenVideoLayout.setVisibility(View.VISIBLE);
                    mainFullscreenVideoLayout.removeAllViews();
                    mainFullscreenVideoLayout.addView(view);
                }

                @Override
                public void onHideCustomView() {
                    super.onHideCustomView();

                    mainFullscreenVideoLayout.removeAllViews();
                    mainFullscreenVideoLayout.setVisibility(View.GONE);
                }
            });

            // Add webView to tab and layout
            tab.setWebView(webView);
            // The WebView joins the tab and the content layout. The user agent of this fresh
            // WebView is then recorded as the default, before updateUserAgent below can change it.
            // A WebView for a tab that is not current is hidden at once.
            mainContentLayout.addView(webView);

            // Save user agent default before all
            BBUtils.setUserAgentDefault(context, tab.getWebView().getSettings().getUserAgentString());

            // Hide webview if not current tab
            if (tab != currentTab) {
                webView.setVisibility(View.GONE);
            }
        }

        // Cleanup and update values
        updateTab(tab, null,null, null, BBUtils.prepareUrlString(urlString));
        // Every load refreshes the tab's URL and user agent, hides predictions and clears the SSL
        // flag; onReceivedSslError sets the flag again if the new page has an error.
        updateUserAgent(tab, false);
        showPredictions(false, null);
        tab.setSslError(false);

        // Show stop loading button if current tab
        if (tab == currentTab) {
            mainToolbar.showDeleteButton(true);
        }

        // Local files are loaded after the permission check
        if (urlString.startsWith("file:")) {
            // file: URLs go through the permission dispatcher, and loadFile then loads them into
            // the current tab's WebView rather than the tab passed here. Other URLs load in this
            // tab after BBUtils.prepareUrlString.
            BBMainFragmentPermissionsDispatcher.loadFileWithPermissionCheck(BBMainFragment.this, urlString);
        }
        else {
            // Load url
            tab.getWebView().loadUrl(BBUtils.prepareUrlString(urlString));
        }
    }

    /**
     * Only non-null, non-empty values overwrite the tab's fields, so passing null or "" leaves a
     * field unchanged. Every call, even one with no changes, redraws the toolbar (current tab
     * only), the activity's tab list, the more menu and the tab count, and saves all tab URLs.
     */
    private void updateTab(BBTab tab, Bitmap icon, String iconUrl, String title, String urlString) {
        if (getView() == null || tab == null) {
            return;
        }
        if (iconUrl != null && iconUrl.length() > 0) {
            tab.setIconUrlString(iconUrl);
        }
        if (icon != null) {
            tab.setIcon(icon);
        }
        if (title != null && title.length() > 0) {
            tab.setTitle(title);
        }
        if (urlString != null && urlString.length() > 0) {
            tab.setUrlString(urlString);
        }

        if (tab == currentTab) {
            // The last flag is true when the current tab's title still equals the new-tab-page
            // string.
            mainToolbar.setUrl(tab.getUrlString(), false, tab.isSslError(), currentTab.getTitle().contentEquals(getString(R.string.new_tab_page)));
        }

        // Update tabs UI
        activityInterface.reloadTabs(tabs, currentTab);

        // Update more menu
        activityInterface.updateMoreMenu(currentTab);

        // Update number of tabs
        mainToolbar.updateTabsCount(tabs);

        // Save startup tabs if needed
        saveStartupTabs();
    }

    /**
     * Called from updateTab and removeTab, so the saved URL list follows every tab change.
     */
    public void saveStartupTabs() {
        BBTabHelper.saveTabsUrls(context, tabs);
    }

    /**
     * A missing or empty "homepage_type" preference counts as shortcuts. The dashboard is visible
     * only for the shortcuts type.
     */
    public void updateHomescreen() {
        // Show dashboard or init url string
        String homePageType = BBUtils.getSharedPreferenceValue(context, "homepage_type");
        if (homePageType == null || homePageType.length() == 0) {
            homePageType = getString(R.string.shortcuts);
        }
        mainDashboardView.setVisibility(homePageType.contentEquals(getString(R.string.shortcuts)) ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing without activityInterface.
     */
    public void addNewTab(String urlString, boolean privateBrowsing, boolean backgroundLoading) {
        if (activityInterface == null) {
            return;
        }

        // If main menu is open, close it, and wait 0.5 sec before open new tab
        long delay = 0;
        // When the menu is open it is closed first, and the tab is created 500 ms later; otherwise
        // the work is still posted with no delay, so it runs after the caller returns.
        if (activityInterface.isMenuOpen()) {
            activityInterface.closeMenu();
            delay = 500;
        }

        // Post delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Any exception inside the posted work, such as getString failing once the fragment
            // has gone, is logged and the tab is not added.
            try {
                // Create tab and add it
                BBTab tab = new BBTab();
                // A non-empty URL is recorded in history and stored on the tab before loading, so
                // the tab list shows it right away. A background tab starts unread.
                tab.setTitle(getString(R.string.new_tab_page));
                tab.setPrivateBrowsing(privateBrowsing);
                tab.setUnread(backgroundLoading);

                if (urlString != null && urlString.length() > 0) {
                    BBHistoryHelper.addHistoryItem(context, new BBHistoryItem("", urlString, System.currentTimeMillis()));
                    tab.setUrlString(BBUtils.prepareUrlString(urlString));
                }
                tabs.add(tab);

                // Load tab and reload tabs
                loadTab(tab, urlString, backgroundLoading);
                // The tab list is redrawn with the new tab passed to the activity even when it was
                // opened in the background.
                activityInterface.reloadTabs(tabs, tab, true);

                // Update number of tabs
                mainToolbar.updateTabsCount(tabs);

                // Update menu
                activityInterface.updateMoreMenu(currentTab);
            }
            catch (Exception e) {
                BBUtils.log("BBMainFragment", "Error addNewTab : " + e.getMessage());
            }
        }, delay);
    }

    public void addNewTab(String urlString) {
        addNewTab(urlString, false, false);
    }

    /**
     * Private tabs always open blank. A normal tab opens the "homepage_address" preference: a
     * valid URL as it is, anything else as search terms, and a blank page when the preference is
     * empty.
     */
    public void addNewTab(boolean privateBrowsing) {
        if (privateBrowsing) {
            addNewTab(null, true, false);
        }
        else {
            // Take homepage
            String pageUrl = BBUtils.getSharedPreferenceValue(context, "homepage_address");
            if (pageUrl != null && pageUrl.length() > 0) {
                if (BBUtils.isValidUrl(pageUrl)) {
                    addNewTab(pageUrl);
                }
                else {
                    addNewTab(BBUtils.getSearchUrl(context, pageUrl));
                }
            }
            else {
                addNewTab(null);
            }
        }
    }

    public void addNewTab() {
        addNewTab(false);
    }

    /**
     * Background tabs animate the tab badge and show the new-tab bar, which lets the user jump to
     * the first unread tab.
     */
    public void addNewTabInBackground(String urlString) {
        mainToolbar.animateTabsBadge();
        mainNewTabBarView.show();
        addNewTab(urlString, false, true);
    }

    /**
     * Null is ignored, and when activityInterface is set the tab is removed only while its menu is
     * open.
     */
    public void removeTab(BBTab tab) {
        if (tab == null) {
            return;
        }

        if (activityInterface != null) {
            if (!activityInterface.isMenuOpen()) {
                return;
            }
        }

        // Get index and delete webview
        int indexTab = -1;
        // The tab is found by identity, not equals. The loop does not stop early, so the last
        // matching index is kept.
        for (int i=0; i < tabs.size(); i++) {
            BBTab tmpTab = tabs.get(i);
            if (tmpTab == tab) {
                indexTab = i;
            }
        }

        if (indexTab >= 0) {
            // Delete webview
            if (tab.getWebView() != null) {
                // The WebView is destroyed and then detached from the layout before the tab leaves
                // the list.
                tab.getWebView().destroy();
                mainContentLayout.removeView(tab.getWebView());
            }

            // Remove tab
            tabs.remove(indexTab);

            // The tab that took the removed slot is shown next, or the new last tab if the last
            // one was removed. With 3 tabs, removing index 0 shows the former second tab and
            // removing index 2 shows index 1. An empty list gets a fresh default tab and the menu
            // closes.
            if (indexTab >= tabs.size()) {
                indexTab = tabs.size() - 1;
            }

            // Update number of tabs
            mainToolbar.updateTabsCount(tabs);

            // Save startup tabs if needed
            saveStartupTabs();

            // Load next tab
            if (indexTab >= 0) {
                loadTab(tabs.get(indexTab));
            }
            else {
                addNewTab();
                if (activityInterface != null) {
                    activityInterface.closeMenu();
                }
            }
        }
    }

    /*
        Actions
     */

    public void goBack() {
        // Does nothing when there is no WebView or no history.
        if (currentTab != null && currentTab.getWebView() != null) {
            if (currentTab.getWebView().canGoBack()) {
                currentTab.getWebView().goBack();
            }
        }
    }

    /**
     * With no WebView forward history, the URL that backAction saved before destroying the WebView
     * is loaded instead.
     */
    public void goForward() {
        if (currentTab != null) {
            if (currentTab.getWebView() != null && currentTab.getWebView().canGoForward()) {
                currentTab.getWebView().goForward();
            }
            else if (currentTab.getForwardUrlString() != null && currentTab.getForwardUrlString().length() > 0) {
                loadUrl(currentTab, currentTab.getForwardUrlString());
            }
        }
    }

    public void reload() {
        if (currentTab != null && currentTab.getWebView() != null) {
            currentTab.getWebView().reload();
        }
    }

    public void scrollToTop() {
        if (currentTab != null && currentTab.getWebView() != null) {
            // pageUp(true) jumps to the top of the page and pageDown(true) to the bottom, rather
            // than moving by one page.
            currentTab.getWebView().pageUp(true);
        }
    }

    public void scrollToBottom() {
        if (currentTab != null && currentTab.getWebView() != null) {
            currentTab.getWebView().pageDown(true);
        }
    }

    public void zoomIn() {
        if (currentTab != null && currentTab.getWebView() != null) {
            currentTab.getWebView().zoomIn();
        }
    }

    public void zoomOut() {
        if (currentTab != null && currentTab.getWebView() != null) {
            currentTab.getWebView().zoomOut();
        }
    }

    public void zoomBy(float scaleFactor) {
        if (currentTab != null && currentTab.getWebView() != null) {
            currentTab.getWebView().zoomBy(scaleFactor);
        }
    }

    /**
     * Does nothing without a loaded page or if the find bar is already showing. Menus are locked
     * and the main toolbar is hidden while searching.
     */
    public void showFind() {
        if (currentTab == null || currentTab.getWebView() == null) {
            return;
        }

        if (mainSearchToolbarTop.getVisibility() == View.GONE) {
            if (activityInterface != null) {
                activityInterface.lockMenus();
            }

            mainToolbar.setVisibility(View.GONE);
            mainSearchToolbarTop.show();
            mainSearchToolbarBottom.show();
        }
    }

    /**
     * Also called on every http, https or file navigation. It unlocks menus, clears highlights and
     * resets the query in all cases, then hands focus back to the page.
     */
    public void hideFind() {
        if (activityInterface != null) {
            activityInterface.unlockMenus();
        }

        if (currentTab != null && currentTab.getWebView() != null) {
            currentTab.getWebView().clearMatches();
        }

        mainToolbar.setVisibility(View.VISIBLE);
        mainSearchToolbarTop.setVisibility(View.GONE);
        mainSearchToolbarTop.setSearchText("");
        mainSearchToolbarBottom.setVisibility(View.GONE);

        if (currentTab != null && currentTab.getWebView() != null) {
            currentTab.getWebView().requestFocus();
        }
    }

    private void updateUserAgent(BBTab tab, boolean reload) {
        // Desktop mode always gets the fixed desktop string. In mobile mode, a tab URL containing
        // "facebook" in any case gets a fixed mobile string, and other URLs get
        // BBUtils.getDefaultUserAgent. With reload set, wide viewport is turned off in desktop
        // mode, the page is loaded again through loadUrl and a toast reports the mode.
        if (tab == null || tab.getWebView() == null) {
            return;
        }

        // Update UserAgent
        if (tab.isDesktopMode()) {
            // Desktop mode
            tab.getWebView().getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10.12; rv:53.0) Gecko/20100101 Firefox/53.0");
        }
        else {
            // Facebook gets a specific User Agent
            if (tab.getUrlString() != null && tab.getUrlString().toLowerCase(Locale.getDefault()).contains("facebook")) {
                // Mobile user agent
                tab.getWebView().getSettings().setUserAgentString("Mozilla/5.0 (BB10; Kbd) AppleWebKit/537.35+ (KHTML, like Gecko) Version/10.3.3.2205 Mobile Safari/537.35+");
            }
            else {
                // Mobile user agent
                tab.getWebView().getSettings().setUserAgentString(BBUtils.getDefaultUserAgent(context));
            }
        }

        // Reload page with updated wide viewport
        if (reload) {
            tab.getWebView().getSettings().setUseWideViewPort(!tab.isDesktopMode());
            loadUrl(tab, tab.getWebView().getUrl());

            Toast.makeText(context.getApplicationContext(), getString(tab.isDesktopMode() ? R.string.desktop_mode_enabled : R.string.desktop_mode_disabled), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the mode on the current tab and always reloads; nothing happens when there is no tab.
     */
    public void updateUserAgent(boolean desktopMode) {
        if (currentTab == null) {
            return;
        }
        currentTab.setDesktopMode(desktopMode);
        updateUserAgent(currentTab, true);
    }

    /**
     * Shares the tab's title as subject and its URL as text through a chooser.
     */
    public void share() {
        if (currentTab != null && currentTab.getWebView() != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, currentTab.getTitle());
            sendIntent.putExtra(Intent.EXTRA_TEXT, currentTab.getUrlString());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        }
    }

    /**
     * A given link becomes both the title and the URL. Without one, the current page's title, URL
     * and icon URL are used, or the tab's stored title and URL when it has no WebView. A toast is
     * shown after every save.
     */
    public void addBookmark(String linkUrl) {
        if (linkUrl == null && currentTab == null) {
            return;
        }

        BBBookmark bookmark = new BBBookmark();
        if (linkUrl != null && linkUrl.length() > 0) {
            bookmark.setTitle(linkUrl);
            bookmark.setUrl(linkUrl);
        }
        else {
            if (currentTab.getWebView() != null) {
                bookmark.setTitle(currentTab.getWebView().getTitle());
                bookmark.setUrl(currentTab.getWebView().getUrl());
                bookmark.setIconUrl(currentTab.getIconUrlString());
            }
            else {
                bookmark.setTitle(currentTab.getTitle());
                bookmark.setUrl(currentTab.getUrlString());
            }
        }
        BBBookmarkHelper.addBookmark(context, bookmark);

        Toast.makeText(context, getString(R.string.add_bookmark_message), Toast.LENGTH_SHORT).show();
    }

    public void addBookmark() {
        addBookmark(null);
    }

    /**
     * The print job is named after the page title, or the tab title when that is empty, and
     * defaults to A4 paper.
     */
    public void print() {
        if (currentTab == null || currentTab.getWebView() == null) {
            return;
        }

        String jobName = currentTab.getWebView().getTitle();
        if (jobName == null || jobName.length() == 0) {
            jobName = currentTab.getTitle();
        }

        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if (printManager != null) {
            PrintDocumentAdapter printDocumentAdapter = currentTab.getWebView().createPrintDocumentAdapter(jobName);
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            printManager.print(jobName, printDocumentAdapter, builder.build());
        }
    }

    /**
     * Needs a WebView showing a non-empty URL; the dialog gets the page, the icon URL and the icon
     * bitmap.
     */
    public void addHomeScreen() {
        if (currentTab == null || currentTab.getWebView() == null || currentTab.getWebView().getUrl() == null || currentTab.getWebView().getUrl().length() == 0) {
            return;
        }

        BBAddHomeScreenDialog addHomeScreenDialog = new BBAddHomeScreenDialog(context, currentTab.getWebView(), currentTab.getIconUrlString(), currentTab.getIcon());
        addHomeScreenDialog.show();
    }

    public void showReader() {
        // Reader mode is handed to the activity with the page URL, and only for a page that has
        // loaded.
        if (currentTab == null || currentTab.getWebView() == null || currentTab.getWebView().getUrl() == null || currentTab.getWebView().getUrl().length() == 0) {
            return;
        }

        if (activityInterface != null) {
            activityInterface.showReader(currentTab.getWebView().getUrl());
        }
    }

    /**
     * Each selection adds a new history entry stamped with the current time. With no current tab,
     * loadUrl opens a new one.
     */
    public void selectBookmark(BBBookmark bookmark) {
        if (bookmark == null || bookmark.getUrl() == null || bookmark.getUrl().length() == 0) {
            return;
        }

        BBHistoryHelper.addHistoryItem(context, new BBHistoryItem(bookmark.getTitle(), bookmark.getUrl(), System.currentTimeMillis()));
        loadUrl(currentTab, bookmark.getUrl());
    }

    public void selectHistoryItem(BBHistoryItem bbHistoryItem) {
        if (bbHistoryItem == null || bbHistoryItem.getUrl() == null || bbHistoryItem.getUrl().length() == 0) {
            return;
        }

        BBHistoryHelper.addHistoryItem(context, new BBHistoryItem(bbHistoryItem.getTitle(), bbHistoryItem.getUrl(), System.currentTimeMillis()));
        loadUrl(currentTab, bbHistoryItem.getUrl());
    }

    /**
     * Empty text is ignored; the toast is shown only when the clipboard service exists.
     */
    private void copyTextToClipboard(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
            Toast.makeText(context, getString(R.string.text_copied_to_clipboard), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Falls back to a new tab when there is no current tab.
     */
    public void loadUrlFromReader(String urlString) {
        if (currentTab != null) {
            loadUrl(currentTab, urlString);
        }
        else {
            addNewTab(urlString);
        }
    }

    /**
     * Always opens the fixed address in a new foreground tab.
     */
    public void loadTwitter() {
        addNewTab("https://twitter.com/example_author");
    }

    /**
     * Only tabs that already have a WebView are cleared; disk cache is included because clearCache
     * is passed true.
     */
    public void clearCache() {
        for (BBTab bbTab : tabs) {
            if (bbTab.getWebView() != null) {
                bbTab.getWebView().clearCache(true);
                bbTab.getWebView().clearFormData();
            }
        }
    }

    /**
     * Applies to existing WebViews only; WebViews created later read the preference in loadUrl.
     */
    public void setThirdPartyCookies(boolean acceptCookies) {
        for (BBTab bbTab : tabs) {
            if (bbTab.getWebView() != null) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(bbTab.getWebView(), acceptCookies);
            }
        }
    }

    /**
     * The predictions list is reloaded with the typed text each time it is shown.
     */
    public void showPredictions(boolean show, String inputString) {
        if (show) {
            mainPredictionsView.setVisibility(View.VISIBLE);
            mainPredictionsView.reloadDatas(inputString);
        }
        else {
            mainPredictionsView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the running scale at the start of a pinch.
     */
    public void initPinchForScale() {
        scaleFactor = 1f;
    }

    /**
     * Each event zooms by its own factor, limited to the 0.1 to 2 range, and the running scale is
     * reset afterwards. A factor of 1.05 zooms by 1.05; a factor of 3 is limited to 2.
     */
    public void pinchForScale(ScaleGestureDetector detector) {
        // Calculate new scaleFactor
        scaleFactor *= detector.getScaleFactor();

        // Don't let the object get too small or too large.
        scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 2f));

        // Set Zoom
        zoomBy(scaleFactor);

        // Reinit to flat scale
        scaleFactor = 1f;
    }

    /**
     * Steps to the previous tab and wraps around: with 3 tabs, swiping up from index 0 shows index
     * 2. Fewer than two tabs, no activity or no current tab does nothing.
     */
    public void swipeUp() {
        if (tabs.size() <= 1 || activityInterface == null || currentTab == null) {
            return;
        }

        int indexTab = tabs.indexOf(currentTab) - 1;
        if (indexTab < 0) {
            indexTab = tabs.size() - 1;
        }
        currentTab = tabs.get(indexTab);
        activityInterface.reloadTabs(tabs, currentTab, true);
        loadTab(currentTab);
    }

    public void swipeDown() {
        if (tabs.size() <= 1 || activityInterface == null || currentTab == null) {
            return;
        }

        // Steps to the next tab and wraps around: from the last index it returns to 0.
        int indexTab = tabs.indexOf(currentTab) + 1;
        if (indexTab >= tabs.size()) {
            indexTab = 0;
        }
        currentTab = tabs.get(indexTab);
        activityInterface.reloadTabs(tabs, currentTab, true);
        loadTab(currentTab);
    }

    public void hideKeyboard() {
        mainToolbar.hideKeyboard();
    }

    public void clearFocus() {
        mainToolbar.clearFocus();
        // Clears focus from both the URL field and the page.
        if (currentTab != null && currentTab.getWebView() != null) {
            currentTab.getWebView().clearFocus();
        }
    }

    public void tabsAction() {
        if (activityInterface != null) {
            activityInterface.toggleMenu();
        }
    }

    public void moreAction() {
        if (activityInterface != null) {
            activityInterface.toggleMoreMenu();
        }
    }

    /**
     * Loads straight into the current WebView, skipping loadUrl's bookkeeping such as tab URL,
     * user agent and SSL flag updates.
     */
    public void loadFile(String urlString) {
        if (currentTab != null && currentTab.getWebView() != null) {
            currentTab.getWebView().loadUrl(urlString);
        }
    }

    /**
     * The picker is started only when the context is BBMainActivity, and the request is tagged
     * with FILECHOOSER_RESULTCODE, which onActivityResult matches. A failure shows an error toast.
     */
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback) {
        try {
            if (context instanceof BBMainActivity) {
                currentFilePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                ((BBMainActivity) context).startActivityForResult(intent, BBUtils.FILECHOOSER_RESULTCODE);
            }
        }
        catch (Exception e) {
            Toast.makeText(context.getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    public void downloadFile() {
        // Needs a URL left by the download listener.
        if (currentFileDownloadUrl == null || currentFileDownloadUrl.length() == 0) {
            return;
        }
        new GetDownloadFileNameTask().startTask();
    }

    /**
     * A loading toast is shown before the task starts.
     */
    public void saveImage(String imageUrl) {
        Toast.makeText(context.getApplicationContext(), getString(R.string.save_image_loading), Toast.LENGTH_SHORT).show();
        SaveImageTask saveImageTask = new SaveImageTask();
        saveImageTask.setImageUrl(imageUrl);
        saveImageTask.startTask();
    }

    public void askGeolocation(String origin, GeolocationPermissions.Callback callback) {
        // The left button denies and the right one allows; retain is always false, so the answer
        // is not remembered for the origin.
        BBDefaultDialog geolocationDialog = new BBDefaultDialog(context, getString(R.string.geolocation_title, origin), getString(R.string.cancel), getString(R.string.geolocation_allow));
        geolocationDialog.setOnDefaultDialogListener(new BBDefaultDialog.OnDefaultDialogListener() {
            @Override
            public void clickedLeftButton(BBDefaultDialog bbDefaultDialog) {
                callback.invoke(origin, false, false);
            }

            @Override
            public void clickedRightButton(BBDefaultDialog bbDefaultDialog) {
                callback.invoke(origin, true, false);
            }
        });
        geolocationDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to the dispatcher, which decides whether the pending
        // permission-gated call continues.
        BBMainFragmentPermissionsDispatcher.onRequestPermissionsResult(BBMainFragment.this, requestCode, grantResults);
    }

    /**
     * Keeps only the text after the last forward slash or backslash, so a header naming
     * "q3/report.pdf" gives "report.pdf". Text without either separator is kept whole, and "." or
     * ".." become "", which onPostExecute treats as no name.
     */
    private static String lastPathSegment(String name) {
        String segment = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return segment.equals(".") || segment.equals("..") ? "" : segment;
    }


    /**
     * Works out a file name for the stored download and then enqueues it with DownloadManager;
     * fileName is filled in doInBackground and read in onPostExecute.
     */
    private class GetDownloadFileNameTask extends BBAsyncTask {

        private String fileName;

        @Override
        protected Void doInBackground(Void... voids) {
            fileName = URLUtil.guessFileName(currentFileDownloadUrl, currentContentDisposition, currentMimetype);

            // A null guess, or a generic one (starting "downloadfile" or ending ".bin"), triggers
            // a request to the server. Any ".bin" is removed first, so the stripped name survives
            // if the request fails.
            if (fileName == null || fileName.startsWith("downloadfile") || fileName.endsWith(".bin")) {
                if (fileName != null && fileName.endsWith(".bin")) {
                    fileName = fileName.replace(".bin", "");
                }
                try {
                    URL url = new URL(currentFileDownloadUrl);
                    HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                    httpConnection.connect();
                    httpConnection.setInstanceFollowRedirects(true);
                    String disposition = httpConnection.getHeaderField("Content-Disposition");
                    if (disposition != null && disposition.length() > 0) {
                        // The filename value is taken from Content-Disposition, with or without
                        // quotes and in any letter case: attachment; filename="report.pdf" gives
                        // report.pdf. Header text without a filename parameter is left as it is.
                        fileName = lastPathSegment(disposition.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1"));
                    }
                    httpConnection.disconnect();
                }
                catch (Exception e) {
                    BBUtils.log("BBMainFragment", "Error GetDownloadFileNameTask : " + e.getMessage());
                }
            }
            return super.doInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // No name means nothing is downloaded and no toast is shown.
            if (fileName == null || fileName.length() == 0) {
                return;
            }

            // Start download file
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(currentFileDownloadUrl));
            // The WebView's cookies for the URL are sent along, so downloads behind a login use
            // the same session; this happens only while the current tab has a WebView.
            if (currentTab != null && currentTab.getWebView() != null) {
                String cookies = CookieManager.getInstance().getCookie(currentFileDownloadUrl);
                request.addRequestHeader("Cookie", cookies);
            }
            request.allowScanningByMediaScanner();
            request.setMimeType(BBUtils.getMimeFromFileName(fileName));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);
            // The file goes to the public Downloads directory under the chosen name, with its MIME
            // type taken from that name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                downloadManager.enqueue(request);

                String description = getString(R.string.downloading_file) + " ";
                description += fileName;
                Toast.makeText(context.getApplicationContext(), description, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Saves a long-pressed image and reports success or failure with a toast; resultTask carries
     * the outcome from doInBackground to onPostExecute.
     */
    private class SaveImageTask extends BBAsyncTask {

        private String imageUrl;
        private boolean resultTask = false;

        private void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL(imageUrl);

                // Create directory and file
                String fileName = URLUtil.guessFileName(imageUrl, null, null);
                // When no name can be guessed, the text after the URL's last slash is used, and an
                // empty result skips saving.
                if (fileName == null || fileName.length() == 0) {
                    fileName = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
                }

                // Save image
                if (fileName.length() > 0) {
                    // Gif download
                    if (fileName.endsWith(".gif")) {
                        // GIFs are downloaded unchanged through DownloadManager into Pictures,
                        // with cookies added as for file downloads.
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.toString()));
                        if (currentTab != null && currentTab.getWebView() != null) {
                            String cookies = CookieManager.getInstance().getCookie(url.toString());
                            request.addRequestHeader("Cookie", cookies);
                        }
                        request.allowScanningByMediaScanner();
                        request.setMimeType(BBUtils.getMimeFromFileName(fileName));
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setVisibleInDownloadsUi(true);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, fileName);
                        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        if (downloadManager != null) {
                            downloadManager.enqueue(request);
                            resultTask = true;
                        }
                    }
                    // Jpg, Png... download
                    else  {
                        // Other images are decoded and re-encoded at quality 100. A stream that
                        // cannot be decoded gives a null bitmap, so compress throws and the catch
                        // reports failure.
                        InputStream imageStream = url.openConnection().getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                        // Write file
                        if (!fileName.endsWith(".jpg") && !fileName.endsWith(".jpeg") && !fileName.endsWith(".png")) {
                            // Names without a jpg, jpeg or png ending get ".jpg" appended and are
                            // saved as JPEG: "photo.webp" becomes "photo.webp.jpg". Only names
                            // ending ".png" are written as PNG.
                            fileName += ".jpg";
                        }
                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        File file = new File(dir, fileName);
                        try (FileOutputStream fOut = new FileOutputStream(file)) {
                            bitmap.compress(fileName.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fOut);
                        }

                        // Notify image changes
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        // The media scanner is told about the new file, so gallery apps can list
                        // it.
                        intent.setData(Uri.fromFile(file));
                        context.sendBroadcast(intent);

                        resultTask = true;
                    }
                }
            }
            catch (Exception e) {
                resultTask = false;
                Log.d("BBMainFragment", "Error clickedSaveImage : " + e.getMessage());
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The result toast is skipped once the fragment's view is gone.
            if (getView() == null) {
                return;
            }

            Toast.makeText(context.getApplicationContext(), getString(resultTask ? R.string.save_image_success : R.string.save_image_error), Toast.LENGTH_SHORT).show();
        }
    }
}
