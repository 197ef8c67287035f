/*
 * Shows a page in a simplified reader view. After the activity is created, construct binds the
 * views, configures the WebView, wires the toolbars and starts a task that fetches readability
 * data for the URL given through setUrl. When the task finishes, the content is rendered as base64
 * HTML with the title as a heading, and body colours are set by script 200 ms later from a shared
 * preference. Link taps never navigate the reader itself: web links go back to the host through
 * the activity interface, and tel and mailto links open intents. Find-in-page uses a top search
 * bar and a bottom results bar, and dispatchKeyEvent maps single keys from an external keyboard to
 * reader actions.
 */
package fr.telvovio.bbbrowser.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.interfaces.BBActivityInterface;
import fr.telvovio.bbbrowser.models.BBReadabilityData;
import fr.telvovio.bbbrowser.utils.BBAsyncTask;
import fr.telvovio.bbbrowser.utils.BBUtils;
import fr.telvovio.bbbrowser.views.BBCustomWebView;
import fr.telvovio.bbbrowser.views.BBSearchToolBarBottom;
import fr.telvovio.bbbrowser.views.BBSearchToolBarTop;
import fr.telvovio.bbbrowser.views.BBToolBarReader;
import fr.telvovio.bbbrowser.webservices.BBWebservicesReadability;

import java.nio.charset.StandardCharsets;

public class BBReaderFragment extends Fragment {
    /**
     * Optional callback to the hosting activity; every use checks it for null first.
     */
    private BBActivityInterface activityInterface;
    private BBCustomWebView readerWebView;
    private TextView readerErrorTextView;
    private ProgressBar readerLoader;
    private BBToolBarReader readerToolBar;
    private BBSearchToolBarTop readerSearchToolbarTop;
    private BBSearchToolBarBottom readerSearchToolbarBottom;

    private Context context;
    /**
     * Must be set before onActivityCreated. A null or empty URL skips loading entirely.
     */
    private String url;
    /**
     * Written by the fetch task and read by reloadContent once the task posts its result; null
     * when the fetch returned nothing.
     */
    private BBReadabilityData readabilityData;

