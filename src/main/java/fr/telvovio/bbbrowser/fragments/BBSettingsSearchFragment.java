/*
 * Lets the user pick one of five search engines and keeps the choice in shared preferences under
 * the key "search_engine". The five switches act as one radio group. A click clears all of them,
 * checks the one clicked and stores its tag. When the screen is built, reloadDatas reads the
 * stored value back and checks the matching switch. The context saved in onAttach serves both the
 * read and the write, and the toolbar asks the activity interface to pop this fragment.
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

public class BBSettingsSearchFragment extends Fragment {

    /**
     * Set from outside; while it is null the toolbar's back action does nothing.
     */
    private BBActivityInterface activityInterface;
    /**
     * Kept from onAttach so that the click listener and reloadDatas have a context for the
     * preference calls.
     */
    private Context context;

    private BBSwitchView settingsSearchGoogleSwitch;
    private BBSwitchView settingsSearchBingSwitch;
    private BBSwitchView settingsSearchYahooSwitch;
    private BBSwitchView settingsSearchDuckDuckGoSwitch;
    private BBSwitchView settingsSearchBaiduSwitch;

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
        return inflater.inflate(R.layout.fragment_settings_search, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the view exists; construct still returns at once if getView() is null.
        construct();
    }

    private void construct() {
        if (getView() == null) return;

        BBHeaderView settingsSearchHeaderView = getView().findViewById(R.id.settingsSearchHeaderView);
        settingsSearchGoogleSwitch = getView().findViewById(R.id.settingsSearchGoogleSwitch);
        settingsSearchBingSwitch = getView().findViewById(R.id.settingsSearchBingSwitch);
        settingsSearchYahooSwitch = getView().findViewById(R.id.settingsSearchYahooSwitch);
        settingsSearchDuckDuckGoSwitch = getView().findViewById(R.id.settingsSearchDuckDuckGoSwitch);
        settingsSearchBaiduSwitch = getView().findViewById(R.id.settingsSearchBaiduSwitch);
        BBToolBarDefault settingsSearchToolBar = getView().findViewById(R.id.settingsSearchToolBar);

        // Header
        settingsSearchHeaderView.setTitle(getString(R.string.search));

        // Switchs
        BBSwitchView.OnClickSwitchViewListener onClickSwitchViewListener = (switchView) -> {
            // Clearing every switch before checking the clicked one leaves a single switch
            // checked. The stored value is the switch's tag, so a tag that equals none of the
            // engine name strings makes reloadDatas fall back to Google.
            disableSwitchs();
            switchView.setChecked(true);
            BBUtils.setSharedPreferenceValue(context, "search_engine", switchView.getTag());
        };
        settingsSearchGoogleSwitch.setOnClickSwitchViewListener(onClickSwitchViewListener);
        settingsSearchBingSwitch.setOnClickSwitchViewListener(onClickSwitchViewListener);
        settingsSearchYahooSwitch.setOnClickSwitchViewListener(onClickSwitchViewListener);
        settingsSearchDuckDuckGoSwitch.setOnClickSwitchViewListener(onClickSwitchViewListener);
        settingsSearchBaiduSwitch.setOnClickSwitchViewListener(onClickSwitchViewListener);

        // ToolBar
        settingsSearchToolBar.setOnToolBarDefaultListener((view) -> {
            if (activityInterface != null) activityInterface.popFragment();

        });

        // Called last because it sets the checked state on the switch fields found above, which
        // would still be null earlier.
        reloadDatas();
    }

    private void reloadDatas() {
        String searchEngine = BBUtils.getSharedPreferenceValue(context, "search_engine");
        // A missing preference becomes an empty string, which matches none of the names below and
        // so ends in the Google default.
        if (searchEngine == null) searchEngine = "";

        // All switches are cleared first so that only the one chosen below ends up checked.
        disableSwitchs();

        if (searchEngine.contentEquals(getString(R.string.google))) {
            settingsSearchGoogleSwitch.setChecked(true);
        } else if (searchEngine.contentEquals(getString(R.string.bing))) {
            settingsSearchBingSwitch.setChecked(true);
        } else if (searchEngine.contentEquals(getString(R.string.yahoo))) {
            settingsSearchYahooSwitch.setChecked(true);
        } else if (searchEngine.contentEquals(getString(R.string.duckduckgo))) {
            settingsSearchDuckDuckGoSwitch.setChecked(true);
        } else if (searchEngine.contentEquals(getString(R.string.baidu))) {
            settingsSearchBaiduSwitch.setChecked(true);
        } else {
            // Any stored value that is not one of the five names, the empty string included,
            // checks Google.
            settingsSearchGoogleSwitch.setChecked(true);
        }
    }

    /**
     * Unchecks all five switches; both callers then check exactly one, so the group ends with a
     * single selection.
     */
    private void disableSwitchs() {
        settingsSearchGoogleSwitch.setChecked(false);
        settingsSearchBingSwitch.setChecked(false);
        settingsSearchYahooSwitch.setChecked(false);
        settingsSearchDuckDuckGoSwitch.setChecked(false);
        settingsSearchBaiduSwitch.setChecked(false);
    }

}
