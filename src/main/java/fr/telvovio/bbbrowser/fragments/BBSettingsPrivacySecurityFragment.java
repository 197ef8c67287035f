/*
 * Shows privacy controls: a third-party cookie switch, a link to site exceptions, and two buttons
 * that wipe browsing history or cookies and site data. The switch saves its state and passes it to
 * the host straight away. Each wipe button first shows a confirmation dialog, and only its right
 * button runs the wipe, which ends with a short toast. reloadDatas sets the switch from the stored
 * value when the screen is built.
 */
package fr.telvovio.bbbrowser.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.helpers.BBHistoryHelper;
import fr.telvovio.bbbrowser.helpers.BBPredictionHelper;
import fr.telvovio.bbbrowser.interfaces.BBActivityInterface;
import fr.telvovio.bbbrowser.utils.BBUtils;
import fr.telvovio.bbbrowser.views.BBDefaultDialog;
import fr.telvovio.bbbrowser.views.BBHeaderView;
import fr.telvovio.bbbrowser.views.BBSwitchView;
import fr.telvovio.bbbrowser.views.BBToolBarDefault;

public class BBSettingsPrivacySecurityFragment extends Fragment {

    /**
     * Set in onAttach and used for preferences, the WebView databases, the dialogs and the toasts.
     */
    private Context context;
    private BBActivityInterface activityInterface;

    // Third-party cookies
    private BBSwitchView settingsPrivacySecurityThirdPartyCookiesSwitch;

    public BBSettingsPrivacySecurityFragment() {}

    public void setActivityInterface(BBActivityInterface activityInterface) {
        this.activityInterface = activityInterface;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_privacy_security, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        construct();
    }

    private void construct() {
        if (getView() == null) {
            return;
        }

        BBHeaderView headerView = getView().findViewById(R.id.settingsPrivacySecurityHeaderView);

        settingsPrivacySecurityThirdPartyCookiesSwitch  = getView().findViewById(R.id.settingsPrivacySecurityThirdPartyCookiesSwitch);
        Button siteExceptionsButton = getView().findViewById(R.id.settingsPrivacySecuritySiteExceptionsButton);
        Button clearHistoryButton = getView().findViewById(R.id.settingsPrivacySecurityClearHistoryButton);
        Button clearCookiesButton = getView().findViewById(R.id.settingsPrivacySecurityClearCookiesDataButton);

        BBToolBarDefault settingsPrivacySecurityToolBar = getView().findViewById(R.id.settingsPrivacySecurityToolBar);

        headerView.setTitle(getString(R.string.privacy_and_security));

        // Actions

        settingsPrivacySecurityThirdPartyCookiesSwitch.setOnSwitchViewListener((switchView, checked) -> {
            // Saves the boolean under third_party_cookies and, when a host is set, passes the same
            // value to setThirdPartyCookies to apply it.
            BBUtils.setSharedPreferenceValue(context, "third_party_cookies", checked);

            if (activityInterface != null) {
                activityInterface.setThirdPartyCookies(checked);
            }
        });

        siteExceptionsButton.setOnClickListener(view -> sitesExceptionsAction());
        clearHistoryButton.setOnClickListener(view -> clearHistoryAction());
        clearCookiesButton.setOnClickListener(view -> clearCookiesAction());

        settingsPrivacySecurityToolBar.setOnToolBarDefaultListener(toolBar -> {
            if (activityInterface != null) {
                activityInterface.popFragment();
            }
        });

        // Datas

        reloadDatas();
    }

    /**
     * Uses BBUtils' two-argument read, so the state shown when nothing is stored is whatever that
     * method returns by default.
     */
    private void reloadDatas() {
        // Get third-party cookie preference
        boolean thirdPartyCookiesEnabled = BBUtils.getSharedPreferenceBooleanValue(context, "third_party_cookies");
        settingsPrivacySecurityThirdPartyCookiesSwitch.setChecked(thirdPartyCookiesEnabled);
    }

    /**
     * Clears predictions and then history through their helpers, both with the fragment's context,
     * then confirms with a toast.
     */
    private void clearHistory() {
        // Predictions
        BBPredictionHelper.clearPredictions(context);

        // History
        BBHistoryHelper.clearHistory(context);

        Toast.makeText(context.getApplicationContext(), getString(R.string.history_cleared), Toast.LENGTH_SHORT).show();
    }

    private void clearCookiesData() {
        // Cookies
        CookieManager.getInstance().removeAllCookies(null);
        // removeAllCookies is given no callback and works asynchronously; flush then asks
        // CookieManager to write its current cookie state to storage.
        CookieManager.getInstance().flush();

        // Http authentification
        WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();

        // Form
        WebViewDatabase.getInstance(context).clearFormData();

        // Web storage
        WebStorage.getInstance().deleteAllData();

        // Cache
        if (activityInterface != null) {
            // Clearing the cache is left to the host. Without an interface the cache stays, while
            // cookies, HTTP auth, form data and web storage are still removed.
            activityInterface.clearCache();
        }

        Toast.makeText(context.getApplicationContext(), getString(R.string.cookies_data_cleared), Toast.LENGTH_SHORT).show();
    }

    /**
     * Opening the site exceptions screen goes through the host and does nothing without an
     * interface.
     */
    private void sitesExceptionsAction() {
        if (activityInterface != null) {
            activityInterface.showSettingsSiteExceptions();
        }
    }

    /**
     * The dialog gets a title and two button labels. clickedRightButton runs clearHistory and
     * clickedLeftButton does nothing, so history is wiped only after confirmation.
     */
    private void clearHistoryAction() {
        // Show clear data history dialog
        BBDefaultDialog dialog = new BBDefaultDialog(context, getString(R.string.clear_history_title), getString(R.string.cancel), getString(R.string.clear));

        dialog.setOnDefaultDialogListener(new BBDefaultDialog.OnDefaultDialogListener() {
            @Override
            public void clickedRightButton(BBDefaultDialog dialog) {
                clearHistory();
            }

            @Override
            public void clickedLeftButton(BBDefaultDialog dialog) {
                // Nothing
            }
        });

        dialog.show();
    }

    /**
     * Follows the same confirmation pattern as clearHistoryAction, with the right button running
     * clearCookiesData.
     */
    private void clearCookiesAction() {
        // Show clear cookies and data dialog
        BBDefaultDialog dialog = new BBDefaultDialog(context, getString(R.string.clear_cookies_data_title), getString(R.string.cancel), getString(R.string.clear));

        dialog.setOnDefaultDialogListener(new BBDefaultDialog.OnDefaultDialogListener() {
            @Override
            public void clickedRightButton(BBDefaultDialog dialog) {
                clearCookiesData();
            }

            @Override
            public void clickedLeftButton(BBDefaultDialog dialog) {
                // Nothing
            }
        });

        dialog.show();
    }

}
