/*
 * Hosts the browser's main screen. It owns a drawer layout with a tab menu on the start side and
 * an actions menu on the end side, a banner ad strip, a loading overlay, and a stack of fragments
 * with the long-lived BBMainFragment at the bottom. Menu clicks, key events, gestures and
 * BBActivityInterface callbacks are mostly forwarded either to the main fragment or to the last
 * entry of historyFragment, which is treated as the visible fragment. A Play Billing client and
 * AdMob calls handle a one-off purchase. Once that purchase is recorded in a shared preference,
 * the next onCreate skips creating the banner, and the purchase confirmation restarts the activity
 * to reach that onCreate.
 */
package fr.telvovio.bbbrowser.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.fragments.BBAboutFragment;
import fr.telvovio.bbbrowser.fragments.BBBookmarksFragment;
import fr.telvovio.bbbrowser.fragments.BBHistoryFragment;
import fr.telvovio.bbbrowser.fragments.BBMainFragment;
import fr.telvovio.bbbrowser.fragments.BBReaderFragment;
import fr.telvovio.bbbrowser.fragments.BBSettingsFragment;
import fr.telvovio.bbbrowser.fragments.BBSettingsGeneralFragment;
import fr.telvovio.bbbrowser.fragments.BBSettingsLanguageFragment;
import fr.telvovio.bbbrowser.fragments.BBSettingsPrivacySecurityFragment;
import fr.telvovio.bbbrowser.fragments.BBSettingsSearchFragment;
import fr.telvovio.bbbrowser.fragments.BBSettingsShortcutsFragment;
import fr.telvovio.bbbrowser.fragments.BBSettingsSiteExceptionsFragment;
import fr.telvovio.bbbrowser.interfaces.BBActivityInterface;
import fr.telvovio.bbbrowser.models.BBBookmark;
import fr.telvovio.bbbrowser.models.BBHistoryItem;
import fr.telvovio.bbbrowser.models.BBTab;
import fr.telvovio.bbbrowser.utils.BBUtils;
import fr.telvovio.bbbrowser.views.BBCustomButton;
import fr.telvovio.bbbrowser.views.BBCustomImageButton;
import fr.telvovio.bbbrowser.views.BBMenuMoreView;
import fr.telvovio.bbbrowser.views.BBMenuView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Single activity for the browser. It also implements BBActivityInterface, so every fragment it
 * creates can call back into it to open menus, push screens or reach the main fragment.
 */
