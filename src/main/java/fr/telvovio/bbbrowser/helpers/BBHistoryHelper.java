/*
 * Keeps browsing history in shared preferences as a JSON array of BBHistoryItem objects, capped at
 * 200 entries. getHistoryItems parses the array and sorts it oldest first by date time.
 * addHistoryItem loads that list, drops the same-day entries the new URL replaces and appends the
 * new item. It then passes the list to updateHistory, which keeps the newest 200. Day grouping
 * uses a shared yyyyMMdd formatter in the default locale.
 */
package fr.telvovio.bbbrowser.helpers;

import android.content.Context;

import fr.telvovio.bbbrowser.models.BBHistoryItem;
import fr.telvovio.bbbrowser.utils.BBUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BBHistoryHelper {

    private static final String HISTORY_TAG = "HISTORY_TAG";

    /**
     * Created on first use by getSectionDateFormatter and reused by every caller after that.
     */
    private static SimpleDateFormat sectionDateFormatter;

    public static SimpleDateFormat getSectionDateFormatter() {
        if (sectionDateFormatter == null) {
            sectionDateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        }
        return sectionDateFormatter;
    }

    public static ArrayList<BBHistoryItem> getHistoryItems(Context context) {
        ArrayList<BBHistoryItem> historyItems = new ArrayList<>();

        String historyItemsString = BBUtils.getSharedPreferenceValue(context, HISTORY_TAG);
        if (historyItemsString != null && historyItemsString.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(historyItemsString);
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        historyItems.add(new BBHistoryItem(jsonObject));
                    }
                }
            } catch (Exception ignored) {
                // Any element that fails to parse discards the whole list, so the result is empty
                // rather than partial.
                historyItems.clear();
            }
        }

        // Sorted ascending, so the last element is the most recent; updateHistory relies on this
        // to keep the newest entries.
        Collections.sort(historyItems, (bbHistoryItem, t1) -> {
            Long value1 = bbHistoryItem.getDateTime();
            Long value2 = t1.getDateTime();
            return value1.compareTo(value2);
        });

        return historyItems;
    }

    private static void updateHistory(Context context, ArrayList<BBHistoryItem> historyItems) {
        if (historyItems == null) return;

        ArrayList<BBHistoryItem> historyItemsToKeep = new ArrayList<>();
        if (historyItems.size() > 0) {
            int count = 0;
            // Walks from the newest end and keeps only the first 200 it visits, so the saved array
            // is newest first; for 250 items, indices 249 down to 50 are kept. The next read sorts
            // them again.
            for (int i = historyItems.size() - 1; i >= 0; i--) {
                if (count < 200) {
                    historyItemsToKeep.add(historyItems.get(i));
                }
                count++;
            }
        }

        JSONArray jsonArray = new JSONArray();
        for (BBHistoryItem historyItem : historyItemsToKeep) {
            JSONObject jsonHistoryItem = historyItem.getJSONObject();
            if (jsonHistoryItem != null) jsonArray.put(jsonHistoryItem);
        }

        BBUtils.setSharedPreferenceValue(context, HISTORY_TAG, jsonArray.toString());
    }

    public static void addHistoryItem(Context context, BBHistoryItem historyItem) {
        if (historyItem == null) return;

        String todayDate = getSectionDateFormatter().format(System.currentTimeMillis());

        ArrayList<BBHistoryItem> historyItems = getHistoryItems(context);
        ArrayList<BBHistoryItem> historyItemsToRemove = new ArrayList<>();

        for (BBHistoryItem item : historyItems) {
            // An older entry is dropped when its URL, lowercased and passed through
            // prepareUrlString, starts with the new URL and its date is today. A new visit to a
            // site's root thus replaces today's visits to its deeper pages, while entries from
            // earlier days stay.
            if (BBUtils.prepareUrlString(item.getUrl().toLowerCase(Locale.getDefault())).startsWith(BBUtils.prepareUrlString(historyItem.getUrl().toLowerCase(Locale.getDefault()))) && getSectionDateString(item).contentEquals(todayDate)) {
                historyItemsToRemove.add(item);
            }
        }

        historyItems.removeAll(historyItemsToRemove);
        historyItems.add(historyItem);

        updateHistory(context, historyItems);
    }

    public static void clearHistory(Context context) {
        BBUtils.removeSharedPreference(context, HISTORY_TAG);
    }

    public static String getSectionDateString(BBHistoryItem item) {
        // An item with no date time gives an empty string, which never equals today's date in
        // addHistoryItem.
        if (item == null || item.getDateTime() == 0) return "";
        return getSectionDateFormatter().format(item.getDateTime());
    }

}
