/*
 * Dashboard tile that shows the bookmark stored at its slot, or an empty-slot layout when there is
 * none. The slot number comes from the view tag, which is read once during construction.
 * reloadDatas looks up the bookmark for that slot and picks the visuals: a saved thumbnail
 * (blurred, with a lock badge, for secure bookmarks) or else a favicon loaded by Picasso. Clicks
 * and long clicks are forwarded to the listener with the slot and the bookmark, which is null for
 * the separate item button.
 */
package fr.telvovio.bbbrowser.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.helpers.BBBookmarkHelper;
import fr.telvovio.bbbrowser.models.BBBookmark;
import fr.telvovio.bbbrowser.utils.BBUtils;

public class BBDashboardItemView extends RelativeLayout {

    public interface OnDashboardItemViewListener {
        void clicked(BBDashboardItemView bbDashboardItemView, int position, BBBookmark bookmark);
        void longClicked(BBDashboardItemView bbDashboardItemView, int position, BBBookmark bookmark);
    }

    private OnDashboardItemViewListener onDashboardItemViewListener;

    public void setOnDashboardItemViewListener(OnDashboardItemViewListener onDashboardItemViewListener) {
        this.onDashboardItemViewListener = onDashboardItemViewListener;
    }

    // DatasModel

    private BBBookmark bookmark;

    public BBBookmark getBookmark() {
        return bookmark;
    }

    // Views

    private RelativeLayout dashboardItemNoBookmarkLayout;
    private RelativeLayout dashboardItemBookmarkLayout;
    private ImageView dashboardItemIconImageView;
    private ImageView dashboardItemThumbnailImageView;
    private ImageView dashboardItemSecureImageView;
    private TextView dashboardItemTitleTextView;
    private TextView dashboardItemUrlTextView;

    // Variables

    private final Context context;
    /**
     * Slot index parsed from the tag, fixed for the life of the view.
     */
    private int position;

    public BBDashboardItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public BBDashboardItemView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    // UI

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the children go inside this layout and viewRoot is this
        // view itself.
        View viewRoot = inflater.inflate(R.layout.view_dashboard_item, this, true);

        // Views

        this.dashboardItemNoBookmarkLayout = viewRoot.findViewById(R.id.dashboardItemNoBookmarkLayout);
        this.dashboardItemBookmarkLayout = viewRoot.findViewById(R.id.dashboardItemBookmarkLayout);
        this.dashboardItemIconImageView = viewRoot.findViewById(R.id.dashboardItemIconImageView);
        this.dashboardItemThumbnailImageView = viewRoot.findViewById(R.id.dashboardItemThumbnailImageView);
        this.dashboardItemSecureImageView = viewRoot.findViewById(R.id.dashboardItemSecureImageView);
        this.dashboardItemTitleTextView = viewRoot.findViewById(R.id.dashboardItemTitleTextView);
        this.dashboardItemUrlTextView = viewRoot.findViewById(R.id.dashboardItemUrlTextView);

        // ImageButton

        final ImageButton dashboardItemButton = viewRoot.findViewById(R.id.dashboardItemButton);

        // Position (tag)

        this.position = Integer.parseInt((String) getTag());

        // View.OnClickListener

        dashboardItemButton.setOnClickListener(view -> itemAction());

        this.dashboardItemBookmarkLayout.setOnClickListener(view -> bookmarkAction());

        // View.OnLongClickListener

        this.dashboardItemBookmarkLayout.setOnLongClickListener(view -> bookmarkLongAction());

        // Datas

        reloadDatas();
    }

    /**
     * Public so the owner can refresh the tile after the stored bookmark for this slot changes;
     * each call fetches the bookmark again.
     */
    public void reloadDatas() {
        this.bookmark = BBBookmarkHelper.getDashboardBookmark(this.context, this.position);

        // Hidden first, so a tile that earlier showed a secure bookmark loses the badge unless the
        // new bookmark is secure.
        this.dashboardItemSecureImageView.setVisibility(View.GONE);

        if(this.bookmark != null) {
            this.dashboardItemNoBookmarkLayout.setVisibility(View.GONE);
            this.dashboardItemBookmarkLayout.setVisibility(View.VISIBLE);

            // A bookmark without a URL shows neither thumbnail nor icon, only its title and URL
            // text.
            if(this.bookmark.getUrl() != null && this.bookmark.getUrl().length() > 0){
                Bitmap thumbnail = BBUtils.getThumbnail(this.context, this.bookmark);
                if(thumbnail != null) {
                    this.dashboardItemIconImageView.setVisibility(View.GONE);
                    this.dashboardItemThumbnailImageView.setVisibility(View.VISIBLE);

                    if (this.bookmark.isSecure()) {
                        this.dashboardItemSecureImageView.setVisibility(View.VISIBLE);
                        // Secure bookmarks show only a blurred copy of the thumbnail, together
                        // with the badge.
                        this.dashboardItemThumbnailImageView.setImageBitmap(BBUtils.getBlurBitmap(this.context, thumbnail));
                    } else {
                        this.dashboardItemThumbnailImageView.setImageBitmap(thumbnail);
                    }
                } else {
                    this.dashboardItemIconImageView.setVisibility(View.VISIBLE);
                    this.dashboardItemThumbnailImageView.setVisibility(View.GONE);

                    // With a stored icon URL, a failed load retries with the favicon URL derived
                    // from the bookmark's page URL; with none, that derived URL is loaded
                    // directly.
                    if(this.bookmark.getIconUrl() != null && this.bookmark.getIconUrl().length() > 0){
                        // Kept here, since the field may be replaced before the load ends.
                        final String bookmarkUrl = this.bookmark.getUrl();
                        Picasso.get()
                                .load(this.bookmark.getIconUrl())
                                .into(this.dashboardItemIconImageView, new Callback() {
                                    @Override
                                    public void onSuccess() {}

                                    @Override
                                    public void onError(Exception e) {
                                        Picasso.get()
                                                .load(BBUtils.getFaviconUrlString(bookmarkUrl))
                                                .into(dashboardItemIconImageView)
                                        ;
                                    }
                                });
                    } else {
                        Picasso.get()
                                .load(BBUtils.getFaviconUrlString(this.bookmark.getUrl()))
                                .into(this.dashboardItemIconImageView)
                        ;
                    }
                }
            } else {
                this.dashboardItemIconImageView.setVisibility(View.GONE);
                this.dashboardItemThumbnailImageView.setVisibility(View.GONE);
            }

            this.dashboardItemTitleTextView.setText(this.bookmark.getTitle());
            this.dashboardItemUrlTextView.setText(this.bookmark.getUrl());
        } else {
            this.dashboardItemNoBookmarkLayout.setVisibility(View.VISIBLE);
            this.dashboardItemBookmarkLayout.setVisibility(View.GONE);
        }
    }

    private void itemAction() {
        if (this.onDashboardItemViewListener != null) {
            this.onDashboardItemViewListener.clicked(this, this.position, null);
        }
    }

    private void bookmarkAction() {
        // Taps are ignored while the slot holds no bookmark.
        if (this.onDashboardItemViewListener != null && this.bookmark != null) {
            this.onDashboardItemViewListener.clicked(this, this.position, this.bookmark);
        }
    }

    /**
     * Returns true, so the long press is consumed and no click follows it, even when nothing is
     * reported.
     */
    private boolean bookmarkLongAction() {

        if (this.onDashboardItemViewListener != null && this.bookmark != null) {
            this.onDashboardItemViewListener.longClicked(this, this.position, this.bookmark);
        }

        return true;
    }
}
