/*
 * Binds browsing history entries to rows that show a favicon, a title, the URL and either a time
 * or a date, and reports row taps to an optional listener. Rows are recycled through a ViewHolder,
 * so every visual property that can differ between entries is set again on each bind. The showTime
 * flag, fixed at construction, decides whether the last column shows the time (HH:mm) or the date
 * (dd/MM/yyyy). Separators are toggled by position so that the list draws one line between rows
 * and one at the very end.
 */
package fr.telvovio.bbbrowser.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.squareup.picasso.Picasso;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.models.BBHistoryItem;
import fr.telvovio.bbbrowser.utils.BBUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class BBHistoryAdapter extends ArrayAdapter<BBHistoryItem> {

    public interface OnHistoryAdapterListener {

        void clickedHistoryItem(final BBHistoryAdapter historyAdapter, final BBHistoryItem selectedItem);
    }

    private OnHistoryAdapterListener onHistoryAdapterListener;

    public void setOnHistoryAdapterListener(OnHistoryAdapterListener onHistoryAdapterListener) {
        this.onHistoryAdapterListener = onHistoryAdapterListener;
    }

    private final Context context;
    private final List<BBHistoryItem> items;

    /**
     * True shows only the hour and minute of each entry, false only its day, month and year; the
     * same formatter is used for every row.
     */
    private final boolean showTime;

    private final LayoutInflater mInflater;

    private final SimpleDateFormat dateFormatter;

    private final SimpleDateFormat timeFormatter;

    public BBHistoryAdapter(final Context context, final List<BBHistoryItem> items, final boolean showTime) {

        super(context, R.layout.adapter_history, items);

        this.context = context;
        this.items = items;

        this.showTime = showTime;

        mInflater = LayoutInflater.from(context);

        // Both formatters are built once with the device locale and reused for every row.
        dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }


    @NonNull
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final View v;
        final ViewHolder holder;

        if (convertView == null) {

            v = mInflater.inflate(R.layout.adapter_history, parent, false);

            holder = new ViewHolder();
            holder.historyTopSeparatorView = v.findViewById(R.id.historyTopSeparatorView);
            holder.historyContentLayout = v.findViewById(R.id.historyContentLayout);
            holder.historyContentLayout.setOnClickListener(selectOnClickListener);
            holder.historyIconImageView = v.findViewById(R.id.historyIconImageView);
            holder.historyTitleTextView = v.findViewById(R.id.historyTitleTextView);
            holder.historyUrlTextView = v.findViewById(R.id.historyUrlTextView);
            holder.historyDateTextView = v.findViewById(R.id.historyDateTextView);
            holder.historyBottomSeparatorView = v.findViewById(R.id.historyBottomSeparatorView);

            v.setTag(holder);

        } else {

            v = convertView;
            holder = (ViewHolder) v.getTag();
        }

        final BBHistoryItem historyItem = items.get(position);

        // Top separator is hidden on the first row only. For three rows: row 0 has none, rows 1
        // and 2 each have one, and row 2 also shows the bottom separator.
        holder.historyTopSeparatorView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

        // The tag is replaced on each bind, so the shared click handler always reports the entry
        // the row shows now.
        holder.historyContentLayout.setTag(historyItem);

        if (historyItem.getUrl() != null && historyItem.getUrl().length() > 0) {
            Picasso.get().load(BBUtils.getFaviconUrlString(historyItem.getUrl()))
                    .placeholder(R.drawable.history)
                    .into(holder.historyIconImageView);
        } else {
            // Cancels any favicon load still pending for this recycled view, so it cannot replace
            // the default history icon after it is set.
            Picasso.get().cancelRequest(holder.historyIconImageView);
            holder.historyIconImageView.setImageResource(R.drawable.history);
        }

        // Both branches set visibility, gravity, color and size, because a recycled row may still
        // carry the other layout. With a title, the URL is a small gray line under it; without
        // one, the URL is larger white text centered on its own.
        if (historyItem.getTitle() != null && historyItem.getTitle().length() > 0) {

            holder.historyTitleTextView.setVisibility(View.VISIBLE);
            holder.historyUrlTextView.setGravity(Gravity.TOP);
            holder.historyUrlTextView.setTextColor(BBUtils.getColor(context, R.color.gray_light));
            holder.historyUrlTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            holder.historyTitleTextView.setText(historyItem.getTitle());
        } else {
            holder.historyTitleTextView.setVisibility(View.GONE);
            holder.historyUrlTextView.setGravity(Gravity.CENTER_VERTICAL);
            holder.historyUrlTextView.setTextColor(Color.WHITE);
            holder.historyUrlTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        holder.historyUrlTextView.setText(BBUtils.prepareUrlString(historyItem.getUrl()));

        if (showTime) {
            holder.historyDateTextView.setText(timeFormatter.format(historyItem.getDateTime()));
        } else {
            holder.historyDateTextView.setText(dateFormatter.format(historyItem.getDateTime()));
        }

        // Bottom separator appears only on the last row, which closes the list.
        holder.historyBottomSeparatorView.setVisibility(position == items.size() - 1 ? View.VISIBLE : View.GONE);

        return v;
    }

    /**
     * Shared by every row's content layout; a tag that is missing or not a history item is
     * ignored.
     */
    private final View.OnClickListener selectOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            if (v.getTag() != null && v.getTag() instanceof BBHistoryItem) {

                final BBHistoryItem clickedHistoryItem = (BBHistoryItem) v.getTag();

                if (onHistoryAdapterListener != null) {

                    onHistoryAdapterListener.clickedHistoryItem(BBHistoryAdapter.this, clickedHistoryItem);
                }
            }
        }
    };

    private static class ViewHolder {
        View historyTopSeparatorView;
        LinearLayout historyContentLayout;
        ImageView historyIconImageView;
        TextView historyTitleTextView;
        TextView historyUrlTextView;
        TextView historyDateTextView;
        View historyBottomSeparatorView;
    }
}
