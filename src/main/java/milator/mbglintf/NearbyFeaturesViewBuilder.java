/*
 * Builds the nearby-features panel once, as a list inside a frame with its own adapter. buildView
 * hands a new FeaturesAtPoint to the adapter and reassigns the adapter to the list so the rows are
 * rebuilt. getView returns the root view for placing on screen.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.FeaturesAtPoint;

import milator.view.R;

class NearbyFeaturesViewBuilder  {
    private NearbyFeaturesAdapter _adapter;
    private ListView _listView;
    private View _topView;
    NearbyFeaturesViewBuilder(MapViewLayout mapViewLayout) {
        super();
        LayoutInflater layoutInflater = (LayoutInflater) 
            mapViewLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _adapter = new NearbyFeaturesAdapter(mapViewLayout, layoutInflater);
        
        _topView = layoutInflater.inflate(R.layout.list_view_empty_in_frame, null);

        _listView = (ListView)_topView.findViewById(R.id.list);
        
        TextView emptyText = (TextView)_topView.findViewById(R.id.empty);
        // The empty view is cleared so an empty result shows a blank area instead of any text from
        // the layout.
        emptyText.setText("");
        _listView.setEmptyView(emptyText);
                
        _listView.setAdapter(_adapter);
    }
    
    void buildView(FeaturesAtPoint fap) {
        _adapter.setFeaturesAtPoint(fap);
        _listView.setAdapter(_adapter);
    }
    
    public View getView() {
        return _topView;
    }
}
