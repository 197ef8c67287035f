package fr.telvovio.bbbrowser.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One list made of titled sections: each section is a header row, built from the given header
 * layout, followed by the rows of that section's own adapter, in the order the sections were
 * added.
 */
public class BBSeparatedListAdapter extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    private final Map<String, Adapter> sections = new LinkedHashMap<>();
    private final ArrayAdapter<String> headers;

    public BBSeparatedListAdapter(final Context context, final int headerLayoutId) {
        // The header layout's root must be a TextView, which shows the section title.
        headers = new ArrayAdapter<>(context, headerLayoutId);
    }

    public void addSection(final String key, final String title, final Adapter adapter) {
        headers.add(title);
        sections.put(key, adapter);
    }

    @Override
    public Object getItem(int position) {
        int sectionIndex = 0;
        for (Adapter adapter : sections.values()) {
            int size = adapter.getCount() + 1;

            // Position 0 of a section is its header, whose item is the title.
            if (position == 0) return headers.getItem(sectionIndex);
            if (position < size) return adapter.getItem(position - 1);

            position -= size;
            sectionIndex++;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections.values()) total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // One type for the headers, then the types of each section's adapter.
        int total = 1;
        for (Adapter adapter : sections.values()) total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Adapter adapter : sections.values()) {
            int size = adapter.getCount() + 1;

            if (position == 0) return TYPE_SECTION_HEADER;
            if (position < size) return type + adapter.getItemViewType(position - 1);

            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers can't be clicked.
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionIndex = 0;
        for (Adapter adapter : sections.values()) {
            int size = adapter.getCount() + 1;

            if (position == 0) return headers.getView(sectionIndex, convertView, parent);
            if (position < size) return adapter.getView(position - 1, convertView, parent);

            position -= size;
            sectionIndex++;
        }
        return null;
    }
}
