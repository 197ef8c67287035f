/*
 * Checks the browser's storage and parsing rules by calling its helpers directly under
 * Robolectric, one feature per test, with the application context. The history, prediction,
 * site-exception and bookmark tests write through one helper call and read back through another,
 * and each expects to start from an empty store. The ad-block and database tests both open the
 * record database through RecordHelper; the ad-block test also adds a whitelist row with raw SQL.
 * Most cases trace one input to an exact expected string or order, so changing a rule in the app
 * means changing the matching assertion here.
 */
package fr.telvovio.bbbrowser;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ArrayAdapter;

import fr.telvovio.bbbrowser.adapters.BBSeparatedListAdapter;
import fr.telvovio.bbbrowser.browser.BBAdBlock;
import fr.telvovio.bbbrowser.browser.RecordHelper;
import fr.telvovio.bbbrowser.helpers.BBBookmarkHelper;
import fr.telvovio.bbbrowser.helpers.BBHistoryHelper;
import fr.telvovio.bbbrowser.helpers.BBPredictionHelper;
import fr.telvovio.bbbrowser.helpers.BBSiteExceptionHelper;
import fr.telvovio.bbbrowser.models.BBBookmark;
import fr.telvovio.bbbrowser.models.BBHistoryItem;
import fr.telvovio.bbbrowser.models.BBPrediction;
import fr.telvovio.bbbrowser.utils.BBJSONUtils;
import fr.telvovio.bbbrowser.utils.BBUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules under the browser's features, one group of cases a test.
 */
@RunWith(RobolectricTestRunner.class)
public class BBRulesTest {

