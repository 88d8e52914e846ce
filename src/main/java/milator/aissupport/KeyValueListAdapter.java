/*
 * Feeds a Vector of label/value Pairs to an Android list. Each row view is inflated from the
 * details row layout, or reused, and the pair's first String goes in the left text and its second
 * in the right.
 */
package milator.aissupport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import milator.util.Pair;
import milator.view.R;

/**
 * Two-column list of (label, value) pairs.
 */
class KeyValueListAdapter extends BaseAdapter {
    private LayoutInflater _inflater;
    /**
     * The caller's Vector is kept by reference, not copied. Each element must be a Pair of two
     * Strings, or getView's casts fail.
     */
    private Vector _rows;

    KeyValueListAdapter(Context context, Vector rows) {
        _inflater = LayoutInflater.from(context);
        _rows = rows;
    }

    public int getCount() {
        return _rows.size();
    }

    public Object getItem(int position) {
        return _rows.elementAt(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever rows are inserted or removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled view already has the row layout, so only its texts are replaced.
        if (v == null)
            v = _inflater.inflate(R.layout.object_query_details_row, parent, false);
        Pair row = (Pair) getItem(position);
        ((TextView) v.findViewById(R.id.leftText)).setText((String) row.first);
        ((TextView) v.findViewById(R.id.rightText)).setText((String) row.second);
        return v;
    }
}
