/*
 * Declares the callbacks a hosting activity must supply: opening, closing and locking the menus,
 * rebuilding the tab list from a list of BBTab with one of them selected, refreshing the home
 * screen, switching among settings, bookmark, history and reader screens, and changing
 * browser-wide options such as third-party cookies, desktop mode and the cache. The interface
 * holds no state, so each implementation decides what every call does and which call orders it
 * accepts.
 */
package fr.telvovio.bbbrowser.interfaces;

import fr.telvovio.bbbrowser.models.BBBookmark;
import fr.telvovio.bbbrowser.models.BBHistoryItem;
import fr.telvovio.bbbrowser.models.BBTab;

import java.util.List;

/**
 *
 * Callbacks to the hosting activity.
 *
 */
public interface BBActivityInterface
{
    // Menu
    void toggleMenu();
    void closeMenu();
    boolean isMenuOpen();
    void lockMenus();
    void unlockMenus();

    void updateMoreMenu(BBTab tab);

    void toggleMoreMenu();
    void openMoreMenu();
    boolean isMoreMenuOpen();
    void openMoreReaderMenu();

    // Tabs
    void reloadTabs(List<BBTab> tabs, BBTab selectedTab);
    void reloadTabs(List<BBTab> tabs, BBTab selectedTab, boolean keepMenuOpen);

    // Home screen
    void updateHomescreen();

    boolean justReceivedNewIntent();

    // Exit
    void exit();

    // Fragment
    void popFragment();

    // Settings
    void showSettingsGeneral();
    void showSettingsLanguage();
    void showSettingsSearch();
    void showSettingsSiteExceptions();
    void showSettingsPrivacySecurity();
    void showSettingsShortcuts();
    void setThirdPartyCookies(boolean enabled);
    void updateDesktopMode(boolean enabled);
    void clearCache();
    void saveStartupTabs();

    void showAbout();
    void restart();
    void loadTwitter();

    void showBookmarks();
    void selectBookmark(BBBookmark bookmark);

    void showHistory();
    void selectHistoryItem(BBHistoryItem historyItem);

    void showReader(String urlString);
    void loadUrlFromReader(String urlString);
}
