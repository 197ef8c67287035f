/*
 * Stores bookmarks in shared preferences as one JSON array string and reads them back as
 * BBBookmark objects. Each write replaces the whole array, so addBookmark reads the current list,
 * appends to it and saves it again. Dashboard bookmarks are kept apart, one JSON object per
 * numbered key.
 */
package fr.telvovio.bbbrowser.helpers;

import android.content.Context;

import fr.telvovio.bbbrowser.models.BBBookmark;
import fr.telvovio.bbbrowser.utils.BBUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BBBookmarkHelper {

    /**
     * Prefix for dashboard bookmark keys, joined to the id with an underscore, so id 3 reads the
     * key DASHBOARD_BOOKMARK_TAG_3.
     */
    public static final String DASHBOARD_BOOKMARK_TAG = "DASHBOARD_BOOKMARK_TAG";
    private static final String BOOKMARKS_TAG = "BOOKMARKS_TAG";

    public static ArrayList<BBBookmark> getBookmarks(Context context) {
        ArrayList<BBBookmark> bookmarks = new ArrayList<>();

        String bookmarksString = BBUtils.getSharedPreferenceValue(context, BOOKMARKS_TAG);
        if (bookmarksString != null && bookmarksString.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(bookmarksString);
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // An element that is not an object is skipped, so the others are kept.
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null) bookmarks.add(new BBBookmark(jsonObject));
                    }
                }
            } catch (Exception ignored) {
                // Text that does not parse as an array gives an empty list.
                bookmarks.clear();
            }
        }

        return bookmarks;
    }

    public static void updateBookmarks(Context context, ArrayList<BBBookmark> bookmarks) {
        // A null list leaves the stored value as it was; an empty list stores an empty array.
        if (bookmarks == null) return;

        JSONArray jsonArray = new JSONArray();
        for (BBBookmark bookmark : bookmarks) {
            JSONObject jsonBookmark = bookmark.getJSONObject();
            // Bookmarks whose JSON form is null are left out of what is saved.
            if (jsonBookmark != null) jsonArray.put(jsonBookmark);
        }

        BBUtils.setSharedPreferenceValue(context, BOOKMARKS_TAG, jsonArray.toString());
    }

    public static void addBookmark(Context context, BBBookmark bookmark) {
        if (bookmark == null) return;

        ArrayList<BBBookmark> bookmarks = getBookmarks(context);
        // Appended at the end with no check for duplicates, so adding the same bookmark twice
        // stores it twice.
        bookmarks.add(bookmark);

        updateBookmarks(context, bookmarks);
    }

    public static BBBookmark getDashboardBookmark(Context context, int bookmarkId) {
        BBBookmark bookmark = null;

        // Id 0 is never looked up and always gives null.
        if (bookmarkId == 0) return null;

        String bookmarkString = BBUtils.getSharedPreferenceValue(context, DASHBOARD_BOOKMARK_TAG + "_" + bookmarkId);
        if (bookmarkString != null && bookmarkString.length() > 0) {
            // A missing key, empty text or text that does not parse leaves the result null.
            try {
                JSONObject bookmarkJson = new JSONObject(bookmarkString);
                bookmark = new BBBookmark(bookmarkJson);
            } catch (Exception ignored) {}
        }

        return bookmark;
    }

}
