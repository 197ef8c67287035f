/*
 * Static helpers shared across the browser: pixel and colour conversion, keyboard handling, URL
 * preparation and search-URL building, typed access to the default shared preferences, bookmark
 * thumbnail files, bitmap capture and blur, the default user agent and debug logging. The
 * preference helpers are the common storage path: other helpers here (search engine choice,
 * default user agent) and model classes such as BBBookmark read and write through them. Thumbnail
 * helpers share one folder under the cache directory and name each file from the bookmark URL's
 * hash code, so saving, loading and deleting agree only while the bookmark's URL stays the same.
 */
package fr.telvovio.bbbrowser.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.models.BBBookmark;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Date;

public class BBUtils
{
    /**
     * Gates log, so with false every log call writes nothing.
     */
    private static final boolean DEBUG = false;

    // IAP
    public static final String KEY_IAP_REMOVE_ADVERTISING = "iap_remove_advertising";

    // AdMob
    public static final boolean ADMOB_ENABLED = true;

    // Animation
    public static int ANIMATION_DURATION = 200;

    // Search engines
    private static final String SEARCH_URL_GOOGLE = "http://www.google.com/search?q=";
    /**
     * Base URLs to which getSearchUrl appends the URL-encoded search text.
     */
    private static final String SEARCH_URL_BAIDU = "http://www.baidu.com/s?wd=";
    private static final String SEARCH_URL_YAHOO = "https://search.yahoo.com/yhs/search?p=";
    private static final String SEARCH_URL_BING = "https://www.bing.com/search?q=";
    private static final String SEARCH_URL_DUCKDUCKGO = "https://duckduckgo.com/?q=";

    // Shared settings preference keys
    public static final String KEY_SEARCH_ENGINE = "search_engine";
    /**
     * Key names used in the default shared preferences; readers and writers must use the same
     * constant to reach the same entry.
     */
    public static final String KEY_HOMEPAGE_TYPE = "homepage_type";
    public static final String KEY_HOMEPAGE_ADDRESS = "homepage_address";
    public static final String KEY_ADBLOCK = "adblock";
    public static final String KEY_LANGUAGE_SELECTION = "language_selection";
    public static final String KEY_THIRD_PARTY_COOKIES = "third_party_cookies";
    public static final String KEY_READER_INVERT_COLORS = "reader_invert_colors";
    public static final String KEY_STARTUP_TAB = "startup_tab";
    public static final String KEY_STARTUP_TAB_TEMPORARY = "startup_tab_temporary";

    // User
    private static final String KEY_USER_AGENT_DEFAULT = "user_agent_default";

