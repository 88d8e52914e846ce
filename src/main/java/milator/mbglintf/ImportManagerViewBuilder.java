/*
 * Builds, once in its constructor, a view with two lists: one for import and route-creation
 * actions and one for browsing imported and recorded data. Each list item stores a type code along
 * with its label. A click looks up the item at the tapped position, reads its code and calls the
 * matching action on the track navigator, so actions don't depend on the order of the rows.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import milator.view.R;
import milator.view.VectorBasedListAdapter;

class ImportManagerViewBuilder
{
	private View	_view;
	private TrackListScreenNavigator	_trackNavigator;
	/**
	 * These codes must stay distinct, because they are stored in the list items and matched in the
	 * click switches.
	 */
	private	final	static	short	IMPORT_GPX_KML = 0;
	private	final	static	short	IMPORTED_ROUTES_TRACKS = 1;
	private	final	static	short	IMPORTED_WAYPOINTS = 2;
	private	final	static	short	VIEW_RECORDED_TRACKS = 3;
	private	final	static	short	CREATE_NEW_ROUTE = 4;

	public ImportManagerViewBuilder(TrackListScreenNavigator trackNavigator)
	{
		_trackNavigator = trackNavigator;
		buildView();
	}
	private void buildView()
	{
		Context c = _trackNavigator.getContext();
        LayoutInflater 
				inflater = (LayoutInflater) c.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
	
		// The layout is inflated without a parent, so the caller of getView must attach the view
		// itself.
		_view = inflater.inflate(R.layout.import_manager_layout, null);
		
		{
			ListView firstSectionList =  
				(ListView) _view.findViewById(R.id.firstlist);
			VectorBasedListAdapter	firstSectionAdapter = 
					new VectorBasedListAdapter(c);
	        firstSectionAdapter.removeAllElements();
	        
	        // Items are added with codes that are not in numeric order, which works because the
	        // switch matches the code and not the position.
	        firstSectionAdapter.addElement(new VectorBasedListAdapter.TypeNameListElement(IMPORT_GPX_KML,
	        		ViewUtil.getString(c, R.string.import_gpx_kml)));
	        firstSectionAdapter.addElement(new VectorBasedListAdapter.TypeNameListElement(CREATE_NEW_ROUTE,
	        		ViewUtil.getString(c, R.string.create_new_route)));
	        firstSectionList.setAdapter(firstSectionAdapter);
	        
			firstSectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long id) 
				{
					// The click is passed to a public method so that the same handling can also be
					// called directly with a list and a position.
					FirstSectionClickBody((ListView)arg0, arg1, position, id);
					return ;
				}
			});			
		}
		
		{
			ListView secondSectionList =  
					(ListView) _view.findViewById(R.id.secondlist);
			VectorBasedListAdapter	secondSectionAdapter = 
					new VectorBasedListAdapter(c);
	        secondSectionAdapter.removeAllElements();
	        
	        secondSectionAdapter.addElement(new VectorBasedListAdapter.TypeNameListElement(IMPORTED_ROUTES_TRACKS,
	        		ViewUtil.getString(c, R.string.routes)));
	        secondSectionAdapter.addElement(new VectorBasedListAdapter.TypeNameListElement(IMPORTED_WAYPOINTS,
	        		ViewUtil.getString(c, R.string.waypoints)));
	        secondSectionAdapter.addElement(new VectorBasedListAdapter.TypeNameListElement(VIEW_RECORDED_TRACKS,
	        		ViewUtil.getString(c, R.string.recorded_tracks)));
	        secondSectionList.setAdapter(secondSectionAdapter);
	        
			secondSectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long id) 
				{
					SecondSectionClickBody((ListView)arg0, arg1, position, id);
					return ;
				}
			});			
		}
	}
	
	public	void FirstSectionClickBody(ListView parent, View v, int position, long id)
	{
        Object item = parent.getAdapter().getItem(position); 
        // A null item is ignored, and a code that no case matches does nothing.
        if(item != null) 
        {
        	// The cast assumes that every item in this adapter is a TypeNameListElement, which
        	// holds for the items that buildView adds.
        	short	elemType = ((VectorBasedListAdapter.TypeNameListElement) item).getType();
        	switch(elemType)
        	{
        		case IMPORT_GPX_KML:
        			_trackNavigator.importGpxKmlAction();
        			break;
        			
        		case CREATE_NEW_ROUTE:
        			_trackNavigator.newRoutesAction();
        			break;
        	}
        }
	}

	public	void SecondSectionClickBody(ListView parent, View v, int position, long id)
	{
        Object item = parent.getAdapter().getItem(position); 
        if(item != null) 
        {
        	short	elemType = ((VectorBasedListAdapter.TypeNameListElement) item).getType();
        	switch(elemType)
        	{
        		case IMPORTED_ROUTES_TRACKS:
        			_trackNavigator.showRoutesAction();
        			break;
        			
        		case IMPORTED_WAYPOINTS:
        			_trackNavigator.showWayptCollectionsAction();
        			break;
        			
        		case VIEW_RECORDED_TRACKS:
        			_trackNavigator.replayAction();
        			break;
        	}
        }
	}
	
	/**
	 * Returns the same view on every call, built when the object was created.
	 */
	public View getView()
	{
		return _view;
	}
}
