/*
 * Offers a single choice of app language: system default, English, French or Korean. A click
 * unchecks all four switches, checks the clicked one and stores its tag as language_selection. It
 * then clears the stored startup, homepage-type and search-engine choices and asks the host to
 * restart. When the screen is built, reloadDatas shows the stored choice.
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
import fr.telvovio.bbbrowser.utils.BBUtils;
import fr.telvovio.bbbrowser.views.BBHeaderView;
import fr.telvovio.bbbrowser.views.BBSwitchView;
import fr.telvovio.bbbrowser.views.BBToolBarDefault;

public class BBSettingsLanguageFragment extends Fragment {

    /**
     * Set in onAttach and used for preference access in the click listener and in reloadDatas.
     */
    private Context context;
    private BBActivityInterface activityInterface;

    private BBSwitchView settingsLanguageSystemDefaultSwitch;
    private BBSwitchView settingsLanguageEnglishSwitch;
    private BBSwitchView settingsLanguageFrenchSwitch;
    private BBSwitchView settingsLanguageKoreanSwitch;

    public BBSettingsLanguageFragment() {}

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
        return inflater.inflate(R.layout.fragment_settings_language, container, false);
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

        BBHeaderView headerView = getView().findViewById(R.id.settingsLanguageHeaderView);

        settingsLanguageSystemDefaultSwitch  = getView().findViewById(R.id.settingsLanguageSystemDefaultSwitch);
        settingsLanguageEnglishSwitch  = getView().findViewById(R.id.settingsLanguageEnglishSwitch);
        settingsLanguageFrenchSwitch  = getView().findViewById(R.id.settingsLanguageFrenchSwitch);
        settingsLanguageKoreanSwitch  = getView().findViewById(R.id.settingsLanguageKoreanSwitch);

        BBToolBarDefault settingsLanguageToolBar = getView().findViewById(R.id.settingsLanguageToolBar);

        headerView.setTitle(getString(R.string.language));

        // Actions

        BBSwitchView.OnClickSwitchViewListener listener = switchView -> {
            // Update preferences and UI
            disableSwitchs();
            // Clearing all four before checking the clicked one keeps exactly one language on.
            switchView.setChecked(true);

            // Language changed
            BBUtils.setSharedPreferenceValue(context, "language_selection", switchView.getTag());

            // Reset user preferences
            BBUtils.removeSharedPreference(context, "startup_tab");
            // The general settings screen matches startup_tab and homepage_type against string
            // resources, so removing them makes it fall back to its defaults; search_engine is
            // cleared along with them.
            BBUtils.removeSharedPreference(context, "homepage_type");
            BBUtils.removeSharedPreference(context, "search_engine");

            // Restart
            if (activityInterface != null) {
                // The restart happens only with a host interface; without one, the new language is
                // stored but the current screen keeps running.
                activityInterface.restart();
            }
        };

        settingsLanguageSystemDefaultSwitch.setOnClickSwitchViewListener(listener);
        settingsLanguageEnglishSwitch.setOnClickSwitchViewListener(listener);
        settingsLanguageFrenchSwitch.setOnClickSwitchViewListener(listener);
        settingsLanguageKoreanSwitch.setOnClickSwitchViewListener(listener);

        settingsLanguageToolBar.setOnToolBarDefaultListener(toolBar -> {
            if (activityInterface != null) {
                activityInterface.popFragment();
            }
        });

        // Datas

        reloadDatas();
    }

    /**
     * A null stored value becomes "", which matches none of the language strings and so checks
     * system default, as on first use.
     */
    private void reloadDatas() {
        String language = BBUtils.getSharedPreferenceValue(context, "language_selection");

        if (language == null) {
            language = "";
        }

        disableSwitchs();

        if (language.contentEquals(getString(R.string.language_system))) {
            settingsLanguageSystemDefaultSwitch.setChecked(true);
        } else if (language.contentEquals(getString(R.string.language_english))) {
            settingsLanguageEnglishSwitch.setChecked(true);
        } else if (language.contentEquals(getString(R.string.language_french))) {
            settingsLanguageFrenchSwitch.setChecked(true);
        } else if (language.contentEquals(getString(R.string.language_korean))) {
            settingsLanguageKoreanSwitch.setChecked(true);
        } else {
            // Default preference
            settingsLanguageSystemDefaultSwitch.setChecked(true);
        }
    }

    /**
     * Unchecks all four switches; both reloadDatas and the click listener call this before
     * checking one.
     */
    private void disableSwitchs() {
        settingsLanguageSystemDefaultSwitch.setChecked(false);
        settingsLanguageEnglishSwitch.setChecked(false);
        settingsLanguageFrenchSwitch.setChecked(false);
        settingsLanguageKoreanSwitch.setChecked(false);
    }

}
