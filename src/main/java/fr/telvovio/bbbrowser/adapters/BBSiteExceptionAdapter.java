/*
 * Shows one row per host string and turns a tap on a row's delete button into a call on the
 * listener. The list given to the constructor is the same object handed to ArrayAdapter, so
 * getView reads rows straight from it. getView writes each row's host into its delete button's
 * tag, and one shared click listener reads that tag back, so the callback always gets the host the
 * row shows now. The adapter only reports the tap; any removal from the list is left to the
 * listener.
 */
package fr.telvovio.bbbrowser.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.views.BBCustomImageButton;

import java.util.List;

/**
 * Lists the stored site-exception hosts and forwards a click on a row's delete button to the
 * listener. Rows are recycled through a ViewHolder kept in the view tag.
 */
public class BBSiteExceptionAdapter extends ArrayAdapter<String> {

    public interface OnSiteExceptionAdapterListener {

        /**
         * Receives this adapter and the host of the tapped row, so the caller can act on both.
         */
        void clickedDeleteSiteException(final BBSiteExceptionAdapter siteExceptionAdapter, final String site);
    }

    /**
     * Stays null until set; while it is null, delete taps are ignored.
     */
    private OnSiteExceptionAdapterListener onSiteExceptionAdapterListener;

    public void setOnSiteExceptionAdapterListener(OnSiteExceptionAdapterListener onSiteExceptionAdapterListener) {
        this.onSiteExceptionAdapterListener = onSiteExceptionAdapterListener;
    }

    /**
     * The same list passed to super, so a position in getView points to the same host that
     * getCount counted.
     */
    private final List<String> items;

    private final LayoutInflater mInflater;

    public BBSiteExceptionAdapter(final Context context, final List<String> items) {

        super(context, R.layout.adapter_site_exception, items);

        this.items = items;

        mInflater = LayoutInflater.from(context);
    }


    @NonNull
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final View v;
        final ViewHolder holder;

        // No recycled row is available, so inflate one with attachToRoot false, because the list
        // view adds the row itself.
        if (convertView == null) {

            v = mInflater.inflate(R.layout.adapter_site_exception, parent, false);

            holder = new ViewHolder();
            holder.siteExceptionTextView = v.findViewById(R.id.siteExceptionTextView);
            // One listener per inflated row; the host is read from the button's tag, which
            // getView resets on every bind.
            holder.siteExceptionDeleteButton = v.findViewById(R.id.siteExceptionDeleteButton);
            holder.siteExceptionDeleteButton.setOnClickListener(deleteOnClickListener);

            v.setTag(holder);

        } else {

            v = convertView;
            // A recycled row comes from an earlier call of this method, so its tag holds the
            // ViewHolder set there.
            holder = (ViewHolder) v.getTag();
        }

        final String site = items.get(position);

        holder.siteExceptionTextView.setText(site);
        // Without this, a recycled row's delete button would still carry the host of the row it
        // showed before.
        holder.siteExceptionDeleteButton.setTag(site);

        return v;
    }

    private final View.OnClickListener deleteOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            // The instanceof test also drops a button whose tag was never set.
            if (v.getTag() instanceof String && onSiteExceptionAdapterListener != null) {

                onSiteExceptionAdapterListener.clickedDeleteSiteException(BBSiteExceptionAdapter.this, (String) v.getTag());
            }
        }
    };

    private static class ViewHolder {
        TextView siteExceptionTextView;
        BBCustomImageButton siteExceptionDeleteButton;
    }
}
