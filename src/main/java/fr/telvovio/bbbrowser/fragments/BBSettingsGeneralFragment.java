/*
 * Lets the user edit general preferences: what opens at startup, what the home screen shows, an
 * optional custom homepage address, and ad blocking. construct finds the views, attaches
 * listeners, then calls reloadDatas to set each control from the stored values. The startup and
 * homepage pairs act as radio groups: a click unchecks both switches, checks the clicked one and
 * saves its tag. Some choices also notify the host through activityInterface, to save tabs or
 * refresh the home screen.
 */
package fr.telvovio.bbbrowser.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.activities.BBMainActivity;
import fr.telvovio.bbbrowser.interfaces.BBActivityInterface;
import fr.telvovio.bbbrowser.utils.BBUtils;
import fr.telvovio.bbbrowser.views.BBHeaderView;
import fr.telvovio.bbbrowser.views.BBSwitchView;
import fr.telvovio.bbbrowser.views.BBToolBarDefault;

public class BBSettingsGeneralFragment extends Fragment {

    /**
     * Set in onAttach and used for every preference read and write. It is also cast to
     * BBMainActivity to hide the keyboard, so the host must be that activity.
     */
    private Context context;
    private BBActivityInterface activityInterface;

    // Startup views
    private BBSwitchView settingsGeneralStartupNewTabPageSwitch;
    private BBSwitchView settingsGeneralStartupLastTabsSwitch;
    private TextView settingsGeneralStartupMessageTextView;

    // Homepage views
    private BBSwitchView settingsGeneralHomepageShortcutsSwitch;
    private BBSwitchView settingsGeneralHomepageBlankScreenSwitch;
    private BBSwitchView settingsGeneralHomepageSwitch;
    private EditText settingsGeneralHomepageEditText;

    // AdBlock
    private BBSwitchView settingsGeneralAdBlockSwitch;

    public BBSettingsGeneralFragment() {}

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
        return inflater.inflate(R.layout.fragment_settings_general, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        construct();
    }