    /**
     * One day in milliseconds, 86,400,000, used to date history entries whole days apart.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void urlsAreCompletedValidatedAndSearchedWithTheChosenEngine() {
        assertEquals("http://a.com", BBUtils.prepareUrlString("  a.com "));
        assertEquals("https://a.com", BBUtils.prepareUrlString("https://a.com"));
        assertEquals("file:///sdcard/a.html", BBUtils.prepareUrlString("file:///sdcard/a.html"));

        // A host needs a dot to count as a URL, so localhost fails, and a space makes the input a
        // search rather than an address.
        assertTrue(BBUtils.isValidUrl("example.com"));
        assertFalse(BBUtils.isValidUrl("localhost"));
        assertFalse(BBUtils.isValidUrl("two words.com"));

        // With no engine chosen the query goes to Google, with spaces turned into + and the
        // ampersand into %26 so it cannot split the query string.
        assertEquals("http://www.google.com/search?q=a+b%26c", BBUtils.getSearchUrl(context, "a b&c"));
        // Each row pairs a stored preference value with the search URL expected for the query x;
        // an unknown name such as Lycos falls back to the Google URL.
        String[][] engines = {
                {"Bing", "https://www.bing.com/search?q=x"},
                {"Yahoo", "https://search.yahoo.com/yhs/search?p=x"},
                {"DuckDuckGo", "https://duckduckgo.com/?q=x"},
                {"Baidu", "http://www.baidu.com/s?wd=x"},
                {"Google", "http://www.google.com/search?q=x"},
                {"Lycos", "http://www.google.com/search?q=x"}};
        for (String[] engine : engines) {
            // The preference is written before each lookup, so the engine is read at search time
            // rather than fixed once.
            BBUtils.setSharedPreferenceValue(context, BBUtils.KEY_SEARCH_ENGINE, engine[0]);
            assertEquals(engine[1], BBUtils.getSearchUrl(context, "x"));
        }
    }

    @Test
    public void historyKeepsTheNewest200ReplacesSameDayRepeatsAndGroupsByDay() {
        long now = System.currentTimeMillis();
        // Adds 205 entries, one per day, dated from 205 days ago down to 1 day ago; with the cap
        // at 200, the five oldest, site0 to site4, are expected to go.
        for (int i = 0; i < 205; i++) {
            BBHistoryHelper.addHistoryItem(context, new BBHistoryItem("", "site" + i + ".com/", now - (205 - i) * DAY));
        }
        List<BBHistoryItem> items = BBHistoryHelper.getHistoryItems(context);
        assertEquals(200, items.size());
        // Entries come back oldest first: index 0 is site5 (200 days old) and index 199 is site204
        // (1 day old).
        assertEquals("site5.com/", items.get(0).getUrl());
        assertEquals("site204.com/", items.get(199).getUrl());

        BBHistoryHelper.clearHistory(context);
        // These three adds leave two entries; A.com, added last, comes last and, as the check
        // further down shows, is dated today.
        BBHistoryHelper.addHistoryItem(context, new BBHistoryItem("", "a.com/page", now - 3 * DAY));
        BBHistoryHelper.addHistoryItem(context, new BBHistoryItem("", "a.com/page", now));
        BBHistoryHelper.addHistoryItem(context, new BBHistoryItem("", "A.com", now));
        items = BBHistoryHelper.getHistoryItems(context);
        assertEquals(2, items.size());
        assertEquals("a.com/page", items.get(0).getUrl());
        assertEquals("A.com", items.get(1).getUrl());

        // An entry's section title is its time formatted with the helper's section date formatter;
        // a time of 0 gives an empty title instead.
        assertEquals(BBHistoryHelper.getSectionDateFormatter().format(now), BBHistoryHelper.getSectionDateString(items.get(1)));
        assertEquals("", BBHistoryHelper.getSectionDateString(new BBHistoryItem("", "b.com", 0)));
    }

    @Test
    public void predictionsAreFilteredNewestFirstReplaceLongerUrlsAndKeep200() {
        // Three predictions are added, one with no title; the filter checks both the title and the
        // URL.
        BBPredictionHelper.addPrediction(context, new BBPrediction("Trains", "rail.example/night"));
        BBPredictionHelper.addPrediction(context, new BBPrediction("", "news.example"));
        BBPredictionHelper.addPrediction(context, new BBPrediction("Maps", "maps.example"));

        // A null filter returns every entry, newest first.
        assertEquals(Arrays.asList("maps.example", "news.example", "rail.example/night"), urls(BBPredictionHelper.getPredictions(context, null)));
        // TRAIN finds the entry titled Trains, so title matching ignores case; news finds the
        // untitled entry by its URL.
        assertEquals(Arrays.asList("rail.example/night"), urls(BBPredictionHelper.getPredictions(context, "TRAIN")));
        assertEquals(Arrays.asList("news.example"), urls(BBPredictionHelper.getPredictions(context, "news")));

        // rail.example is a prefix of the stored rail.example/night, and the longer entry is
        // expected to be replaced, leaving three entries with the new one first.
        BBPredictionHelper.addPrediction(context, new BBPrediction("", "rail.example"));
        assertEquals(Arrays.asList("rail.example", "maps.example", "news.example"), urls(BBPredictionHelper.getPredictions(context, null)));

        // 200 more adds push the total past the cap, so only the newest 200 remain, p199 back to
        // p0, and all three earlier entries are gone.
        for (int i = 0; i < 200; i++) {
            BBPredictionHelper.addPrediction(context, new BBPrediction("", "p" + i + ".example"));
        }
        List<BBPrediction> kept = BBPredictionHelper.getPredictions(context, null);
        assertEquals(200, kept.size());
        assertEquals("p199.example", kept.get(0).getUrl());
        assertEquals("p0.example", kept.get(199).getUrl());
    }

    /**
     * Reduces predictions to their URLs so that whole lists, with their order, can be compared in
     * one assertion.
     */
    private static List<String> urls(List<BBPrediction> predictions) {
        List<String> urls = new ArrayList<>();
        for (BBPrediction prediction : predictions) {
            urls.add(prediction.getUrl());
        }
        return urls;
    }

