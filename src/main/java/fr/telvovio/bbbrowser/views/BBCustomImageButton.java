/*
 * Image button with the same alpha feedback as BBCustomButton, but without restyling itself: half
 * opacity when disabled or pressed, full otherwise.
 */
package fr.telvovio.bbbrowser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

public class BBCustomImageButton extends AppCompatImageButton implements View.OnTouchListener {

    public BBCustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct();
    }

    public BBCustomImageButton(Context context) {
        super(context);
        construct();
    }

    private void construct() {
        setOnTouchListener(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            setAlpha(1.f);
        } else {
            setAlpha(0.5f);
        }
    }

    // View.OnTouchListener

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Moves and releases both restore full opacity. Returning false leaves the touch to the
        // normal click handling.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            view.setAlpha(0.5f);
        } else {
            view.setAlpha(1.f);
        }
        return false;
    }
}
