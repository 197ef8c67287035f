/*
 * Binds a list of bookmarks to rows that show an icon, a title and a delete button, and reports
 * taps to an optional listener. Rows are recycled through a ViewHolder kept in the row's tag. The
 * three click handlers are created once and shared by every row. Each handler finds its bookmark
 * through the tag that getView sets on the tapped view, so a recycled row always reports the
 * bookmark it currently shows.
 */
package fr.telvovio.bbbrowser.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.models.BBBookmark;
import fr.telvovio.bbbrowser.utils.BBUtils;
import fr.telvovio.bbbrowser.views.BBCustomImageButton;

import java.util.List;

public class BBBookmarkAdapter extends ArrayAdapter<BBBookmark> {

    public interface OnBookmarkAdapterListener {

        void clickedSelectBookmark(final BBBookmarkAdapter bookmarkAdapter, final BBBookmark selectedBookmark);
        void clickedEditBookmark(final BBBookmarkAdapter bookmarkAdapter, final BBBookmark clickedBookmark);
        void clickedDeleteBookmark(final BBBookmarkAdapter bookmarkAdapter, final BBBookmark selectedBookmark);
    }

    /**
     * Optional receiver for row events; while it is null, taps are ignored.
     */
    private OnBookmarkAdapterListener onBookmarkAdapterListener;

    public void setOnBookmarkAdapterListener(OnBookmarkAdapterListener onBookmarkAdapterListener) {
        this.onBookmarkAdapterListener = onBookmarkAdapterListener;
    }

    private final Context context;
    private final List<BBBookmark> items;

    private final LayoutInflater mInflater;

    public BBBookmarkAdapter(final Context context, final List<BBBookmark> items) {

        super(context, R.layout.adapter_bookmark, items);

        this.context = context;
        this.items = items;

        mInflater = LayoutInflater.from(context);
    }


    /**
     * The delete button, layout and title get new values on every call, so nothing from the row's
     * previous bookmark survives recycling.
     */
    @NonNull
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final View v;
        final ViewHolder holder;

        if (convertView == null) {

            v = mInflater.inflate(R.layout.adapter_bookmark, parent, false);

            holder = new ViewHolder();
            holder.bookmarkLayout = v.findViewById(R.id.bookmarkLayout);
            holder.bookmarkIconImageView = v.findViewById(R.id.bookmarkIconImageView);
            holder.bookmarkTitleTextView = v.findViewById(R.id.bookmarkTitleTextView);
            // Listeners are attached only when the row is inflated; the tags set further down are
            // what change from one binding to the next.
            holder.bookmarkTitleTextView.setOnClickListener(selectOnClickListener);
            holder.bookmarkTitleTextView.setOnLongClickListener(editOnLongClickListener);
            holder.bookmarkDeleteButton = v.findViewById(R.id.bookmarkDeleteButton);
            holder.bookmarkDeleteButton.setOnClickListener(deleteOnClickListener);

            v.setTag(holder);

        } else {

            v = convertView;
            holder = (ViewHolder) v.getTag();
        }

        final BBBookmark bookmark = items.get(position);

        if (bookmark.isSelected()) {

            holder.bookmarkLayout.setBackgroundColor(BBUtils.getColor(context, R.color.blue));

        } else {
            holder.bookmarkLayout.setBackgroundColor(Color.BLACK);
        }

        // Icon lookup order: the bookmark's own icon URL first, the site favicon built from its
        // page URL if that load fails, and a hidden but still space-taking image when neither URL
        // is present.
        if (bookmark.getIconUrl() != null && bookmark.getIconUrl().length() > 0) {
            holder.bookmarkIconImageView.setVisibility(View.VISIBLE);
            Picasso.get().load(bookmark.getIconUrl()).into(holder.bookmarkIconImageView, new Callback() {

                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    // Runs only when the stored icon URL fails to load, and falls back to the
                    // favicon address derived from the page URL.
                    Picasso.get().load(BBUtils.getFaviconUrlString(bookmark.getUrl())).into(holder.bookmarkIconImageView);
                }
            });

        } else {

            if (bookmark.getUrl() != null && bookmark.getUrl().length() > 0) {
                holder.bookmarkIconImageView.setVisibility(View.VISIBLE);
                Picasso.get().load(BBUtils.getFaviconUrlString(bookmark.getUrl())).into(holder.bookmarkIconImageView);
            } else {
                holder.bookmarkIconImageView.setVisibility(View.INVISIBLE);
            }
        }

        // The title view and the delete button each carry the bookmark, because the shared
        // listeners have no other way to know which row was tapped.
        holder.bookmarkTitleTextView.setTag(bookmark);
        holder.bookmarkTitleTextView.setText(bookmark.getTitle());

        holder.bookmarkDeleteButton.setTag(bookmark);

        return v;
    }

    /**
     * Shared tap handler for titles. The instanceof check also covers a view whose tag was never
     * set, in which case nothing is reported.
     */
    private final View.OnClickListener selectOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            if (v.getTag() != null && v.getTag() instanceof BBBookmark) {

                final BBBookmark clickedBookmark = (BBBookmark) v.getTag();

                if (onBookmarkAdapterListener != null) {

                    onBookmarkAdapterListener.clickedSelectBookmark(BBBookmarkAdapter.this, clickedBookmark);
                }
            }
        }
    };

    private final View.OnLongClickListener editOnLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            if (v.getTag() != null && v.getTag() instanceof BBBookmark) {

                final BBBookmark clickedBookmark = (BBBookmark) v.getTag();

                if (onBookmarkAdapterListener != null) {

                    onBookmarkAdapterListener.clickedEditBookmark(BBBookmarkAdapter.this, clickedBookmark);
                }
            }

            // Returning true consumes the long press, so no click follows when the finger lifts.
            return true;
        }
    };

    /**
     * Delete only reports the request to the listener. Removing the bookmark from the list is the
     * listener's job.
     */
    private final View.OnClickListener deleteOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            if (v.getTag() != null && v.getTag() instanceof BBBookmark) {

                final BBBookmark clickedBookmark = (BBBookmark) v.getTag();

                if (onBookmarkAdapterListener != null) {

                    onBookmarkAdapterListener.clickedDeleteBookmark(BBBookmarkAdapter.this, clickedBookmark);
                }
            }
        }
    };

    /**
     * Holds the row's child views so that findViewById runs once per inflated row, not on every
     * bind.
     */
    private static class ViewHolder {
        LinearLayout bookmarkLayout;
        ImageView bookmarkIconImageView;
        TextView bookmarkTitleTextView;
        BBCustomImageButton bookmarkDeleteButton;
    }
}
