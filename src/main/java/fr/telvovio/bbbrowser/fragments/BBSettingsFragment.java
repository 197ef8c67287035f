/*
 * Shows the top-level settings menu. Once the activity exists, it looks up the header, six menu
 * items and the toolbar in the inflated layout and wires each to one host call. Item clicks open
 * the matching settings screen, and the toolbar action pops this fragment. All of this goes
 * through activityInterface, which only setActivityInterface supplies, so until it is set every
 * click is ignored.
 */
package fr.telvovio.bbbrowser.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.interfaces.BBActivityInterface;
import fr.telvovio.bbbrowser.views.BBHeaderView;
import fr.telvovio.bbbrowser.views.BBSettingsItemView;
import fr.telvovio.bbbrowser.views.BBToolBarDefault;

public class BBSettingsFragment extends Fragment {

    /**
     * Host callbacks. The lifecycle never assigns this, so it stays null unless
     * setActivityInterface is called, and every handler checks it before use.
     */
    private BBActivityInterface activityInterface;

    public BBSettingsFragment() {}

    public void setActivityInterface(BBActivityInterface activityInterface) {
        this.activityInterface = activityInterface;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /**
     * The UI is built here rather than in onCreateView because getView() now returns the inflated
     * layout, which construct depends on.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        construct();
    }

    private void construct() {
        // Without the inflated layout there is nothing to look up, so no listener is attached and
        // the screen stays inert.
        if (getView() == null) {
            return;
        }

        BBHeaderView headerView = getView().findViewById(R.id.settingsHeaderView);
        BBSettingsItemView generalItem = getView().findViewById(R.id.settingsGeneralItem);
        BBSettingsItemView searchItem  = getView().findViewById(R.id.settingsSearchItem);
        BBSettingsItemView languageItem  = getView().findViewById(R.id.settingsLanguageItem);
        BBSettingsItemView privacySecurityItem  = getView().findViewById(R.id.settingsPrivacySecurityItem);
        BBSettingsItemView shortcutsItem  = getView().findViewById(R.id.settingsShortcutsItem);
        BBSettingsItemView aboutItem  = getView().findViewById(R.id.settingsAboutItem);
        BBToolBarDefault settingsToolBar = getView().findViewById(R.id.settingsToolBar);

        headerView.setTitle(getString(R.string.settings));

        generalItem.setOnClickListener(view -> generalAction());
        searchItem.setOnClickListener(view -> searchAction());
        languageItem.setOnClickListener(view -> languageAction());
        privacySecurityItem.setOnClickListener(view -> privacySecurityAction());
        shortcutsItem.setOnClickListener(view -> shortcutsAction());
        aboutItem.setOnClickListener(view -> aboutAction());

        // The toolbar action asks the host to pop this fragment, but only when an interface is
        // set.
        settingsToolBar.setOnToolBarDefaultListener(toolBar -> {
            if (activityInterface != null) {
                activityInterface.popFragment();
            }
        });
    }

    /**
     * Each action method forwards to exactly one host call and does nothing without an interface.
     * That includes an instance the system rebuilds with the empty constructor, whose field starts
     * null.
     */
    private void generalAction() {
        if (activityInterface != null) {
            activityInterface.showSettingsGeneral();
        }
    }

    private void searchAction() {
        if (activityInterface != null) {
            activityInterface.showSettingsSearch();
        }
    }

    private void languageAction() {
        if (activityInterface != null) {
            activityInterface.showSettingsLanguage();
        }
    }

    private void privacySecurityAction() {
        if (activityInterface != null) {
            activityInterface.showSettingsPrivacySecurity();
        }
    }

    private void shortcutsAction() {
        if (activityInterface != null) {
            activityInterface.showSettingsShortcuts();
        }
    }

    private void aboutAction() {
        if (activityInterface != null) {
            activityInterface.showAbout();
        }
    }

}
