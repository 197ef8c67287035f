/*
 * Reads typed values out of a JSONObject without ever throwing. Each getter checks for a null
 * object and an absent key, then calls the matching org.json getter and swallows any exception, so
 * a missing key, a null object and an unconvertible value all give the same default. The int, long
 * and double readers have an overload with a caller-chosen default; the string, boolean and nested
 * object or array readers use fixed defaults.
 */
package fr.telvovio.bbbrowser.utils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BBJSONUtils
{
    // Get object
    public static JSONObject getJSONObject(JSONObject json, String jsonKey)
    {
        // Null is returned both when the key is absent and when its value is not an object, so a
        // null result does not tell the two cases apart.
        JSONObject value = null;

        try
        {
            if (json != null && json.has(jsonKey))
                value = json.getJSONObject(jsonKey);
        }
        catch (Exception ignored) { }

        return value;
    }

    public static JSONArray getJSONArray(JSONObject json, String jsonKey)
    {
        JSONArray value = null;

        try
        {
            if (json != null && json.has(jsonKey))
                value = json.getJSONArray(jsonKey);
        }
        catch (Exception ignored) { }

        return value;
    }

    // Get object value
    public static String getStringValue(JSONObject json, String jsonKey)
    {
        // The default is an empty string, not null, so callers can call string methods on the
        // result without checking.
        String value = "";

        try
        {
            if (json != null && json.has(jsonKey))
                value = json.getString(jsonKey);
        }
        catch (Exception ignored) { }

        return value;
    }

    public static boolean getBooleanValue(JSONObject json, String jsonKey)
    {
        boolean value = false;

        try
        {
            // The value is read as a string, trimmed and lowercased, and only "1", "true" or "yes"
            // count as true; for example " TRUE " gives true, while "0", "no" or any other text
            // gives false.
            if (json != null && json.has(jsonKey))
                value = (json.getString(jsonKey).trim().toLowerCase(Locale.FRANCE).contentEquals("1") ||
                        json.getString(jsonKey).trim().toLowerCase(Locale.FRANCE).contentEquals("true") ||
                        json.getString(jsonKey).trim().toLowerCase(Locale.FRANCE).contentEquals("yes"));
        }
        catch (Exception ignored) { }

        return value;
    }

    public static int getIntValue(JSONObject json, String jsonKey)
    {
        // Uses 0 as the default, so an absent key and a stored 0 give the same result.
        return getIntValue(json, jsonKey, 0);
    }

    public static int getIntValue(JSONObject json, String jsonKey, int defaultValue)
    {
        // If the key holds something org.json cannot turn into an int, such as the text "abc", the
        // exception is swallowed and the default is returned.
        int value = defaultValue;

        try
        {
            if (json != null && json.has(jsonKey))
                value = json.getInt(jsonKey);
        }
        catch (Exception ignored) { }

        return value;
    }

    public static long getLongValue(JSONObject json, String jsonKey)
    {
        return getLongValue(json, jsonKey, 0);
    }

    public static long getLongValue(JSONObject json, String jsonKey, long defaultValue)
    {
        // Same rules as the int reader: an absent key, a null object or an unconvertible value all
        // give the default.
        long value = defaultValue;

        try
        {
            if (json != null && json.has(jsonKey))
                value = json.getLong(jsonKey);
        }
        catch (Exception ignored) { }

        return value;
    }

    public static double getDoubleValue(JSONObject json, String jsonKey)
    {
        return getDoubleValue(json, jsonKey, 0);
    }

    public static double getDoubleValue(JSONObject json, String jsonKey, double defaultValue)
    {
        // Same rules as the other numeric readers: the default covers a missing object, a missing
        // key and any conversion failure.
        double value = defaultValue;

        try
        {
            if (json != null && json.has(jsonKey))
                value = json.getDouble(jsonKey);
        }
        catch (Exception ignored) { }

        return value;
    }
}
