/*
 * Opens the reader view on a locally served article and checks the extracted HTML, text size
 * steps, color inversion, reader search, and links that lead back to the main screen. A path the
 * server does not serve shows the error text instead. The article fixture puts a navigation menu
 * before the article. Its body holds a line break, a percent sign and a hash sign, so the checks
 * on the decoded output cover menu removal and those characters surviving.
 */
package fr.telvovio.bbbrowser;

import android.view.View;
import android.webkit.WebView;

import fr.telvovio.bbbrowser.fragments.BBMainFragment;
import fr.telvovio.bbbrowser.fragments.BBReaderFragment;
import fr.telvovio.bbbrowser.utils.BBUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BBReaderTest extends BBAppTestCase {

    private static final String ARTICLE = "<html><head><title>Night trains</title></head><body>"
            + "<div class=\"menu\"><a href=\"/\">Home</a> <a href=\"/about\">About</a></div>"
            + "<article><h1>Night trains</h1>"
            + "<p>Night trains are coming back across Europe, and travellers who once flew now sleep their way from one capital to the next, waking up\n"
            + "in the heart of a city.</p>"
            + "<p>The new sleeper lines link Paris, Vienna, Berlin and Brussels, with couchettes, private cabins and seats for every budget, 40% cheaper on line #2, and the timetables are built around a full night of rest.</p>"
            + "<p>Operators say the demand has grown every year, and several new routes are planned, as rail companies order new carriages designed for comfort, quiet and a good breakfast on arrival.</p>"
            + "</article></body></html>";

    /**
     * The reader has its own web view, apart from the tab's.
     */
    private WebView readerWebView() {
        return view(R.id.readerWebView);
    }

    /**
     * Loads the URL in the tab, opens the reader from the more menu, and waits until the loader is
     * hidden, whether extraction produced content or an error.
     */
    private void openReader(String url) throws InterruptedException {
        typeUrl(url);
        click(R.id.toolbarMoreImageButton);
        click(R.id.menuReaderMenuItem);
        assertTrue(topFragment() instanceof BBReaderFragment);
        waitFor(() -> !view(R.id.readerLoader).isShown());
    }

    @Test
    public void readerShowsTheArticleResizesInvertsFindsAndFollowsLinks() throws Exception {
        openReader(serve("/trains", "text/html", ARTICLE.getBytes(StandardCharsets.UTF_8)));
        ShadowWebView reader = shadowOf(readerWebView());
        // The reader's HTML is loaded as base64 data, so it is decoded before checking; the h1
        // title comes out first as an h2.
        String shown = new String(Base64.getDecoder().decode(reader.getLastLoadData().data), StandardCharsets.UTF_8);
        assertTrue(shown.startsWith("<h2>Night trains</h2>"));
        assertTrue(shown.contains("sleep their way from one capital"));
        // (?s) lets .* cross the newline kept from the source paragraph.
        assertTrue(shown.matches("(?s).*waking up\\s+in the heart.*"));
        assertTrue(shown.contains("40% cheaper on line #2, and the timetables"));
        // The menu link text is dropped from the output.
        assertFalse(shown.contains("About"));

        // Text zoom moves in steps of 10 from 100: plus gives 110, then two minus give 90.
        click(R.id.toolbarReaderFontPlusImageButton);
        assertEquals(110, readerWebView().getSettings().getTextZoom());
        click(R.id.toolbarReaderFontMinusImageButton);
        click(R.id.toolbarReaderFontMinusImageButton);
        assertEquals(90, readerWebView().getSettings().getTextZoom());

        click(R.id.toolbarReaderMoreImageButton);
        assertTrue(view(R.id.menuTabReaderLayout).isShown());
        // Inverting colors stores the reader_invert_colors preference and loads a script that sets
        // the body background to black.
        click(R.id.menuReaderInvertColorsMenuItem);
        assertTrue(BBUtils.getSharedPreferenceBooleanValue(activity, "reader_invert_colors"));
        assertEquals("javascript:document.body.style.setProperty(\"background-color\", \"black\");", reader.getLastLoadedUrl());

        click(R.id.toolbarReaderMoreImageButton);
        click(R.id.menuReaderFindOnPageMenuItem);
        assertTrue(view(R.id.readerSearchToolbarTop).isShown());

        // A link followed in the reader returns to the main fragment and loads the URL in the tab.
        reader.getWebViewClient().shouldOverrideUrlLoading(readerWebView(), "https://example.org/next");
        idle();
        assertTrue(topFragment() instanceof BBMainFragment);
        assertEquals("https://example.org/next", page().getLastLoadedUrl());
    }

    @Test
    public void readerSaysSoWhenThePageCannotBeRead() throws Exception {
        // The served URL's path is changed to /missing, which the server has no content for.
        String missing = serve("/trains", "text/html", ARTICLE.getBytes(StandardCharsets.UTF_8)).replace("/trains", "/missing");
        openReader(missing);
        assertTrue(view(R.id.readerErrorTextView).isShown());
        // On failure the error text is shown and the reader's web view is GONE, not just
        // invisible.
        assertEquals(View.GONE, readerWebView().getVisibility());
    }
}
