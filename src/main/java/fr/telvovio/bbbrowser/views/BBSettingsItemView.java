/*
 * Shows a settings row with an icon and a title, filled from the XML attributes bbIcon and bbText
 * or through setImage and setText, and dims itself while pressed. The attribute constructor
 * obtains styled attributes, which construct reads after the child views exist and then recycles.
 * The plain constructor leaves them null, so the layout's defaults stay.
 */
package fr.telvovio.bbbrowser.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.telvovio.bbbrowser.R;

public class BBSettingsItemView extends LinearLayout implements View.OnTouchListener {

    private final Context context;
    /**
     * Valid only until construct recycles it, and must not be read after that.
     */
    private TypedArray typedArray;

    // --- Views --- //
    private ImageView settingsItemIconImageView;
    private TextView settingsItemTitleTextView;

    // --- Constructeurs --- //

    public BBSettingsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.BBSettingsItemView);
        construct();
    }

    public BBSettingsItemView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    // --- Vues --- //

    private void construct() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.view_settings_item, this, true);

        // Views
        settingsItemIconImageView = contentView.findViewById(R.id.settingsItemIconImageView);
        settingsItemTitleTextView = contentView.findViewById(R.id.settingsItemTitleTextView);

        // Paramètres
        if (typedArray != null) {
            setImage(typedArray.getDrawable(R.styleable.BBSettingsItemView_bbIcon));
            setText(typedArray.getString(R.styleable.BBSettingsItemView_bbText));
            typedArray.recycle();
        }

        setOnTouchListener(this);
    }

    // --- Réglages --- //

    public void setImage(Drawable drawable) {
        // A null drawable leaves the current icon in place instead of clearing it.
        if (drawable != null) {
            settingsItemIconImageView.setImageDrawable(drawable);
        }
    }

    public void setText(String text) {
        settingsItemTitleTextView.setText(text);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The row turns half transparent on ACTION_DOWN, and any other action, including move, up
        // or cancel, restores full opacity.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setAlpha(0.5f);
        } else {
            v.setAlpha(1f);
        }

        // Returning false leaves the event unconsumed, so click listeners set on this row still
        // receive it.
        return false;
    }

}
