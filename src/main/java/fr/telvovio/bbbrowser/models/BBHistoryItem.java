/*
 * Holds one history entry (title, URL and a long time value) and converts it to and from a
 * JSONObject using the keys "title", "url" and "date_time". Besides the empty and field-by-field
 * constructors, a copy constructor takes the three values from another item so the two can change
 * separately.
 */
package fr.telvovio.bbbrowser.models;

import fr.telvovio.bbbrowser.utils.BBJSONUtils;
import fr.telvovio.bbbrowser.utils.BBUtils;

import org.json.JSONObject;

public class BBHistoryItem
{
    private static final String HISTORY_ITEM_TITLE = "title";
    private static final String HISTORY_ITEM_URL = "url";
    private static final String HISTORY_ITEM_DATE_TIME = "date_time";

    private String title;
    private String url;
    /**
     * Stored and serialized as given; nothing in this class interprets its unit or checks its
     * range.
     */
    private long dateTime;

    public BBHistoryItem()
    {
        init();
    }

    /**
     * The source item must not be null; its three getters supply the values, so the new item does
     * not track later changes to the source.
     */
    public BBHistoryItem(BBHistoryItem historyItem)
    {
        init();
        this.title = historyItem.getTitle();
        this.url = historyItem.getUrl();
        this.dateTime = historyItem.getDateTime();
    }

    public BBHistoryItem(String title, String url, long dateTime)
    {
        init();
        this.title = title;
        this.url = url;
        this.dateTime = dateTime;
    }

    /**
     * Absent or unreadable keys keep their defaults: an empty title and URL, and 0 for the time
     * value.
     */
    public BBHistoryItem(JSONObject json)
    {
        init();
        this.title = BBJSONUtils.getStringValue(json, HISTORY_ITEM_TITLE);
        this.url = BBJSONUtils.getStringValue(json, HISTORY_ITEM_URL);
        this.dateTime = BBJSONUtils.getLongValue(json, HISTORY_ITEM_DATE_TIME);
    }

    private void init()
    {
        // Default values
        this.title = "";
        this.url = "";
        this.dateTime = 0;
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

    public long getDateTime()
    {
        return this.dateTime;
    }

    public void setDateTime(long dateTime)
    {
        this.dateTime = dateTime;
    }

    /**
     * Uses the same keys as the JSON constructor, so getJSONObject and new BBHistoryItem(json)
     * round-trip all three fields; on failure it returns null rather than a partial object.
     */
    public JSONObject getJSONObject()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put(HISTORY_ITEM_TITLE, this.title);
            json.put(HISTORY_ITEM_URL, this.url);
            json.put(HISTORY_ITEM_DATE_TIME, this.dateTime);
        }
        catch (Exception e)
        {
            json = null;
            BBUtils.log("BBHistoryItem", "Error getJSONObject : " + e.getMessage());
        }
        return json;
    }
}
