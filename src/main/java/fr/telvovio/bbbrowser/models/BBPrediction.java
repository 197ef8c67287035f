package fr.telvovio.bbbrowser.models;

import fr.telvovio.bbbrowser.utils.BBJSONUtils;
import fr.telvovio.bbbrowser.utils.BBUtils;

import org.json.JSONObject;

/**
 * Address suggestion as title and URL. It round-trips through getJSONObject and the JSON
 * constructor using the same keys.
 */
public class BBPrediction
{
    private static final String PREDICTION_TITLE = "title";
    private static final String PREDICTION_URL = "url";

    private String title;
    private String url;

    public BBPrediction(String title, String url)
    {
        init();
        this.title = title;
        this.url = url;
    }

    /**
     * Missing or unreadable fields keep the defaults: empty strings.
     */
    public BBPrediction(JSONObject json)
    {
        init();
        this.title = BBJSONUtils.getStringValue(json, PREDICTION_TITLE);
        this.url = BBJSONUtils.getStringValue(json, PREDICTION_URL);
    }

    private void init()
    {
        // Default values
        this.title = "";
        this.url = "";
    }

    public String getTitle()
    {
        return this.title;
    }

    public String getUrl()
    {
        return this.url;
    }

    public JSONObject getJSONObject()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put(PREDICTION_TITLE, this.title);
            json.put(PREDICTION_URL, this.url);
        }
        catch (Exception e)
        {
            json = null;
            BBUtils.log("BBPrediction", "Error getJSONObject : " + e.getMessage());
        }
        return json;
    }
}
