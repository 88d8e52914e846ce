package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 *
 * An attempt of create a common base class for the Spinner/ListView 
 * adapter server the uses:
 * 		1. handle lists whose wrapper information resides in a Vector.
 */
public class VectorBasedListAdapter extends BaseAdapter {
	/**
	 * Every element must be a ListElement, because getTextView and getCheckedTextView cast each
	 * item to it.
	 */
	protected Vector _mapNamesV; 
	protected LayoutInflater mInflater;
	private Context mContext;
	// set to 1 for single selectable, 2 for multiselectable
	private int _type;  
	
	/**
	 * Rows display getName(), whatever extra data an element carries.
	 */
	public static interface ListElement {
		public String getName();
	}
	
	public static class KeyValueListElement implements ListElement {
		String _key;
		String _value;
		
		public KeyValueListElement(String key, String value) {
			_key = key;
			_value = value;
		}
		public String getKey() {
			return _key;
		}
		@Override
		public String getName() {
			return _value;
		}
	}
	
	public static class TypeNameListElement implements ListElement {
		short _type;
		String _name;
		
		public TypeNameListElement(short type, String name) {
			_type = type;
			_name = name;
		}
		
		public short getType() {
			return _type;
		}
		@Override
		public String getName() {
			return _name;
		}
	}

	public VectorBasedListAdapter(Context context) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		_mapNamesV = new Vector();
		_type = 0;
	}
	
	public void setType(int type) {
		_type = type;
	}
	
	/**
	 * Remove all mapkeys in the set 
	 */
    public void removeAllElements() {
    	if(_mapNamesV != null) {
    		_mapNamesV.removeAllElements();
    	} 	
    }
    
    public void addElement(ListElement element) {
    	_mapNamesV.addElement(element);
    }

    /**
 	 * @see android.widget.ListAdapter#getCount()
 	 */
	public int getCount() {
	    if(_mapNamesV != null) {
	    	return _mapNamesV.size();
	    } 
	    return 0;
	}

	/**
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int i) {
		// Out-of-range positions return null, and such rows are shown with empty text.
		if((i >= 0) && (i < _mapNamesV.size())) {
			return _mapNamesV.elementAt(i);
		} else {
			return null;
		}
	}
	
	protected boolean isThisItemEnabled(int i) {
		// override in deriving classes
		return true;
	}
	
	/**
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int i) {
		// The id is just the position, so after sort or removal an id no longer refers to the same
		// element.
		return (long)i;
	}
	
	/**
	 * Only reorders the Vector; the list view updates only after the caller notifies the adapter.
	 */
	public void sort(Comparator c) {
		if((_mapNamesV != null) && (c != null)) {
			Collections.sort(_mapNamesV, c);
		}
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View rv = null;
		if((this._type == 2) || (this._type == 1)) {
			rv = this.getCheckedTextView(position, convertView, parent);
		} else {
			// a TextView is created when a convertView is not passed
			rv = getTextView(position, convertView, parent);
		}
		return rv;
	}
	
	protected View getTextView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			// inflate a new row view
			textView = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		} else {
			// convert the View passed to the appropriate type
			textView = (TextView) convertView;
		}
		// the text to display is given by the getItem method
		Object obj = getItem(position);
		String str = ((obj != null)?(((ListElement)obj).getName()):"");
		textView.setText(str);
		return textView;
	}
	
	private View getCheckedTextView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			// inflate a new row view, multiple or single choice depending on _type
			if(_type == 2) {
				textView = (TextView) mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
			} else {
				textView = (TextView) mInflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
			}
		} else {
			// convert the View passed to the appropriate type
			textView = (TextView) convertView;
		}
		// the text to display is given by the getItem method
		Object obj = getItem(position);
		String str = ((obj != null)?(((ListElement)obj).getName()):"");
		textView.setText(str);
		// Only checked rows use isThisItemEnabled; plain text rows are always shown enabled.
		textView.setEnabled(isThisItemEnabled(position));
		return textView;
	}
}
