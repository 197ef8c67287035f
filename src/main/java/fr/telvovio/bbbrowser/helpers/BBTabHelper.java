/*
 * Saves the URLs of open tabs to shared preferences as a JSON array and reads them back as strings
 * in the same order.
 */
package fr.telvovio.bbbrowser.helpers;

import android.content.Context;

import fr.telvovio.bbbrowser.models.BBTab;
import fr.telvovio.bbbrowser.utils.BBUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class BBTabHelper {

    private static final String TABS_TAG = "TABS_TAG";

    public static ArrayList<String> getTabsUrls(Context context) {
        ArrayList<String> tabUrls = new ArrayList<>();

        String tabsString = BBUtils.getSharedPreferenceValue(context, TABS_TAG);
        if (tabsString != null && tabsString.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(tabsString);
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        tabUrls.add(jsonArray.getString(i));
                    }
                }
            } catch (Exception ignored) {
                // Any parse error gives an empty list rather than the entries read so far.
                tabUrls.clear();
            }
        }

        return tabUrls;
    }

    public static void saveTabsUrls(Context context, List<BBTab> tabs) {
        // A null list leaves the stored URLs unchanged.
        if (tabs == null) return;

        JSONArray jsonArray = new JSONArray();
        for (BBTab tab : tabs) {
            // Tabs with no web view, no URL or an empty URL are skipped, so the stored list can be
            // shorter than the tab list and its positions need not match tab indices.
            if (tab.getWebView() != null && tab.getWebView().getUrl() != null && tab.getWebView().getUrl().length() > 0) {
                jsonArray.put(tab.getWebView().getUrl());
            }
        }

        BBUtils.setSharedPreferenceValue(context, TABS_TAG, jsonArray.toString());
    }

}
