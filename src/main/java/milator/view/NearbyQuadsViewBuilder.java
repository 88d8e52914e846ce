/*
 * Inflates the nearby-quads layout, fills its list with one adapter element per SearchResult and
 * forwards list taps and the view-on-map button to a NearbyQuadClickListener. buildView stores the
 * result vector that both click paths read, so taps do nothing until it has been called. The
 * button is visible only when the last non-null result vector had elements.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.Enumeration;
import java.util.Vector;

import milator.network.SearchResult;

/**
 * Build the view to show nearby maps.
 *
 */
public class NearbyQuadsViewBuilder {
	private View _mainPanel = null;
	private ListView _listView = null;
	private Vector _currSearchResultsV = null;
	private VectorBasedListAdapter _listAdapter = null;
	/**
	 * May be null, in which case emitCallBack drops every event.
	 */
	private NearbyQuadClickListener _listener = null;

	
	private Button _viewOnMapButton = null;
	
	private View.OnClickListener _viewOnMapListener = new View.OnClickListener(){
		public void onClick(View v){
			if(_currSearchResultsV != null){
				emitCallBack(VIEW_ON_MAP_CB, null);
			}			
		}
	};
	
	private static final int DOWNLOAD_ALL_CB = 0;
	private static final int VIEW_ON_MAP_CB = 1;
	private static final int RESULT_CLICKED_CB = 2;
	
	public interface NearbyQuadClickListener{
		public void downloadAllChartsClicked(Vector sr);
		public void viewResultsOnMap(Vector sr);
		public void tappedSearchResultInList(SearchResult sr);
	}
	
	public NearbyQuadsViewBuilder(Context context, NearbyQuadClickListener listener){
		_listener = listener;
		setupView(context);
	}

	
	private void setupView(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_mainPanel = inflater.inflate(R.layout.nearby_quad_listview, null);
		_listView = (ListView)_mainPanel.findViewById(R.id.list);
		_listAdapter = new VectorBasedListAdapter(context);
		_listView.setAdapter(_listAdapter);
		// The item click is forwarded to ListItemClickBody with the tapped position.
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView p, View v,
					int pos, long id){
				NearbyQuadsViewBuilder.this.ListItemClickBody((ListView)p, v, pos, id);
			}

		});
		_viewOnMapButton = (Button)_mainPanel.findViewById(R.id.viewonmap);
		_viewOnMapButton.setOnClickListener(_viewOnMapListener);
	}
	
	/**
	 * pos indexes straight into _currSearchResultsV, which holds because buildView adds adapter
	 * elements in the vector's order.
	 */
	private void ListItemClickBody(ListView p, View v, int pos, long id){
		if(_currSearchResultsV == null){
			return;
		}
		SearchResult sr = (SearchResult)_currSearchResultsV.elementAt(pos);
		emitCallBack(RESULT_CLICKED_CB, sr);
	}


	/**
	 * A null vector leaves the adapter's old rows in place but hides the button; an empty vector
	 * clears the rows and hides it too.
	 */
	public void buildView(Vector searchResults){
		_currSearchResultsV = searchResults;
		boolean showViewOnMap = false;
		if(searchResults != null){
			Enumeration res;
			_listAdapter.removeAllElements();
			for(res = searchResults.elements(); res.hasMoreElements();){
				SearchResult sr = (SearchResult)res.nextElement();
				NearbyQuadsViewBuilder.SearchResultListElement srle = new NearbyQuadsViewBuilder.SearchResultListElement(sr);
				_listAdapter.addElement(srle);
				showViewOnMap = true;
			}
		   	_listAdapter.notifyDataSetChanged();
		}
		if(showViewOnMap){
			_viewOnMapButton.setVisibility(View.VISIBLE);
		}
		else{
			_viewOnMapButton.setVisibility(View.GONE);
		}
	}
	
	public View getView(){
		return _mainPanel;
	}
	
	private void emitCallBack(int cbType, SearchResult sr){
		if(_listener != null){
			if(cbType == VIEW_ON_MAP_CB){
				_listener.viewResultsOnMap(_currSearchResultsV);
			}
			else if(cbType == RESULT_CLICKED_CB){
				_listener.tappedSearchResultInList(sr);
			}
		}
	}
	
	/**
	 * Adapter row that shows the SearchResult's view name.
	 */
	static class SearchResultListElement implements VectorBasedListAdapter.ListElement{
		SearchResult _sr = null;
		SearchResultListElement(SearchResult sr){
			_sr = sr;
		}

		public String getName(){
			return _sr.getViewName();
		}

	}
		

}
