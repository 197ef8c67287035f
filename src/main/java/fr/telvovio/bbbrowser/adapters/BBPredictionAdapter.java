/*
 * Shows search predictions as rows with an optional title and a URL, and colors the part of each
 * that matches the current search string. setSearchString only stores the new string; rows already
 * drawn keep their old highlight until the list binds them again. Each row gets its separators,
 * visibility and gravity set again on every bind, because rows are recycled through a ViewHolder.
 */
package fr.telvovio.bbbrowser.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.models.BBPrediction;
import fr.telvovio.bbbrowser.utils.BBUtils;

import java.util.List;

public class BBPredictionAdapter extends ArrayAdapter<BBPrediction> {

    private final Context context;
    private final List<BBPrediction> items;

    private final LayoutInflater mInflater;

    /**
     * Text to highlight in each row. It starts empty and is matched case-sensitively.
     */
    private String searchString;

    public BBPredictionAdapter(final Context context, final List<BBPrediction> items) {

        super(context, R.layout.adapter_prediction, items);

        this.context = context;
        this.items = items;

        mInflater = LayoutInflater.from(context);

        this.searchString = "";
    }


    @NonNull
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final View v;
        final ViewHolder holder;

        if (convertView == null) {

            v = mInflater.inflate(R.layout.adapter_prediction, parent, false);

            holder = new ViewHolder();
            holder.predictionTopSeparatorView = v.findViewById(R.id.predictionTopSeparatorView);
            holder.predictionTitleTextView = v.findViewById(R.id.predictionTitleTextView);
            holder.predictionUrlTextView = v.findViewById(R.id.predictionUrlTextView);
            holder.predictionBottomSeparatorView = v.findViewById(R.id.predictionBottomSeparatorView);

            v.setTag(holder);

        } else {

            v = convertView;
            holder = (ViewHolder) v.getTag();
        }

        final BBPrediction prediction = items.get(position);

        holder.predictionTopSeparatorView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

        // Without a title, the title view is removed and the URL is centered vertically so that it
        // fills the row alone.
        if (prediction.getTitle() != null && prediction.getTitle().length() > 0) {

            holder.predictionTitleTextView.setVisibility(View.VISIBLE);
            holder.predictionUrlTextView.setGravity(Gravity.TOP);

            holder.predictionTitleTextView.setText(getSpannableString(prediction.getTitle(), searchString));
        } else {
            holder.predictionTitleTextView.setVisibility(View.GONE);
            holder.predictionUrlTextView.setGravity(Gravity.CENTER_VERTICAL);
        }

        holder.predictionUrlTextView.setText(getSpannableString(prediction.getUrl(), searchString));

        holder.predictionBottomSeparatorView.setVisibility(position == items.size() - 1 ? View.VISIBLE : View.GONE);

        return v;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    /**
     * Colors only the first exact occurrence of subStr in baseStr. For example, "example.com/ex"
     * with "ex" gets blue on characters 0 to 2 only; with no match, the text comes back uncolored.
     */
    private SpannableString getSpannableString (final String baseStr, final String subStr) {
        final SpannableString spannableString = new SpannableString(baseStr);

        if (baseStr.length() >= subStr.length() && baseStr.contains(subStr)) {
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the color from spreading to text inserted at either
            // edge of the match.
            spannableString.setSpan(new ForegroundColorSpan(BBUtils.getColor(context, R.color.blue)), baseStr.indexOf(subStr), baseStr.indexOf(subStr) + subStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    /**
     * Caches the row's four child views, so a recycled row is bound without searching its layout
     * again.
     */
    private static class ViewHolder {
        View predictionTopSeparatorView;
        TextView predictionTitleTextView;
        TextView predictionUrlTextView;
        View predictionBottomSeparatorView;
    }
}
