/*
 * Groups the POIs of a PoiCollection into an expandable list, with one group per category.
 * buildView walks the collection once and fills two parallel Vectors: _categories holds one
 * Integer per group, and _groups holds the Vector of Poi for that group at the same index. It then
 * tells the list to redraw. The getters read both Vectors by position, and the group and child
 * rows reuse a single text row layout. Until buildView runs, both Vectors are empty and the list
 * shows no groups.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.Vector;

import milator.pois.Poi;
import milator.pois.PoiCollection;

/**
 * POIs grouped by their category: one group per category, in the order first met.
 */
public class CategoryPoiListAdapter extends BaseExpandableListAdapter {
	private LayoutInflater _inflater;
	/**
	 * Index i here and index i in _groups describe the same group, so both must always be added to
	 * and cleared together.
	 */
	private Vector _categories = new Vector(); // Integer per group
	private Vector _groups = new Vector(); // Vector of Poi per group

	public CategoryPoiListAdapter(Context context) {
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Rebuilds from scratch, and a null collection leaves zero groups. Example: POIs with
	 * categories 5, 3, 5 give groups [5, 3], holding two POIs and one POI.
	 */
	public void buildView(PoiCollection pc) {
		_categories.removeAllElements();
		_groups.removeAllElements();
		int size = (pc == null) ? 0 : pc.getSize();
		for (int i = 0; i < size; i++) {
			Poi p = pc.elementAt(i);
			Integer cat = Integer.valueOf(p.getCategory());
			// indexOf compares with Integer.equals, so an equal category value finds its existing
			// group. The search is linear per POI.
			int idx = _categories.indexOf(cat);
			if (idx < 0) {
				_categories.addElement(cat);
				_groups.addElement(new Vector());
				// The new group was appended, so its index is the last one, size - 1.
				idx = _categories.size() - 1;
			}
			((Vector) _groups.elementAt(idx)).addElement(p);
		}
		notifyDataSetChanged();
	}

	public int getGroupCount() {
		return _groups.size();
	}

	public int getChildrenCount(int groupPosition) {
		return ((Vector) _groups.elementAt(groupPosition)).size();
	}

	public Object getGroup(int groupPosition) {
		return _categories.elementAt(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return ((Vector) _groups.elementAt(groupPosition)).elementAt(childPosition);
	}

	/**
	 * Ids are plain positions, which is why hasStableIds reports false.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView tv = getTextView(convertView, parent);
		Vector g = (Vector) _groups.elementAt(groupPosition);
		// Shows the text, for example "Category 5 (2)", with the group's POI count taken from its
		// Vector.
		tv.setText("Category " + _categories.elementAt(groupPosition) + " (" + g.size() + ")");
		return tv;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TextView tv = getTextView(convertView, parent);
		tv.setText("    " + ((Poi) getChild(groupPosition, childPosition)).getName());
		return tv;
	}

	private TextView getTextView(View convertView, ViewGroup parent) {
		if (convertView != null)
			return (TextView) convertView;
		return (TextView) _inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
	}
}
