/*
 * Lists the sites stored as exceptions and lets the user delete them. The fragment owns one list,
 * sitesExceptions. That list is handed to the adapter once and then refilled in place by
 * reloadDatas, so the adapter always reads the current contents. A delete from a row goes through
 * BBSiteExceptionHelper. The list is then reloaded from storage, and either the list view or the
 * empty-state text is shown.
 */
package fr.telvovio.bbbrowser.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.adapters.BBSiteExceptionAdapter;
import fr.telvovio.bbbrowser.helpers.BBSiteExceptionHelper;
import fr.telvovio.bbbrowser.interfaces.BBActivityInterface;
import fr.telvovio.bbbrowser.views.BBHeaderView;
import fr.telvovio.bbbrowser.views.BBToolBarDefault;

import java.util.ArrayList;

public class BBSettingsSiteExceptionsFragment extends Fragment {

    private BBActivityInterface activityInterface;
    /**
     * Kept from onAttach; the adapter and every helper call use it.
     */
    private Context context;

    private ListView settingsSiteExceptionsListView;
    private TextView settingsSiteExceptionsNoExceptionsTextView;

    /**
     * Final because the adapter holds this same instance, so it is cleared and refilled rather
     * than replaced.
     */
    private final ArrayList<String> sitesExceptions = new ArrayList<>();
    private BBSiteExceptionAdapter siteExceptionsAdapter;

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
        return inflater.inflate(R.layout.fragment_settings_site_exceptions, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        construct();
    }

    private void construct() {
        if (getView() == null) return;

        BBHeaderView settingsSiteExceptionsHeaderView = getView().findViewById(R.id.settingsSiteExceptionsHeaderView);
        settingsSiteExceptionsListView = getView().findViewById(R.id.settingsSiteExceptionsListView);
        settingsSiteExceptionsNoExceptionsTextView = getView().findViewById(R.id.settingsSiteExceptionsNoExceptionsTextView);
        BBToolBarDefault settingsSiteExceptionToolBar = getView().findViewById(R.id.settingsSiteExceptionsToolBar);

        // Header
        settingsSiteExceptionsHeaderView.setTitle(getString(R.string.site_exceptions));

        // ListView
        siteExceptionsAdapter = new BBSiteExceptionAdapter(context, sitesExceptions);
        // Each row delete passes the site string to removeSiteException, which turns it into a
        // host before removing it.
        siteExceptionsAdapter.setOnSiteExceptionAdapterListener((adapter, site) -> deleteSiteException(site));
        settingsSiteExceptionsListView.setAdapter(siteExceptionsAdapter);

        // ToolBar
        settingsSiteExceptionToolBar.setOnToolBarDefaultListener((view) -> {
            if (activityInterface != null) activityInterface.popFragment();
        });

        // Must run after the adapter is created, since reloadDatas calls notifyDataSetChanged on
        // it.
        reloadDatas();
    }

    private void deleteSiteException(String site) {
        BBSiteExceptionHelper.removeSiteException(context, site);
        // Reloading from storage rather than dropping the row locally keeps the list equal to what
        // is saved; if the helper removed nothing, the row stays.
        reloadDatas();
    }

    private void reloadDatas() {
        sitesExceptions.clear();
        sitesExceptions.addAll(BBSiteExceptionHelper.getSiteExceptions(context));
        siteExceptionsAdapter.notifyDataSetChanged();

        // An empty list hides the list view and shows the no-exceptions text, and the reverse when
        // at least one site is stored.
        if (sitesExceptions.size() > 0) {
            settingsSiteExceptionsListView.setVisibility(View.VISIBLE);
            settingsSiteExceptionsNoExceptionsTextView.setVisibility(View.GONE);
        } else {
            settingsSiteExceptionsListView.setVisibility(View.GONE);
            settingsSiteExceptionsNoExceptionsTextView.setVisibility(View.VISIBLE);
        }
    }

}
