/*
 * Shows a bar with a switch button that appears at full opacity, waits three seconds, fades out
 * and is then set to GONE. Each show() restarts that cycle from the start, and a tap on the button
 * is passed to OnNewTabBarViewListener.clickedSwitch.
 */
package fr.telvovio.bbbrowser.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.utils.BBUtils;

public class BBNewTabBarView extends LinearLayout {

    private final Context context;
    /**
     * The fade started by the latest show(), kept only so the next call can cancel it.
     */
    private AnimatorSet animatorSet;

    private BBNewTabBarView.OnNewTabBarViewListener onNewTabBarViewListener;
    public interface OnNewTabBarViewListener {
        void clickedSwitch(BBNewTabBarView view);
    }

    public void setOnNewTabBarViewListener(BBNewTabBarView.OnNewTabBarViewListener onNewTabBarViewListener) {
        this.onNewTabBarViewListener = onNewTabBarViewListener;
    }

    public BBNewTabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public BBNewTabBarView(Context context) {
        super(context);
        this.context = context;
        this.construct();
    }

    private void construct() {
        LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.view_new_tab_bar, this, true);
        Button switchButton = view.findViewById(R.id.newTabBarSwitchButton);
        switchButton.setOnClickListener(view1 -> this.newTabBarAction());
    }

    public void show() {
        // A fade still pending from an earlier show() is cancelled, so it can't hide this one.
        if (animatorSet != null) animatorSet.cancel();
        // Cancelling an AnimatorSet also calls onAnimationEnd, so the old listener has just set
        // GONE; alpha and visibility are restored after the cancel for that reason.
        setAlpha(1.0f);
        setVisibility(VISIBLE);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        // 3000 ms at full opacity before the fade starts; the fade itself lasts
        // BBUtils.ANIMATION_DURATION.
        alphaAnimator.setStartDelay(3000);
        alphaAnimator.setDuration(BBUtils.ANIMATION_DURATION);

        animatorSet = new AnimatorSet();
        animatorSet.play(alphaAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Runs at the end of the fade and on cancel, taking the bar out of layout rather
                // than leaving it invisible.
                setVisibility(GONE);
            }
        });
        animatorSet.start();
    }

    public void newTabBarAction() {
        if (this.onNewTabBarViewListener != null) {
            this.onNewTabBarViewListener.clickedSwitch(this);
        }
    }
}
