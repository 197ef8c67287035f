/*
 * Custom toolbar view that inflates its layout into itself, wires clicks, keyboard actions, text
 * edits and focus changes on a URL field, and forwards them through one optional
 * OnToolBarListener. Every forwarding path checks that listener for null, so events before
 * setOnToolBarListener are dropped. The host pushes state in through setUrl, updateTabsCount,
 * setPrivate and animateTabsBadge, and reads it back through getUrl and hasUrlEditTextFocus. The
 * delete button clears the text while the URL field has focus and asks to stop loading otherwise;
 * its visibility is throttled by the shared deleteTime timestamp. hideKeyboard casts the context
 * to Activity, so the view must be built with an Activity context.
 */
package fr.telvovio.bbbrowser.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.models.BBTab;
import fr.telvovio.bbbrowser.utils.BBUtils;

import java.util.List;

public class BBToolBar extends LinearLayout {

    /**
     * Callbacks the host implements; each receives this toolbar as its first argument so one
     * listener can serve several toolbars.
     */
    public interface OnToolBarListener {
        /**
         * Called after every text change with the field's current focus, so predictions can follow
         * typing and stay hidden for programmatic updates made without focus.
         */
        void mustUpdatePredictionsShow(BBToolBar bbToolBar, boolean visible);

        /**
         * Receives the raw field text when the keyboard action fires; nothing here trims or
         * validates it as a URL.
         */
        void loadUrlString(BBToolBar bbToolBar, String urlString);

        void clickedPreviousBack(BBToolBar bbToolBar);

        void clickedTabs(BBToolBar bbToolBar);

        void clickedMore(BBToolBar bbToolBar);

        /**
         * Fired by the delete button only when the URL field does not have focus.
         */
        void clickedStopLoading(BBToolBar bbToolBar);
    }

    public void setOnToolBarListener(OnToolBarListener onToolBarListener) {
        this.onToolBarListener = onToolBarListener;
    }

    /**
     * Wall-clock millis of the last showDeleteButton call that was not ignored, or 0 before any;
     * show requests within 2000 ms of it are dropped.
     */
    private long deleteTime = 0;

    private OnToolBarListener onToolBarListener;
    /**
     * Used to inflate, resolve strings, colors and dp values, and as the Activity that
     * hideKeyboard needs.
     */
    private final Context context;
    private LinearLayout toolbarLayout;
    private ImageView toolbarTabsBadgeImageView;
    private TextView toolbarTabsCountTextView;
    private View toolbarSeparator1View;
    private ImageView toolbarSecureImageView;
    private EditText toolbarUrlEditText;
    private ImageButton toolbarDeleteImageButton;
    private View toolbarSeparator2View;

