/*
 * Shows the about screen: a title, the installed version name and a developer-credit button. The
 * context is captured in onAttach, and construct() fills in the view in onActivityCreated, once
 * the inflated layout exists. The toolbar and the credit button forward to the host through the
 * activity interface. That interface must be set with setActivityInterface, or those taps do
 * nothing.
 */
package fr.telvovio.bbbrowser.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.interfaces.BBActivityInterface;
import fr.telvovio.bbbrowser.views.BBCustomButton;
import fr.telvovio.bbbrowser.views.BBHeaderView;
import fr.telvovio.bbbrowser.views.BBToolBarDefault;

public class BBAboutFragment extends Fragment {

    private Context context;

    private BBActivityInterface activityInterface;

    public void setActivityInterface(BBActivityInterface activityInterface) {
        this.activityInterface = activityInterface;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        construct();
    }

    private void construct() {
        // With no view there is nothing to wire, so the whole setup is skipped.
        if (getView()==null) return;

        BBHeaderView headerView = getView().findViewById(R.id.aboutHeaderView);
        BBToolBarDefault toolBar = getView().findViewById(R.id.aboutToolBar);
        TextView versionTextView = getView().findViewById(R.id.aboutVersionTextView);
        BBCustomButton twitterButton = getView().findViewById(R.id.aboutTwitterButton);

        headerView.setTitle(getString(R.string.about));
        toolBar.setOnToolBarDefaultListener(fragment -> {
            if (activityInterface!=null) activityInterface.popFragment();
        });

        PackageInfo info = null;
        // Looks up this app's own package with flags 0, which asks only for the basic package
        // record. If the lookup fails, the exception is swallowed and the version shows as an
        // empty string.
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        versionTextView.setText(info!=null ? info.versionName : "");

        twitterButton.setOnClickListener(v -> twitterAction());
        // The label is the localized prefix followed by a fixed handle, so only the prefix changes
        // with the language.
        twitterButton.setText(getResources().getString(R.string.developed_by) + " @appmaker");
    }

    /**
     * Does nothing when no activity interface has been set.
     */
    public void twitterAction() {
        if (activityInterface!=null) activityInterface.loadTwitter();
    }

}