    private void construct() {
        // The view fields are assigned only past this check, and reloadDatas and the disable
        // helpers read them, so those run only from here on.
        if (getView() == null) {
            return;
        }

        BBHeaderView headerView = getView().findViewById(R.id.settingsGeneralHeaderView);

        settingsGeneralStartupNewTabPageSwitch  = getView().findViewById(R.id.settingsGeneralStartupNewTabPageSwitch);
        settingsGeneralStartupLastTabsSwitch  = getView().findViewById(R.id.settingsGeneralStartupLastTabsSwitch);
        settingsGeneralStartupMessageTextView = getView().findViewById(R.id.settingsGeneralStartupMessageTextView);

        settingsGeneralHomepageShortcutsSwitch = getView().findViewById(R.id.settingsGeneralHomepageShortcutsSwitch);
        settingsGeneralHomepageBlankScreenSwitch = getView().findViewById(R.id.settingsGeneralHomepageBlankScreenSwitch);
        settingsGeneralHomepageSwitch  = getView().findViewById(R.id.settingsGeneralHomepageSwitch);
        settingsGeneralHomepageEditText = getView().findViewById(R.id.settingsGeneralHomepageEditText);

        settingsGeneralAdBlockSwitch  = getView().findViewById(R.id.settingsGeneralAdBlockSwitch);

        BBToolBarDefault settingsGeneralToolBar = getView().findViewById(R.id.settingsGeneralToolBar);

        headerView.setTitle(getString(R.string.general));

        // Startup

        BBSwitchView.OnClickSwitchViewListener startupListener = switchView -> {
            // Update preferences and UI
            disableStartupSwitchs();
            // Clearing both startup switches before checking the clicked one keeps exactly one
            // startup option on.
            switchView.setChecked(true);

            // The tag is the value that gets stored, so each startup switch must carry a String
            // tag: another type throws ClassCastException, and a null tag fails in
            // updateStartupMessage.
            String tag = (String)switchView.getTag();

            BBUtils.setSharedPreferenceValue(context, "startup_tab", tag);

            updateStartupMessage(tag);

            // Save tabs
            if (tag.contentEquals(getString(R.string.tabs_from_last_time))) {
                // Only the tabs-from-last-time choice triggers saveStartupTabs; picking the new
                // tab page leaves any saved tabs untouched.
                if (activityInterface != null) {
                    activityInterface.saveStartupTabs();
                }
            }
        };

        settingsGeneralStartupNewTabPageSwitch.setOnClickSwitchViewListener(startupListener);
        settingsGeneralStartupLastTabsSwitch.setOnClickSwitchViewListener(startupListener);

        // Homepage

        BBSwitchView.OnClickSwitchViewListener homepageListener = switchView -> {
            // Update preferences and UI
            disableHomepageSwitchs();
            // Same radio pattern as the startup group: both homepage-type switches are cleared,
            // then the clicked one is checked.
            switchView.setChecked(true);

            String tag = (String)switchView.getTag();

            BBUtils.setSharedPreferenceValue(context, "homepage_type", tag);

            // The host is notified only after the new homepage_type has been saved.
            if (activityInterface != null) {
                activityInterface.updateHomescreen();
            }
        };

        settingsGeneralHomepageShortcutsSwitch.setOnClickSwitchViewListener(homepageListener);
        settingsGeneralHomepageBlankScreenSwitch.setOnClickSwitchViewListener(homepageListener);
        // This switch only shows or hides the address field. Turning it off also deletes the
        // stored address, while turning it on stores nothing until text changes.
        settingsGeneralHomepageSwitch.setOnSwitchViewListener((switchView, checked) -> {
            if (checked) {
                settingsGeneralHomepageEditText.setVisibility(View.VISIBLE);
            } else {
                settingsGeneralHomepageEditText.setVisibility(View.GONE);
                BBUtils.removeSharedPreference(context, "homepage_address");
            }
        });

        settingsGeneralHomepageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // This runs on every edit, including the setText calls in reloadDatas, and saves the
            // trimmed text; for example, typing "  home " stores "home".
            @Override
            public void afterTextChanged(Editable editable) {
                // Store new value
                BBUtils.setSharedPreferenceValue(context, "homepage_address", settingsGeneralHomepageEditText.getText().toString().trim());
            }
        });

        // Enter on key down only hides the keyboard and returns true to consume the key; every
        // other key returns false and is handled normally.
        settingsGeneralHomepageEditText.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                // Hide keyboard
                BBUtils.hideKeyboard((BBMainActivity)context);

                return true;
            }

            return false;
        });


        // AdBlock

        settingsGeneralAdBlockSwitch.setOnSwitchViewListener((switchView, checked) -> {
            // Saves the checked state as a boolean under "adblock"; reloadDatas reads it back with
            // false as the default.
            BBUtils.setSharedPreferenceValue(context, "adblock", checked);
        });

        // Global action

        settingsGeneralToolBar.setOnToolBarDefaultListener(toolBar -> {
            if (activityInterface != null) {
                activityInterface.popFragment();
            }
        });

        // Datas

        reloadDatas();
    }

    /**
     * Sets every control from stored values, treating a missing string as empty. Any value that
     * matches no known option falls back to the default switch: a startup_tab equal to neither
     * resource string checks the new tab page switch and shows its message.
     */
    private void reloadDatas() {
        // Startup
        String startupTab = BBUtils.getSharedPreferenceValue(context, "startup_tab");
        if (startupTab == null) {
            startupTab = "";
        }

        disableStartupSwitchs();

        // Stored values are compared with the text of string resources, so a value matches only
        // while the resource returns the same text as when it was saved.
        if (startupTab.contentEquals(getString(R.string.new_tab_page))) {
            settingsGeneralStartupNewTabPageSwitch.setChecked(true);
        } else if (startupTab.contentEquals(getString(R.string.tabs_from_last_time))) {
            settingsGeneralStartupLastTabsSwitch.setChecked(true);
        } else {
            // Default preference
            settingsGeneralStartupNewTabPageSwitch.setChecked(true);
        }

        updateStartupMessage(startupTab);

        // Homepage
        String homepageType = BBUtils.getSharedPreferenceValue(context, "homepage_type");
        if (homepageType == null) {
            homepageType = "";
        }

        disableHomepageSwitchs();

        if (homepageType.contentEquals(getString(R.string.shortcuts))) {
            settingsGeneralHomepageShortcutsSwitch.setChecked(true);
        } else if (homepageType.contentEquals(getString(R.string.blank_screen))) {
            settingsGeneralHomepageBlankScreenSwitch.setChecked(true);
        } else {
            // Default preference
            settingsGeneralHomepageShortcutsSwitch.setChecked(true);
        }

        String homepageAddress = BBUtils.getSharedPreferenceValue(context, "homepage_address");

        // Only a non-empty address turns the switch on. The setText calls below fire the text
        // watcher, so the else branch writes an empty address back, which this check again reads
        // as no address.
        if (homepageAddress != null && homepageAddress.length() > 0) {
            settingsGeneralHomepageSwitch.setChecked(true);
            settingsGeneralHomepageEditText.setVisibility(View.VISIBLE);
            settingsGeneralHomepageEditText.setText(homepageAddress);
        } else {
            settingsGeneralHomepageSwitch.setChecked(false);
            settingsGeneralHomepageEditText.setVisibility(View.GONE);
            settingsGeneralHomepageEditText.setText("");
        }

        // AdBlock
        settingsGeneralAdBlockSwitch.setChecked(BBUtils.getSharedPreferenceBooleanValue(context, "adblock", false));
    }

    /**
     * Picks the hint with the same fallback as reloadDatas: the tabs-from-last-time value gets its
     * own message, and anything else, including "", gets the new tab page message.
     */
    private void updateStartupMessage(String startupTab) {
        // Update message
        if (startupTab.contentEquals(getString(R.string.new_tab_page))) {
            settingsGeneralStartupMessageTextView.setText(getString(R.string.new_tab_page_message));
        } else if (startupTab.contentEquals(getString(R.string.tabs_from_last_time))) {
            settingsGeneralStartupMessageTextView.setText(getString(R.string.tabs_from_last_time_message));
        } else {
            // Default preference
            settingsGeneralStartupMessageTextView.setText(getString(R.string.new_tab_page_message));
        }
    }

    /**
     * Unchecks both startup switches; every caller then checks exactly one.
     */
    private void disableStartupSwitchs() {
        settingsGeneralStartupNewTabPageSwitch.setChecked(false);
        settingsGeneralStartupLastTabsSwitch.setChecked(false);
    }

    /**
     * Covers only the shortcuts and blank-screen switches; the custom address switch is
     * independent and keeps its state.
     */
    private void disableHomepageSwitchs() {
        settingsGeneralHomepageShortcutsSwitch.setChecked(false);
        settingsGeneralHomepageBlankScreenSwitch.setChecked(false);
    }

}
