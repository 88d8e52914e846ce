/*
 * Fills the inherited item Vector, _mapNamesV, with Pair(mapKey, mapName) items and draws each one
 * as a text row. buildAdapter clears the items and, only in TRACKVIEW_MODE, adds one item for each
 * map key that has tracks. In any other mode the list stays empty. setType chooses the row layout
 * used for newly made rows.
 */
package milator.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Enumeration;

import milator.storage.MapDb;
import milator.util.Pair;

/**
 * The list of maps. In TRACKVIEW_MODE it lists the maps that hold recorded tracks. Each item is a
 * Pair(mapKey, mapName).
 */
public class MapnameListAdapter extends VectorBasedListAdapter {
	public static final int TRACKVIEW_MODE = 1;

	private int _mode;
	/**
	 * 0 gives a plain row, 1 a single-choice row and 2 a multiple-choice row.
	 */
	private int _rowType = 0;

	public MapnameListAdapter(Context context, int mode) {
		super(context);
		_mode = mode;
	}

	@Override
	public void setType(int type) {
		super.setType(type);
		_rowType = type;
	}

	/** Reloads the maps from the map db. */
	public void buildAdapter() {
		removeAllElements();
		if (_mode != TRACKVIEW_MODE)
			return;
		MapDb mdb = MapDb.getInstance();
		Enumeration keys = mdb.keysTracks();
		if (keys == null)
			return;
		while (keys.hasMoreElements()) {
			String mapKey = (String) keys.nextElement();
			Pair props = mdb.getTrackProperties(mapKey);
			// An empty or missing stored name falls back to the key. Example: properties with
			// first = "" show the map key itself.
			String mapName = (props != null && props.first != null && !"".equals(props.first)) ? (String) props.first : mapKey;
			_mapNamesV.addElement(new Pair(mapKey, mapName));
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) convertView;
		// A recycled row keeps the layout it was inflated with, so a later setType only affects
		// rows made after the call.
		if (textView == null) {
			int layout = android.R.layout.simple_list_item_1;
			if (_rowType == 2)
				layout = android.R.layout.simple_list_item_multiple_choice;
			else if (_rowType == 1)
				layout = android.R.layout.simple_list_item_single_choice;
			textView = (TextView) mInflater.inflate(layout, parent, false);
		}
		Pair p = (Pair) getItem(position);
		// The row text is the Pair's second element, the display name; a null item shows an empty
		// row.
		textView.setText(p != null ? (String) p.second : "");
		return textView;
	}
}