public class BBMainActivity extends BBCustomActivity implements
        BBActivityInterface
{
    /**
     * Time in milliseconds of the last onNewIntent call. Zero means no new intent has arrived
     * since this instance was created, so justReceivedNewIntent returns false.
     */
    private long newIntentTime = 0L;
    private DrawerLayout mainDrawerLayout;
    /**
     * Container for the banner strip. It stays hidden until the ad loads, and is hidden again
     * after an ad failure or a rewarded-ad reward.
     */
    LinearLayout mainAdLayout;
    private RelativeLayout mainAdContentLayout;
    private RelativeLayout mainLoadingLayout;
    /**
     * The one browsing fragment, created once in onCreate. Tab, print, share and key handling all
     * go to this instance, even while another fragment is pushed on top of it.
     */
    private BBMainFragment mainFragment;
    private BBMenuView mainMenuView;
    private BBMenuMoreView mainMenuMoreView;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector swipeDetector;
    private BillingClient billingClient;
    /**
     * Stays null until the billing connection succeeds and the product query returns a matching
     * entry. While it is null, the purchase button in the remove-ads dialog is disabled.
     */
    private SkuDetails removeAdvertisingSkuDetails;
    /**
     * Play product id of the ad-removal item. This is not the same string as the shared preference
     * key "iap_remove_advertising" that records the purchase locally.
     */
    private final static String IAP_REMOVE_ADVERTISING = "remove_advertising";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Applied before setContentView so that strings inflated from the layout already use the
        // chosen locale.
        initLanguage();

        setContentView(R.layout.activity_main);

        mainDrawerLayout = findViewById(R.id.mainDrawerLayout);
        mainAdLayout = findViewById(R.id.mainAdLayout);
        mainAdContentLayout = findViewById(R.id.mainAdContentLayout);
        BBCustomImageButton mainAdDeleteButton = findViewById(R.id.mainAdDeleteButton);
        mainLoadingLayout = findViewById(R.id.mainLoadingLayout);
        mainMenuView = findViewById(R.id.mainMenuView);
        mainMenuMoreView = findViewById(R.id.mainMenuMoreView);

        // Starts the asynchronous billing connection early, so the product details are usually
        // ready by the time the user opens the remove-ads dialog.
        initInAppPurchase();

        // Init Pinch Detector
        scaleDetector = new ScaleGestureDetector(this,
                new ScalePinchListener());

        // Init Swipe Detector
        swipeDetector = new GestureDetector(this, new SwipeGestureDetector());

        // The banner is only built when the local purchase flag is false. Buying the item flips
        // that flag, and the restart in removeAdvertisingConfirmation then runs this check again
        // without an ad.
        if (!BBUtils.getSharedPreferenceBooleanValue(this, "iap_remove_advertising")) {
            // Display Ad
            Handler handler = new Handler(Looper.getMainLooper());
            // The ad view is created one second after onCreate, on the main looper, rather than
            // during layout inflation.
            handler.postDelayed(() -> {
                AdView mAdView = new AdView(this);
                mAdView.setAdUnitId(getString(R.string.banner_id));
                mainAdContentLayout.addView(mAdView);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The strip becomes visible only once an ad has actually filled, so a
                        // failed or slow request never shows an empty bar.
                        mainAdLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        mainAdLayout.setVisibility(View.GONE);
                    }
                });


                MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());

                AdRequest adRequest = new AdRequest.Builder().build();
                AdSize adSize = getAdSize();
                // The size must be set before loadAd. It is an anchored adaptive size derived from
                // the current screen width in getAdSize.
                mAdView.setAdSize(adSize);
                mAdView.loadAd(adRequest);
            }, 1000);
        }

        // The close button on the banner does not hide it directly. It opens the dialog offering
        // either the purchase or a rewarded ad.
        mainAdDeleteButton.setOnClickListener(v -> removeAds());

        mainDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset)
            {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView)
            {
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView)
            {
            }

            // Every drag, settle or idle transition of either drawer hides the soft keyboard. The
            // callback reads mainFragment, which is assigned a few lines below, before any drawer
            // can move.
            @Override
            public void onDrawerStateChanged(int newState)
            {
                mainFragment.hideKeyboard();
            }
        });

        mainFragment = new BBMainFragment();
        mainFragment.setActivityInterface(this);
        // The URL that launched the activity, if any. getDataString returns null when the intent
        // carries no data, and the main fragment receives that value as is.
        mainFragment.setExternalUrlString(getIntent().getDataString());
        // The main fragment becomes the root of the fragment stack. The false flag differs from
        // the true that pushFragment receives for every later screen.
        setFragment(mainFragment, false);

        mainMenuView.setOnMenuViewListener(new BBMenuView.OnMenuViewListener()
        {
            @Override
            public void clickedBookmarks(BBMenuView view)
            {
                showBookmarks();
            }

            @Override
            public void clickedHistory(BBMenuView view)
            {
                showHistory();
            }

            // A private tab is requested through the same addNewTab call as a normal tab, with the
            // flag set to true.
            @Override
            public void clickedPrivateTab(BBMenuView view)
            {
                closeMenu();
                mainFragment.addNewTab(true);
            }

            @Override
            public void clickedNewTab(BBMenuView view)
            {
                closeMenu();
                mainFragment.addNewTab();
            }

            @Override
            public void selectTab(BBMenuView view, BBTab tab)
            {
                closeMenu();
                mainFragment.loadTab(tab);
            }

            // Removing a tab leaves the drawer open, unlike selecting or adding one, so the user
            // can keep editing the list.
            @Override
            public void removedTab(BBMenuView view, BBTab tab)
            {
                mainFragment.removeTab(tab);
            }
        });
        mainMenuMoreView.setOnMenuMoreViewListener(new BBMenuMoreView.OnMenuMoreViewListener()
        {
            // The same dialog path as the banner close button, reached from the end-side menu
            // after it closes.
            @Override
            public void clickedRemoveAds(BBMenuMoreView view)
            {
                closeMoreMenu();
                removeAds();
            }

            @Override
            public void clickedSettings(BBMenuMoreView view)
            {
                closeMoreMenu();
                showSettings();
            }

            @Override
            public void clickedPrint(BBMenuMoreView view)
            {
                closeMoreMenu();
                mainFragment.print();
            }

            @Override
            public void clickedAddHomeScreen(BBMenuMoreView view)
            {
                closeMoreMenu();
                mainFragment.addHomeScreen();
            }

            @Override
            public void clickedAddBookmark(BBMenuMoreView view)
            {
                closeMoreMenu();
                mainFragment.addBookmark();
            }

            @Override
            public void clickedReader(BBMenuMoreView view)
            {
                closeMoreMenu();
                mainFragment.showReader();
            }

            @Override
            public void clickedFindOnPage(BBMenuMoreView view)
            {
                closeMoreMenu();
                mainFragment.showFind();
            }

            @Override
            public void clickedForward(BBMenuMoreView view)
            {
                closeMoreMenu();
                mainFragment.goForward();
            }

            @Override
            public void clickedReload(BBMenuMoreView view)
            {
                closeMoreMenu();
                mainFragment.reload();
            }

            @Override
            public void clickedShare(BBMenuMoreView view)
            {
                closeMoreMenu();
                mainFragment.share();
            }

            @Override
            public void clickedDesktopMode(BBMenuMoreView view, boolean desktopMode)
            {
                closeMoreMenu();
                mainFragment.updateUserAgent(desktopMode);
            }

            // Reader actions only take effect when a BBReaderFragment is the last fragment on the
            // stack. Otherwise the menu closes and nothing else happens.
            @Override
            public void clickedReaderFindOnPage(BBMenuMoreView view)
            {
                closeMoreMenu();
                if (historyFragment != null && historyFragment.size() > 0) {
                    if (historyFragment.get(historyFragment.size() - 1) instanceof BBReaderFragment) {
                        ((BBReaderFragment) historyFragment.get(historyFragment.size() - 1)).showFind();
                    }
                }
            }

            @Override
            public void clickedReaderInvertColors(BBMenuMoreView view)
            {
                closeMoreMenu();
                if (historyFragment != null && historyFragment.size() > 0) {
                    if (historyFragment.get(historyFragment.size() - 1) instanceof BBReaderFragment) {
                        ((BBReaderFragment) historyFragment.get(historyFragment.size() - 1)).invertColors();
                    }
                }
            }
        });

        // The language is applied a second time at the end of onCreate, using the same preference
        // lookup as the first call.
        initLanguage();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Stamped before the URL is handed on, so code the main fragment runs for this URL already
        // sees justReceivedNewIntent as true.
        newIntentTime = System.currentTimeMillis();
        mainFragment.manageExternalUrl(intent.getDataString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the main fragment, whichever fragment started the request.
        mainFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event)
    {
        // While the soft keyboard is up, keys go only to normal view dispatch, so typing in a
        // field is not also treated as a browser shortcut.
        if (BBUtils.isKeyboardVisible(this)) {
            return super.dispatchKeyEvent(event);
        }
        // Only four fragment types receive keys, and only when they are last on the stack.
        // Settings and about screens get none. In every case the event is still passed to super
        // afterwards.
        if (historyFragment.size() > 0) {
            if (historyFragment.get(historyFragment.size() - 1) instanceof BBMainFragment) {
                mainFragment.dispatchKeyEvent(event);
            } else if (historyFragment.get(historyFragment.size() - 1) instanceof BBReaderFragment) {
                ((BBReaderFragment) historyFragment.get(historyFragment.size() - 1)).dispatchKeyEvent(event);
            } else if (historyFragment.get(historyFragment.size() - 1) instanceof BBBookmarksFragment) {
                ((BBBookmarksFragment) historyFragment.get(historyFragment.size() - 1)).dispatchKeyEvent(event);
            }  else if (historyFragment.get(historyFragment.size() - 1) instanceof BBHistoryFragment) {
                ((BBHistoryFragment) historyFragment.get(historyFragment.size() - 1)).dispatchKeyEvent(event);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Sorts generic motion events. A first-finger down primes the main fragment's pinch state. A
     * two-pointer event goes only to the scale detector and is consumed. Other events reach the
     * fling detector only while a drawer is open or bookmarks are on top.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        // ACTION_DOWN does not return here. It falls through, so the same down event can also
        // start a fling in the swipe detector.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Finger 1
            mainFragment.initPinchForScale();
        } else if (event.getPointerCount() == 2) {
            // Finger 2
            scaleDetector.onTouchEvent(event);
            return true;
        }

        // Swipe
        if (isMenuOpen() || isMoreMenuOpen() || historyFragment.get(historyFragment.size() - 1) instanceof BBBookmarksFragment) {
            swipeDetector.onTouchEvent(event);
        }

        // In those same three states the event is consumed and super never sees it, so the views
        // beneath the drawer or the bookmarks list do not react.
        if (isMenuOpen() || isMoreMenuOpen() || historyFragment.get(historyFragment.size() - 1) instanceof BBBookmarksFragment) {
            return true;
        }

        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Converts the screen width to density-independent pixels and keeps a 40 dp margin. For
     * example, 1080 px at density 2.75 gives 392.7, truncated to 392, so the banner is sized for
     * 352 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth - 40);
    }

    /**
     * Maps the stored language name to a language code. Matching compares against the localized
     * display strings of the three supported languages. Any other value, including a missing one,
     * falls back to the device's system language.
     */
    private void initLanguage()
    {
        String language = BBUtils.getSharedPreferenceValue(this, "language_selection");
        // A missing preference is turned into an empty string, so contentEquals below has a
        // non-null receiver and the code reaches the system-language branch.
        if (language == null) {
            language = "";
        }
        if (language.contentEquals(getString(R.string.language_english))) {
            language = "en";
        } else if (language.contentEquals(getString(R.string.language_french))) {
            language = "fr";
        } else if (language.contentEquals(getString(R.string.language_korean))) {
            language = "ko";
        }
        else {
            language = Resources.getSystem().getConfiguration().locale.getLanguage();
        }

        // Init language
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Updating the base context's resources changes the locale for later resource lookups in
        // this activity. Locale.setDefault above also changes it for locale-sensitive formatting
        // across the process.
        getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * Builds the billing client and starts its connection. Purchases completed later through
     * launchBillingFlow come back to the listener built here.
     */
    private void initInAppPurchase() {
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            // A purchase is only accepted when the response is OK and the state is PURCHASED.
            // Pending purchases, which enablePendingPurchases allows, do not trigger the
            // confirmation.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getSku().contentEquals(IAP_REMOVE_ADVERTISING)
                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        removeAdvertisingConfirmation();
                    }
                }
            }
        };

        billingClient = BillingClient.newBuilder(BBMainActivity.this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Product details are only queried after a successful setup. If setup fails,
                // removeAdvertisingSkuDetails stays null and the purchase button stays disabled.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(IAP_REMOVE_ADVERTISING);

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(),
                            (billingResult1, skuDetailsList) -> {
                                // Scans the returned list for the ad-removal id. If the list holds
                                // several entries, the last match wins, and a null list leaves the
                                // field unchanged.
                                if (skuDetailsList != null) {
                                    for (SkuDetails skuDetails: skuDetailsList) {
                                        if (skuDetails.getSku().contentEquals(IAP_REMOVE_ADVERTISING)) {
                                            removeAdvertisingSkuDetails = skuDetails;
                                        }
                                    }
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public boolean justReceivedNewIntent()
    {
        // True for two seconds after onNewIntent. For example, an intent at 10000 ms makes this
        // true through 11999 ms and false from 12000 ms. With newIntentTime at 0 it is always
        // false.
        return newIntentTime>0 && System.currentTimeMillis() < newIntentTime+2000;
    }

    @Override
    public void popFragment()
    {
        popFragment(true);
    }

    public void openMenu()
    {
        // Hide keyboard
        mainFragment.clearFocus();

        // Focus is cleared first so the keyboard goes away before the start drawer slides over the
        // page.
        mainDrawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public void closeMenu()
    {
        mainDrawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void lockMenus()
    {
        // The single-argument lock mode applies to both drawers, so neither the tab menu nor the
        // actions menu can be opened by a swipe until unlockMenus.
        mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void unlockMenus()
    {
        mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void toggleMenu()
    {
        if (mainDrawerLayout.isDrawerOpen(Gravity.START)) {
            closeMenu();
        } else {
            openMenu();
        }
    }

    @Override
    public void openMoreMenu()
    {
        // Hide keyboard
        mainFragment.clearFocus();
        // The end drawer is switched to its general actions before opening. openMoreReaderMenu
        // reuses the same drawer in reader mode.
        mainMenuMoreView.setMenuGeneral();
        mainDrawerLayout.openDrawer(Gravity.END);
    }

    @Override
    public void openMoreReaderMenu()
    {
        // Unlike openMoreMenu, this path does not clear focus on the main fragment before opening.
        mainMenuMoreView.setMenuReader(true);
        mainDrawerLayout.openDrawer(Gravity.END);
    }

    public void closeMoreMenu()
    {
        mainDrawerLayout.closeDrawer(Gravity.END);
    }

    @Override
    public void toggleMoreMenu()
    {
        if (mainDrawerLayout.isDrawerOpen(Gravity.END)) {
            closeMoreMenu();
        } else {
            openMoreMenu();
        }
    }

    @Override
    public void reloadTabs(List<BBTab> tabs, BBTab currentTab)
    {
        // The two-argument form never resets the tab list's scroll position.
        mainMenuView.reloadTabs(tabs, currentTab, false);
    }

    @Override
    public void reloadTabs(List<BBTab> tabs, BBTab currentTab, boolean resetScroll)
    {
        mainMenuView.reloadTabs(tabs, currentTab, resetScroll);
    }

    @Override
    public void updateMoreMenu(BBTab tab)
    {
        // Page actions are offered only when the tab has a live web view. The forward button needs
        // a non-null, non-empty forward URL.
        mainMenuMoreView.showTabContent(tab != null && tab.getWebView() != null);
        mainMenuMoreView.showHomeFowardButton(tab != null && tab.getForwardUrlString() != null && tab.getForwardUrlString().length() > 0);
    }

    @Override
    public boolean isMenuOpen()
    {
        return mainDrawerLayout.isDrawerOpen(Gravity.START);
    }

    @Override
    public boolean isMoreMenuOpen()
    {
        return mainDrawerLayout.isDrawerOpen(Gravity.END);
    }

    /**
     * Back is resolved in order: close the tab menu, then the actions menu. Next, a reader on top
     * handles back itself; a deeper stack pops one fragment; otherwise the main fragment decides.
     */
    public void backAction()
    {
        if (isMenuOpen()) {
            closeMenu();
        } else if (isMoreMenuOpen()) {
            closeMoreMenu();
        } else if (historyFragment != null && historyFragment.size() > 0) {
            // The reader check comes before the depth check, so a reader fragment can keep its own
            // back history instead of being popped straight away.
            if (historyFragment.get(historyFragment.size() - 1) instanceof BBReaderFragment) {
                ((BBReaderFragment) historyFragment.get(historyFragment.size() - 1)).backAction();
            } else if (historyFragment != null && historyFragment.size() > 1) {
                popFragment(true);
            } else {
                mainFragment.backAction();
            }
        } else {
            mainFragment.backAction();
        }
    }

    @Override
    public void updateDesktopMode(boolean desktopMode)
    {
        mainMenuMoreView.updateDesktopMode(desktopMode);
    }

    @Override
    public void exit()
    {
        finish();
    }

    @Override
    public void restart()
    {
        // The current instance finishes first, and a new one starts 500 ms later from a
        // main-looper handler. The new onCreate rereads the ad-removal flag and the language.
        finish();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            Intent intent = new Intent(BBMainActivity.this, BBMainActivity.class);
            startActivity(intent);
        }, 500);
    }

    @Override
    public void showBookmarks()
    {
        closeMenu();
        showFragment(FragmentIdentifier.FRAGMENT_IDENTIFIER_BOOKMARKS);
    }

    @Override
    public void showHistory()
    {
        closeMenu();
        showFragment(FragmentIdentifier.FRAGMENT_IDENTIFIER_HISTORY);
    }

    @Override
    public void selectBookmark(BBBookmark bookmark)
    {
        mainFragment.selectBookmark(bookmark);
    }

    @Override
    public void selectHistoryItem(BBHistoryItem item)
    {
        mainFragment.selectHistoryItem(item);
    }

    public void showSettings()
    {
        showFragment(FragmentIdentifier.FRAGMENT_IDENTIFIER_SETTINGS);
    }

    /**
     * Pauses the main fragment, then pushes a freshly created fragment for the identifier onto the
     * stack, each one wired to this activity as its interface. Only the reader uses extra, which
     * is its URL.
     */
    private void showFragment(FragmentIdentifier fragmentIdentifier, String extra)
    {
        // The main fragment is paused by hand because it stays attached underneath the pushed
        // screen.
        mainFragment.onPause();
        switch (fragmentIdentifier) {
            case FRAGMENT_IDENTIFIER_BOOKMARKS:
                BBBookmarksFragment bookmarksFragment = new BBBookmarksFragment();
                bookmarksFragment.setActivityInterface(this);
                pushFragment(bookmarksFragment, true);
                break;

            case FRAGMENT_IDENTIFIER_HISTORY:
                BBHistoryFragment historyFragment = new BBHistoryFragment();
                historyFragment.setActivityInterface(this);
                pushFragment(historyFragment, true);
                break;

            case FRAGMENT_IDENTIFIER_READER:
                BBReaderFragment readerFragment = new BBReaderFragment();
                readerFragment.setActivityInterface(this);
                readerFragment.setUrl(extra);
                pushFragment(readerFragment, true);
                break;

            case FRAGMENT_IDENTIFIER_SETTINGS:
                BBSettingsFragment settingsFragment = new BBSettingsFragment();
                settingsFragment.setActivityInterface(this);
                pushFragment(settingsFragment, true);
                break;

            case FRAGMENT_IDENTIFIER_SETTINGS_GENERAL:
                BBSettingsGeneralFragment settingsGeneralFragment = new BBSettingsGeneralFragment();
                settingsGeneralFragment.setActivityInterface(this);
                pushFragment(settingsGeneralFragment, true);
                break;

            case FRAGMENT_IDENTIFIER_SETTINGS_SEARCH:
                BBSettingsSearchFragment settingsSearchFragment = new BBSettingsSearchFragment();
                settingsSearchFragment.setActivityInterface(this);
                pushFragment(settingsSearchFragment, true);
                break;

            case FRAGMENT_IDENTIFIER_SETTINGS_LANGUAGE:
                BBSettingsLanguageFragment settingsLanguageFragment = new BBSettingsLanguageFragment();
                settingsLanguageFragment.setActivityInterface(this);
                pushFragment(settingsLanguageFragment, true);
                break;

            case FRAGMENT_IDENTIFIER_SETTINGS_PRIVACY_SECURITY:
                BBSettingsPrivacySecurityFragment settingsPrivacySecurityFragment = new BBSettingsPrivacySecurityFragment();
                settingsPrivacySecurityFragment.setActivityInterface(this);
                pushFragment(settingsPrivacySecurityFragment, true);
                break;

            case FRAGMENT_IDENTIFIER_SETTINGS_SITE_EXCEPTIONS:
                BBSettingsSiteExceptionsFragment settingsSiteExceptionsFragment = new BBSettingsSiteExceptionsFragment();
                settingsSiteExceptionsFragment.setActivityInterface(this);
                pushFragment(settingsSiteExceptionsFragment, true);
                break;

            case FRAGMENT_IDENTIFIER_SHORTCUTS:
                BBSettingsShortcutsFragment settingsShortcutsFragment = new BBSettingsShortcutsFragment();
                settingsShortcutsFragment.setActivityInterface(this);
                pushFragment(settingsShortcutsFragment, true);
                break;

            case FRAGMENT_IDENTIFIER_ABOUT:
                BBAboutFragment aboutFragment = new BBAboutFragment();
                aboutFragment.setActivityInterface(this);
                pushFragment(aboutFragment, true);
                break;

            default:
                break;
        }
    }

    private void showFragment(FragmentIdentifier fragmentIdentifier)
    {
        showFragment(fragmentIdentifier, null);
    }

    @Override
    public void loadUrlFromReader(String url)
    {
        // Unwinds the stack back to the main fragment before loading, so the page appears in the
        // visible browser rather than under the reader.
        backToFirst(true);
        mainFragment.loadUrlFromReader(url);
    }

    @Override
    public void loadTwitter()
    {
        backToFirst(true);
        mainFragment.loadTwitter();
    }

    @Override
    public void clearCache()
    {
        mainFragment.clearCache();
    }

    @Override
    public void setThirdPartyCookies(boolean enabled)
    {
        mainFragment.setThirdPartyCookies(enabled);
    }

    @Override
    public void saveStartupTabs()
    {
        mainFragment.saveStartupTabs();
    }

    @Override
    public void updateHomescreen()
    {
        mainFragment.updateHomescreen();
    }

    @Override
    public void showReader(String url)
    {
        // A null or empty URL opens no reader at all, so a reader fragment is never created
        // without a page.
        if (url == null || url.length() == 0) {
            return;
        }
        showFragment(FragmentIdentifier.FRAGMENT_IDENTIFIER_READER, url);
    }

    @Override
    public void showSettingsGeneral()
    {
        showFragment(FragmentIdentifier.FRAGMENT_IDENTIFIER_SETTINGS_GENERAL);
    }

    @Override
    public void showSettingsSearch()
    {
        showFragment(FragmentIdentifier.FRAGMENT_IDENTIFIER_SETTINGS_SEARCH);
    }

    @Override
    public void showSettingsLanguage()
    {
        showFragment(FragmentIdentifier.FRAGMENT_IDENTIFIER_SETTINGS_LANGUAGE);
    }

    @Override
    public void showSettingsPrivacySecurity()
    {
        showFragment(FragmentIdentifier.FRAGMENT_IDENTIFIER_SETTINGS_PRIVACY_SECURITY);
    }

    @Override
    public void showSettingsSiteExceptions()
    {
        showFragment(FragmentIdentifier.FRAGMENT_IDENTIFIER_SETTINGS_SITE_EXCEPTIONS);
    }

    @Override
    public void showSettingsShortcuts()
    {
        showFragment(FragmentIdentifier.FRAGMENT_IDENTIFIER_SHORTCUTS);
    }

    @Override
    public void showAbout()
    {
        showFragment(FragmentIdentifier.FRAGMENT_IDENTIFIER_ABOUT);
    }

    /**
     * Fades the loading overlay's alpha between 0 and 1. When showing, the overlay is made visible
     * at the start so the fade-in can be seen. When hiding, it is removed from layout only at the
     * end, after it has faded out.
     */
    private void showLoader(boolean visible)
    {
        ObjectAnimator loadingAnim = ObjectAnimator.ofFloat(mainLoadingLayout, "alpha", visible?0f:1f, visible?1f:0f);
        loadingAnim.setDuration(BBUtils.ANIMATION_DURATION);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(loadingAnim);
        animatorSet.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                if (visible) {
                    mainLoadingLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (!visible) {
                    mainLoadingLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
        animatorSet.start();
    }

    /**
     * Keys for showFragment, one per screen that can be pushed above the main fragment.
     */
    private enum FragmentIdentifier
    {
        FRAGMENT_IDENTIFIER_BOOKMARKS,
        FRAGMENT_IDENTIFIER_HISTORY,
        FRAGMENT_IDENTIFIER_READER,
        FRAGMENT_IDENTIFIER_SETTINGS,
        FRAGMENT_IDENTIFIER_SETTINGS_GENERAL,
        FRAGMENT_IDENTIFIER_SETTINGS_SEARCH,
        FRAGMENT_IDENTIFIER_SETTINGS_LANGUAGE,
        FRAGMENT_IDENTIFIER_SETTINGS_PRIVACY_SECURITY,
        FRAGMENT_IDENTIFIER_SETTINGS_SITE_EXCEPTIONS,
        FRAGMENT_IDENTIFIER_SHORTCUTS,
        FRAGMENT_IDENTIFIER_ABOUT
    }

    /**
     * Builds the remove-ads dialog each time it is called. Both buttons dismiss it after starting
     * their action.
     */
    private void removeAds() {
        Dialog removeAdsDialog = new Dialog(this);
        removeAdsDialog.setContentView(R.layout.dialog_remove_ads);

        BBCustomButton removeAdsPurchaseButton = removeAdsDialog.findViewById(R.id.removeAdsPurchaseButton);
        // The purchase button is usable only once billing details exist. The price text shown
        // comes from the store's details, not from app resources.
        if (billingClient != null && removeAdvertisingSkuDetails != null) {
            removeAdsPurchaseButton.setEnabled(true);
            removeAdsPurchaseButton.setAlpha(1.0f);
            removeAdsPurchaseButton.setText(getString(R.string.remove_ads_purchase) + " : " + removeAdvertisingSkuDetails.getPrice());
        } else {
            removeAdsPurchaseButton.setEnabled(false);
            removeAdsPurchaseButton.setAlpha(.5f);
            removeAdsPurchaseButton.setText(getString(R.string.remove_ads_purchase));
        }
        removeAdsPurchaseButton.setOnClickListener(v -> {purchaseRemoveAds(); removeAdsDialog.dismiss();});

        BBCustomButton removeAdsAdButton = removeAdsDialog.findViewById(R.id.removeAdsAdButton);
        removeAdsAdButton.setOnClickListener(v -> {showRewardAd(); removeAdsDialog.dismiss();});

        removeAdsDialog.show();
    }

    /**
     * Checks the client's purchase cache for an existing ad-removal purchase. If found, it is
     * confirmed directly; otherwise the store purchase screen opens. A fresh purchase comes back
     * through the listener set in initInAppPurchase.
     */
    private void purchaseRemoveAds() {
        if (billingClient != null && removeAdvertisingSkuDetails != null) {
            boolean isPurchased = false;

            // Has already purchased?
            Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> purchases = queryPurchases.getPurchasesList();
            if (purchases != null) {
                for (Purchase purchase: purchases)  {
                    if (purchase.getSku().contentEquals(IAP_REMOVE_ADVERTISING)
                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        isPurchased = true;
                    }
                }
            }

            // Purchase
            if (isPurchased) {
                removeAdvertisingConfirmation();
            } else {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(removeAdvertisingSkuDetails)
                        .build();
                billingClient.launchBillingFlow(this, billingFlowParams);
            }
        }
    }

    /**
     * Records the purchase in the local preference that onCreate checks. It then shows a dialog
     * that cannot be cancelled, so the only way out is OK, which restarts the activity.
     */
    private void removeAdvertisingConfirmation() {
        BBUtils.setSharedPreferenceValue(this, "iap_remove_advertising", true);
        AlertDialog alert11 = new AlertDialog.Builder(BBMainActivity.this).create();
        alert11.setCancelable(false);
        alert11.setTitle(getResources().getString(R.string.remove_advertising));
        alert11.setMessage(getResources().getString(R.string.remove_advertising_message));
        alert11.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok),
                (dial, id) -> {
                    restart();
                });
        alert11.show();
    }

    /**
     * The loader is hidden after a fixed five seconds, whether or not the rewarded ad has loaded,
     * shown or failed by then.
     */
    private void showRewardAd() {
        showLoader(true);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            showLoader(false);
        }, 5000);

        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(this, getString(R.string.reward_id),
            adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd rewardedAd) {
                    // A reward hides the banner for this activity instance only. No preference is
                    // written, so the next onCreate shows a banner again.
                    rewardedAd.show(BBMainActivity.this, rewardItem -> {
                        mainAdLayout.setVisibility(View.GONE);
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                }
            });
    }

    // Swipe detector
    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
        {
            if (event1 != null && event2 != null) {
                if (isMenuOpen() || isMoreMenuOpen() || historyFragment.get(historyFragment.size() - 1) instanceof BBBookmarksFragment) {
                    int orientation = getSlope(event1.getX(), event1.getY(), event2.getX(), event2.getY());
                    // Upward fling: scrolls the tab menu through the main fragment when the tab
                    // menu is open, otherwise the bookmarks list. Every recognised direction
                    // returns true, even if it caused no action.
                    if (orientation == 1) {
                        if (isMenuOpen()) {
                            mainFragment.swipeUp();
                        } else if (historyFragment.get(historyFragment.size() - 1) instanceof BBBookmarksFragment) {
                            ((BBBookmarksFragment) historyFragment.get(historyFragment.size() - 1)).swipeUp();
                        }
                        return true;
                    } else if (orientation == 2) {
                        if (isMenuOpen()) {
                            closeMenu();
                        }
                        return true;
                    } else if (orientation == 3) {
                        if (isMenuOpen()) {
                            mainFragment.swipeDown();
                        } else if (historyFragment.get(historyFragment.size() - 1) instanceof BBBookmarksFragment) {
                            ((BBBookmarksFragment) historyFragment.get(historyFragment.size() - 1)).swipeDown();
                        }
                        return true;
                    } else if (orientation == 4) {
                        if (isMoreMenuOpen()) {
                            closeMoreMenu();
                        }
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Classifies a fling into 1 up, 2 left, 3 down or 4 right. dy is negated because screen y
         * grows downward. For example, from (100,500) to (110,200) dy is 300 and dx is 10, so the
         * angle is about 88 degrees and the result is 1.
         */
        private int getSlope(float x1, float y1, float x2, float y2)
        {
            Double angle;

            double dy = y1 - y2;
            double dx = x2 - x1;
            angle = Math.toDegrees(Math.atan2(dy, dx));

            // Boundaries: exactly 135 degrees counts as up and exactly -135 as down. Exactly -45
            // matches no branch and yields 0, which onFling ignores.
            if (angle > 45 && angle <= 135) {
                // Top
                return 1;
            } else if ((angle >= 135 && angle <= 180) || (angle < -135 && angle >= -180)) {
                // Left
                return 2;
            } else if (angle < -45 && angle >= -135) {
                // Bottom
                return 3;
            } else if (angle > -45 && angle <= 45) {
                // Right
                return 4;
            }

            return 0;
        }
    }

    // Pinch detector
    private class ScalePinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            if (historyFragment != null && historyFragment.size() > 0) {
                if (historyFragment.get(historyFragment.size() - 1) instanceof BBMainFragment) {
                    mainFragment.pinchForScale(detector);
                }
            }
            return true;
        }
    }
}