    @Test
    public void siteExceptionsKeepHostsOnceAndAreRemoved() {
        // Only the host is kept and the scheme, path and query are dropped, so both adds store
        // bad.example and the second adds nothing new.
        BBSiteExceptionHelper.addSiteException(context, "https://bad.example/login?x=1");
        BBSiteExceptionHelper.addSiteException(context, "bad.example/other");
        assertEquals(Arrays.asList("bad.example"), BBSiteExceptionHelper.getSiteExceptions(context));
        // Lookups compare hosts too, so the scheme and path of the checked URL do not matter.
        assertTrue(BBSiteExceptionHelper.isSiteInExceptions(context, "http://bad.example/"));
        assertFalse(BBSiteExceptionHelper.isSiteInExceptions(context, "https://good.example/"));

        // Removal takes the bare host, the same form that getSiteExceptions returns.
        BBSiteExceptionHelper.removeSiteException(context, "bad.example");
        assertTrue(BBSiteExceptionHelper.getSiteExceptions(context).isEmpty());
    }

    @Test
    public void bookmarksRoundTripDashboardSlotZeroIsNeverStoredAndABadElementIsSkipped() {
        BBBookmark bookmark = new BBBookmark();
        bookmark.setTitle("News");
        bookmark.setUrl("https://news.example");
        bookmark.setSecure(true);
        bookmark.setIconUrl("https://news.example/icon.png");
        // Every field set above is expected back unchanged from the stored list, including the
        // secure flag.
        BBBookmarkHelper.addBookmark(context, bookmark);
        BBBookmark read = BBBookmarkHelper.getBookmarks(context).get(0);
        assertEquals("News", read.getTitle());
        assertEquals("https://news.example", read.getUrl());
        assertTrue(read.isSecure());
        assertEquals("https://news.example/icon.png", read.getIconUrl());

        // Dashboard slot 0 is not stored: saving at position 0 leaves getDashboardBookmark(0)
        // null, while saving at position 3 works.
        bookmark.setPosition(0);
        bookmark.save(context);
        assertNull(BBBookmarkHelper.getDashboardBookmark(context, 0));
        bookmark.setPosition(3);
        bookmark.save(context);
        assertEquals("News", BBBookmarkHelper.getDashboardBookmark(context, 3).getTitle());
        // A dashboard bookmark is stored as its JSON text under the tag plus an underscore and the
        // slot number, here DASHBOARD_BOOKMARK_TAG_3.
        assertEquals(bookmark.getJSONObject().toString(), BBUtils.getSharedPreferenceValue(context, BBBookmarkHelper.DASHBOARD_BOOKMARK_TAG + "_3"));

        // The raw list holds one object and the number 5; reading skips the element that is not an
        // object instead of failing, leaving one bookmark.
        BBUtils.setSharedPreferenceValue(context, "BOOKMARKS_TAG", "[{\"title\":\"ok\"}, 5]");
        assertEquals("ok", BBBookmarkHelper.getBookmarks(context).get(0).getTitle());
        assertEquals(1, BBBookmarkHelper.getBookmarks(context).size());
    }

    @Test
    public void jsonReadsAreLenient() throws Exception {
        // The values are strings, a double and an int, so the readers must convert between types.
        JSONObject json = new JSONObject("{\"yes\":\" TRUE \",\"one\":\"1\",\"no\":\"0\",\"n\":\"42\",\"d\":3.9,\"s\":7}");
        // Booleans accept TRUE with padding and in any case, and also the string 1; the string 0
        // reads as false.
        assertTrue(BBJSONUtils.getBooleanValue(json, "yes"));
        assertTrue(BBJSONUtils.getBooleanValue(json, "one"));
        assertFalse(BBJSONUtils.getBooleanValue(json, "no"));
        // The string 42 is parsed, and 3.9 is cut to 3 rather than rounded; a missing key returns
        // the given default.
        assertEquals(42, BBJSONUtils.getIntValue(json, "n"));
        assertEquals(3, BBJSONUtils.getIntValue(json, "d"));
        assertEquals(-1, BBJSONUtils.getIntValue(json, "missing", -1));
        // A value that is not a number reads as 0 for longs, an int is read as its text, a null
        // object reads as an empty string, and a value that is not an object reads as null.
        assertEquals(0, BBJSONUtils.getLongValue(json, "yes"));
        assertEquals("7", BBJSONUtils.getStringValue(json, "s"));
        assertEquals("", BBJSONUtils.getStringValue(null, "s"));
        assertNull(BBJSONUtils.getJSONObject(json, "s"));
    }

