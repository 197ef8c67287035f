/*
 * Shows the keyboard shortcuts settings screen: it inflates its layout, sets the header title and
 * wires the toolbar to pop this fragment through the activity interface. It holds no other state
 * and reads or writes no preferences.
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
import fr.telvovio.bbbrowser.views.BBToolBarDefault;

public class BBSettingsShortcutsFragment extends Fragment {

    /**
     * Set from outside; the toolbar's back action does nothing while it is null.
     */
    private BBActivityInterface activityInterface;

    public void setActivityInterface(BBActivityInterface activityInterface) {
        this.activityInterface = activityInterface;
    }

    /**
     * Only calls the superclass; unlike the other settings fragments here, no context is kept
     * because nothing in this screen needs one.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_shortcuts, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view is in place by now; construct still returns early if getView() is null.
        construct();
    }

    private void construct() {
        if (getView() == null) return;

        BBHeaderView settingsShortcutsHeaderView = getView().findViewById(R.id.settingsShortcutsHeaderView);
        BBToolBarDefault settingsShortcutsToolBar = getView().findViewById(R.id.settingsShortcutsToolBar);

        // Header
        settingsShortcutsHeaderView.setTitle(getString(R.string.keyboard_shortcuts));

        // ToolBar
        settingsShortcutsToolBar.setOnToolBarDefaultListener((view) -> {
            if (activityInterface != null) activityInterface.popFragment();

        });
    }

}