    // User agents
    private static final String USER_AGENT_DEFAULT = "Mozilla/5.0 (Linux; Android 6.0; Android SDK built for x86_64 Build/MASTER; wv) " +
                                                     "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/44.0.2403.119 Mobile Safari/537.36";
    /**
     * Fixed user-agent strings published for other code to apply; nothing in this class applies
     * them itself.
     */
    public static final String USER_AGENT_DESKTOP = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.12; rv:53.0) Gecko/20100101 Firefox/53.0";
    public static final String USER_AGENT_FACEBOOK = "Mozilla/5.0 (BB10; Kbd) AppleWebKit/537.35+ (KHTML, like Gecko) Version/10.3.3.2205 Mobile Safari/537.35+";

    // Filechooser
    public final static int FILECHOOSER_RESULTCODE = 1;

    // Twitter
    public static final String TWITTER_URL = "https://twitter.com/example_author";

    // In-App billing
    public static final int RESULT_IN_APP_PURCHASE = 2;

    // Conversion DP -> PX
    public static int getValueFromDP(Context context, int dp)
    {
        // Multiplies by the screen density and truncates toward zero, for example 10 dp at density
        // 1.5 gives 15 px and 3 dp gives 4 px (4.5 cut down).
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dp * scale);
    }

    // Get color
    public static int getColor(Context context, @ColorRes int id)
    {
        // On Marshmallow and later the Resources.getColor(int) form is deprecated, so
        // ContextCompat is used there; earlier versions call the resources directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return ContextCompat.getColor(context, id);
        else
            return context.getResources().getColor(id);
    }

    // Hide keyboard
    public static void hideKeyboard(Activity activity)
    {
        // The keyboard is hidden through the focused view's window token, so when no view has
        // focus nothing happens.
        View view = activity.getCurrentFocus();

        if (view != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Context context, EditText editText)
    {
        if (editText != null)
        {
            // Uses the given field's window token, so it works even when that field is not the
            // focused view; a null field is ignored.
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    // Check keyboard visible
    public static boolean isKeyboardVisible(Context context)
    {
        boolean visible = false;

        // The answer comes from InputMethodManager.isAcceptingText, which reports whether a text
        // editor is currently connected to the input method; it is false when the service is
        // unavailable.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null)
            visible = inputMethodManager.isAcceptingText();

        return visible;
    }

    // Url
    public static String prepareUrlString(String urlString)
    {
        urlString = urlString.trim();

        if (!urlString.startsWith("http") && !urlString.startsWith("file"))
            urlString = "http://" + urlString;

        return urlString;
    }

    // Favicon
    public static String getFaviconUrlString(String url)
    {
        // The URL is appended to the favicon service address as given, without encoding.
        return  "http://www.google.com/s2/favicons?domain=" + url;
    }

    // Shared settings preferences
    public static String getSharedPreferenceValue(Context context, String key)
    {
        // An absent key gives an empty string, so callers cannot tell a missing entry from one
        // saved as empty.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mPrefs.getString(key, "");
    }

    public static long getSharedPreferenceLongValue(Context context, String key)
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mPrefs.getLong(key, 0);
    }

    public static Boolean getSharedPreferenceBooleanValue(Context context, String key)
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mPrefs.getBoolean(key, false);
    }

    public static Boolean getSharedPreferenceBooleanValue(Context context, String key, boolean defValue)
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mPrefs.getBoolean(key, defValue);
    }

    public static Date getSharedPreferenceDateValue(Context context, String key)
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The stored long is read as seconds and multiplied by 1000 for the Date constructor, for
        // example 1 becomes Date(1000); 0, a missing key or a negative value gives null.
        final long dateLong = mPrefs.getLong(key, 0);
        Date date = null;

        if (dateLong > 0)
            date = new Date(dateLong * 1000);

        return date;
    }

    public static void setSharedPreferenceValue(Context context, String key, Object o) {
        SharedPreferences.Editor mPrefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // Only String, Boolean, Long and Integer values are written; any other type, or null,
        // stores nothing, though apply is still called. apply commits in memory at once and writes
        // to disk in the background.
        if (o instanceof String)
            mPrefsEditor.putString(key, (String) o);
        else if (o instanceof Boolean)
            mPrefsEditor.putBoolean(key, (Boolean) o);
        else if (o instanceof Long)
            mPrefsEditor.putLong(key, (Long) o);
        else if (o instanceof Integer)
            mPrefsEditor.putInt(key, (Integer) o);

        mPrefsEditor.apply();
    }

    public static void removeSharedPreference(Context context, String key) {
        SharedPreferences.Editor mPrefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        mPrefsEditor.remove(key);

        mPrefsEditor.apply();
    }

    // Url
    public static boolean isValidUrl(String url)
    {
        // A purely textual test: the text needs a dot and no space, so "example.org" passes while
        // "localhost" and "my site.com" fail. A null argument throws.
        return (url.contains(".") && !url.contains(" "));
    }

    public static String getSearchUrl(Context context, String search)
    {
        String searchUrl;
        // The stored engine name is compared with localized string resources, so it only matches
        // when saved in the same language; an empty or unknown value falls back to Google.
        String stringPreference = getSharedPreferenceValue(context, KEY_SEARCH_ENGINE);
        if (stringPreference == null) stringPreference = "";

        if (stringPreference.contentEquals(context.getString(R.string.baidu)))
            searchUrl = SEARCH_URL_BAIDU;
        else if (stringPreference.contentEquals(context.getString(R.string.google)))
            searchUrl = SEARCH_URL_GOOGLE;
        else if (stringPreference.contentEquals(context.getString(R.string.bing)))
            searchUrl = SEARCH_URL_BING;
        else if (stringPreference.contentEquals(context.getString(R.string.yahoo)))
            searchUrl = SEARCH_URL_YAHOO;
        else if (stringPreference.contentEquals(context.getString(R.string.duckduckgo)))
            searchUrl = SEARCH_URL_DUCKDUCKGO;
        else
            searchUrl = SEARCH_URL_GOOGLE;

        try
        {
            // URLEncoder turns spaces into "+" and escapes other reserved characters, so "a b&c"
            // becomes "a+b%26c"; if encoding fails, the raw text is appended instead.
            searchUrl = searchUrl + URLEncoder.encode(search,"utf-8");
        }
        catch (Exception e)
        {
            searchUrl = searchUrl + search;
        }

        return searchUrl;
    }

    // View
    public static Bitmap getBitmapForVisibleRegion(WebView webView)
    {
        // Widest allowed width in pixels for the returned bitmap; narrower captures keep their
        // size.
        int largeur = 360;

        webView.setDrawingCacheEnabled(true);
        Bitmap bitmap = webView.getDrawingCache();

        // A bitmap is taken from the drawing cache before the cache is switched off, since turning
        // it off releases the cache bitmap.
        if (bitmap != null) bitmap = Bitmap.createBitmap(bitmap);

        webView.setDrawingCacheEnabled(false);

        if (bitmap != null)
        {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            if (width > largeur)
            {
                int largeurFinale = largeur;
                // Keeps the aspect ratio with integer arithmetic, for example a 720 by 1280
                // capture becomes 360 by 640; fractions are cut off.
                int hauteurFinale = height * largeurFinale / width;
                bitmap = Bitmap.createScaledBitmap(bitmap, largeurFinale, hauteurFinale, false);
            }
        }

        return bitmap;
    }

    // Thumbnail
    public static Bitmap getThumbnail(Context context, BBBookmark bookmark)
    {
        Bitmap bitmap = null;

        // The file name is the decimal hash code of the bookmark URL, which can be negative;
        // bookmarks whose URLs share a hash code share one file.
        File path = new File(context.getCacheDir() + "/thumbnails/");
        String fileName = String.valueOf(bookmark.getUrl().hashCode());
        File fullPath = new File(path, fileName);

        if (fullPath.exists())
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(fullPath.getPath(), options);
        }

        return bitmap;
    }

    public static void saveThumbnail(Context context, Bitmap bitmap, BBBookmark bookmark)
    {
        File path = new File(context.getCacheDir() + "/thumbnails/");
        boolean ok = true;

        // If the folder is missing and cannot be created, the method returns without saving and
        // without reporting it.
        if (!path.exists())
            ok = path.mkdirs();

        if (ok)
        {
            String fileName = String.valueOf(bookmark.getUrl().hashCode());
            File fullPath = new File(path, fileName);

            try (FileOutputStream fileOutputStream = new FileOutputStream(fullPath))
            {
                // PNG is lossless, so the quality argument has no effect; write errors are only
                // logged.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            }
            catch (Exception e)
            {
                Log.d("BBUtils", "Error saveThumbnail : " + e.getMessage());
            }
        }
    }

    public static boolean deleteThumbnail(Context context, BBBookmark bookmark)
    {
        File path = new File(context.getCacheDir() + "/thumbnails/");
        String fileName = String.valueOf(bookmark.getUrl().hashCode());
        File fullPath = new File(path, fileName);

        // A missing file counts as success, so false means only that an existing file could not be
        // deleted.
        if (fullPath.exists())
            return fullPath.delete();
        else
            return true;
    }

    // Blur
    public static Bitmap getBlurBitmap(Context context, Bitmap source)
    {
        if (source == null)
            return null;

        // A mutable ARGB_8888 copy serves as the output buffer, so the source bitmap is left
        // unchanged.
        Bitmap blurredBitmap = source.copy(Bitmap.Config.ARGB_8888, true);

        RenderScript renderScript = RenderScript.create(context);

        Allocation input = Allocation.createFromBitmap(renderScript,source);
        Allocation output = Allocation.createFromBitmap(renderScript, blurredBitmap);

        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        // 25 is the largest radius ScriptIntrinsicBlur accepts.
        scriptIntrinsicBlur.setRadius(25.0f);
        scriptIntrinsicBlur.setInput(input);
        scriptIntrinsicBlur.forEach(output);

        output.copyTo(blurredBitmap);
        // The RenderScript context is destroyed only after the blurred pixels are copied back into
        // the bitmap.
        renderScript.destroy();

        return blurredBitmap;
    }

    // User agent
    public static void setUserAgentDefault(Context context, String ua)
    {
        BBUtils.setSharedPreferenceValue(context, KEY_USER_AGENT_DEFAULT, ua);
    }

    private static String getUserAgentDefault(Context context)
    {
        return BBUtils.getSharedPreferenceValue(context, KEY_USER_AGENT_DEFAULT);
    }

    public static String getDefaultUserAgent(Context context)
    {
        String userAgentDefault = BBUtils.getUserAgentDefault(context);
        // A missing or empty stored user agent gives the built-in default string; any stored
        // non-empty value wins.
        return (userAgentDefault == null || userAgentDefault.length() == 0) ? USER_AGENT_DEFAULT : userAgentDefault;
    }

    // Mime Type
    public static String getMimeFromFileName(String fileName)
    {
        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        // The MIME type is looked up from the extension only; an unknown or missing extension
        // gives null.
        return mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
    }

    // log
    public static void log(String tag, String msg)
    {
        // Output goes to the warning log with the tag combined into the message, but only while
        // DEBUG is true.
        if (DEBUG)
            Log.w("fr.telvovio", tag + ": " + msg);
    }
}