    @Test
    public void adBlockMatchesHostsAndParentDomainsButNotWhitelistedOnes() {
        // Matching is by host: the listed domain and its subdomains count, but not the same name
        // inside a path, and not a host that merely ends in the same letters with no dot before
        // them.
        BBAdBlock adBlock = new BBAdBlock(context);
        assertTrue(adBlock.isAd("https://doubleclick.net/x"));
        assertTrue(adBlock.isAd("https://stats.g.doubleclick.net/x"));
        assertFalse(adBlock.isAd("https://example.com/doubleclick.net"));
        assertFalse(adBlock.isAd("https://notdoubleclick.net/"));

        // The whitelist lives in the WHITELIST table of the record database, and the adBlock built
        // before the insert is still expected to honour it.
        SQLiteDatabase database = new RecordHelper(context).getWritableDatabase();
        database.execSQL("INSERT INTO WHITELIST (DOMAIN) VALUES (?)", new Object[]{"g.doubleclick.net"});
        // Whitelisting g.doubleclick.net frees its subdomain stats.g.doubleclick.net, while the
        // sibling ad.doubleclick.net stays blocked.
        assertFalse(adBlock.isAd("https://stats.g.doubleclick.net/x"));
        assertTrue(adBlock.isAd("https://ad.doubleclick.net/x"));
    }

    @Test
    public void separatedListPutsEachSectionUnderItsTitle() {
        // The header layout also serves as the item layout for both sections' plain adapters.
        BBSeparatedListAdapter adapter = new BBSeparatedListAdapter(context, R.layout.list_section_header);
        adapter.addSection("a", "Earlier", new ArrayAdapter<>(context, R.layout.list_section_header, new String[]{"a1", "a2"}));
        adapter.addSection("b", "Today", new ArrayAdapter<>(context, R.layout.list_section_header, new String[]{"b1"}));

        // Five rows: the two titles plus the items of their sections, 2 + 1.
        assertEquals(5, adapter.getCount());
        assertEquals(Arrays.asList("Earlier", "a1", "a2", "Today", "b1"),
                Arrays.asList(adapter.getItem(0), adapter.getItem(1), adapter.getItem(2), adapter.getItem(3), adapter.getItem(4)));
        // Title rows cannot be selected and use view type 0. Item types follow them, 1 for the
        // first section and 2 for the second, which makes the count 3 here.
        assertFalse(adapter.isEnabled(3));
        assertTrue(adapter.isEnabled(4));
        assertEquals(0, adapter.getItemViewType(3));
        assertEquals(2, adapter.getItemViewType(4));
        assertEquals(3, adapter.getViewTypeCount());
    }

    @Test
    public void openingTheRecordDatabaseCreatesItsFileWithSixTables() {
        // Opening the database creates the file Ninja4.db in the app's database directory.
        SQLiteDatabase database = new RecordHelper(context).getReadableDatabase();
        assertTrue(context.getDatabasePath("Ninja4.db").exists());
        List<String> tables = new ArrayList<>();
        // Lists table names in name order and leaves out Android's own android_ tables, so the
        // expected list is sorted.
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? ORDER BY name", new String[]{"table", "android_%"})) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        assertEquals(Arrays.asList("BOOKMARKS", "COOKIE", "GRID", "HISTORY", "JAVASCRIPT", "WHITELIST"), tables);
    }
}
