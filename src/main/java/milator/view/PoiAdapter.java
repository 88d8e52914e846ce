/*
 * Feeds a list view with one row per point of interest from a PoiCollection, showing its name and
 * a coordinate line formatted by the shared TrackStorePreferences. The collection is absent until
 * init is called, and every read path treats that as an empty list, so the adapter can be attached
 * before any data exists. sort reorders the collection in place, after which positions, and so the
 * ids from getItemId, point at different entries.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import milator.map.PoiDrawInfo;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.TrackStorePreferences;

public class PoiAdapter extends BaseAdapter {
    
    private LayoutInflater mInflater;
    private Context mContext;
    private PoiCollection _poiCollection;
    private PoiDrawInfo _poiDrawInfo;
    
    private TrackStorePreferences _prefs;

    public PoiAdapter(Context context) { 
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        _poiDrawInfo = null;
        _poiCollection = null;
        _prefs = TrackStorePreferences.getInstance();
    }

    public void init(PoiCollection poiCollection) {
        _poiCollection = poiCollection;
    }

    /**
     * Zero rows while no collection has been set through init.
     */
    public int getCount() { return (_poiCollection != null) ? _poiCollection.getSize() : 0; }
    
    public Object getItem(int position) {
        // Out-of-range positions give null rather than being passed to the collection.
        return ( (_poiCollection != null) && (position >= 0) &&
                 (position < _poiCollection.getSize()) ) ?
                _poiCollection.elementAt(position) : null;
    }
    
    /**
     * The id is the position itself, so it does not follow an entry across sort.
     */
    public long getItemId(int position) { return position; }
    
    public View getView(int pos, View convertView, ViewGroup parent) {
        RelativeLayout view;
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered; attachToRoot is false
            // because the list adds the row itself.
            view = (RelativeLayout)mInflater.inflate(R.layout.poi_entry, parent, false);
        } else {
            view = (RelativeLayout)convertView;
        }
        ((ImageView)view.findViewById(R.id.rightIcon)).setImageResource(0);

        TextView topLeft = (TextView)view.findViewById(R.id.topLeft);
        TextView secondLine = (TextView)view.findViewById(R.id.secondLine);

        // Empty defaults make a recycled row lose its old text when the collection is missing or
        // returns null for this position.
        String topLeftString = "";
        String secondLineString = "";

        if (_poiCollection != null) {
        	Poi poiAtPos = _poiCollection.elementAt(pos);
        	if (poiAtPos != null) {
        		topLeftString = poiAtPos.getName();
        		float lat = poiAtPos.getLatitude();
        		float lon = poiAtPos.getLongitude();
                float alt = poiAtPos.getAltitude();
        	    // Altitude is passed along with latitude and longitude; how each appears is
        	    // decided by the preferences' formatting.
        	    secondLineString = _prefs.getLocationString(lat, lon, alt);
        	}
        }
        
        topLeft.setText(topLeftString);
        secondLine.setText(secondLineString);

        return view;
    }
    
    public PoiCollection getPoiCollection() {
        return _poiCollection;
    }

    public void sort() {
        if (_poiCollection != null) {
        	_poiCollection.sort();
        }
    }
}
