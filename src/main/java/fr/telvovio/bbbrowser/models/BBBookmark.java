/*
 * Holds one bookmark that can be rebuilt from a JSONObject, written to the default shared
 * preferences as a JSON string, and removed from them again. The numeric position is the storage
 * identity: it forms the preference key, so two bookmarks with the same position share one stored
 * entry, and position 0 means the bookmark is never stored. The selected flag lives only in memory
 * and is left out of both JSON forms.
 */
package fr.telvovio.bbbrowser.models;

import android.content.Context;

import fr.telvovio.bbbrowser.utils.BBJSONUtils;
import fr.telvovio.bbbrowser.utils.BBUtils;

import org.json.JSONObject;

public class BBBookmark
{
    private static final String BOOKMARK_POSITION = "position";
    private static final String BOOKMARK_TITLE = "title";
    private static final String BOOKMARK_URL = "url";
    private static final String BOOKMARK_SECURE = "secure";
    private static final String BOOKMARK_ICON_URL = "icon_url";

    private int position;
    private String title;
    private String url;
    private boolean secure;
    private String iconUrl;
    /**
     * Set only through setSelected and never serialized, so a bookmark rebuilt from JSON always
     * starts unselected.
     */
    private boolean selected;

    public BBBookmark()
    {
        init();
    }

    /**
     * Missing or unreadable keys fall back to the BBJSONUtils defaults ("" for strings, 0 for the
     * position, false for secure), which match what init sets, so a partial JSON object still
     * yields a usable bookmark.
     */
    public BBBookmark(JSONObject json)
    {
        init();
        this.position = BBJSONUtils.getIntValue(json, BOOKMARK_POSITION);
        this.title = BBJSONUtils.getStringValue(json, BOOKMARK_TITLE);
        this.url = BBJSONUtils.getStringValue(json, BOOKMARK_URL);
        this.secure = BBJSONUtils.getBooleanValue(json, BOOKMARK_SECURE);
        this.iconUrl = BBJSONUtils.getStringValue(json, BOOKMARK_ICON_URL);
    }

    private void init()
    {
        // Default values
        this.position = 0;
        this.title = "";
        this.url = "";
        this.secure = false;
        this.iconUrl = "";

        this.selected = false;
    }

    public int getPosition()
    {
        return this.position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public String getTitle()
    {
        return this.title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getUrl()
    {
        return this.url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public boolean isSecure()
    {
        return this.secure;
    }

    public void setSecure(boolean secure)
    {
        this.secure = secure;
    }

    public String getIconUrl()
    {
        return this.iconUrl;
    }

    public void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    public boolean isSelected()
    {
        return this.selected;
    }

    public void setSelected(boolean selected)
    {

        this.selected = selected;
    }

    // SharedPreferences

    public void save(Context context)
    {
        // Nothing is written for position 0 or an empty URL, so a blank or unplaced bookmark never
        // creates a preference entry.
        if ((this.position == 0) || (this.url == null) || (this.url.length() == 0))
            return;

        String key = this.getKey();

        BBUtils.setSharedPreferenceValue(context, key, this.serialize());
    }

    public void delete(Context context)
    {
        // Position 0 has no stored entry to remove, so the call does nothing.
        if (this.position == 0)
            return;

        String key = this.getKey();
        BBUtils.removeSharedPreference(context, key);
    }

    private String getKey()
    {
        // Turns the position into the preference key, for example position 3 gives
        // "DASHBOARD_BOOKMARK_TAG_3"; any position that is not positive gives an empty string.
        return (this.position > 0) ? "DASHBOARD_BOOKMARK_TAG_" + this.position : "";
    }

    /**
     * Writes the same five keys that the JSON constructor reads, so a saved string parsed back
     * into a JSONObject rebuilds an equal bookmark apart from the selected flag; if building the
     * JSON fails, an empty string is returned instead.
     */
    private String serialize()
    {
        String serializeString = "";

        try
        {
            JSONObject json = new JSONObject();
            json.put(BOOKMARK_POSITION, this.position);
            json.put(BOOKMARK_TITLE, this.title);
            json.put(BOOKMARK_URL, this.url);
            json.put(BOOKMARK_SECURE, this.secure);
            json.put(BOOKMARK_ICON_URL, this.iconUrl);

            serializeString = json.toString();
        }
        catch (Exception e)
        {
            BBUtils.log("BBBookmark", "Error serialize : " + e.getMessage());
        }

        return serializeString;
    }

    /**
     * Returns null, not a partly filled object, when any put fails, so callers must check for null
     * before using the result.
     */
    public JSONObject getJSONObject()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put(BOOKMARK_POSITION, this.position);
            json.put(BOOKMARK_TITLE, this.title);
            json.put(BOOKMARK_URL, this.url);
            json.put(BOOKMARK_SECURE, this.secure);
            json.put(BOOKMARK_ICON_URL, this.iconUrl);
        }
        catch (Exception e)
        {
            json = null;
            BBUtils.log("BBBookmark", "Error getJSONObject : " + e.getMessage());
        }
        return json;
    }
}
