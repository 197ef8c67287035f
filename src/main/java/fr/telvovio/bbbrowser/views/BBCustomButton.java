/*
 * Styles a button with a rounded dark-gray background, white 16 sp text and no forced capitals. It
 * also gives alpha feedback: half opacity while disabled and while a finger is down.
 */
package fr.telvovio.bbbrowser.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.utils.BBUtils;

public class BBCustomButton extends AppCompatButton implements View.OnTouchListener {

    private final Context context;

    public BBCustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public BBCustomButton(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    private void construct() {

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(BBUtils.getColor(this.context, R.color.gray_darker));
        shape.setCornerRadius(BBUtils.getValueFromDP(this.context, 4));
        setBackgroundDrawable(shape);

        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setAllCaps(false);

        setOnTouchListener(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled buttons stay at half opacity, which matches the pressed look.
        setAlpha(enabled ? 1.0f : 0.5f);
    }

    // View.OnTouchListener

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Any event other than ACTION_DOWN, moves included, restores full opacity. Returning false
        // lets the normal press and click handling run.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            view.setAlpha(0.5f);
        } else {
            view.setAlpha(1.0f);
        }
        return false;
    }
}
