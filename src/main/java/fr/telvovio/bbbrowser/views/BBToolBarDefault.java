/*
 * Minimal toolbar view that inflates its layout into itself and forwards back-button taps to an
 * optional OnToolBarDefaultListener, dropping them while none is set. backAction is public, so the
 * host can trigger the same callback in code as well as through a tap.
 */
package fr.telvovio.bbbrowser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import fr.telvovio.bbbrowser.R;

public class BBToolBarDefault extends LinearLayout {

    public interface OnToolBarDefaultListener {
        void clickedBack(BBToolBarDefault bbToolBarDefault);
    }

    public void setOnToolBarDefaultListener(OnToolBarDefaultListener onToolBarDefaultListener) {
        this.onToolBarDefaultListener = onToolBarDefaultListener;
    }

    private OnToolBarDefaultListener onToolBarDefaultListener;
    /**
     * Used only to get the layout inflater during construction.
     */
    private final Context context;

    /**
     * Default ToolBar of BBBrowser
     *
     * @param context Current context
     */
    public BBToolBarDefault(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Default ToolBar of BBBrowser
     *
     * @param context Current context
     * @param attrs   Attributes set
     */
    public BBToolBarDefault(Context context, AttributeSet attrs) {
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
        // attachToRoot true adds the inflated layout as a child of this view, so the button lookup
        // below searches this toolbar's own tree.
        final View toolbarDefaultView = layoutInflater.inflate(R.layout.view_toolbar_default, this, true);

        // instantiate views
        final ImageButton toolbarBackImageButton = toolbarDefaultView.findViewById(R.id.toolbarBackImageButton);

        // listen to ui
        toolbarBackImageButton.setOnClickListener(view -> backAction());
    }

    /**
     * Back action
     */
    public void backAction() {
        // Without a listener the tap has no effect.
        if (onToolBarDefaultListener != null) {
            onToolBarDefaultListener.clickedBack(BBToolBarDefault.this);
        }
    }
}
