/*
 * Shows a bottom bar for find-on-page results: a text line with the position among the matches,
 * plus previous and next buttons whose taps go to OnSearchToolBarBottomListener. update writes a
 * result line or falls back to setNoResults, which disables both buttons; only update with a
 * positive count enables them again.
 */
package fr.telvovio.bbbrowser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.telvovio.bbbrowser.R;

public class BBSearchToolBarBottom extends LinearLayout {

    private final Context context;
    private TextView searchToolbarBottomTextView;
    private BBCustomImageButton searchToolbarBottomPreviousButton;
    private BBCustomImageButton searchToolbarBottomNextButton;

    private BBSearchToolBarBottom.OnSearchToolBarBottomListener onSearchToolBarBottomListener;
    public interface OnSearchToolBarBottomListener {
        void clickedPrevious(BBSearchToolBarBottom view);
        void clickedNext(BBSearchToolBarBottom view);
    }

    public void setOnSearchToolBarBottomListener(BBSearchToolBarBottom.OnSearchToolBarBottomListener onSearchToolBarBottomListener) {
        this.onSearchToolBarBottomListener = onSearchToolBarBottomListener;
    }

    public BBSearchToolBarBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public BBSearchToolBarBottom(Context context) {
        super(context);
        this.context = context;
        this.construct();
    }

    private void construct() {
        LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.view_search_toolbar_bottom, this, true);
        searchToolbarBottomTextView = view.findViewById(R.id.searchToolbarBottomTextView);
        searchToolbarBottomPreviousButton = view.findViewById(R.id.searchToolbarBottomPreviousButton);
        searchToolbarBottomNextButton = view.findViewById(R.id.searchToolbarBottomNextButton);
        searchToolbarBottomPreviousButton.setOnClickListener(v -> this.previousAction());
        searchToolbarBottomNextButton.setOnClickListener(v -> this.nextAction());
    }

    /**
     * Only makes the bar visible; the text keeps whatever update or setNoResults last set.
     */
    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * indexResult is zero-based and shown one higher: indexResult 2 with countResult 5 gives "3",
     * the search_result_1 text, "5", then the search_result_2 text, joined by spaces. indexResult
     * is not checked against countResult.
     */
    public void update(int indexResult, int countResult) {
        if(countResult > 0) {
            String text = (indexResult + 1) + " " + this.context.getString(R.string.search_result_1) + " " + countResult + " " + this.context.getString(R.string.search_result_2);
            searchToolbarBottomTextView.setText(text);
            searchToolbarBottomPreviousButton.setEnabled(true);
            searchToolbarBottomNextButton.setEnabled(true);
        }
        else {
            // A countResult of 0 or below takes this path.
            this.setNoResults();
        }
    }

    /**
     * Public, so callers can show the empty state without counts; the buttons stay disabled until
     * update gets a positive count.
     */
    public void setNoResults() {
        searchToolbarBottomTextView.setText(this.context.getString(R.string.no_results));

        searchToolbarBottomPreviousButton.setEnabled(false);
        searchToolbarBottomNextButton.setEnabled(false);
    }

    public void previousAction() {
        if (this.onSearchToolBarBottomListener != null) {
            this.onSearchToolBarBottomListener.clickedPrevious(this);
        }
    }

    public void nextAction() {
        if (this.onSearchToolBarBottomListener != null) {
            this.onSearchToolBarBottomListener.clickedNext(this);
        }
    }
}
