/*
 * Stores the site exceptions in shared preferences as a JSON array of host names. Every public
 * method but the reader takes a URL, turns it into a host with prepareUrlString and java.net.URL,
 * and compares hosts exactly, case included. addSiteException and removeSiteException first call
 * isSiteInExceptions, so adding a stored host or removing an absent one changes nothing. URL
 * errors are logged rather than thrown.
 */
package fr.telvovio.bbbrowser.helpers;

import android.content.Context;
import android.util.Log;

import fr.telvovio.bbbrowser.utils.BBUtils;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;

public class BBSiteExceptionHelper {

    private static final String SITE_EXCEPTIONS_TAG = "SITE_EXCEPTIONS_TAG";

    public static ArrayList<String> getSiteExceptions(Context context) {
        ArrayList<String> sites = new ArrayList<>();

        String siteExceptionsString = BBUtils.getSharedPreferenceValue(context, SITE_EXCEPTIONS_TAG);
        if (siteExceptionsString != null && siteExceptionsString.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(siteExceptionsString);
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        sites.add(jsonArray.getString(i));
                    }
                }
            } catch (Exception ignored) {
                // Text that does not parse as an array gives an empty list rather than the entries
                // read so far.
                sites.clear();
            }
        }

        return sites;
    }

    private static void updateSiteExceptions(Context context, ArrayList<String> sites) {
        if (sites == null) return;

        JSONArray jsonArray = new JSONArray();
        for (String site : sites) {
            jsonArray.put(site);
        }

        BBUtils.setSharedPreferenceValue(context, SITE_EXCEPTIONS_TAG, jsonArray.toString());
    }

    /**
     * Returns false both when the host is not stored and when the URL cannot be parsed, so a bad
     * URL counts as not excepted.
     */
    public static boolean isSiteInExceptions(Context context, String siteUrl) {
        try {
            URL siteURL = new URL(BBUtils.prepareUrlString(siteUrl));
            String site = siteURL.getHost();

            for (String siteExcepted : getSiteExceptions(context)) {
                if (siteExcepted.contentEquals(site)) return true;
            }
        } catch (Exception e) {
            Log.d("BBSiteExceptionHelper", "Error isSiteInExceptions : " + e.getMessage());
        }

        return false;
    }

    public static void addSiteException(Context context, String siteUrl) {
        // A null URL or a host already stored is ignored, which keeps each host at most once when
        // added through this method.
        if (siteUrl == null || isSiteInExceptions(context, siteUrl)) return;

        try {
            ArrayList<String> sites = getSiteExceptions(context);
            URL siteURL = new URL(BBUtils.prepareUrlString(siteUrl));
            String site = siteURL.getHost();
            sites.add(site);

            updateSiteExceptions(context, sites);
        } catch (Exception e) {
            Log.d("BBSiteExceptionHelper", "Error addSiteException : " + e.getMessage());
        }
    }

    public static void removeSiteException(Context context, String siteUrl) {
        if (siteUrl == null || !isSiteInExceptions(context, siteUrl)) return;

        try {
            ArrayList<String> sites = getSiteExceptions(context);
            URL siteURL = new URL(BBUtils.prepareUrlString(siteUrl));
            String site = siteURL.getHost();
            // Removes the first stored entry equal to the host.
            sites.remove(site);

            updateSiteExceptions(context, sites);
        } catch (Exception e) {
            Log.d("BBSiteExceptionHelper", "Error removeSiteException : " + e.getMessage());
        }
    }

}