    /**
     * ToolBar of BBBrowser
     *
     * @param context Current context
     */
    public BBToolBar(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * ToolBar of BBBrowser
     *
     * @param context Current context
     * @param attrs   Attributes set
     */
    public BBToolBar(Context context, AttributeSet attrs) {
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
        // With attachToRoot true the layout's root becomes a child of this LinearLayout and the
        // returned view is this toolbar, so the lookups below search that inflated tree.
        final View toolbarView = layoutInflater.inflate(R.layout.view_toolbar, this, true);

        // instantiate views
        final ImageButton toolbarTabsImageButton = toolbarView.findViewById(R.id.toolbarTabsImageButton);
        toolbarLayout = toolbarView.findViewById(R.id.toolbarLayout);
        toolbarTabsCountTextView = toolbarView.findViewById(R.id.toolbarTabsCountTextView);
        toolbarTabsBadgeImageView = toolbarView.findViewById(R.id.toolbarTabsBadgeImageView);
        toolbarSeparator1View = toolbarView.findViewById(R.id.toolbarSeparator1View);
        final ImageButton toolbarPreviousImageButton = toolbarView.findViewById(R.id.toolbarPreviousImageButton);
        toolbarSecureImageView = toolbarView.findViewById(R.id.toolbarSecureImageView);
        toolbarUrlEditText = toolbarView.findViewById(R.id.toolbarUrlEditText);
        toolbarDeleteImageButton = toolbarView.findViewById(R.id.toolbarDeleteImageButton);
        toolbarSeparator2View = toolbarView.findViewById(R.id.toolbarSeparator2View);
        final ImageButton toolbarMoreImageButton = toolbarView.findViewById(R.id.toolbarMoreImageButton);

        // listen to ui
        toolbarTabsImageButton.setOnClickListener(view -> tabsAction());

        toolbarMoreImageButton.setOnClickListener(view -> moreAction());

        toolbarUrlEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // handle user action
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL && keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                // Focus is cleared before the load so a following setUrl without override is not
                // blocked by the focus guard and can replace the typed text.
                hideKeyboard();
                if (onToolBarListener != null) {
                    onToolBarListener.loadUrlString(BBToolBar.this, toolbarUrlEditText.getText().toString());
                }
                // Returning true consumes the action; any other action returns false and keeps the
                // framework's default handling.
                return true;
            }
            return false;
        });

        toolbarUrlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every change, including setText from setUrl and deleteAction, so the
                // show request is subject to the 2-second throttle in showDeleteButton.
                showDeleteButton(true);
                if (onToolBarListener != null) {
                    onToolBarListener.mustUpdatePredictionsShow(BBToolBar.this, toolbarUrlEditText.hasFocus());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });

        toolbarUrlEditText.setOnFocusChangeListener((view, hasFocus) -> {
            // Only gaining focus shows the delete button; losing focus leaves its visibility
            // unchanged.
            if (hasFocus) {
                showDeleteButton(true);
            }
        });

        toolbarDeleteImageButton.setOnClickListener(view -> deleteAction());

        toolbarPreviousImageButton.setOnClickListener(view -> previousAction());

    }

    /**
     * Hide keyboard
     */
    public void hideKeyboard() {
        BBUtils.hideKeyboard((Activity) context);
        // Clearing focus here makes hasUrlEditTextFocus false, which changes how setUrl and
        // deleteAction behave next.
        toolbarUrlEditText.clearFocus();
    }

    /**
     * Update tabs count number
     *
     * @param tabs List of available tabs
     */
    public void updateTabsCount(List<BBTab> tabs) {
        // update count
        if (tabs != null && tabs.size() > 1) {
            // The count appears only for two or more tabs: 3 tabs shows "3", while 1 tab, an empty
            // list or null hides the label.
            toolbarTabsCountTextView.setVisibility(VISIBLE);
            toolbarTabsCountTextView.setText(String.valueOf(tabs.size()));
        } else {
            toolbarTabsCountTextView.setVisibility(GONE);
        }

        // update badge
        updateTabsBadge(tabs);
    }

    /**
     * Update tab badge
     *
     * @param tabs List of available tabs
     */
    private void updateTabsBadge(List<BBTab> tabs) {
        // test if a tab is unread
        boolean isTabUnread = false;
        // The badge shows when at least one tab reports unread; the loop stops at the first one,
        // and a null or empty list leaves it hidden.
        if (tabs != null && tabs.size() > 0) {
            for (BBTab tab : tabs) {
                if (tab.isUnread()) {
                    isTabUnread = true;
                    break;
                }
            }
        }

        // update badge
        toolbarTabsBadgeImageView.setVisibility(isTabUnread ? VISIBLE : GONE);
    }

    /**
     * Animate tab badge
     *
     * @param animate Initial animate
     */
    private void animateTabsBadge(final boolean animate) {
        // animate badge
        final ObjectAnimator scaleX = ObjectAnimator.ofFloat(toolbarTabsBadgeImageView, "scaleX", 1f, 1.5f);
        // Scales the badge from 1 to 1.5 on both axes, and the end listener builds a reverse set
        // back to 1; with animate true the reverse's end restarts with false, so one call gives
        // two pulses lasting four ANIMATION_DURATION phases.
        final ObjectAnimator scaleY = ObjectAnimator.ofFloat(toolbarTabsBadgeImageView, "scaleY", 1f, 1.5f);
        scaleX.setDuration(BBUtils.ANIMATION_DURATION);
        scaleY.setDuration(BBUtils.ANIMATION_DURATION);

        // play().with() starts both axis animators together so the badge grows evenly.
        final AnimatorSet scaleAnimation = new AnimatorSet();
        scaleAnimation.play(scaleX).with(scaleY);
        scaleAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // revert badge
                final ObjectAnimator scaleX = ObjectAnimator.ofFloat(toolbarTabsBadgeImageView, "scaleX", 1.5f, 1f);
                final ObjectAnimator scaleY = ObjectAnimator.ofFloat(toolbarTabsBadgeImageView, "scaleY", 1.5f, 1f);
                scaleX.setDuration(BBUtils.ANIMATION_DURATION);
                scaleY.setDuration(BBUtils.ANIMATION_DURATION);

                final AnimatorSet scaleAnimationRevert = new AnimatorSet();
                scaleAnimationRevert.play(scaleX).with(scaleY);
                scaleAnimationRevert.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The false flag on the second pass ends the recursion after exactly two
                        // pulses.
                        if (animate) {
                            animateTabsBadge(false);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                scaleAnimationRevert.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        scaleAnimation.start();
    }

    /**
     * Animate tab badge
     */
    public void animateTabsBadge() {
        animateTabsBadge(true);
    }

    /**
     * Test if the URL edit text has focus
     */
    public boolean hasUrlEditTextFocus() {
        return toolbarUrlEditText.hasFocus();
    }

    /**
     * Set URL into edit text
     *
     * @param url      URL to set
     * @param focus    Should show the focus
     * @param error    Has error on current URL
     * @param override Should override default behavior
     */
    public void setUrl(String url, boolean focus, boolean error, boolean override) {
        // keep text and focus if URL edit text has focus
        if (!override && toolbarUrlEditText.hasFocus()) {
            // Without override, a field that has focus keeps the user's text, focus and secure
            // icon; nothing below runs.
            return;
        }

        // set URL into edit text
        if (url != null && !url.contentEquals(context.getString(R.string.new_tab_page))) {
            // Null and the new tab page string, compared by content, both leave the field empty.
            toolbarUrlEditText.setText(url);
        } else {
            toolbarUrlEditText.setText("");
        }

        // handle focus
        if (focus) {
            toolbarUrlEditText.requestFocus();
        } else {
            toolbarUrlEditText.clearFocus();
        }

        // handle additional info
        if (url != null && url.startsWith("https")) {
            toolbarSecureImageView.setVisibility(VISIBLE);
            toolbarSecureImageView.setImageResource(error ? R.drawable.error : R.drawable.secure);
        } else {
            toolbarSecureImageView.setVisibility(GONE);
        }
    }

    /**
     * Show the delete button
     *
     * @param show Show the delete button or not
     */
    public void showDeleteButton(boolean show) {
        if (show) {
            // ignore requests within 2 seconds of the last change
            if (deleteTime > 0 && deleteTime > System.currentTimeMillis() - 2000) {
                // For example, a hide at t=1000 followed by a show at t=2500 is dropped (1000 >
                // 500), while a show at t=3100 goes through (1000 > 1100 is false). Hide requests
                // are never throttled.
                return;
            }
            ((RelativeLayout.LayoutParams) toolbarUrlEditText.getLayoutParams()).setMargins(0, 0, BBUtils.getValueFromDP(context, 30), 0);
            toolbarDeleteImageButton.setVisibility(VISIBLE);
        } else {
            ((RelativeLayout.LayoutParams) toolbarUrlEditText.getLayoutParams()).setMargins(0, 0, 0, 0);
            toolbarDeleteImageButton.setVisibility(GONE);
        }

        // Reached after both showing and hiding, so a hide also starts a 2-second window that
        // blocks shows.
        this.deleteTime = System.currentTimeMillis();
    }

    /**
     * Get current URL from edit text
     *
     * @return URL from edit text
     */
    public String getUrl() {
        return toolbarUrlEditText.getText().toString();
    }

    /**
     * Select the URL from edit text
     */
    public void selectUrl() {
        // Only requests focus; no text range is selected here.
        toolbarUrlEditText.requestFocus();
    }

    /**
     * Set view in private mode
     *
     * @param privateMode Private mode or not
     */
    public void setPrivate(boolean privateMode) {
        // Private mode switches the background and both separators to a different pair of colors;
        // calling it again with false restores the normal pair.
        if (privateMode) {
            toolbarLayout.setBackgroundColor(BBUtils.getColor(context, R.color.blue_dark));
            toolbarSeparator1View.setBackgroundColor(BBUtils.getColor(context, R.color.gray_light));
            toolbarSeparator2View.setBackgroundColor(BBUtils.getColor(context, R.color.gray_light));
        } else {
            toolbarLayout.setBackgroundColor(BBUtils.getColor(context, R.color.gray_dark));
            toolbarSeparator1View.setBackgroundColor(BBUtils.getColor(context, R.color.gray));
            toolbarSeparator2View.setBackgroundColor(BBUtils.getColor(context, R.color.gray));
        }
    }

    @Override
    public void clearFocus() {
        // Works on the URL field instead of calling super, and turns off its focusability for 200
        // ms so it cannot take focus again during that window before it is restored.
        toolbarUrlEditText.clearFocus();
        toolbarUrlEditText.setFocusableInTouchMode(false);
        toolbarUrlEditText.setFocusable(false);
        toolbarUrlEditText.postDelayed(() -> {
            toolbarUrlEditText.setFocusableInTouchMode(true);
            toolbarUrlEditText.setFocusable(true);
        }, 200);
    }

    /**
     * Tabs action
     */
    private void tabsAction() {
        // The keyboard is hidden before each navigation callback, so the listener sees the field
        // without focus.
        hideKeyboard();
        if (onToolBarListener != null) {
            onToolBarListener.clickedTabs(BBToolBar.this);
        }
    }

    /**
     * More action
     */
    private void moreAction() {
        hideKeyboard();
        if (onToolBarListener != null) {
            onToolBarListener.clickedMore(BBToolBar.this);
        }
    }

    /**
     * Previous / back action
     */
    public void previousAction() {
        hideKeyboard();
        if (onToolBarListener != null) {
            onToolBarListener.clickedPreviousBack(BBToolBar.this);
        }
    }

    /**
     * Delete action
     */
    public void deleteAction() {
        // Hiding first records deleteTime, so the text change from setText("") below cannot show
        // the button again within 2 seconds.
        showDeleteButton(false);

        // handle delete url and focus
        if (toolbarUrlEditText.hasFocus()) {
            toolbarUrlEditText.requestFocus();
            toolbarUrlEditText.setText("");
        } else {
            if (onToolBarListener != null) {
                onToolBarListener.clickedStopLoading(BBToolBar.this);
            }
        }
    }
}
