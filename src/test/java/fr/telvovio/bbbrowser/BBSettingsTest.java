/*
 * Changes settings the way a user would, through menu taps, switches, text and keys, and then
 * checks the effect back in the browser. openSettings and backToBrowser wrap each change. The
 * startup test also destroys and restarts the activity to check what survives a restart.
 */
package fr.telvovio.bbbrowser;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.telvovio.bbbrowser.activities.BBMainActivity;
import fr.telvovio.bbbrowser.utils.BBUtils;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BBSettingsTest extends BBAppTestCase {

    /**
     * Opens a settings page through the toolbar's more menu, then the settings entry, then the
     * given item.
     */
    private void openSettings(int itemId) {
        click(R.id.toolbarMoreImageButton);
        click(R.id.menuSettingsMenuItem);
        click(itemId);
    }

    private void backToBrowser() {
        // Presses back until the history holds only its first entry.
        while (activity.historyFragment.size() > 1) {
            activity.onBackPressed();
            idle();
        }
    }

    @Test
    public void startupPageAndHomePageSettings() {
        // Loads a page first so that there is a tab to restore after the restart below.
        typeUrl("kept.example");
        openSettings(R.id.settingsGeneralItem);
        tapSwitch(R.id.settingsGeneralStartupLastTabsSwitch);
        assertEquals(activity.getString(R.string.tabs_from_last_time_message), ((TextView) view(R.id.settingsGeneralStartupMessageTextView)).getText().toString());
        tapSwitch(R.id.settingsGeneralHomepageBlankScreenSwitch);
        tapSwitch(R.id.settingsGeneralHomepageSwitch);
        ((EditText) view(R.id.settingsGeneralHomepageEditText)).setText("home.example");
        backToBrowser();

        pressKey(KeyEvent.KEYCODE_W);
        assertEquals("http://home.example", page().getLastLoadedUrl());
        activity.onBackPressed();
        idle();
        assertFalse(view(R.id.mainDashboardView).isShown());

        // Tearing the activity down and starting it again tests the last-tabs setting: the page
        // loaded before the settings were changed is expected back.
        controller.pause().stop().destroy();
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals("http://kept.example", addressField());
        assertEquals("http://kept.example", page().getLastLoadedUrl());
    }

    @Test
    public void searchEngineAndLanguage() {
        openSettings(R.id.settingsSearchItem);
        // Bing becomes the chosen engine; night trains contains a space, so it is searched rather
        // than opened, with the space sent as +.
        tapSwitch(R.id.settingsSearchBingSwitch);
        backToBrowser();
        typeUrl("night trains");
        assertEquals("https://www.bing.com/search?q=night+trains", page().getLastLoadedUrl());

        openSettings(R.id.settingsLanguageItem);
        // Changing the language finishes the activity and starts a new main activity, whose hint
        // text is then checked in French.
        tapSwitch(R.id.settingsLanguageFrenchSwitch);
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(BBMainActivity.class.getName(), restart.getComponent().getClassName());
        start(restart);
        assertEquals("Rechercher ou saisir une adresse", ((EditText) view(R.id.toolbarUrlEditText)).getHint().toString());
    }

    @Test
    public void cookiesShortcutsListAndAbout() {
        typeUrl("example.com");
        openSettings(R.id.settingsPrivacySecurityItem);
        tapSwitch(R.id.settingsPrivacySecurityThirdPartyCookiesSwitch);
        // Robolectric's cookie manager keeps no third-party setting: the stored choice is checked.
        assertTrue(BBUtils.getSharedPreferenceBooleanValue(activity, "third_party_cookies"));
        // Clearing cookies asks first; the dialog's right button confirms, which shows the toast
        // and clears the page cache.
        click(R.id.settingsPrivacySecurityClearCookiesDataButton);
        clickInDialog(R.id.dialogDefaultRightButton);
        assertEquals("Cookies and site data cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(page().wasClearCacheCalled());
        backToBrowser();

        openSettings(R.id.settingsShortcutsItem);
        View shortcuts = topFragment().getView();
        assertEquals("Keyboard shortcuts", ((TextView) shortcuts.findViewById(R.id.headerTitleTextView)).getText().toString());
        ArrayList<View> newTabRow = new ArrayList<>();
        // Exactly one view shows the text W / Z, the new-tab row.
        shortcuts.findViewsWithText(newTabRow, "W / Z", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, newTabRow.size());
        backToBrowser();

        openSettings(R.id.settingsAboutItem);
        assertEquals("1.8.6", ((TextView) view(R.id.aboutVersionTextView)).getText().toString());
        // The Twitter button closes settings back to the browser and loads BBUtils.TWITTER_URL in
        // the page.
        click(R.id.aboutTwitterButton);
        assertEquals(1, activity.historyFragment.size());
        assertEquals(BBUtils.TWITTER_URL, page().getLastLoadedUrl());
    }
}
