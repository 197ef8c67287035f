/*
 * Shows browsing history in up to three sections, from top to bottom: earlier, last seven days,
 * and today. construct() sets the comparator and the shared item-click listener before calling
 * reloadDatas(), which needs both. reloadDatas() loads every item from BBHistoryHelper, buckets
 * each item by its formatted section date, and sorts each bucket by time. It then wraps the
 * non-empty buckets in one BBSeparatedListAdapter. Tapping an item hands it to the host and closes
 * the screen.
 */
package fr.telvovio.bbbrowser.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.adapters.BBHistoryAdapter;
import fr.telvovio.bbbrowser.adapters.BBSeparatedListAdapter;
import fr.telvovio.bbbrowser.helpers.BBHistoryHelper;
import fr.telvovio.bbbrowser.interfaces.BBActivityInterface;
import fr.telvovio.bbbrowser.models.BBHistoryItem;
import fr.telvovio.bbbrowser.views.BBHeaderView;
import fr.telvovio.bbbrowser.views.BBToolBarDefault;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class BBHistoryFragment extends Fragment {

    private Context context;

    private BBActivityInterface activityInterface;
    private ListView historyListView;
    private TextView historyNoHistoryTitleView;
    private ArrayList<BBHistoryItem> historyItems;

    private BBHistoryAdapter.OnHistoryAdapterListener onHistoryAdapterListener;

    private Comparator<BBHistoryItem> listComparator;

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
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        construct();
    }

    private void construct() {
        if (getView()==null) return;

        BBHeaderView headerView = getView().findViewById(R.id.historyHeaderView);
        historyListView = getView().findViewById(R.id.historyListView);
        historyNoHistoryTitleView = getView().findViewById(R.id.historyNoHistoryTitleView);
        BBToolBarDefault toolBar = getView().findViewById(R.id.historyToolBar);

        // Ascending by getDateTime, so an item at 1000 sorts before one at 2000 and each section
        // lists its oldest item first.
        listComparator = (obj1, obj2) -> Long.valueOf(obj1.getDateTime()).compareTo(obj2.getDateTime());

        headerView.setTitle(getString(R.string.history));

        // One listener instance is shared by all three section adapters.
        onHistoryAdapterListener = (sender, item) -> selectHistoryItem(item);

        toolBar.setOnToolBarDefaultListener(fragment -> {
            if (activityInterface!=null) activityInterface.popFragment();
        });

        reloadDatas();
    }

    /**
     * Only a key-up of H acts, and it closes the screen.
     */
    public void dispatchKeyEvent(KeyEvent event) {
        if (event.getAction()==KeyEvent.ACTION_UP) {
            if (event.getKeyCode()==KeyEvent.KEYCODE_H) {
                hideHistory();
            }
        }
    }

    private void reloadDatas() {
        historyItems = BBHistoryHelper.getHistoryItems(context);

        ArrayList<BBHistoryItem> todayListItems = new ArrayList<>();
        BBHistoryAdapter todayAdapter = new BBHistoryAdapter(context, todayListItems, true);
        todayAdapter.setOnHistoryAdapterListener(onHistoryAdapterListener);
        // Each item's key from getSectionDateString is compared with this key, formatted from the
        // current time.
        String todayString = BBHistoryHelper.getSectionDateFormatter().format(System.currentTimeMillis());

        ArrayList<BBHistoryItem> lastWeekListItems = new ArrayList<>();
        BBHistoryAdapter lastWeekAdapter = new BBHistoryAdapter(context, lastWeekListItems, false);
        lastWeekAdapter.setOnHistoryAdapterListener(onHistoryAdapterListener);
        Calendar calendar = Calendar.getInstance();
        // Steps back seven calendar days from now, so this boundary key is the date one week ago.
        calendar.add(Calendar.DATE, -7);
        String lastWeekString = BBHistoryHelper.getSectionDateFormatter().format(calendar.getTime());

        ArrayList<BBHistoryItem> earlierListItems = new ArrayList<>();
        BBHistoryAdapter earlierAdapter = new BBHistoryAdapter(context, earlierListItems, false);
        earlierAdapter.setOnHistoryAdapterListener(onHistoryAdapterListener);

        for (BBHistoryItem item : historyItems) {
            String sectionDateString = BBHistoryHelper.getSectionDateString(item);
            // An exact match puts the item in today. Otherwise a key that compares greater than or
            // equal to the week-ago key goes to last seven days, so an item dated exactly seven
            // days ago lands there. The test is a plain string comparison, so it follows date
            // order only as far as the section format sorts that way.
            if (sectionDateString.contentEquals(todayString)) {
                todayListItems.add(item);
            } else if (sectionDateString.compareTo(lastWeekString)>=0) {
                lastWeekListItems.add(item);
            } else {
                earlierListItems.add(item);
            }
        }

        // Each bucket is sorted on its own, oldest first, so the newest item in a section appears
        // at its bottom.
        Collections.sort(todayListItems, listComparator);
        Collections.sort(lastWeekListItems, listComparator);
        Collections.sort(earlierListItems, listComparator);

        BBSeparatedListAdapter separatedListAdapter = new BBSeparatedListAdapter(context, R.layout.list_section_header);
        // Empty buckets get no section. Sections are added earliest first, so today ends up at the
        // bottom of the list.
        if (earlierListItems.size()>0) separatedListAdapter.addSection(getString(R.string.earlier), getString(R.string.earlier), earlierAdapter);
        if (lastWeekListItems.size()>0) separatedListAdapter.addSection(getString(R.string.last_7_days), getString(R.string.last_7_days), lastWeekAdapter);
        if (todayListItems.size()>0) separatedListAdapter.addSection(getString(R.string.today), getString(R.string.today), todayAdapter);

        // Each reload builds a new separated adapter and replaces the old one.
        historyListView.setAdapter(separatedListAdapter);

        reloadDisplay();
    }

    private void reloadDisplay() {
        // Checks the full loaded list. Every item lands in exactly one bucket, so a non-empty list
        // always yields at least one section.
        if (historyItems.size()>0) {
            historyListView.setVisibility(View.VISIBLE);
            historyNoHistoryTitleView.setVisibility(View.GONE);
        } else {
            historyListView.setVisibility(View.GONE);
            historyNoHistoryTitleView.setVisibility(View.VISIBLE);
        }
    }

    private void hideHistory() {
        if (activityInterface!=null) {
            activityInterface.popFragment();
        }
    }

    private void selectHistoryItem(BBHistoryItem item) {
        if (activityInterface!=null) {
            activityInterface.selectHistoryItem(item);
            activityInterface.popFragment();
        }
    }

}