    public void setActivityInterface(BBActivityInterface activityInterface) {
        this.activityInterface = activityInterface;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public BBReaderFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reader, container, false);
    }

    /**
     * The view already exists at this point, so construct can look it up through getView.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        construct();
    }

    private void construct() {
        View v = getView();

        // Returns before binding anything when the fragment has no view.
        if (v == null) {
            return;
        }

        readerWebView = v.findViewById(R.id.readerWebView);
        readerSearchToolbarTop = v.findViewById(R.id.readerSearchToolbarTop);
        readerSearchToolbarBottom = v.findViewById(R.id.readerSearchToolbarBottom);
        readerLoader = v.findViewById(R.id.readerLoader);
        readerToolBar = v.findViewById(R.id.readerToolBar);
        readerErrorTextView = v.findViewById(R.id.readerErrorTextView);

        final WebSettings webSettings = readerWebView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        registerForContextMenu(readerWebView);
        // Updates the counter only once counting is done, so intermediate partial totals are never
        // shown.
        readerWebView.setFindListener((activeMatchOrdinal, numberOfMatches, isDoneCounting) -> {
            if (isDoneCounting) {
                readerSearchToolbarBottom.update(activeMatchOrdinal, numberOfMatches);
            }
        });

        // Returning true for every URL keeps the reader from navigating. http and https go to the
        // host, tel opens the dialer, mailto opens a send intent, and any other scheme is ignored.
        readerWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Closes the search UI before leaving, so the menus are unlocked again.
                    hideFind();

                    if (activityInterface != null) {
                        activityInterface.loadUrlFromReader(url);
                    }
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    String email = MailTo.parse(url).getTo();
                    String[] emails = new String[]{email};
                    intent.putExtra(Intent.EXTRA_EMAIL, emails);

                    startActivity(intent);
                }

                return true;
            }
        });

        readerSearchToolbarTop.setOnSearchToolBarTopListener(new BBSearchToolBarTop.OnSearchToolBarTopListener() {
            @Override
            public void updatedSearchText(BBSearchToolBarTop toolBarTop, String text) {
                // Empty text resets the results bar instead of starting a search for an empty
                // string.
                if (text.length() > 0) {
                    readerWebView.findAllAsync(text);
                } else {
                    readerSearchToolbarBottom.setNoResults();
                }
            }

            @Override
            public void clickedCancel(BBSearchToolBarTop toolBarTop) {
                hideFind();
            }
        });
        readerSearchToolbarBottom.setOnSearchToolBarBottomListener(new BBSearchToolBarBottom.OnSearchToolBarBottomListener() {
            @Override
            public void clickedPrevious(BBSearchToolBarBottom toolBarBottom) {
                readerWebView.findNext(false);
            }

            @Override
            public void clickedNext(BBSearchToolBarBottom toolBarBottom) {
                readerWebView.findNext(true);
            }
        });

        readerToolBar.setOnToolBarReaderListener(new BBToolBarReader.OnToolBarReaderListener() {
            @Override
            public void clickedBack(BBToolBarReader toolBarReader) {
                if (activityInterface != null) {
                    activityInterface.popFragment();
                }
            }

            @Override
            public void clickedFontMinus(BBToolBarReader toolBarReader) {
                fontMinusAction();
            }

            @Override
            public void clickedFontPlus(BBToolBarReader toolBarReader) {
                fontPlusAction();
            }

            @Override
            public void clickedMore(BBToolBarReader toolBarReader) {
                if (activityInterface != null) {
                    activityInterface.openMoreReaderMenu();
                }
            }
        });

        // Loading starts only after all listeners are installed, so a fast result still finds the
        // views wired.
        reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the WebView focus so key and scroll input go to the article.
        readerWebView.requestFocus();
    }

    /**
     * The first back press closes an open search; the next one pops the fragment.
     */
    public void backAction() {
        if (readerSearchToolbarTop.isVisible()) {
            hideFind();
        } else if (activityInterface != null) {
            activityInterface.popFragment();
        }
    }

    private void reloadDatas() {
        if (url == null || url.length() == 0) {
            return;
        }

        // The loader stays visible until the task's onPostExecute hides it.
        readerLoader.setVisibility(View.VISIBLE);
        GetMercuryHtmlTask getMercuryHtmlTask = new GetMercuryHtmlTask();
        getMercuryHtmlTask.startTask();
    }

    private void reloadContent() {
        // A null result, null content and empty content all show the error text instead of a blank
        // page.
        if (readabilityData == null || readabilityData.getContent() == null || readabilityData.getContent().length() <= 0) {
            readerWebView.setVisibility(View.GONE);
            readerErrorTextView.setVisibility(View.VISIBLE);
            return;
        }

        readerErrorTextView.setVisibility(View.GONE);
        readerWebView.setVisibility(View.VISIBLE);

        String realContent = readabilityData.getContent();
        if (readabilityData.getTitle() != null && readabilityData.getTitle().length() > 0) {
            // Only the title is HTML-escaped; for example, "A < B" becomes "A &lt; B". The content
            // is inserted as the service returned it.
            realContent = "<h2>" + TextUtils.htmlEncode(readabilityData.getTitle()) + "</h2>" + realContent;
        }
        // Passing UTF-8 bytes as base64 stops loadData from treating characters such as # or % in
        // the HTML as URL syntax, and it keeps non-ASCII text intact.
        readerWebView.loadData(Base64.encodeToString(realContent.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");

        // The colour scripts run 200 ms after loadData, giving the new document time to have a
        // body to style. Text and background are always set as a pair, white on black or black on
        // white.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            boolean invertColor = BBUtils.getSharedPreferenceBooleanValue(context, "reader_invert_colors");
            if (invertColor) {
                readerWebView.loadUrl("javascript:document.body.style.setProperty(\"color\", \"white\");");
                readerWebView.loadUrl("javascript:document.body.style.setProperty(\"background-color\", \"black\");");
            } else {
                readerWebView.loadUrl("javascript:document.body.style.setProperty(\"color\", \"black\");");
                readerWebView.loadUrl("javascript:document.body.style.setProperty(\"background-color\", \"white\");");
            }
        }, 200);
    }

    /**
     * The readability fetch runs in doInBackground; onPostExecute hides the loader and renders
     * whatever data came back.
     */
    private class GetMercuryHtmlTask extends BBAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            readabilityData = BBWebservicesReadability.getReadableHtml(url);
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            readerLoader.setVisibility(View.GONE);

            reloadContent();
        }
    }

    // EXTERNAL KEYBOARD

    public void dispatchKeyEvent(KeyEvent event) {
        // Acts only on key release, so each press triggers its action once.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return;
        }

        // Shortcuts are skipped while the user types in the search field, and before the toolbar
        // has been bound.
        if (readerSearchToolbarTop == null || readerSearchToolbarTop.hasSearchFocus()) {
            return;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_S: {
                showFind();
                break;
            }
            // Enter moves to the next match only while the search bar is showing.
            case KeyEvent.KEYCODE_ENTER: {
                if (readerSearchToolbarTop.getVisibility() == View.VISIBLE) {
                    readerWebView.findNext(true);
                }
                break;
            }
            case KeyEvent.KEYCODE_I: {
                zoomIn();
                break;
            }
            case KeyEvent.KEYCODE_O: {
                zoomOut();
                break;
            }
            case KeyEvent.KEYCODE_T: {
                scrollToTop();
                break;
            }
            case KeyEvent.KEYCODE_B: {
                scrollToBottom();
                break;
            }
            case KeyEvent.KEYCODE_P: {
                if (activityInterface != null) {
                    activityInterface.popFragment();
                }
                break;
            }
        }
    }

    /**
     * pageUp(true) jumps straight to the top of the page and pageDown(true) to the bottom, instead
     * of moving one page.
     */
    private void scrollToTop() {
        readerWebView.pageUp(true);
    }

    private void scrollToBottom() {
        readerWebView.pageDown(true);
    }

    private void zoomIn() {
        readerWebView.zoomIn();
    }

    private void zoomOut() {
        readerWebView.zoomOut();
    }

    /**
     * Acts only when search is hidden, so pressing S repeatedly does not lock the menus again.
     */
    public void showFind() {
        if (readerSearchToolbarTop.getVisibility() == View.GONE) {
            if (activityInterface != null) {
                activityInterface.lockMenus();
            }

            readerToolBar.setVisibility(View.GONE);

            readerSearchToolbarTop.show();
            readerSearchToolbarBottom.show();
        }
    }

    /**
     * Reverses showFind: unlocks the menus, clears the highlights, empties the search text so the
     * next search starts fresh, and returns focus to the article.
     */
    private void hideFind() {
        if (activityInterface != null) {
            activityInterface.unlockMenus();
        }

        readerWebView.clearMatches();

        readerToolBar.setVisibility(View.VISIBLE);

        readerSearchToolbarTop.setVisibility(View.GONE);
        readerSearchToolbarTop.setSearchText("");
        readerSearchToolbarBottom.setVisibility(View.GONE);

        readerWebView.requestFocus();
    }

    /**
     * Flips the stored preference and re-renders the whole content, so the delayed script applies
     * the new colours.
     */
    public void invertColors() {
        boolean newInvertColors = !BBUtils.getSharedPreferenceBooleanValue(context, "reader_invert_colors");
        BBUtils.setSharedPreferenceValue(context, "reader_invert_colors", newInvertColors);

        reloadContent();
    }

    /**
     * Changes text zoom in steps of 10 percent, for example from 100 to 90; this method sets no
     * lower or upper limit.
     */
    private void fontMinusAction() {
        WebSettings webSettings = readerWebView.getSettings();
        webSettings.setTextZoom(webSettings.getTextZoom() - 10);
    }

    private void fontPlusAction() {
        WebSettings webSettings = readerWebView.getSettings();
        webSettings.setTextZoom(webSettings.getTextZoom() + 10);
    }
}
