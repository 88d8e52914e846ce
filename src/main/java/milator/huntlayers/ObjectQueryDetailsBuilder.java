/*
 * Builds a screen that lists queried map features as a sectioned table. The constructor inflates
 * the layout, fills the adapter from objects and then holeObjects, and wires the back button and
 * row taps. For each feature, the adapter adds a type header and property/value rows: fixed parcel
 * fields for PARCEL, and the tag list from UserLayerPreferences for other types. Rows whose value
 * starts with http get a distinct color and open that URL when tapped. The back button removes the
 * dialog identified by CUSTOM_VIEW_DIALOG_2.
 */
package milator.huntlayers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.services.commons.geojson.Feature;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

class ObjectQueryDetailsBuilder {
	private ActivityWithBuiltInDialogs _activity;
	private View _view;
	private ObjectQueryDetailsAdapter _adapter;

	ObjectQueryDetailsBuilder(ActivityWithBuiltInDialogs activity, List<Feature> objects, List<Feature> holeObjects){
		
		_activity = activity;
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated without a parent; the caller obtains it through getView().
		_view =  inflater.inflate(R.layout.object_query_details_screen, null);
		
		_adapter = new ObjectQueryDetailsAdapter(_activity);
		ListView listView = (ListView)_view.findViewById(R.id.firstlist);
		listView.setAdapter(_adapter);
		
	
		Button backButton = (Button)_view.findViewById(R.id.cancel);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelAction();
			}
		});
		
		_adapter.refreshList(objects, holeObjects);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View currentView, int position, long id) {
				ListItemClickBody((ListView)parent, currentView, position, id);
			}
		});
	}
	
	
	View getView() {
		return _view;
	}
	
	private void popThisScreen() {
		_activity.removeManagedDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_2);
	}
	
	private void cancelAction() {
		popThisScreen();
	}
	
	//User click on one of the items in the list; open the url shown in that row, if any.
	private void ListItemClickBody(ListView parent, View currentView, int position, long id) {
		// Only rows whose value starts with http open anything. The view intent lets the system
		// choose the handler, and any failure to start it is ignored.
		if (_adapter != null) {
			String urlAtRow = _adapter.getUrlAtRow(position);
			if (urlAtRow != null) {
				try {
					Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(urlAtRow));
					_activity.startActivity(intent);
				} catch (Exception e) {
				}
			}
		}
	}

	private static class ObjectQueryDetailsAdapter extends BaseAdapter {
		
		//Rows of the list: section headers (feature types) and property/value pairs
		private Vector _array;
		private LayoutInflater mInflater;
		private static final int ITEM_VIEW_TYPE_CONTENT = 0;
	    private static final int ITEM_VIEW_TYPE_SEPARATOR = 1;
	    /**
	     * Two view types let the list recycle header and content row views separately.
	     */
	    private static final int ITEM_VIEW_TYPE_COUNT = 2;
	    
	    ObjectQueryDetailsAdapter(Context context) {
			_array = new Vector();
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	    
	    private void addHeaderRow(String header) {	
			// Null or empty headers add no row, so a feature with an empty type gets no section
			// header.
			if ((header == null) || (header.equals(""))) {
			} else {
				RowElement r = new RowElement(header, true);
				_array.add(r);
			}	
		}
	    
	    private void addContentRow(String prop, String value) {	
			// Properties with a null or empty value are left out entirely rather than shown blank.
			if ((value == null) || (value.equals(""))) {
			} else {
				Pair pair = new Pair(prop, value);
				RowElement r = new RowElement(pair, false);
				_array.add(r);
			}	
		}
	    
	    private void addFeature(Feature f) {
	    	
	    	String type = FeatureQueryHelper.featureAttributeAsStringValueEmptyIfNil(f, "type");
	    	addHeaderRow(type);
	    	String typeToDisplay = FeatureQueryHelper.getTypeNameForDisplay(type);
	    	addContentRow("TYPE", typeToDisplay);
	    	// Parcels show a fixed set of six fields; every other type takes its rows from the
	    	// preferences.
	    	if (type.equals("PARCEL")) {
	    		String parcelId = FeatureQueryHelper.getParcelId(f);
	    		String ownerName = FeatureQueryHelper.getParcelOwnerName(f);
	    		String ownerAddr = FeatureQueryHelper.getParcelOwnerAddress(f);
	    		String siteAddr = FeatureQueryHelper.getParcelSiteAddress(f);
	    		String acres = FeatureQueryHelper.getParcelAcreValue(f);
	    		String totalValue = FeatureQueryHelper.getParcelTotalValue(f);
	    		addContentRow("Parcelid",parcelId);
	    		addContentRow("Owner",ownerName);
	    		addContentRow("Owner Addr",ownerAddr);
	    		addContentRow("Site Addr", siteAddr);
	    		addContentRow("GIS Acre", acres);
	    		addContentRow("Total Value",totalValue);
	    	} else {
	    		// Get the fields names and nice names for the current type from the prefs objects
	    		Vector tagsAndNames = UserLayerPreferences.getInstance().getTagsForObjectType(type);
	    		if (tagsAndNames != null)
	    			for (int j = 0, sz = tagsAndNames.size(); j < sz; ++j) {
	    				// p.first labels the row, and p.second names the feature attribute whose
	    				// value is shown.
	    				Pair p = (Pair)tagsAndNames.elementAt(j);
	    				String value = FeatureQueryHelper.featureAttributeAsStringValueEmptyIfNil(f, (String)p.second);
	    				addContentRow((String)p.first, value);	
	    			}
	    	}
	    }
	    
	    private void addFeatures(List<Feature> objects) {
	    	Iterator<Feature> it;
	    	for (it = objects.iterator(); it.hasNext(); ) {
				Feature f = it.next();
				// Null entries in the list are skipped.
				if (f != null)
					addFeature(f);
			}
			return;
	    }
	    
	    void refreshList(List<Feature> objects, List<Feature> holeObjects) {
	    	// Clears earlier rows, so each call replaces the whole list, with hole objects after
	    	// the main objects.
	    	_array.removeAllElements();
	    	if (objects != null) {
	    		addFeatures(objects);
	    	}
	    	if (holeObjects != null) {
	    		addFeatures(holeObjects);
	    	}
	    	notifyDataSetChanged();
	    }
	    
	    static class RowElement {
	    	public Object content;
	    	public boolean isHeader;
	    	
	    	RowElement(Object content, boolean isHeader) {
	    		this.content = content;
	    		this.isHeader = isHeader;
	    	}
	    }
		
		public int getCount() {
			return _array.size();
		}

		public Object getItem(int position) {
			if ((position < 0) || ( position >= _array.size()))
				return null;
			return _array.elementAt(position);
			
		}

		public long getItemId(int position) {
			return position;
		}

		public int getViewTypeCount() {
	        return ITEM_VIEW_TYPE_COUNT;
	    }

	    @Override
	    public int getItemViewType(int position) {
	        // Positions outside the rows count as separators, which also makes them disabled in
	        // isEnabled.
	        RowElement e = (RowElement)getItem(position);
	        if (e != null) {
		        if (e.isHeader)
		        	return ITEM_VIEW_TYPE_SEPARATOR;
	        } else {
	        	//no row at this position, treat it as a non clickable separator
	        	return ITEM_VIEW_TYPE_SEPARATOR;
	        }
	        return ITEM_VIEW_TYPE_CONTENT;
	    }
	    
	    @Override
	    public boolean isEnabled (int position) {
	    	// Header rows are not clickable, so taps reach only content rows.
	    	int itemViewType = getItemViewType(position);
	    	if (itemViewType == ITEM_VIEW_TYPE_SEPARATOR)
	    		return false;
	    	return true;
	    }
		

		public View getView(int position, View convertView, ViewGroup parent) {
			
			int type = getItemViewType(position);
			
			View v = convertView;
			
			// A recycled convertView is reused as is; because getItemViewType separates the two
			// layouts, it matches this row's type. The header layout's root view is used directly
			// as a TextView.
			if (v == null) {
				if (type == ITEM_VIEW_TYPE_SEPARATOR)
					v = mInflater.inflate(R.layout.section_header, parent, false); 
				else
					v =mInflater.inflate(R.layout.object_query_details_row, parent, false); 
			}
			
			RowElement element = (RowElement)getItem(position);
			if (element != null)
			{
				if (type == ITEM_VIEW_TYPE_SEPARATOR) {	
					// SECTION HEADER
					String row = (String)element.content;
					TextView textView = (TextView)v;
					textView.setText(row);
				} else if (type == ITEM_VIEW_TYPE_CONTENT) {
					// CONTENT
					
					TextView leftTextView = (TextView)v.findViewById(R.id.leftText);
					TextView rightTextView = (TextView)v.findViewById(R.id.rightText);
					
					Pair row = (Pair)element.content;
					String left = (String)row.first;
					String right = (String)row.second;
					leftTextView.setText(left);
					rightTextView.setText(right);
					// The color is set on every bind, not only for URLs, because a recycled view
					// may still carry the link color from an earlier row.
					String urlAtRow = getUrlAtRow(position);
					if (urlAtRow != null)
						rightTextView.setTextColor(0xFF007AFF);	
					else
						rightTextView.setTextColor(Color.BLACK);
				}	
			}
			return v;
		}
		
		public String getUrlAtRow(int position) {
			RowElement element = (RowElement)getItem(position);
			if (element != null) {
				if (element.isHeader == false) {
					Pair row = (Pair)element.content;
					String text = (String)row.second;
					if (text != null) {
						// The http prefix already matches values beginning with https, so the
						// second test never decides the result.
						if ((text.startsWith("http")) || (text.startsWith("https"))) {
							return text;
						}
					}
				}
			}
			return null;
		}
	}
}
