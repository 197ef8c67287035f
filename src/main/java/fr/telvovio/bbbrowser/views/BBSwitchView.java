/*
 * Draws a labelled checkbox row with an optional icon and spacer, and reports its state through
 * two separate listeners. construct inflates the layout and applies the bbIcon, bbShowSpace and
 * bbText attributes when they are present. It also gives the icon a rounded white background and
 * makes a tap anywhere on the row toggle the checkbox. checkedChanged fires for each real change
 * of the checkbox, including changes made through setChecked. clickedSwitch fires only from
 * switchAction, after the toggle has already been reported.
 */
package fr.telvovio.bbbrowser.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.utils.BBUtils;

public class BBSwitchView extends LinearLayout {

    public interface OnSwitchViewListener {
        void checkedChanged(BBSwitchView switchView, boolean state);
    }
    public interface OnClickSwitchViewListener {
        void clickedSwitch(BBSwitchView switchView);
    }

    /**
     * Notified of each change of the checked state, whatever caused it.
     */
    private OnSwitchViewListener onSwitchViewListener;
    public void setOnSwitchViewListener(OnSwitchViewListener onSwitchViewListener) {
        this.onSwitchViewListener = onSwitchViewListener;
    }
    /**
     * Notified only when the row is tapped or switchAction is called, not when setChecked is used.
     */
    private OnClickSwitchViewListener onClickSwitchViewListener;
    public void setOnClickSwitchViewListener(OnClickSwitchViewListener onClickSwitchViewListener) {
        this.onClickSwitchViewListener = onClickSwitchViewListener;
    }

    private final Context context;
    private TypedArray typedArray;

    // --- Views --- //
    private ImageView switchPictoImageView;
    private Space switchSpace;
    private TextView switchTitleTextView;
    private CheckBox switchCheckBox;

    // --- Constructeurs --- //

    public BBSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.BBSwitchView);
        construct();
    }

    public BBSwitchView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    // --- Vues --- //

    private void construct() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.view_switch, this, true);

        // Views
        LinearLayout switchLayout = contentView.findViewById(R.id.switchLayout);
        switchPictoImageView = contentView.findViewById(R.id.switchPictoImageView);
        switchSpace = contentView.findViewById(R.id.switchSpace);
        switchTitleTextView = contentView.findViewById(R.id.switchTitleTextView);
        switchCheckBox = contentView.findViewById(R.id.switchCheckBox);

        // Paramètres
        if (typedArray != null) {
            setImage(typedArray.getDrawable(R.styleable.BBSwitchView_bbIcon));
            // The spacer shows by default; bbShowSpace=false sets it to GONE, so it takes no room.
            showSpace(typedArray.getBoolean(R.styleable.BBSwitchView_bbShowSpace, true));
            setText(typedArray.getString(R.styleable.BBSwitchView_bbText));
            typedArray.recycle();
        }

        // Background
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.WHITE);
        shape.setCornerRadius(BBUtils.getValueFromDP(context, 4));
        switchPictoImageView.setBackground(shape);

        // Action
        switchLayout.setOnClickListener(view -> switchAction());

        // Changement de statut
        switchCheckBox.setOnCheckedChangeListener((compoundButton, state) -> {
            if (onSwitchViewListener != null) {
                // Sends isChecked() rather than the state argument; both hold the same value here.
                // The CheckBox calls this only when its state actually changes, so
                // setChecked(true) on a box that is already checked sends nothing.
                onSwitchViewListener.checkedChanged(BBSwitchView.this, switchCheckBox.isChecked());
            }
        });
    }

    // --- Réglages --- //

    public void setImage(Drawable drawable) {
        // A null drawable neither hides nor clears the icon; this method only ever makes it
        // visible.
        if (drawable != null) {
            switchPictoImageView.setVisibility(VISIBLE);
            switchPictoImageView.setImageDrawable(drawable);
        }
    }

    public void showSpace(boolean show) {
        switchSpace.setVisibility(show ? VISIBLE : GONE);
    }

    public void setText(String text) {
        switchTitleTextView.setText(text);
    }

    public boolean isChecked() {
        return switchCheckBox.isChecked();
    }

    public void setChecked(boolean checked) {
        switchCheckBox.setChecked(checked);
    }

    public void switchAction() {
        // Toggling through setChecked triggers checkedChanged at once. For a tap on an unchecked
        // row, the order is checkedChanged(true), then clickedSwitch.
        switchCheckBox.setChecked(!switchCheckBox.isChecked());

        if (onClickSwitchViewListener != null) {
            onClickSwitchViewListener.clickedSwitch(BBSwitchView.this);
        }
    }

}
