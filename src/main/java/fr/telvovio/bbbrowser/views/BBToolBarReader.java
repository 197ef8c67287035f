/*
 * Reader-mode toolbar that inflates its layout into itself and maps each of its four buttons
 * (back, font minus, font plus, more) to the matching callback of an optional
 * OnToolBarReaderListener. It keeps no state of its own: font size and menu handling are left to
 * the listener, and taps are dropped while no listener is set. All four action methods are
 * private, so callbacks come only from button taps.
 */
package fr.telvovio.bbbrowser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import fr.telvovio.bbbrowser.R;

public class BBToolBarReader extends LinearLayout {

    /**
     * Each callback passes this toolbar so the listener can tell which instance was tapped.
     */
    public interface OnToolBarReaderListener {
        void clickedBack(BBToolBarReader bbToolBarReader);

        void clickedFontMinus(BBToolBarReader bbToolBarReader);

        void clickedFontPlus(BBToolBarReader bbToolBarReader);

        void clickedMore(BBToolBarReader bbToolBarReader);
    }

    public void setOnToolBarReaderListener(OnToolBarReaderListener onToolBarReaderListener) {
        this.onToolBarReaderListener = onToolBarReaderListener;
    }

    private OnToolBarReaderListener onToolBarReaderListener;
    /**
     * Used only to obtain the layout inflater while constructing.
     */
    private final Context context;

    /**
     * Reader ToolBar of BBBrowser
     *
     * @param context Current context
     */
    public BBToolBarReader(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Reader ToolBar of BBBrowser
     *
     * @param context Current context
     * @param attrs   Attributes set
     */
    public BBToolBarReader(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    /**
     * Construct the ToolBar
     */
    private void construct() {
        // instantiate view
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot true so the reader layout becomes this view's child and the
        // four buttons are found in it.
        final View toolbarReaderView = layoutInflater.inflate(R.layout.view_toolbar_reader, this, true);

        // instantiate views
        final ImageButton toolbarReaderBackImageButton = toolbarReaderView.findViewById(R.id.toolbarReaderBackImageButton);
        final ImageButton toolbarReaderFontMinusImageButton = toolbarReaderView.findViewById(R.id.toolbarReaderFontMinusImageButton);
        final ImageButton toolbarReaderFontPlusImageButton = toolbarReaderView.findViewById(R.id.toolbarReaderFontPlusImageButton);
        final ImageButton toolbarReaderMoreImageButton = toolbarReaderView.findViewById(R.id.toolbarReaderMoreImageButton);

        // listen to ui
        toolbarReaderBackImageButton.setOnClickListener(view -> backAction());

        toolbarReaderFontMinusImageButton.setOnClickListener(view -> fontMinusAction());

        toolbarReaderFontPlusImageButton.setOnClickListener(view -> fontPlusAction());

        toolbarReaderMoreImageButton.setOnClickListener(view -> moreAction());
    }

    /**
     * Back action
     */
    private void backAction() {
        // The null check lets taps arrive safely before setOnToolBarReaderListener has been
        // called.
        if (onToolBarReaderListener != null) {
            onToolBarReaderListener.clickedBack(BBToolBarReader.this);
        }
    }

    /**
     * Font minus action
     */
    private void fontMinusAction() {
        if (onToolBarReaderListener != null) {
            onToolBarReaderListener.clickedFontMinus(BBToolBarReader.this);
        }
    }

    /**
     * Font plus action
     */
    private void fontPlusAction() {
        if (onToolBarReaderListener != null) {
            onToolBarReaderListener.clickedFontPlus(BBToolBarReader.this);
        }
    }

    /**
     * More action
     */
    private void moreAction() {
        if (onToolBarReaderListener != null) {
            onToolBarReaderListener.clickedMore(BBToolBarReader.this);
        }
    }
}
