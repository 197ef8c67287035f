/*
 * Renders one browser tab entry with its icon, unread badge, title and address, plus separators
 * and a delete button, and shows selection by recolouring. Only the two-argument constructor
 * receives a tab. construct inflates the layout, wires the delete button and calls reloadDatas
 * once, so later changes to the tab object do not show unless a new view is built. Delete only
 * passes this view and its tab to the listener; the view does not remove itself.
 */
package fr.telvovio.bbbrowser.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.models.BBTab;
import fr.telvovio.bbbrowser.utils.BBUtils;

public class BBTabView extends LinearLayout {

    public interface OnTabViewListener {
        void clickedDeleteTab(BBTabView tabView, BBTab tab);
    }

    private OnTabViewListener onTabViewListener;
    public void setOnTabViewListener(OnTabViewListener onTabViewListener) {
        this.onTabViewListener = onTabViewListener;
    }

    private final Context context;
    /**
     * Null when the view is inflated from XML; then no data is bound and the layout's defaults
     * remain.
     */
    private BBTab tab;

    // --- Views --- //
    private LinearLayout tabLayout;
    private View tabTopSeparatorView;
    private ImageView tabIconImageView;
    private ImageView tabIconBadgeImageView;
    private TextView tabTitleTextView;
    private TextView tabUrlTextView;
    private View tabBottomSeparatorView;

    // --- Constructeurs --- //

    public BBTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public BBTabView(Context context, BBTab tab) {
        super(context);
        this.context = context;
        this.tab = tab;
        construct();
    }

    // --- Vues --- //

    private void construct() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.view_tab, this, true);

        // Views
        tabLayout = contentView.findViewById(R.id.tabLayout);
        tabTopSeparatorView = contentView.findViewById(R.id.tabTopSeparatorView);
        tabIconImageView = contentView.findViewById(R.id.tabIconImageView);
        tabIconBadgeImageView = contentView.findViewById(R.id.tabIconBadgeImageView);
        tabTitleTextView = contentView.findViewById(R.id.tabTitleTextView);
        tabUrlTextView = contentView.findViewById(R.id.tabUrlTextView);
        tabBottomSeparatorView = contentView.findViewById(R.id.tabBottomSeparatorView);
        ImageButton tabDeleteButton = contentView.findViewById(R.id.tabDeleteButton);

        // Délétage
        tabDeleteButton.setOnClickListener(view -> deleteAction());

        // Datas
        reloadDatas();
    }

    private void reloadDatas() {

        if (tab == null) {
            return;
        }

        // Icon
        if (tab.getIconUrlString() != null && tab.getIconUrlString().length() > 0) {
            Picasso.get().load(tab.getIconUrlString()).into(tabIconImageView, new Callback() {
                public void onSuccess() {}
                public void onError(Exception e) {
                    // Runs later, on failure, and reads the tab's bitmap at that moment.
                    if (tab.getIcon() != null) {
                        tabIconImageView.setImageBitmap(tab.getIcon());
                    }
                }
            });
        } else if (tab.getIcon() != null) {
            tabIconImageView.setImageBitmap(tab.getIcon());
        }
        // The badge takes no space unless the tab is unread.
        tabIconBadgeImageView.setVisibility(tab.isUnread() ? VISIBLE : GONE);

        // Title
        if (tab.getTitle() != null && tab.getTitle().length() > 0) {
            tabTitleTextView.setVisibility(VISIBLE);
            tabTitleTextView.setText(tab.getTitle());
        } else {
            tabTitleTextView.setVisibility(GONE);
        }

        // Url
        if (tab.getUrlString() != null && tab.getUrlString().length() > 0) {
            tabUrlTextView.setVisibility(VISIBLE);
            tabUrlTextView.setText(tab.getUrlString());
        } else {
            tabUrlTextView.setVisibility(GONE);
        }

        // Gravités
        if (tabTitleTextView.getVisibility() == VISIBLE && tabUrlTextView.getVisibility() == VISIBLE) {
            tabTitleTextView.setGravity(Gravity.BOTTOM);
            tabUrlTextView.setGravity(Gravity.TOP);
        } else {
            tabTitleTextView.setGravity(Gravity.CENTER_VERTICAL);
            tabUrlTextView.setGravity(Gravity.CENTER_VERTICAL);
        }
    }

    // --- Réglages --- //

    public void setTopSeparatorVisibility(int visibility) {
        tabTopSeparatorView.setVisibility(visibility);
    }

    public void setBottomSeparatorVisibility(int visibility) {
        tabBottomSeparatorView.setVisibility(visibility);
    }

    @Override
    public void setSelected(boolean selected) {
        // Calls super first so the view keeps its selected state, then recolours. A selected tab
        // gets a blue background and a white address; otherwise the background is black and the
        // address light gray. The title colour stays as laid out.
        super.setSelected(selected);

        if (selected) {
            tabLayout.setBackgroundColor(BBUtils.getColor(context, R.color.blue));
            tabUrlTextView.setTextColor(Color.WHITE);
        } else {
            tabLayout.setBackgroundColor(Color.BLACK);
            tabUrlTextView.setTextColor(BBUtils.getColor(context, R.color.gray_light));
        }
    }

    // --- Actions --- //

    public void deleteAction() {
        if (onTabViewListener != null) {
            // tab may be null for a view built from XML.
            onTabViewListener.clickedDeleteTab(BBTabView.this, tab);
        }
    }

}
