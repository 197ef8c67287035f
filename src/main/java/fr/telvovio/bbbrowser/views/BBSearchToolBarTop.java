/*
 * Shows a search text field with delete and cancel buttons in a top toolbar, and reports edits and
 * cancellation to one optional listener. construct inflates the layout into this view and wires
 * the field and buttons. Every text change reaches updatedSearchText with the full current text,
 * whether it was typed or set through setSearchText, deleteAction or cancelAction. The keyboard's
 * done or enter action only hides the keyboard and clears focus, so the search follows text
 * changes rather than a submit. The context given to a constructor must be an Activity, because
 * hideKeyboard casts it.
 */
package fr.telvovio.bbbrowser.views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.utils.BBUtils;

public class BBSearchToolBarTop extends LinearLayout {

    public interface OnSearchToolBarTopListener {
        void updatedSearchText(BBSearchToolBarTop searchToolBar, String string);
        void clickedCancel(BBSearchToolBarTop searchToolBar);
    }

    /**
     * Holds a single listener: setting a new one replaces the previous one, and while it is null,
     * edits and cancel reach no one.
     */
    private OnSearchToolBarTopListener onSearchToolBarTopListener;
    public void setOnSearchToolBarTopListener(OnSearchToolBarTopListener onSearchToolBarTopListener) {
        this.onSearchToolBarTopListener = onSearchToolBarTopListener;
    }

    private final Context context;
    private EditText searchToolbarTopUrlEditText;

    // --- Constructeurs --- //

    public BBSearchToolBarTop(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public BBSearchToolBarTop(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    // --- Vues --- //

    private void construct() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.view_search_toolbar_top, this, true);

        // Views
        searchToolbarTopUrlEditText = contentView.findViewById(R.id.searchToolbarTopUrlEditText);
        ImageButton searchToolbarTopDeleteImageButton = contentView.findViewById(R.id.searchToolbarTopDeleteImageButton);
        Button searchToolbarTopCancelButton = contentView.findViewById(R.id.searchToolbarTopCancelButton);

        // Recherche
        searchToolbarTopUrlEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts the IME done action, and also a hardware enter key, which arrives as
            // IME_NULL with a key event; only its ACTION_DOWN counts. Returning true consumes the
            // action, while any other action returns false and keeps the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                (actionId == EditorInfo.IME_NULL &&
                event != null &&
                event.getAction() == KeyEvent.ACTION_DOWN)) {

                hideKeyboard();
                return true;
            }
            return false;
        });

        // Saisie
        searchToolbarTopUrlEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (onSearchToolBarTopListener != null) {
                    // Fires on every edit, so typing "abc" sends "a", then "ab", then "abc".
                    onSearchToolBarTopListener.updatedSearchText(BBSearchToolBarTop.this, searchToolbarTopUrlEditText.getText().toString());
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Délétage
        searchToolbarTopDeleteImageButton.setOnClickListener(view -> deleteAction());

        // Annulation
        searchToolbarTopCancelButton.setOnClickListener(view -> cancelAction());
    }

    // --- Interactions --- //

    public void hideKeyboard() {
        BBUtils.hideKeyboard((Activity) context);
        searchToolbarTopUrlEditText.clearFocus();
    }

    // --- Visibilité --- //

    public boolean hasSearchFocus() {
        return searchToolbarTopUrlEditText.hasFocus();
    }

    public void show() {
        setVisibility(VISIBLE);
        // Requesting focus right after showing the view lets the field take input at once;
        // hasSearchFocus stays true until hideKeyboard clears it.
        searchToolbarTopUrlEditText.requestFocus();
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    // --- Datas --- //

    public void setSearchText(String string) {
        searchToolbarTopUrlEditText.setText(string);
    }

    // --- Actions --- //

    public void deleteAction() {
        searchToolbarTopUrlEditText.setText("");
    }

    /**
     * Order matters: the keyboard is hidden first, then clearing the text sends updatedSearchText
     * with an empty string, and clickedCancel comes only after that. A listener therefore sees the
     * emptied search before the cancel. The toolbar does not hide itself here.
     */
    public void cancelAction() {

        hideKeyboard();
        searchToolbarTopUrlEditText.setText("");

        if (onSearchToolBarTopListener != null) {
            onSearchToolBarTopListener.clickedCancel(BBSearchToolBarTop.this);
        }
    }

}
