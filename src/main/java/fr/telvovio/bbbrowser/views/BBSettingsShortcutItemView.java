/*
 * Shows a settings row pairing a title with a value text, set from the XML attributes bbTitle and
 * bbValue or through setTitle and setValue. Only the attribute constructor obtains the styled
 * attributes. construct reads them after inflating the children and then recycles them, so a row
 * built with the plain constructor starts with the layout's own text.
 */
package fr.telvovio.bbbrowser.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.telvovio.bbbrowser.R;

public class BBSettingsShortcutItemView extends LinearLayout {

    private final Context context;
    /**
     * Null when the row is built without attributes; it is recycled at the end of construct and
     * not read after that.
     */
    private TypedArray typedArray;

    // --- Views --- //
    private TextView shortcutItemTitleTextView;
    private TextView shortcutItemValueTextView;

    // --- Constructeurs --- //

    public BBSettingsShortcutItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.BBSettingsShortcutItemView);
        construct();
    }

    public BBSettingsShortcutItemView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    // --- Vues --- //

    private void construct() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.view_settings_shortcut_item, this, true);

        // Views
        shortcutItemTitleTextView = contentView.findViewById(R.id.shortcutItemTitleTextView);
        shortcutItemValueTextView = contentView.findViewById(R.id.shortcutItemValueTextView);

        // Paramètres
        if (typedArray != null) {
            // A missing attribute gives null, which TextView shows as empty text.
            setTitle(typedArray.getString(R.styleable.BBSettingsShortcutItemView_bbTitle));
            setValue(typedArray.getString(R.styleable.BBSettingsShortcutItemView_bbValue));
            typedArray.recycle();
        }
    }

    // --- Réglages --- //

    public void setTitle(String title) {
        shortcutItemTitleTextView.setText(title);
    }

    /**
     * Can be called at any time after construction to update the shown value without touching the
     * title.
     */
    public void setValue(String value) {
        shortcutItemValueTextView.setText(value);
    }

}
