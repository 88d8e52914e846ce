/*
 * A ViewAnimator that holds every screen of the track navigator as a child: the day and map name
 * lists, one shared track/route list, one shared map view, stats, options, waypoint lists, nearby
 * quads and import screens. Each screen is created lazily and tagged with its child index by
 * addNewView, and pushCurrentView and popCurrentView move between those indices through a
 * ViewStack. User actions read the checked rows of the track list, show a progress dialog and run
 * a loader, analyzer, exporter or database worker on a new thread. The worker's listener callback
 * posts back to the UI thread, dismisses the dialog and pushes the result screen. State shared
 * across these paths is the current map pair _currMap and the one map layout;
 * cancelBackgroundThreads must run on pause, and OnActivityResume rebuilds the utilities and
 * restarts follow or route assistance.
 */
package milator.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.io.IOException;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import milator.analyzer.TrackAnalysisListener;
import milator.analyzersimple.CancellableTrackAnalysisBasic;
import milator.analyzersimple.TrackAnalysisBasicListener;
import milator.analyzersimple.TrackAnalysisEntry;
import milator.appirater.Appirater;
import milator.appirater.FeatureFlag;
import milator.globalarea.TileIntervals;
import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.map.MapDrawContext;
import milator.map.PoiDrawInfo;
import milator.marineweather.StationEntry;
import milator.network.SearchResult;
import milator.pois.CancellablePoiDbOper;
import milator.pois.CancellablePoiDbOperListener;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.routeassist.AugmentedRouteLoadListener;
import milator.routeassist.RouteAssistForTrackEntry;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.routeimport.RouteDb;
import milator.storage.BaseMap;
import milator.storage.CancellableTrackExporter;
import milator.storage.CancellableUniqueTrackLoader;
import milator.storage.EditableRouteSaverLoader;
import milator.storage.MapDb;
import milator.storage.StorageOpListener;
import milator.storage.StorageOpWorker;
import milator.storage.TestTrackGenerator;
import milator.storage.TrackStore;
import milator.storage.TrackStore.DayEntry;
import milator.storage.TrackStore.TrackEntry;
import milator.storage.TrackStore.TrackStoreEntry;
import milator.storage.TrackStorePreferences;
import milator.storage.UniqueTrackLoaderListener;
import milator.tracker.CurrentLocationReceiver;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.GetCurrentLocation;
import milator.tracker.RouteAssistanceService;
import milator.tracker.TrackManager;
import milator.util.Dbg;
import milator.util.Exportable;
import milator.util.FileUtil;
import milator.util.FloatVector;
import milator.util.Pair;
import milator.util.ViewStack;

/**
 * Basically acts as some kind of flipper!
 */
public class TrackListScreenNavigator extends ViewAnimator 
implements UniqueTrackLoaderListener, TrackAnalysisListener,
TestTrackGenerator.TestTrackGeneratorListener, StorageOpListener, CancellablePoiDbOperListener,
CurrentLocationReceiver, TrackAnalysisBasicListener,
SearchQuadUtil.SearchQuadUtilListener, 
NearbyQuadsViewBuilder.NearbyQuadClickListener,
RouteDbOperationUtil.RouteDbOperationUtilClient, AugmentedRouteLoadListener,
EditableRouteSaverLoader.EditableRouteSaverLoaderListener, MapExpiredHelper.MapExpiredHelperListener,
GotoWayPointHelper.GotoWayPointHelperListener
{
	/**
	 * Fallback display name used when getCurrMapKey settles on a map without a known name, and the
	 * map name quoted in every "Map not found" message.
	 */
	public static final String ANY_QUAD_VIEW_NAME="Any Quad";
	
	/**
	 * View type codes returned by getCurrentViewType; the chain gives DAY 0, MAP_NAMES 1,
	 * TRACK_NAMES 2, MAP 3, STATS 4, POI_LIST 5, NEARBY_QUADS 6, CATEGORY_POI 7, ROUTE_NAMES 8,
	 * and IMPORT_MANAGER is fixed at 9, so all ten codes are distinct.
	 */
	public static final short DAY_NAMES_VIEW_TYPE=0;
	public static final short MAP_NAMES_VIEW_TYPE=DAY_NAMES_VIEW_TYPE+1;        
	public static final short TRACK_NAMES_VIEW_TYPE=MAP_NAMES_VIEW_TYPE+1;
	public static final short MAP_VIEW_TYPE=TRACK_NAMES_VIEW_TYPE+1;
	public static final short STATS_VIEW_TYPE=MAP_VIEW_TYPE+1;
	public static final short POI_LIST_VIEW_TYPE=STATS_VIEW_TYPE+1;
	public static final short NEARBY_QUADS_VIEW_TYPE=POI_LIST_VIEW_TYPE+1;
	public static final short CATEGORY_POI_VIEW_TYPE=NEARBY_QUADS_VIEW_TYPE+1;
	public static final short IMPORT_MANAGER_VIEW_TYPE=9;
	public static final short ROUTE_NAMES_VIEW_TYPE=CATEGORY_POI_VIEW_TYPE+1;
	
	/**
	 * Inflater taken from the constructor's context; used for the edit footers, while getInflater
	 * keeps a second lazily fetched inflater for the other layouts.
	 */
	private LayoutInflater mInflater;
	/**
	 * The hosting activity, cast once in the constructor; its numbered dialogs are used
	 * throughout: 0 cancellable progress, 1 info, 2 ask, 3 non-cancellable progress, 5 choices, 6
	 * waypoint info, 7 action list.
	 */
	private ActivityWithBuiltInDialogs _activity;
	
	/**
	 * Map name list screen: a frame holding the list and its empty view, built once and reused in
	 * both browse and edit modes.
	 */
	private FrameLayout _resortNameViewContainer=null;
	private ListView _resortNameView=null;
	private MapnameListAdapter _resortNameAdapter=null;
	private View _footerMapNameEdit=null;
	/**
	 * Non-null only while a track deletion worker is running; the Post*Body handlers return early
	 * when it is null, so a result with no pending deletion is dropped.
	 */
	private StorageOpWorker _storageWorker=null;
	
	/**
	 * Pair of (map key, map name) for the map whose tracks and layers are shown; set by
	 * setRegionName or filled in by getCurrMapKey, and many methods read its first element
	 * directly.
	 */
	Pair _currMap=null;
	
	private FrameLayout _dayNameContainerView=null;
	private ListView _dayNameView=null;
	private VectorBasedListAdapter _dayNameAdapter=null;
	private View _footerDayNameEdit=null;
	
	private ListView _trackNameView=null;
	private VectorBasedListAdapter _trackNameAdapter=null;
	/**
	 * Day whose tracks are listed, kept so postOperBuildView can rebuild the list after a database
	 * operation.
	 */
	private DayEntry _currDayEntry=null;
	/**
	 * Whether the shared track list currently shows recorded tracks or imported routes;
	 * getCurrentViewType and the delete and reverse actions branch on it.
	 */
	private int _trackNameViewMode=UNKNOWN_MODE;
	
	/**
	 * Modes of the shared track list; UNKNOWN_MODE holds until getTracknameListView is first
	 * called.
	 */
	private static final int UNKNOWN_MODE=-1;
	private static final int TRACK_MODE=0;
	private static final int ROUTE_MODE=1;
	
	/**
	 * Track loader started by viewAction; non-null while loading, cleared by its completion
	 * callback or cancelled in cancelBackgroundThreads.
	 */
	CancellableUniqueTrackLoader _cut=null;
	
	/**
	 * Helper for delete, rename and reverse on tracks and routes; dropped in postOperBuildView and
	 * paused in cancelBackgroundThreads.
	 */
	private RouteDbOperationUtil _rdboutil=null;
	
	/**
	 * Passed to the view stack on each push.
	 */
	private Vector _viewsPopped;
	private LayoutInflater _inflater=null;
	private View _trackHeaderView=null;
	private CheckBox _selectAll=null;
	private View _trackFooterView=null;
	private MapViewLayout _containerMapView=null;
	/**
	 * Child index of the map layout once it exists; the starting value is negative, so checks of
	 * ">=0" mean the map view has been created.
	 */
	private int _containerMapIndex=-5; //impossible value
	private TrackingController _controller=null;
	private boolean _createSummaryMode=false;
	/**
	 * Analysis worker started by showAnalysis; cleared when its results arrive or on pause.
	 */
	CancellableTrackAnalysisBasic _cta=null;
	
	StatsViewBuilder _statsViewBuilder=null;
	View _statsView=null;
	
	CancellableTrackExporterUtil _cteutil=null;
	
	/**
	 * Arguments of an export that the exporter util asked to keep, stored in order Boolean
	 * individual, Vector tracks, Poi, Integer mode, so retryExportActionIfNecessary can rerun the
	 * export once options are saved.
	 */
	private Vector _savedExportActionArgs=null;
	
	/**
	 * Listener handed to the exporter util; its onClick opens the options screen, which ends in
	 * _continueAfterOptionsSave and so in a retried export.
	 */
	CallBackToPushOptionsView _pushOptionsView=new CallBackToPushOptionsView();

	OptionsViewBuilder _optBuilder=null;
	View _optionsView=null;
	
	/**
	 * On a clean save, returns to the previous screen and then reruns any saved export; on error
	 * keeps the options screen and shows the error in info dialog 1.
	 */
	OptionsViewBuilder.OptionsClickListener _continueAfterOptionsSave=new OptionsViewBuilder.OptionsClickListener () {
		public void onClick(View v, boolean error, String errStr) {
			if(!error) {
				TrackNavigatorActivity ctx=(TrackNavigatorActivity)getContext();
				ctx.gotoPreviousView();
				retryExportActionIfNecessary();
			}
			else  {
				TrackNavigatorActivity ctx=(TrackNavigatorActivity)getContext();
				ctx.prepareInfoDialog("Settings Error",errStr,null);
				ctx.showDialog(1);
			}
		}
	};
	
	/**
	 * Cancel only leaves the options screen; no saved export is retried.
	 */
	OptionsViewBuilder.OptionsClickListener _continueAfterOptionsCancel=new OptionsViewBuilder.OptionsClickListener () {
		public void onClick(View v, boolean error, String errStr) {
			TrackNavigatorActivity ctx=(TrackNavigatorActivity)getContext();
			ctx.gotoPreviousView();       
		}
	};

	/**
	 * Route picked while a debug route assistance run is starting; handed to startRouteAssistance
	 * and cleared after the route load finishes, whatever the result.
	 */
	private TrackEntry _debugTrackEntry=null;
	
	/**
	 * Angle in degrees stepped by debugRotation.
	 */
	private float rotateTestAngle=0;
	
	private RouteAssistForTrackEntry _raft=null;
	
	private FrameLayout _poiContainerView=null;
	private ListView _poiListView=null;
	private PoiAdapter _poiAdapter=null;
	
	/**
	 * Long press on a waypoint row opens the action list dialog through PoiLongClick.
	 */
	OnItemLongClickListener _poiLongClickListener=new OnItemLongClickListener() {
		public boolean onItemLongClick(
				AdapterView<?> parent, View view,
				int position, long id) {
			return TrackListScreenNavigator.this.PoiLongClick(parent,view,position,id);
		}

	};
	
	/**
	 * Action labels for the waypoint action dialog; their positions 0 to 5 match the cases in
	 * PoiActionListResponse, so reordering this array changes which action runs.
	 */
	private String _poiLongClickActions[]={"View","Edit","Delete","Share","Goto WayPoint","Cancel"};
	/**
	 * Row of the waypoint last long-pressed; the action list and edit dialogs act on this index
	 * after the long press returns.
	 */
	private int _longClickedPoiIndex=-1;

	/**
	 * Closes action dialog 7 and ignores positions outside the action array before dispatching the
	 * chosen action for the long-pressed row.
	 */
	OnItemClickListener _poiActionListResponder=new OnItemClickListener() {
		public void onItemClick(
				AdapterView<?> parent,
				View itemClicked,
				int position,
				long rowId) {
			try {
				_activity.dismissDialog(7);
			}
			catch (Exception ignore) {}
			if((position<0)||(position>=_poiLongClickActions.length)) return;							
			TrackListScreenNavigator.this.PoiActionListResponse(_longClickedPoiIndex,position);
		}
	};
	
	/**
	 * Save handler of the edit dialog: runs database operation 4 (edit) on the adapter's
	 * collection at the long-pressed index.
	 */
	ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _editSelectedPoi=	new  ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
		public void leftButtonClicked(float lat, float lon, float ht, String poiName) {
			if(_poiAdapter==null) return;
			PoiCollection pc=_poiAdapter.getPoiCollection();
			performPoiDbOper(lat,lon,ht,poiName,4,pc,_longClickedPoiIndex);                            
		}

	};
	
	/**
	 * Routes the chosen way-point creation method (GPS, map or manual entry) to CreateWayPoint.
	 */
	ActivityWithBuiltInDialogs.ChoiceSelectedListener _choiceSelectedListener=
		new ActivityWithBuiltInDialogs.ChoiceSelectedListener(){
		public void onSelected(int idx) {
			TrackListScreenNavigator.this.CreateWayPoint(idx);
		}
	};

	/**
	 * Save handler for manually entered coordinates: runs database operation 2, which adds a new
	 * waypoint.
	 */
	ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _finishedEnteringLatLong=	new  ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
		public void leftButtonClicked(float lat, float lon, float ht, String poiName) {
			performPoiDbOper(lat,lon,ht,poiName,2,null,-1);			
		}

	};

	/**
	 * Save handler used both for a point picked on the map and for a GPS fix; also adds a new
	 * waypoint with operation 2.
	 */
	ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _saveOnPoiSelectedFromMap=	new  ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
		public void leftButtonClicked(float lat, float lon, float ht, String poiName) {
			performPoiDbOper(lat,lon,ht,poiName,2,null,-1);			
		}

	};

	private CancellablePoiDbOper _oper=null;
	
	/**
	 * The Locate button's handler ignores the dialog values and starts a GPS lookup; the name
	 * parameter is not read.
	 */
	ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _locateListener=	new  ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
		public void leftButtonClicked(float lat, float lon, float ht, String poiNameToBeUsedForIdentifyingRequest) {
			wayPointFromGpsBody();			
		}

	};
	
	/**
	 * Tag placed first in the Pair handed to MapExpiredHelper, so mapExpiryCheckResults knows to
	 * resume a go-to-waypoint request; route assistance uses ROUTE_ASSISTANCE_OPER_ID (0).
	 */
	private static final int GOTO_WAYPOINT_OPER_ID=1;
	
	/**
	 * Current-location lookup for a GPS waypoint; non-null while it runs and cancelled on pause.
	 */
	private GetCurrentLocation _locationGetter=null;
	
	private DistanceOverlayLayer _distanceBearingLayer=null;
	
	private ExpandableListView _categoryPoiView=null;
	private CategoryPoiListAdapter _categoryPoiAdapter=null;
	
	/**
	 * Station overlay; once created, OnActivityResume re-adds it to the map.
	 */
	private StationEntryOverlayLayer _seol=null;
	
	private SelectAreaOnMapViewBuilder _saom=null;
	
	/**
	 * Builder of the nearby quads screen and, below, the view it produced, compared by identity in
	 * getCurrentViewType.
	 */
	NearbyQuadsViewBuilder _nqvb=null;
	
	View _nqv=null;
	
	/**
	 * Quad search started from the map center; its results come back through onSuccesfulSearch.
	 */
	private SearchQuadUtil _snqu=null;
	
	/**
	 * Map download helper; recreated per download and kept across resume only when its
	 * OnActivityResume reports true.
	 */
	MapDownloadUtil _mapdutil=null;
	
	private WayptCollectionsViewBuilder _wpcBuilder=null;
	
	private View _wayptCollView=null;
	
	private View _importManagerView=null;
	
	ImportFileUtil _ifu=null;
	
	private RouteAssistController _routeAssistController=null;
	
	private EditableRouteSaverLoader _ersu=null;
	
	private LatLonLayer _latLonLayer=null;
	
	
	/**
	 * Overlay drawing the live track on the map while follow or recording is on; removed and
	 * dropped on pause.
	 */
	private RealtimeTrackOverlay _rtto=null;
	
	

/**
 * Upper limit passed to the bulk download when the user taps download-all on the nearby quads
 * screen.
 */
public static final int MAX_CHARTS_TO_DOWNLOAD_IN_BULK=15;
private static final int ROUTE_ASSISTANCE_OPER_ID=0;

/**
 * "Yes" handler of the debug rating dialog 2: closes it and clears the rating database.
 */
DialogInterface.OnClickListener _resetRatingsDbClicked=new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog,int which) {
		try {
			_activity.dismissDialog(2);
		}
		catch(Exception ignore){
		}
		Appirater.clearRatingsDatabase(getContext());
	}
};

/**
 * "No" handler of the same dialog: closes it and shows the rating statistics text in info dialog
 * 1.
 */
DialogInterface.OnClickListener _showRatingsDbClicked=new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog,int which) {
		try {
			_activity.dismissDialog(2);
		}
		catch(Exception ignore){
		}
		String stats=Appirater.getUpdateEventUrl(_activity);
		_activity.prepareInfoDialog("Rating stats ",stats,null);
		_activity.showDialog(1);
	}
};


/**
 * Orders list elements by track name, case-insensitively, with holders whose entry is null placed
 * first; for example "alpha" sorts before "Beta". Each call to getTrackEntry on an imported route
 * queries RouteDb again, so sorting repeats those lookups.
 */
private Comparator _trackEntryHolderComparator=new Comparator() {
	public int compare(Object o1,Object o2) {
		TrackEntryHolder teh1=(TrackEntryHolder)o1;
		TrackEntryHolder teh2=(TrackEntryHolder)o2;
		
		TrackEntry te1=teh1.getTrackEntry();
		TrackEntry te2=teh2.getTrackEntry();
		
		if ((te1!=null)&&(te2!=null)) {
			//compare te1 name and te2 name
			String name1=te1.getName();
			String name2=te2.getName();
			return name1.compareToIgnoreCase(name2);
		}
		else if((te1==null)&&(te2!=null)) {
			//one less than two
			return -1;
		}
		else if((te1!=null)&&(te2==null)) {
			//one more than two
			return 1;
		}
		else //t1 and t2 both null
		{
			//same
			return 0;
		}
	}
	
};

/**
 * Distance and bearing overlay; non-null while it is attached to the map, so
 * measureDistBearingTool toggles it.
 */
private DistanceBearingView _measureTool=null;

/**
 * Stack of child indices shown so far; the top is the displayed screen.
 */
private ViewStack _lastViewIndexV=new ViewStack();

/**
 * The context must be an ActivityWithBuiltInDialogs, because it is cast and kept as _activity;
 * screens are added later on demand.
 */
public TrackListScreenNavigator (Context c) {
	super(c);
	_viewsPopped=new Vector();
	mInflater=(LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	_activity=(ActivityWithBuiltInDialogs) c;
}


/**
 * Builds or reuses the map name list. Browse mode (adapter type 0) has no choices, no footer and
 * opens the day list on click; edit mode (adapter type 2) allows multiple checks, adds the
 * Delete/Cancel footer and turns click handling off. The adapter is rebuilt each call, and the
 * adapter is set again after the footer changes.
 */
View getMapnameListView (boolean onlyForEditing) {
	if(_resortNameAdapter==null) {
		Context ctx=getContext();
		_resortNameAdapter=new MapnameListAdapter(ctx, MapnameListAdapter.TRACKVIEW_MODE);
	} 
	if(_resortNameViewContainer==null) {	
		int id=R.layout.list_view_empty_in_frame;
		_resortNameViewContainer=(FrameLayout)getInflater().inflate(id, null);   	
		_resortNameView=(ListView)_resortNameViewContainer.findViewById(R.id.list);       
		View empty=_resortNameViewContainer.findViewById(R.id.empty);
		_resortNameView.setEmptyView(empty);
		// Adding through addNewView tags the container with its child index, which is what the
		// push calls read back.
		addNewView(_resortNameViewContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
	}
	if(onlyForEditing==false) {
		_resortNameAdapter.setType(0);
		_resortNameAdapter.buildAdapter();
		_resortNameView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		View footer=getMapnameListViewEditFooter();
		_resortNameView.removeFooterView(footer);

		_resortNameView.setAdapter(_resortNameAdapter);
		_resortNameView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(
					AdapterView<?> parent,
					View itemClicked,
					int position,
					long rowId) {
				TrackListScreenNavigator.this.MapnameClickBody((ListView)parent, itemClicked, position, rowId);                    
			}
		});
	}
	else {
		_resortNameAdapter.setType(2);
		_resortNameAdapter.buildAdapter();
		_resortNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		View footer=getMapnameListViewEditFooter();
		_resortNameView.addFooterView(footer);
		_resortNameView.setAdapter(_resortNameAdapter);
		_resortNameView.setOnItemClickListener(null);
	}
	return _resortNameViewContainer;

}

/**
 * Click on a map row opens the day name list in browse mode; navigation uses the index stored in
 * that view's tag.
 */
public void MapnameClickBody(ListView l,View v,int position,long id) {
	Object obj=l.getAdapter().getItem(position);
	if(obj==null) return;
	Pair p=(Pair)obj;
	String key=(String)p.first;
	String name=(String)p.second;
	View dlv=getDaynameView(false);
	Integer idx=(Integer)dlv.getTag();
	if(idx!=null) {
		pushCurrentView(idx);
	}
}

/**
 * The Delete/Cancel footer is inflated once and then added to or removed from the map list as edit
 * mode turns on or off.
 */
View getMapnameListViewEditFooter() {
	if(_footerMapNameEdit==null) {
		_footerMapNameEdit=mInflater.inflate(R.layout.two_horizontal_buttons,null);
		Button b1=(Button)_footerMapNameEdit.findViewById(R.id.leftButton);
		b1.setText("Delete");
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteSelectedMapTracks();
			}
		});               

		Button b2=(Button)_footerMapNameEdit.findViewById(R.id.rightButton);
		b2.setText("Cancel");
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelEditMapTracksMode();
			}
		});                      
	}
	return _footerMapNameEdit;
}

/**
 * Collects the keys of checked maps (this list has no header, so row i matches adapter item i).
 * With none checked it asks the user to pick; otherwise it shows non-cancellable dialog 3 and runs
 * storage operation 1 on a new thread, whose result comes back through operationDone.
 */
private void deleteSelectedMapTracks() {
	_storageWorker=null;
	int count=_resortNameAdapter.getCount();
	Vector v=new Vector();
	for(int i=0;i<count;++i) {
		boolean checked=_resortNameView.isItemChecked(i);
		if(checked) {
			Pair p=(Pair)_resortNameAdapter.getItem(i);
			String key=(String)p.first;
			v.addElement(key);          
		}
	}
	if(v.size()==0) {
		_activity.prepareInfoDialog("Select maps", "Please select maps whose tracks you want to delete.", null);
		_activity.showDialog(1);
		return;
	}
	_activity.prepareNonCancellableProgressDialog("Deleting tracks for selected maps.",
			"Please wait while we delete all tracks for  the selected maps...");
	_activity.showDialog(3);			
	
	_storageWorker=new StorageOpWorker(this,1);
	_storageWorker.setDeleteAllTracksForMapsArgs(v);
	Thread t=new Thread(_storageWorker);
	t.start();		
}


/**
 * UI-thread end of a map-track deletion. Returns early if no deletion is pending, closes dialog 3,
 * shows success or the worker's error text, and then leaves edit mode.
 */
private void PostDeleteAllTracksForMapsBody(int operType,boolean err,String errStr) {
	String title;
	if(_storageWorker==null) return;
	_storageWorker=null;
	try {
		_activity.dismissDialog(3);
	}
	catch(Exception ignore) {
		//in case it is not shown. As can happen in some cases.
	}
	if(err) {
		title="Deletion failed";		
	}
	else {
		title="Deletion successful";
		errStr="Tracks for selected maps deleted successfully.";
	}
	_activity.prepareInfoDialog(title,errStr,null);
	_activity.showDialog(1);
	cancelEditMapTracksMode();
}

/**
 * editMapNamesAction toggles; since edit mode is on here, the toggle returns the list to browse
 * mode, but only while the map name screen is displayed.
 */
private void cancelEditMapTracksMode() {
	editMapNamesAction();
}

/**
 * Switches the day list between browse and edit mode, and only while the day list is the displayed
 * screen.
 */
public void editDayNamesAction() {
	if(getCurrentViewType()!=DAY_NAMES_VIEW_TYPE) return;
	if(isEditDayNamesMode()) {
		getDaynameView(false);
	}
	else {
		getDaynameView(true);
	}	
}

/**
 * Edit mode is recognised by the list's choice mode being anything other than NONE; before the
 * list exists the answer is false.
 */
public boolean isEditMapNamesMode() {
	if(_resortNameView!=null) {		
		return _resortNameView.getChoiceMode()!=ListView.CHOICE_MODE_NONE;
	}
	return false;
}

public boolean isEditDayNamesMode() {
	if(_dayNameView!=null) {		
		return _dayNameView.getChoiceMode()!=ListView.CHOICE_MODE_NONE;
	}
	return false;
}

public void editMapNamesAction() {
	if(getCurrentViewType()!=MAP_NAMES_VIEW_TYPE) return;
	if(isEditMapNamesMode()) {
		getMapnameListView(false);
	}
	else {
		getMapnameListView(true);
	}
}

public void setRegionName(String mapKey,String regionName) {
	_currMap=new Pair(mapKey,regionName);
}

/**
 * Refills the day adapter from TrackStore on every call, so the list reflects recent recordings. A
 * failure shows a toast and keeps whatever days were added before it; the container is created and
 * added to the animator once, then set to browse or edit mode as in the map list.
 */
View getDaynameView(boolean onlyForEditing){
	Context ctx=getContext();    	
	if(_dayNameAdapter==null) _dayNameAdapter=new VectorBasedListAdapter(ctx);
	_dayNameAdapter.removeAllElements();
	TrackStore ts=TrackStore.getInstance();
	try {
		
		Vector v=ts.getDayEntries("");
		Enumeration en=v.elements();
		while(en.hasMoreElements()) {
			DayEntry de=(DayEntry)en.nextElement();
			DaynameListElement dne=new DaynameListElement(de);
			_dayNameAdapter.addElement(dne);
		}
		
	} catch (Exception e) {
		Toast.makeText(ctx, "Error getting tracks:"+e.toString(), Toast.LENGTH_LONG).show();
	}
	if (_dayNameContainerView==null) {
		int id=R.layout.list_view_empty_in_frame;
		_dayNameContainerView=(FrameLayout)getInflater().inflate(id, null);   	
		_dayNameView=(ListView)_dayNameContainerView.findViewById(R.id.list);       
		View empty=_dayNameContainerView.findViewById(R.id.empty);
		_dayNameView.setEmptyView(empty);
		addNewView(_dayNameContainerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
	}
	if(onlyForEditing==false) {
		_dayNameAdapter.setType(0);
		_dayNameView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		View footer=getDaynameListViewEditFooter();
		_dayNameView.removeFooterView(footer);
		_dayNameView.setAdapter(_dayNameAdapter);
		_dayNameView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(
					AdapterView<?> parent,
					View itemClicked,
					int position,
					long rowId) {
				TrackListScreenNavigator.this.DaynameClickBody((ListView)parent, itemClicked, position, rowId);                    
			}
		});
	}
	else {
		_dayNameAdapter.setType(2);
		_dayNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		View footer=getDaynameListViewEditFooter();
		_dayNameView.addFooterView(footer);
		_dayNameView.setAdapter(_dayNameAdapter);
		_dayNameView.setOnItemClickListener(null);
	}
	return _dayNameContainerView;
}

/**
 * Day-list counterpart of the map footer, created once and shared by every edit session.
 */
View getDaynameListViewEditFooter() {
	if(_footerDayNameEdit==null) {
		_footerDayNameEdit=mInflater.inflate(R.layout.two_horizontal_buttons,null);
		Button b1=(Button)_footerDayNameEdit.findViewById(R.id.leftButton);
		b1.setText("Delete");
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteSelectedDayNames();
			}
		});               

		Button b2=(Button)_footerDayNameEdit.findViewById(R.id.rightButton);
		b2.setText("Cancel");
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelEditDayNamesMode();
			}
		});                      
	}
	return _footerDayNameEdit;
}
/**
 * Gathers the DayEntry of each checked day, asks for a selection when there is none, and otherwise
 * runs storage operation 2 on a new thread behind dialog 3.
 */
private void deleteSelectedDayNames() {
	_storageWorker=null;
	int count=_dayNameAdapter.getCount();
	Vector v=new Vector();
	for(int i=0;i<count;++i) {
		boolean checked=_dayNameView.isItemChecked(i);
		if(checked) {
			DaynameListElement dle=(DaynameListElement)_dayNameAdapter.getItem(i);
			DayEntry de=dle.getDayEntry();
			
			v.addElement(de);        
			
		}
	}
	if(v.size()==0) {
		_activity.prepareInfoDialog("Select days", "Please select days whose tracks you want to delete.", null);
		_activity.showDialog(1);
		return;
	}
	_activity.prepareNonCancellableProgressDialog("Deleting tracks for selected days.",
			"Please wait while we delete all tracks for  the selected days...");
	_activity.showDialog(3);			
	
	_storageWorker=new StorageOpWorker(this,2);
	_storageWorker.setDeleteAllTracksForDaysArgs(v);
	Thread t=new Thread(_storageWorker);
	t.start();		
}


/**
 * Same flow as the map deletion result, but it returns the day list to browse mode.
 */
private void PostDeleteAllTracksForDaysBody(int operType,boolean err,String errStr) {
	String title;
	if(_storageWorker==null) return;
	_storageWorker=null;
	try {
		_activity.dismissDialog(3);
	}
	catch(Exception ignore) {
		//in case it is not shown. As can happen in some cases.
	}
	if(err) {
		title="Deletion failed";		
	}
	else {
		title="Deletion successful";
		errStr="Tracks for selected days deleted successfully.";
	}
	_activity.prepareInfoDialog(title,errStr,null);
	_activity.showDialog(1);
	cancelEditDayNamesMode();
}

private void cancelEditDayNamesMode() {
	editDayNamesAction();
}

/**
 * Click on a day shows that day's tracks in the shared list in TRACK_MODE and pushes it.
 */
public void DaynameClickBody(ListView l,View v,int position,long id) {
	Object obj=l.getAdapter().getItem(position);
	if(obj==null) return;
	DaynameListElement dne=(DaynameListElement)obj;
	DayEntry de=dne.getDayEntry();
	ListView tlv=getTracknameListView(TRACK_MODE,de);
	Integer idx=(Integer)tlv.getTag();
	if(idx!=null) {
		pushCurrentView(idx);
	}
}

/**
 * List row wrapping one DayEntry; its name is the day entry's name.
 */
private class DaynameListElement implements VectorBasedListAdapter.ListElement
{
	DayEntry _dayEntry;
	public DaynameListElement(DayEntry de) {
		_dayEntry=de;
	}
	public String getName(){
		return _dayEntry.getName();
	}
	private DayEntry getDayEntry() {
		return _dayEntry;
	}
}

/**
 * Empties the adapter and adds one row per track of the given day; a null day raises an
 * IOException that ends as a toast, leaving the list empty.
 */
void readTrackListTrackMode(DayEntry de) {
	Context ctx=getContext();
	_trackNameAdapter.removeAllElements();
	TrackStore ts=TrackStore.getInstance();    			
	try {			
		if(de==null) throw new IOException("DayEntry should be set before reading track list.");
		Vector v=de.getTrackEntries();
		Enumeration en=v.elements();
		while(en.hasMoreElements()) {
			TrackEntry t=(TrackEntry)en.nextElement();
			TracknameListElement tne=new TracknameListElement(t);
			_trackNameAdapter.addElement(tne);
		}
				
	} catch (Exception e) {
		Toast.makeText(ctx, "Error opening store: "+e.toString(), Toast.LENGTH_LONG).show();
	}    	
}

/**
 * Row for a recorded track; it holds the TrackEntry directly.
 */
class TracknameListElement implements VectorBasedListAdapter.ListElement,TrackEntryHolder 
{
	private TrackEntry _entry;
	public TracknameListElement(TrackEntry t) {
		_entry=t;
	}
	public String getName(){
		return _entry.getName();
	}
	public TrackEntry getTrackEntry() {
		return _entry;
	}
}

/**
 * Empties the adapter and lists every imported route from RouteDb, each enumerated item being a
 * (key, name) pair.
 */
void readTrackListRouteMode() {
	Context ctx=getContext();    	
		
	    _trackNameAdapter.removeAllElements();
     	RouteDb db=RouteDb.getInstance();
		try {			
			Enumeration en=db.importedTrackKeys();
			while(en.hasMoreElements()) {
				Pair p=(Pair)en.nextElement();
				String key=(String)p.first;
				String name=(String)p.second;
				ImportedTracknameListElement t=new ImportedTracknameListElement(key,name);
				_trackNameAdapter.addElement(t);				
			}
		} catch (Exception e) {
			Toast.makeText(ctx, "Error opening store: "+e.toString(), Toast.LENGTH_LONG).show();
		}    	
	}	
	


/**
 * Row for an imported route; it stores only key and name and asks RouteDb for the TrackEntry
 * whenever one is needed.
 */
class ImportedTracknameListElement implements VectorBasedListAdapter.ListElement,TrackEntryHolder 
{
	String _key,_name;
	public ImportedTracknameListElement(String key,String name) {
		_key=key;
		_name=name;
	}
	public String getName(){
		return _name;
	}
	public TrackEntry getTrackEntry() {
		RouteDb db=RouteDb.getInstance();
		return (TrackEntry)db.getTrackEntry(_key, _name);
	}
}

/**
 * Lets every track-list action fetch a TrackEntry whether the row is a recorded track or an
 * imported route.
 */
interface TrackEntryHolder{
	TrackEntry getTrackEntry();
}


/**
 * Shows either recorded tracks of a day or imported routes in one ListView. On first use it builds
 * the header (select-all checkbox and three action buttons) and a footer with the follow-route
 * button, then adds the view to the animator; later calls only refill the adapter and set the
 * footer visibility. INVISIBLE keeps the footer's space in track mode, while VISIBLE shows it in
 * route mode.
 */
ListView getTracknameListView(int mode, DayEntry de){
	boolean routeMode=(mode==ROUTE_MODE)?true:false;
	_trackNameViewMode=mode;
	_currDayEntry=de;	
	Context ctx=getContext();
	if(_trackNameAdapter==null) {
		_trackNameAdapter=new VectorBasedListAdapter(ctx);
		  _trackNameAdapter.setType(2);
	}
	if(mode==TRACK_MODE) readTrackListTrackMode(de);
	else if(mode==ROUTE_MODE) readTrackListRouteMode();
	if (_trackNameView==null) {
		_trackNameView=new ListView(ctx);
		_trackNameView.setItemsCanFocus(false);
		_trackNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		View header=getTrackViewHeader(_trackNameView);
		// Select-all reacts to every checked change by copying the checkbox state onto all rows.
		_selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				selectAllAction();
			} 
		});
		_trackNameView.addHeaderView(header);
		
		View footer=getTrackViewFooter(_trackNameView);

		if(routeMode) {
			footer.setVisibility(View.VISIBLE);
		}
		else {
			footer.setVisibility(View.INVISIBLE);
		}
		_trackNameView.addFooterView(footer);
		
		// Header buttons: playButton plays the checked tracks, viewButton draws them on the map,
		// and statsButton analyses them.
		Button availableOnAll=(Button)header.findViewById(R.id.playButton);
		Button availableOnSome=(Button)header.findViewById(R.id.viewButton);
		Button charting=(Button)header.findViewById(R.id.statsButton);
		
		availableOnAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playAction();
			}
		});      
		availableOnSome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewAction();
			}
		});   
		charting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				statsAction();
			}
		});

		if(footer!=null) {
			Button followRoute=(Button)footer.findViewById(R.id.firstButton);
			followRoute.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					followRouteAction();
				}
			});
		}
		
		addNewView(_trackNameView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
	} 
	else {
		View footer=getTrackViewFooter(_trackNameView);
		if(routeMode) {
			footer.setVisibility(View.VISIBLE);
		}
		else {
			footer.setVisibility(View.INVISIBLE);
		}
	}
	// The adapter is set after the header and footer are in place, and it is set again on every
	// call so the refreshed rows appear.
	_trackNameView.setAdapter(_trackNameAdapter);	        
	return _trackNameView;
}

private boolean mapExists(String key) {
	MapDb mdb=MapDb.getInstance();
	return mdb.mapExists(key); 
}

/**
 * Returns (key, name) for the first map MapDb enumerates, with the name taken from the first
 * element of its properties pair, or null when no map is stored.
 */
public Pair getAnyMapPairToShow(){
	MapDb mdb=MapDb.getInstance();
	Enumeration en=mdb.keys();
	Pair pairToShow=null;
	if (en.hasMoreElements()) { 
		String name;
		String mapKey=(String)en.nextElement();
		Pair p=mdb.getMapProperties(mapKey);
		name=(String)p.first;    			
		pairToShow=new Pair(mapKey,name);
	}
	return pairToShow;				
}

/**
 * Picks the map key to work with. Without a current map it takes the first stored map, or
 * "anyquad" if none. The key is accepted if BaseMap treats it as a base map key or MapDb has it;
 * in the "anyquad" case _currMap becomes (key, ANY_QUAD_VIEW_NAME). It returns null when neither
 * test passes, and callers then show the "Map not found" dialog.
 */
private String getCurrMapKey() {
	String mapKey;
	
	Pair p=_currMap;
	if(p==null) {
		Pair pairToShow=getAnyMapPairToShow();
		if(pairToShow!=null) {
			_currMap=pairToShow;
			mapKey=(String)pairToShow.first;
		}
		else {
			mapKey="anyquad";
		}
	}
	else mapKey=(String)p.first;
	
	boolean mapOk=false;
	
	if(BaseMap.isBaseMapKey(mapKey)) {
		mapOk=true;
	}
	
	if(!mapOk) {
		mapOk=mapExists(mapKey);
	}
	if(mapOk) {
		if(_currMap==null) _currMap=new Pair(mapKey,ANY_QUAD_VIEW_NAME);
		return mapKey;	
	}
	return null;	
}

/**
 * Loads the checked tracks onto the map. ListView check positions include the header views, so
 * adapter row i is checked at position i+hvc; for example with one header, row 0 is at position 1.
 * The loader is created on the first checked row, bound to the map view's EdgeUniqueTrack.
 */
public void viewAction() {
	_cut=null;
	Context ctx=getContext();    	
	String mapKey=getCurrMapKey();    	
	if (mapKey==null){
		String titleShort=ANY_QUAD_VIEW_NAME;
		String msg="You do not have the map for: "+titleShort+
		". Please download the map for "+titleShort+" to view your tracks.";
		TrackNavigatorActivity tnp=(TrackNavigatorActivity)ctx;
		tnp.prepareInfoDialog("Map not found", msg,null);
		tnp.showDialog(1);
		return;
	}
	int count=_trackNameAdapter.getCount();
	int hvc=_trackNameView.getHeaderViewsCount();
	for(int i=0;i<count;++i) {
		boolean checked=_trackNameView.isItemChecked(i+hvc);
		if(checked) {
			Object obj=_trackNameAdapter.getItem(i);
			if (obj!=null) {
				TrackEntry t=((TrackEntryHolder)obj).getTrackEntry();
				if(_cut==null) {
					MapViewLayout ml=getContainerMapView(mapKey);
					MyMapView mv=ml._mapView;
					EdgeUniqueTrack ut=mv.getUniqueTrack();
					// This navigator is the loader's listener, so the result arrives in
					// allUniqueTracksLoaded.
					_cut=new CancellableUniqueTrackLoader(ut,this,mapKey,true);
				}
				_cut.addTrackEntry(t);
			}
		}    		
	}
	// Cancellable dialog 0 holds the loader so the user can stop it while the thread runs.
	if(_cut!=null){
		TrackNavigatorActivity tnp=(TrackNavigatorActivity)ctx;
		tnp.prepareCancellableDialog("Loading Tracks","Loading selected tracks.....", _cut);
		tnp.showDialog(0);
		Thread t=new Thread(_cut);
		t.start();
	}else {
		TrackNavigatorActivity ctxeo=(TrackNavigatorActivity)getContext();
		ctxeo.prepareInfoDialog("Select Tracks","Please select tracks to view.",null);
		ctxeo.showDialog(1);
	}
}

/**
 * UI-thread end of a track load: closes dialog 0, then shows the error or switches to the map
 * screen.
 */
private void popAllScreensAfterTrackLoad(boolean hadError,String errStr){
	TrackNavigatorActivity tNp=(TrackNavigatorActivity)getContext();
	try {
		tNp.dismissDialog(0);
	}
	catch(Exception ignore) {
		
	}
	if(hadError){
		tNp.prepareInfoDialog("Error", errStr, null);
		tNp.showDialog(1);
	}	
	else {
		MapViewLayout ml=getContainerMapView((String)(_currMap.first));
		Integer idx=(Integer)ml.getTag();
		if(idx!=null) {
			pushCurrentView(idx);
		}
	}
}

/**
 * Carries a load result onto the UI thread for popAllScreensAfterTrackLoad.
 */
private class ScreenPopper implements Runnable {
	boolean _err;
	String _errStr;
	ScreenPopper(boolean hadError,String errStr) {
		_err=hadError;
		_errStr=errStr;
	}
	public void run() {		
		TrackListScreenNavigator.this.popAllScreensAfterTrackLoad(_err,_errStr);
	}
}

/**
 * Called by the loader, possibly from its own thread. On success it posts a runnable that
 * recenters the map on the track start at the track's zoom and adds the track; the screen switch
 * is posted after it, so the map is updated before it becomes visible.
 */
public void allUniqueTracksLoaded(final EdgeUniqueTrack ut,
		boolean errorFlag,String errStr) {
	_cut=null;
	Activity a=(Activity)getContext();
	if ((errorFlag==false)&&(ut!=null)) { 
		a.runOnUiThread(new Runnable() {
			public void run() {
		MapViewLayout ml=getContainerMapView((String)(_currMap.first));
		
		CanvasPoint p=ut.getStartNode();
		int zoom=ut.getZoom();
		if(p!=null) {
			ml._mapView.changeMapCenter(p,zoom);
		}
		ml._mapView.addUniqueTrack(ut);						
			}
		});
	}
	//post a runnable
	ScreenPopper sp=new ScreenPopper(errorFlag, errStr);
	a.runOnUiThread(sp);
}

public void allUniqueTracksLoadedIntoArray(Vector vout, boolean errorFlag, String errStr) {
}

/**
 * Queues every segment of each checked track for animation on the map. A track whose segments
 * cannot be read shows an error dialog and the loop goes on with the rest; the map is shown and
 * animation started only if at least one segment was queued.
 */
public void playAction() {
	Context ctx=getContext();	
	String mapKey=getCurrMapKey();    	
	if (mapKey==null){
		String titleShort=ANY_QUAD_VIEW_NAME;
		String msg="You do not have the map for: "+titleShort+
		". Please download the map for "+titleShort+" to play your tracks.";
		TrackNavigatorActivity tnp=(TrackNavigatorActivity)ctx;
		tnp.prepareInfoDialog("Map not found", msg,null);
		tnp.showDialog(1);
		return;
	}
	MapViewLayout ml=getContainerMapView(mapKey);
	
	int count=_trackNameAdapter.getCount();
	int hvc=_trackNameView.getHeaderViewsCount();
	boolean atleastOneTrackToDraw=false;
	for(int i=0;i<count;++i) {
		boolean checked=_trackNameView.isItemChecked(i+hvc);
		if(checked) {
			Object obj=_trackNameAdapter.getItem(i);
			if (obj!=null) {
				TrackStore.TrackEntry te=((TrackEntryHolder)obj).getTrackEntry();
				
				try {
					Vector v=te.getTrackSegmentEntries();
					Enumeration enSegs=v.elements();
					while(enSegs.hasMoreElements()) {						
						TrackStoreEntry tse=(TrackStoreEntry)enSegs.nextElement();
						ml._mapView.addTrackStoreEntryToAnimate(tse);
						atleastOneTrackToDraw=true;
					}
				} catch (Exception e) {
					String err="Error getting segments for track "+te.getName();
					TrackNavigatorActivity ctxeo=(TrackNavigatorActivity)ctx;
					ctxeo.prepareInfoDialog("Error",err,null);
					ctxeo.showDialog(1);
					
				}
				

			}
		}    		
	}	
	if(atleastOneTrackToDraw) {
		ml._mapView.startAnimation();
		Integer idx=(Integer)ml.getTag();
		if(idx!=null) {
			pushCurrentView(idx);
		}
	}
	else {
		TrackNavigatorActivity ctxeo=(TrackNavigatorActivity)getContext();
		ctxeo.prepareInfoDialog("Select Tracks","Please select tracks to play.",null);
		ctxeo.showDialog(1);
	}
	
}

/**
 * Collects the checked entries and hands them to a new RouteDbOperationUtil, which deletes
 * recorded tracks or imported routes depending on the list mode. The util is kept in _rdboutil so
 * it can be paused.
 */
public void deleteSpecificTracksAction() {
	_rdboutil=null;
	int count=_trackNameAdapter.getCount();
	int hvc=_trackNameView.getHeaderViewsCount();
	Vector v=new Vector();
	for(int i=0;i<count;++i) {
		boolean checked=_trackNameView.isItemChecked(i+hvc);
		if(checked) {
			Object obj=_trackNameAdapter.getItem(i);
			if (obj!=null) {
				TrackEntry te=((TrackEntryHolder)obj).getTrackEntry();
				v.addElement(te);
			}
		}    		
	}
	ActivityWithBuiltInDialogs tnp=(ActivityWithBuiltInDialogs)getContext();
	RouteDbOperationUtil rdboutil=new RouteDbOperationUtil(tnp,this);
	_rdboutil=rdboutil;
	if(_trackNameViewMode==TRACK_MODE) {
		rdboutil.deleteMyTracks(v);
	}
	else if(_trackNameViewMode==ROUTE_MODE) {
		rdboutil.deleteImportedRoutes(v);
	}
}

/**
 * Rename needs exactly one checked row; a second checked row stops the scan and shows dialog 1.
 * With no row checked, a null entry is passed on to the util.
 */
public void renameSpecificRoutesAction() {
	_rdboutil=null;
	int count=_trackNameAdapter.getCount();
	int hvc=_trackNameView.getHeaderViewsCount();
	Vector v=new Vector();
	TrackEntry toRename=null;
	boolean multiple=false;
	for(int i=0;i<count;++i) {
		boolean checked=_trackNameView.isItemChecked(i+hvc);
		if(checked) {
			Object obj=_trackNameAdapter.getItem(i);
			if (obj!=null) {
				TrackEntryHolder teh=((TrackEntryHolder)obj);
				if(toRename!=null) {
					multiple=true;
					break;
				}
				toRename=teh.getTrackEntry();
			}
		}    		
	}
	if(multiple) {
		_activity.prepareInfoDialog("Multiple items selected", "Please select specific item to rename.", null);
		_activity.showDialog(1);
		return;
	}
	
	RouteDbOperationUtil rdboutil=new RouteDbOperationUtil(_activity,this);
	_rdboutil=rdboutil;
	rdboutil.rename(toRename);
}

/**
 * Like deletion, but the util reverses the checked tracks or routes according to the list mode.
 */
public void reverseSpecificTracksAction() {
	_rdboutil=null;
	int count=_trackNameAdapter.getCount();
	int hvc=_trackNameView.getHeaderViewsCount();
	Vector v=new Vector();
	for(int i=0;i<count;++i) {
		boolean checked=_trackNameView.isItemChecked(i+hvc);
		if(checked) {
			Object obj=_trackNameAdapter.getItem(i);
			if (obj!=null) {
				TrackEntryHolder teh=((TrackEntryHolder)obj);
				v.addElement(teh.getTrackEntry());
			}
		}    		
	}
	ActivityWithBuiltInDialogs tnp=(ActivityWithBuiltInDialogs)getContext();
	RouteDbOperationUtil rdboutil=new RouteDbOperationUtil(tnp,this);
	_rdboutil=rdboutil;
	if(_trackNameViewMode==TRACK_MODE) {
		rdboutil.reverseMyTracks(v);
	}
	else if(_trackNameViewMode==ROUTE_MODE) {
		rdboutil.reverseImportedRoutes(v);
	}
}


/**
 * Called once a route database operation ends. Operation 0 rebuilds the current day's track list;
 * operations 1, 3 and 6 rebuild the route list; any other code only releases the util.
 */
public void postOperBuildView(int operationType) {
	_rdboutil=null;
	if(operationType==0) {
		if(_currDayEntry!=null) {
			getTracknameListView(TRACK_MODE,_currDayEntry);
		}		
	}
	else if((operationType==1)||
			(operationType==3)||
			(operationType==6))
	{
		getTracknameListView(ROUTE_MODE,null);		
	}
}

/**
 * The three flags of showAnalysis are summary, force reanalysis and current-track-only; stats
 * analyses the checked tracks without forcing.
 */
public void statsAction() {
	showAnalysis(false,false,false);
}

public void reanalyzeAction() {
	showAnalysis(false,true,false);
}

public void summaryAction(){
	showAnalysis(true,false,false);
}

/**
 * Resolves the clicked row's entry but takes no further action.
 */
public void TracknameClickBody(ListView l,View v,int position,long id) {
	Object obj=l.getAdapter().getItem(position);
	if(obj==null) return;
	TrackEntry t=((TrackEntryHolder)obj).getTrackEntry();
	
}

/**
 * Fetches the layout inflater service once and reuses it.
 */
private LayoutInflater getInflater() {
	if(_inflater==null){
		Context ctx=getContext();	
		_inflater=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}    	
	return _inflater;

}

/**
 * Inflated with the list as parent but not attached, so its layout params come from the list while
 * addHeaderView does the attaching; the select-all checkbox is captured at the same time.
 */
View getTrackViewHeader(ViewGroup parent){
	if(_trackHeaderView==null){
		_trackHeaderView=getInflater().inflate(R.layout.track_header, parent, false);
		_selectAll=(CheckBox)_trackHeaderView.findViewById(R.id.selectAll);
	}
	return _trackHeaderView;
}

View getTrackViewFooter(ViewGroup parent){
	if(_trackFooterView==null){
		_trackFooterView=getInflater().inflate(R.layout.track_footer, parent, false);
	}
	return _trackFooterView;
}

/**
 * The new child's index equals the child count before adding, so the tag matches its position in
 * the animator; for example with two children, the third view is tagged 2 and setDisplayedChild(2)
 * shows it.
 */
private void addNewView(View v, ViewGroup.LayoutParams lparams){
	int newViewIndex=getChildCount();
	addView(v,lparams);
	v.setTag(new Integer(newViewIndex));
}

/**
 * Drops the current screen and shows the one beneath it. Example: stack [0, 3] pops 3, shows child
 * 0 and returns 0; stack [0] pops to empty and returns -1 without changing the displayed child.
 */
public int popCurrentView() {
	int idx=-1;
	if(_lastViewIndexV.empty()) return -1;
	_lastViewIndexV.pop();
	if (_lastViewIndexV.empty()) return -1;
	idx=(Integer)_lastViewIndexV.peek();
	if(idx!=-1) {
		setDisplayedChild(idx);
		_activity.supportInvalidateOptionsMenu();
	}
	return idx;
}

/**
 * Turning the flag on honours the backlight preference and does nothing when it is off; turning it
 * off always clears the flag.
 */
void keepScreenOn(boolean screenOn) {
	if(screenOn) {
		
		TrackStorePreferences tsp=TrackStorePreferences.getInstance();
		boolean allowed=tsp.getBackLitOnAllowed();
		if(!allowed) {
			return;
		}
		Window window = _activity.getWindow();
		if(window!=null) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	else {
		Window window = _activity.getWindow();
		if(window!=null) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}

/**
 * Leaving the map screen stops its animations. After recording the index and showing the child,
 * entering the map screen restarts auto follow and route assistance when their global flags are
 * on, then restores the lat/lon layer and the realtime overlay.
 */
public void pushCurrentView(int newIndex) {
	int curr=getDisplayedChild();	
	if(_containerMapIndex>=0) {
		//must stop animation in cases where necessary.
		if((curr==_containerMapIndex)&&(newIndex!=curr)) {
			_containerMapView._mapView.finishAllAnimations();
		}
	}	 
	_lastViewIndexV.pushNewView(newIndex,_viewsPopped);
	super.setDisplayedChild(newIndex);
	if((_containerMapIndex>=0)&&(newIndex==_containerMapIndex)) {
		//be sure to start follow mode if necessary.
		if(TrackManager.getFollowLocationOn()) {
			startAutoFollow(true);
		}
		if(RouteAssistanceService.getRouteAssistanceOn()) {
			RouteAugmentedWithAssistance rawa=RouteAssistanceService.getAugmentedRoute();
			startRouteAssistance(rawa,null,true);
		}
		showLatLonLayerIfNecessary();
		setupRealtimeTrackOverlayIfNecessary();
	}
	_activity.supportInvalidateOptionsMenu();
}

/**
 * Identifies the displayed child by identity against the stored screens. The shared list maps to
 * TRACK_NAMES or ROUTE_NAMES by mode; options, waypoint collections, an unknown list mode or no
 * child give -1.
 */
public int getCurrentViewType() {
	View v=getCurrentView();
	if (v!=null) {
		if(_dayNameContainerView==v) {
			return DAY_NAMES_VIEW_TYPE;
		}
		else if(_resortNameViewContainer==v) {
			return MAP_NAMES_VIEW_TYPE;
		}
		else if(_trackNameView==v) {
			if(_trackNameViewMode==TRACK_MODE) return TRACK_NAMES_VIEW_TYPE;
			else if(_trackNameViewMode==ROUTE_MODE) return ROUTE_NAMES_VIEW_TYPE;
		}
		else if (_containerMapView==v) {
			return MAP_VIEW_TYPE;
		}
		else if(_statsView==v) {
			return STATS_VIEW_TYPE;			
		}
		else if(_nqv==v) {
			return NEARBY_QUADS_VIEW_TYPE;			
		}
		else if(_poiContainerView==v) {
			return POI_LIST_VIEW_TYPE;
		}
		else if(_categoryPoiView==v) {
			return CATEGORY_POI_VIEW_TYPE;
		}
		else if(_importManagerView==v) {
			return IMPORT_MANAGER_VIEW_TYPE;
		}
	}		
	return -1;
	
}

/**
 * Builds the stats screen on first use, then fills it with the given analysis summary every time.
 */
View getStatsView(TrackAnalysisEntry summ){
	if(_statsViewBuilder==null){
		Context ctx=getContext();
		_statsViewBuilder=new StatsViewBuilder(ctx);
		_statsView=_statsViewBuilder.getView();		
		addNewView(_statsView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
	}
	_statsViewBuilder.setStatsSummary(summ);
	_statsViewBuilder.buildView();
	return _statsViewBuilder.getView();
}

/**
 * Sets every row to the select-all state, offsetting by the header count as the action methods do.
 */
public void selectAllAction(){
	boolean check=_selectAll.isChecked();
	Context ctx=getContext();	
	int count=_trackNameAdapter.getCount();
	int hvc=_trackNameView.getHeaderViewsCount();
	for(int i=0;i<count;++i) {
		_trackNameView.setItemChecked(i+hvc, check);
	}
}

/**
 * There is a single map layout. A different key makes it switch maps with prepareForMap instead of
 * creating a new view, and the key is compared with equals, so it must be non-null once the view
 * exists. The first creation records the child index in _containerMapIndex.
 */
MapViewLayout getContainerMapView(String mapKey) {
	if (_containerMapView!=null) {
		if(!mapKey.equals(_containerMapView._mapKey)) {
			_containerMapView.prepareForMap(mapKey);
		}
		return _containerMapView;
	}
	Context ctxt=getContext();    	
	_containerMapView=new MapViewLayout(ctxt,mapKey);
	addNewView(_containerMapView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
	Integer idxO=(Integer)_containerMapView.getTag();
	_containerMapIndex=idxO;
	return _containerMapView;
}

public void clearAction() {
	if(_containerMapView!=null) {
		_containerMapView.clearAction();
	}
}

/**
 * Builds an exporter from, in order of priority, a single waypoint, an explicit list of
 * exportables, or the checked rows of the track list; cte stays null when nothing applies. If the
 * util asks for it, the arguments are saved so the same export can be rerun after the options
 * screen is saved.
 */
public void exportAction(boolean individual, Vector tracksToExport, Poi poiToExport, int mode) {
	_savedExportActionArgs=null;
	String mapKey=getCurrMapKey();
	if(mapKey==null) {
		String titleShort=ANY_QUAD_VIEW_NAME;
		String msg="You do not have the map for: "+titleShort+
		". Please download the map for "+titleShort+" to export your tracks.";
		TrackNavigatorActivity tnp=(TrackNavigatorActivity)getContext();
		tnp.prepareInfoDialog("Map not found", msg,null);
		tnp.showDialog(1);
		return;
	}
	TrackNavigatorActivity ctx=(TrackNavigatorActivity)getContext();
	_cteutil=new CancellableTrackExporterUtil(ctx,_pushOptionsView);
	Context context=getContext();       
	CancellableTrackExporter cte=null;
	if(poiToExport!=null) {
		cte=new CancellableTrackExporter(null,"","",context);
		cte.addWayPoint(poiToExport);
	}
	else if(tracksToExport!=null) { 
		Enumeration en=tracksToExport.elements();
		while(en.hasMoreElements()) {
			Exportable t=(Exportable)en.nextElement();
			if(cte==null)  cte=new CancellableTrackExporter(null,"","",context);
			cte.addTrackEntry(t);
		}
	}
	else {
		int hvc=_trackNameView.getHeaderViewsCount();
		int count=_trackNameAdapter.getCount();
		for(int i=0;i<count;++i){
			boolean checked=_trackNameView.isItemChecked(i+hvc);
			if(checked) {
				Object obj=_trackNameAdapter.getItem(i);
				if(obj==null) continue;
				TrackEntryHolder teh=(TrackEntryHolder)obj;
				TrackEntry t=teh.getTrackEntry();
				if(cte==null)  cte=new CancellableTrackExporter(null,"","",context);
				cte.addTrackEntry(t);		
			}		
		}
	}
	
	if(_cteutil.shouldSaveExportActionArgs(cte)) {
		_savedExportActionArgs=new Vector();
		_savedExportActionArgs.addElement(new Boolean(individual));
		_savedExportActionArgs.addElement(tracksToExport);
		_savedExportActionArgs.addElement(poiToExport);
		_savedExportActionArgs.addElement(new Integer(mode));
	}
	else _savedExportActionArgs=null;
	_cteutil.exportSelectedTracksAction(cte,individual,mode);
}

/**
 * Reruns exportAction with the four saved arguments in their stored order.
 */
private void retryExportActionIfNecessary() {
	if(_savedExportActionArgs!=null) {
		exportAction(((Boolean)_savedExportActionArgs.elementAt(0)).booleanValue(),
				(Vector)_savedExportActionArgs.elementAt(1),
				(Poi)_savedExportActionArgs.elementAt(2),
				((Integer)_savedExportActionArgs.elementAt(3)).intValue());		
	}
}

/**
 * Options screen created once with the save and cancel continuations attached.
 */
View getOptionsView() {
	if(_optBuilder==null){
		Context ctx=getContext();
		_optBuilder=new OptionsViewBuilder(ctx);
		_optBuilder.setSaveClickListener(_continueAfterOptionsSave);
		_optBuilder.setCancelClickListener(_continueAfterOptionsCancel);
		_optionsView=_optBuilder.getView();
		addNewView(_optionsView,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	return _optionsView;	
}

/**
 * Flips the track list between multiple choice and no choice, and only while recorded tracks are
 * displayed.
 */
private void testToggleMode() {
	int curri=getCurrentViewType();
	if(curri!=TRACK_NAMES_VIEW_TYPE) return;
	int choiceMode=_trackNameView.getChoiceMode();
	if (choiceMode==ListView.CHOICE_MODE_MULTIPLE) {
		_trackNameView.setChoiceMode(ListView.CHOICE_MODE_NONE);
	}
	else _trackNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);      			
}

public void optionsAction() {
	View v=getOptionsView();
	Integer idxO=(Integer)v.getTag();
	if(idxO!=null) {
		int idx=idxO.intValue();
		pushCurrentView(idx);        		
	}
}

public void mylocationAction() {
	if(_containerMapView!=null) {
		_containerMapView.mylocationAction();
	}
}

/**
 * Opens the day list in browse mode.
 */
public void replayAction() {
	View dlv=getDaynameView(false);
	Integer idx=(Integer)dlv.getTag();
	if(idx!=null) {
		pushCurrentView(idx);
	}	
}

public void followRouteAction() {
	startRouteAssistAction(false);
}

public void stopRouteAssistanceAction() {
	stopRouteAssistance();
}

/**
 * Route assistance needs a usable map and must not already be running; each refusal shows its own
 * dialog and returns false.
 */
private boolean canDoRouteAssistance() {
	String mapKey=getCurrMapKey();
	if(mapKey==null) {
		String titleShort=ANY_QUAD_VIEW_NAME;
		String msg="You do not have the map for: "+titleShort+
		". Please download the map for "+titleShort+" to start route assistance.";
		TrackNavigatorActivity tnp=(TrackNavigatorActivity)getContext();
		tnp.prepareInfoDialog("Map not found", msg,null);
		tnp.showDialog(1);
		return false;
	}
	
	
	
	boolean routeAssistanceRunning=RouteAssistanceService.getRouteAssistanceOn();
	if(routeAssistanceRunning) {
		_activity.prepareInfoDialog("Already on.", "Route assistance is already running. Please switch route assistance off and retry.",null);
		_activity.showDialog(1);
		return false;
	}
	return true;
}

/**
 * Makes sure the map layout exists, then wraps the operation tag and debug flag in a Pair for
 * MapExpiredHelper, whose result reaches mapExpiryCheckResults. With no map view parameters
 * nothing starts.
 */
private void startRouteAssistAction(boolean debug) {
	if(!canDoRouteAssistance()) {
		return;
	}	
	String mapKey=getCurrMapKey();
	_debugTrackEntry=null;
	MapViewLayout ml=getContainerMapView(mapKey);
	
	Integer operIdO=new Integer(ROUTE_ASSISTANCE_OPER_ID);
	Boolean db=new Boolean(debug);
	
	Pair p=new Pair(operIdO,db);
	
	MapViewParams mvp=getMapViewParams();
	if (mvp != null ) {
		MapExpiredHelper meh=new MapExpiredHelper(_activity, mvp, p, this);
		meh.execute();								
	}
}

/**
 * Route following needs exactly one checked row; more than one shows a dialog, and none does
 * nothing.
 */
private void startRouteAssistActionBody(boolean debug) {	
	int count=_trackNameAdapter.getCount();
	int hvc=_trackNameView.getHeaderViewsCount();	
	TrackEntry toFollow=null;
	boolean multiple=false;
	for(int i=0;i<count;++i) {
		boolean checked=_trackNameView.isItemChecked(i+hvc);
		if(checked) {
			Object obj=_trackNameAdapter.getItem(i);
			if (obj!=null) {
				TrackEntryHolder teh=((TrackEntryHolder)obj);
				if(toFollow!=null) {
					multiple=true;
					break;
				}
				toFollow=teh.getTrackEntry();
			}
		}    		
	}
	if(multiple) {
		_activity.prepareInfoDialog("Multiple items selected", "Please select specific route for assisted follow.", null);
		_activity.showDialog(1);
		return;
	}
	if(toFollow!=null) {
		if(debug) _debugTrackEntry=toFollow;
		startRouteAssistActionBodyForTrackEntry(toFollow);
	}
}

/**
 * A track still being recorded cannot be followed. Otherwise RouteAssistForTrackEntry runs on a
 * new thread behind cancellable dialog 0 and reports to augmentedRouteLoaded.
 */
private void startRouteAssistActionBodyForTrackEntry(TrackEntry toFollow) {

	boolean isInProgress=toFollow.isTrackEntryInProgress();
	if(isInProgress) {
		_activity.prepareInfoDialog("In Progress Track Selected", 
				"You've selected a track that is currently being recorded. You cannot follow this track.", null);
		_activity.showDialog(1);
		return;
	}
	Context ctx=getContext();
	_raft=new RouteAssistForTrackEntry(toFollow,this);
	TrackNavigatorActivity tnp=(TrackNavigatorActivity)ctx;
	tnp.prepareCancellableDialog("Loading", "Preparing for assisted follow .....",_raft);
	tnp.showDialog(0);
	Thread t=new Thread(_raft);
	t.start();				
}

/**
 * Resumes whichever operation was waiting on the map check, chosen by the tag in the Pair's first
 * element; an unsuccessful check or a missing Pair does nothing.
 */
public void mapExpiryCheckResults(boolean expired, boolean success,
		Object arg) {
	if(!success) return;
	Pair p=(Pair)arg;
	if(p==null) return;
	int operId=((Integer)(p.first)).intValue();
	switch(operId) {
	case ROUTE_ASSISTANCE_OPER_ID:
		Boolean bdo=(Boolean)p.second;
		startRouteAssistActionBody(bdo.booleanValue());		
		break;
	case GOTO_WAYPOINT_OPER_ID:
		Poi poi=(Poi)p.second;
		gotoWayPointBody(poi);
		break;
	}
	
	
}



/**
 * Adds 45 degrees per call and subtracts 360 only above 360, so 315 becomes 360 and the next call
 * gives 405 and then 45.
 */
public void debugRotation() {
	if(_containerMapView!=null) {
		MyMapView mv=_containerMapView._mapView;
		if(mv!=null) {
			rotateTestAngle+=45.0f;
			if(rotateTestAngle>360){
				rotateTestAngle-=360.0f;
			}
			mv.testRotation(rotateTestAngle);				
		}
	}
}

/**
 * Called by the route loader; clears it and finishes the work on the UI thread.
 */
public void augmentedRouteLoaded(final boolean err,final String errStr,final RouteAugmentedWithAssistance rawa) {
	_raft=null;
	ActivityWithBuiltInDialogs a=(ActivityWithBuiltInDialogs)getContext();
	a.runOnUiThread(new Runnable() {
		public void run() {
			PostAugmentedRoutLoad(err,errStr,rawa);
		}
	});
}

/**
 * Closes dialog 0. On success it stops auto follow if it is on, recenters the map on the route
 * start, shows the map and starts assistance with the debug track if one was chosen.
 */
private void PostAugmentedRoutLoad(boolean hadError,String errStr,RouteAugmentedWithAssistance rawa) {
	TrackNavigatorActivity tNp=(TrackNavigatorActivity)getContext();
	try {
		tNp.dismissDialog(0);
	}
	catch(Exception ignore) {
		
	}
	if(hadError) {
		tNp.prepareInfoDialog("Error", errStr, null);
		tNp.showDialog(1);
	}
	else {
		if(TrackManager.getFollowLocationOn()) {
			stopAutoFollow();
		}
		MapViewLayout ml=getContainerMapView((String)(_currMap.first));
		CanvasPoint p=rawa.getStartNode();
		int zoom=rawa.getZoom();
		if(p!=null) {
			ml._mapView.changeMapCenter(p,zoom);
		}
		Integer idx=(Integer)ml.getTag();
		if(idx!=null) {
			pushCurrentView(idx);
			startRouteAssistance(rawa,_debugTrackEntry,false);
		}
	}
	_debugTrackEntry=null;
}

/**
 * Replaces the info dialog's message with the generator's report, on the UI thread.
 */
public void allTestTracksGenerated(boolean success,final String mesg) {
	final ActivityWithBuiltInDialogs a=(ActivityWithBuiltInDialogs)getContext();
	a.runOnUiThread(new Runnable() {
		public void run() {
			a.getInfoDialog().setMessage(mesg);
		}
	});
}

/**
 * Called when the activity pauses. It cancels every running worker and pauses or drops each
 * helper, removes the realtime overlay and closes dialog 0. The toast names only the last of the
 * four cancellable operations found (track view, analysis, waypoint save, location), and the
 * keep-screen-on flag is cleared.
 */
public void cancelBackgroundThreads() {
	String operDesc="";
	boolean operationCancelled=false;
	TrackNavigatorActivity tNp=(TrackNavigatorActivity)getContext();
	clearAction();
	if(_cut!=null) {
		_cut.cancel();
		_cut=null;
		operDesc=" Track view ";
		operationCancelled=true;
	}
	if(_cta!=null){
		_cta.cancel();
		_cta=null;
		operDesc=" Track analysis ";
		operationCancelled=true;
	}
	
	if(_oper!=null) {
		_oper.cancel();
		_oper=null;
		operDesc=" WayPoint Save/Edit ";
		operationCancelled=true;
	}
	if(_locationGetter!=null) {
		_locationGetter.cancel();
		_locationGetter=null;
		operDesc=" WayPoint Creation ";
		operationCancelled=true;
	}
	
	if(_cteutil!=null) {
		_cteutil.OnActivityPause();
		_cteutil=null;
	}
	if(_controller!=null) {
		_controller.OnActivityPause();
		_controller=null;
	}
	if(_routeAssistController!=null) {
		_routeAssistController.OnActivityPause();
		_routeAssistController=null;
		removeUIElementsForAisstance();
	}
	if(_snqu!=null) {
		_snqu.OnActivityPause();
		_snqu=null;
	}
	if(_mapdutil!=null) {
		_mapdutil.OnActivityPause();
		_mapdutil=null;
	}
	if(_rdboutil!=null) {
		_rdboutil.OnActivityPause();
		_rdboutil=null;
	}
	if(_ifu!=null) {
		_ifu.OnActivityPause();
		_ifu=null;
	}
	if(_raft!=null) {
		_raft.cancel();
		_raft=null;
	}
	if(_ersu!=null) {
		_ersu.cancel();
		_ersu=null;
	}
	
	pauseOrStopRealtimeTrackOverlay();
	
	try {
		tNp.dismissDialog(0);
	}
	catch(Exception ignore) {
		
	}
	if(operationCancelled) {
		Toast.makeText(tNp, operDesc+"cancelled due to activity pause by system.", Toast.LENGTH_LONG).show();
	}
	keepScreenOn(false);
}

/**
 * Recreates the export and download utilities and keeps each only if its OnActivityResume reports
 * true. With a current map it restarts auto follow and route assistance from their global flags,
 * and re-adds the station layer only if it existed before; the screen stays lit when either of
 * those was restarted.
 */
public void OnActivityResume() {
	TrackNavigatorActivity c=(TrackNavigatorActivity)getContext();
	_cteutil=new CancellableTrackExporterUtil(c,_pushOptionsView);
	if(!_cteutil.OnActivityResume()){
		_cteutil=null;
	}
	_mapdutil=new MapDownloadUtil(c,null);
	if(!_mapdutil.OnActivityResume()) _mapdutil=null;
	boolean followStarted=false;
	boolean routeStarted=false;
	if(_currMap!=null) {
		if(TrackManager.getFollowLocationOn()) {				
			startAutoFollow(true);
			followStarted=true;
		}		
	}
	if(_currMap!=null) {
		if(RouteAssistanceService.getRouteAssistanceOn()) {
			RouteAugmentedWithAssistance rawa=RouteAssistanceService.getAugmentedRoute();
			startRouteAssistance(rawa,null,true);
			routeStarted=true;
		}
	}
	if((_currMap!=null)&&(_seol!=null)) {
		setupStationLayer((String)(_currMap.first),true);
	}
	showLatLonLayerIfNecessary();
	if(followStarted||routeStarted) {
		keepScreenOn(true);
	}
	setupRealtimeTrackOverlayIfNecessary();
}

/**
 * Adds the lat/lon grid only when the preference is on and a map is current; it never hides an
 * existing grid.
 */
private void showLatLonLayerIfNecessary(){
	//if showLatLon true, show latlon layer
	TrackStorePreferences tsp=TrackStorePreferences.getInstance();
	boolean showLatLon=tsp.getShowLatLon();
	
	if((_currMap!=null)&&showLatLon) {
		setupLatLonLayer((String)(_currMap.first),showLatLon);
	}
}
/**
 * Worker callback from a background thread; operation 1 (map deletion) and 2 (day deletion) finish
 * on the UI thread, and other codes are ignored.
 */
public void operationDone(final int operationPerformed,final boolean err,final String errStr) {
	_activity.runOnUiThread(new Runnable() {
		public void run() {
			switch(operationPerformed) {
			case 1:
				PostDeleteAllTracksForMapsBody(operationPerformed,err,errStr);
				break;
			case 2:
				PostDeleteAllTracksForDaysBody(operationPerformed,err,errStr);
				break;
			default:
				break;					
			}		
		}
	});
	
}

/**
 * Builds or reuses the waypoint list; the adapter is re-initialised with null on every call and
 * the long-press menu is attached only when enableLongClick is set.
 */
public View getPoiListView(PoiDrawInfo pdi,MapDrawContext mdc,boolean enableLongClick) {
	Context ctx=getContext();
	if(_poiAdapter==null) {		
		_poiAdapter=new PoiAdapter(ctx);			
	}
	_poiAdapter.init(null);
	if(_poiContainerView==null) {
		int id=R.layout.list_view_empty_in_frame;
		_poiContainerView=(FrameLayout)getInflater().inflate(id, null);   	
		_poiListView=(ListView)_poiContainerView.findViewById(R.id.list);       
		TextView empty=(TextView)_poiContainerView.findViewById(R.id.empty);
		empty.setText("**Empty**");
		_poiListView.setEmptyView(empty);
		_poiListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				PoiClicked((ListView) parent, v, position, id);
			}            	
		});
		addNewView(_poiContainerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
	}
	
	if(enableLongClick) _poiListView.setOnItemLongClickListener(_poiLongClickListener);
	else _poiListView.setOnItemLongClickListener(null);
	_poiListView.setAdapter(_poiAdapter);
	return _poiContainerView;
}


public void PoiClicked(ListView l,View v,int position,long id) {
	viewPoiActionFlatList(position);
}

/**
 * Remembers the row and opens the action list dialog 7; returning true consumes the long press so
 * no click follows.
 */
private boolean PoiLongClick(
		AdapterView<?> parent,
		View clickedView,
		int index,
		long id) {

	_longClickedPoiIndex=index;

	//put up a dialog giving various actions to perform
	_activity.prepareActionsListDialog(_poiLongClickActions, "Select Action", _poiActionListResponder);
	_activity.showDialog(7);
	return true;
}

/**
 * Dispatches by position in _poiLongClickActions; 5 (Cancel) does nothing.
 */
private void PoiActionListResponse(int index,int selIndex) {
	switch(selIndex) {
	case 0:
		viewPoiActionFlatList(index);
		break;
	case 1:
		editPoiAction(index);
		break;
	case 2:
		deletePoiAction(index);
		break;
	case 3:
		exportWayPointAction(index);
		break;
	case 4:
		gotoWayPointAction(index);
		break;
	case 5:
		//nothing to do.
		break;
	}
}

/**
 * Starting navigation to a waypoint goes through the same assistance and map checks as following a
 * route.
 */
private void gotoWayPointAction(int index) {
	if(_poiAdapter==null) return;

	Poi poi=(Poi)_poiAdapter.getItem(index);
	if(poi==null) return;
	gotoWayPoint(poi);
}

private void exportWayPointAction(int index) {
	if(_poiAdapter==null) return;

	Poi poi=(Poi)_poiAdapter.getItem(index);
	exportAction(false,null,poi,-1);
}

/**
 * Deletion sends NaN coordinates since operation 5 needs only the name, collection and index.
 */
private void deletePoiAction(int index) {
	if(_poiAdapter==null) return;

	Poi poi=(Poi)_poiAdapter.getItem(index);
	PoiCollection pc=_poiAdapter.getPoiCollection();
	performPoiDbOper(Float.NaN,Float.NaN,Float.NaN,poi.getName(),5,pc,index);
}

/**
 * Selects the waypoint on the map and returns to the previous screen; this needs the map layout to
 * exist.
 */
private void viewPoiAction(Poi poi,int index) {
	if(_containerMapView._mapView!=null) {
		_containerMapView._mapView.setSelectedPoi(poi, index);
	}

	TrackNavigatorActivity ctx=(TrackNavigatorActivity)getContext();
	ctx.gotoPreviousView();
}

private void viewPoiActionFlatList(int index) {
	if(_poiAdapter==null) return;
	Poi poi=(Poi)_poiAdapter.getItem(index);
	viewPoiAction(poi,index);
}

/**
 * Opens waypoint dialog 6 filled with the chosen waypoint's coordinates; saving goes through
 * _editSelectedPoi.
 */
public void editPoiAction(int index) {
	if(_poiAdapter==null) return;

	Poi poi=(Poi)_poiAdapter.getItem(index);
	float lat=poi.getLatitude();
	float lon=poi.getLongitude();
	float ht=poi.getAltitude();
	_activity.preparePoiInfoDialog("Please edit WayPoint name and click Save.", "", lat, lon, ht, "Save","Cancel", _editSelectedPoi);
	_activity.showDialog(6);                       	

}


public void showPoiIterControls() {
	if(_containerMapView!=null) {
		_containerMapView.showPoiIterControls();
	}
}

public void viewWayPointsAction(String poiFileUrl) {
	if(_containerMapView._mapView!=null) {
		_containerMapView._mapView.viewWayPointAction(poiFileUrl);
	}
}

public void viewPoisAction() {
	if(_containerMapView._mapView!=null) {
		_containerMapView._mapView.viewPoisAction();
	}

}

public void searchPoisAction() {
	if(_containerMapView!=null) {
		_containerMapView.searchPoisAction();
	}

}

/**
 * True only when the map screen is displayed and the map layout consumed the escape itself.
 */
public boolean handleEscapeInMapView(){
	if((getCurrentViewType()==TrackListScreenNavigator.MAP_VIEW_TYPE)&&_containerMapView.handleEscape()){
		return true;
	}
	return false;
}

public void createWayPointAction() {
	_activity.prepareChoicesDialog(ActivityWithBuiltInDialogs.WAY_POINT_CHOICES, "Select how you want to create Way Point",
			_choiceSelectedListener, null, 0);
	_activity.showDialog(5);
}

/**
 * Closes choices dialog 5, then 0 starts a GPS fix, 1 picks on the map and 2 opens manual entry;
 * other values do nothing.
 */
private void CreateWayPoint(int selection) {
	ActivityWithBuiltInDialogs c=(ActivityWithBuiltInDialogs)getContext();
	try {
		c.dismissDialog(5);
	}
	catch(Exception ignore) {
		
	}
	if(selection==0) {
		wayPointFromGps();
	}
	else if(selection==1) {
		wayPointFromMap();
	}
	else if(selection==2){
		wayPointFromManuallyEnteredLatLongs();
	}
}

private void wayPointFromManuallyEnteredLatLongs(){
	_activity.preparePoiInfoDialog("Please enter way point name, lat-long coordinates and click on Save.", "",
			"", "", "", "Save","Cancel",_finishedEnteringLatLong, false);
	_activity.showDialog(6);
}

private void wayPointFromMap() {
	_containerMapView.wayPointFromMap();
}

/**
 * Called when a point has been picked on the map: ends pick mode and opens dialog 6 with those
 * coordinates and no altitude.
 */
public void wayPointFromMapSelect(float lat,float lon) {
	_containerMapView.wayPointFromMapDne();
	ActivityWithBuiltInDialogs c=(ActivityWithBuiltInDialogs)getContext();
	c.preparePoiInfoDialog("Please enter WayPoint name and click Save.", "", lat, lon, Float.NaN, "Save","Cancel", _saveOnPoiSelectedFromMap);
	c.showDialog(6);                       
}

/**
 * Uses only the text before the first newline as the name, so "Dock\nnote" is saved as "Dock", and
 * rejects a null or empty name. Operation 4 edits, 5 deletes (both on the given collection and
 * index) and 2 adds at the given position. The worker runs on a new thread behind cancellable
 * dialog 0 and reports to poiDbOperResult.
 */
private void performPoiDbOper(float lat,float lon,float altInMtrs,String poiName,int operType,PoiCollection pc,int poiIdx) {
	String oName=poiName;
	if(poiName!=null) {
		int nlIdx=poiName.indexOf('\n');
		if(nlIdx!=-1) oName=poiName.substring(0, nlIdx);
	}
	if((oName==null)||(oName.equals("")==true)) {
		_activity.prepareInfoDialog("Invalid POI Name", "Please enter a valid name.", null);
		_activity.showDialog(1);
		return;
	}
	String title="Saving Waypoint";
	String msg="Please wait while waypoint is saved";
	if(operType==4) {
		_oper=new CancellablePoiDbOper(this,4);
		String poiFileUrl=pc.getKey();
		_oper.setPoiFileUrl(poiFileUrl);
		_oper.setPoiCollection(pc);
		_oper.setPoiEditInfo(poiIdx, oName);
		title="Saving Waypoint";
		msg="Please wait while waypoint is saved";
	}
	else if(operType==5){
		title="Deleting "+oName+" ...";
		_oper=new CancellablePoiDbOper(this,5);
		String poiFileUrl=pc.getKey();
		_oper.setPoiFileUrl(poiFileUrl);
		_oper.setPoiCollection(pc);
		_oper.setPoiEditInfo(poiIdx, "");
		msg="Please wait while the way point is deleted.";
	}
	else if(operType==2)
	{
		_oper=new CancellablePoiDbOper(this,2);	
		_oper.setPoiToAdd(lat, lon,altInMtrs,0, oName);
		title="Saving Waypoint";
		msg="Please wait while waypoint is saved";
	}
	ActivityWithBuiltInDialogs tnp=(ActivityWithBuiltInDialogs)getContext();
	tnp.prepareCancellableDialog(title,msg, _oper);
	tnp.showDialog(0);
	Thread t=new Thread(_oper);
	t.start();
}

/**
 * Called by the waypoint worker; clears it and finishes on the UI thread.
 */
public void poiDbOperResult(final int operation,final String poiFileName,final PoiCollection pc,final boolean error,final String errStr) {
	_oper=null;
	_activity.runOnUiThread(new Runnable() {
		public void run() {
			PostDbOper(operation,poiFileName,pc,error,errStr);
		}
	});
}


/**
 * Must be called from UI thread
 */
private void PostDbOper(int operation,String poiFileName,PoiCollection pc,boolean error,String errStr) {

	boolean wayPointAddedSucc=(operation==2);	
	try {
		_activity.dismissDialog(0);
	}
	catch(Exception ignore) {
		
	}
	String title,msg;
	if (!error) {
		if(operation!=5){
			title="Waypoint saved successfully.";
			msg="The waypoint has been saved successfully.";
		}
		else {
			title="Waypoint deleted.";
			msg="The waypoint has been deleted successfully.";				
		}
	}
	else{
		if(operation!=5){
			msg="Error saving Waypoint: "+errStr;
			title="Error saving Waypoint";
		}
		else {
			msg="Error deleting Waypoint: "+errStr;
			title="Error deleting Waypoint";
		}
	}
	
	if(!error) {
		try {
			_activity.dismissDialog(6);
		}catch (Exception ignore) {			
		}
		InfoDialogFromPostDbOper idfpdo=new InfoDialogFromPostDbOper(wayPointAddedSucc);
		_activity.prepareInfoDialog(title, msg,idfpdo);
		_activity.showDialog(1);
		updateUiElementsOnWayPtUpdate();
	}
	else {
		_activity.prepareInfoDialog(title, msg, null);
		_activity.showDialog(1);		
	}
}

private void updateUiElementsOnWayPtUpdate() {
	if(_poiAdapter!=null) {
		_poiAdapter.notifyDataSetChanged();
	}
}

/**
 * OK handler of the waypoint result dialog. After a successful add, when significantEventForRating
 * returns false, it offers to export the default waypoint collection with mode 2.
 */
private class InfoDialogFromPostDbOper implements  DialogInterface.OnClickListener {
	
	private boolean _wayPointAddedSucc;
	
	public InfoDialogFromPostDbOper(boolean wayPointAddedSucc) {
		_wayPointAddedSucc=wayPointAddedSucc;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		try {
			_activity.dismissDialog(1);
		}
		catch(Exception ignore) {			
		}
		if (_wayPointAddedSucc) {
			if(!_activity.significantEventForRating(FeatureFlag.ADD_NEW_WAYPOINT)) {
				RouteDb rdb=RouteDb.getInstance();
				RouteDb.WayptCollectionEntry wce=rdb.getWayptCollectionEntry("__default_waypt__","Default Way Points");
				Vector wces=new Vector();
				wces.addElement(wce);
				exportAction(true,wces,null,2);
			}
			else {
				Dbg.println("Skipped export prompt because of ralert.");
			}
		}
	}
	
}

/**
 * Exporter util listener: its click closes info dialog 1 and opens the options screen.
 */
class CallBackToPushOptionsView implements CancellableTrackExporterUtil.CancellableTrackExporterUtilListener {
	public void onClick(DialogInterface dialog, int which) {
		TrackNavigatorActivity ctx=(TrackNavigatorActivity)getContext();
		try {
			ctx.dismissDialog(1);
		}
		catch(Exception ignore) {
		}
		optionsAction();
	}

	public void exportOperationDone(int mode) {
	}
}

/**
 * Opens dialog 6 with "Auto" fields and a Locate button wired to _locateListener.
 */
private void wayPointFromGps() {
	_activity.preparePoiInfoDialog("Please click Locate.", "",
			"Auto", "Auto",
			"Auto",
			"Locate","Cancel",_locateListener, true);
	_activity.showDialog(6);
}

/**
 * Starts the location lookup behind cancellable dialog 0; the fix or error returns through
 * updateLocation.
 */
private void wayPointFromGpsBody() {
	ActivityWithBuiltInDialogs ctx=(ActivityWithBuiltInDialogs)getContext();
	_locationGetter=new GetCurrentLocation(this,getContext());
	ctx.prepareCancellableDialog("Locating yourself.", "Please wait while your location is determined", _locationGetter);
	ctx.showDialog(0);
	_locationGetter.execute();	
}

/**
 * Hands the lookup result to the UI thread, passing an empty message with a fix and the lookup's
 * error text without one.
 */
public void updateLocation(final Location loc,final String err) {
	_activity.runOnUiThread(new Runnable() {
		public void run() {
			if(loc!=null) {
				PostGpsQueryResult(loc,"");
			}
			else {
				PostGpsQueryResult(null,err);
			}
		}
	});
}

public void locationUpdated(Location loc,boolean useIfAccurateEnough) {
}

/**
 * Closes progress dialog 0; with a fix it fills the waypoint dialog with latitude, longitude and
 * altitude for saving as a new waypoint, and otherwise reports the error.
 */
public void PostGpsQueryResult(Location loc, String errMsg) {
	_locationGetter=null;
	try {
		_activity.dismissDialog(0);
	}
	catch(Exception ignore) {
		
	}
	if(loc!=null)
	{
		float lon=(float)(loc.getLongitude());
		float lat=(float)(loc.getLatitude());
		float ht=(float)(loc.getAltitude());
		_activity.preparePoiInfoDialog("Please enter WayPoint name and click Save.", "", lat, lon, ht, "Save","Cancel", _saveOnPoiSelectedFromMap);
		
		
	}
	else {
		String msg="Error detecting your current location. "+errMsg;
		_activity.prepareInfoDialog("Error detecting current location.", msg, null);
		_activity.showDialog(1);
	}
}


public void distBearingAction() {
	measureDistBearingTool();	
}

/**
 * Rebuilds the category adapter from the collection on every call; the expandable list is created
 * and added to the animator once.
 */
public ExpandableListView getCategoryPoiView(PoiCollection pc) {
	Context ctx=getContext();
	if(_categoryPoiAdapter==null) {
		_categoryPoiAdapter=new CategoryPoiListAdapter(ctx);
	}
	_categoryPoiAdapter.buildView(pc);
	
	
	if(_categoryPoiView==null) {
		_categoryPoiView=new ExpandableListView(ctx);
		addNewView(_categoryPoiView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		_categoryPoiView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public boolean onChildClick(
					ExpandableListView lv,
					View parentView, int groupPos, int childPos,
					long id) {				
				return PoiClickInCategoryView(lv,parentView,groupPos,childPos,id);
			}            	
		});
	}
	_categoryPoiView.setAdapter(_categoryPoiAdapter);
	return _categoryPoiView;
}



/**
 * The adapter fills coords and returns the flat index, -1 when none; coords[1] and coords[2] are
 * passed as group and child to set the map's waypoint extent before the waypoint is shown.
 */
private boolean PoiClickInCategoryView(ExpandableListView lv,View view,
		int groupPosition, int childPosition, long id) {
	CategoryPoiListAdapter adapter=(CategoryPoiListAdapter)lv.getExpandableListAdapter();
	int [] coords={-1,-1,-1,-1};
	int realPosition=adapter.getRealChildPosition(groupPosition,childPosition,coords);
	if(realPosition!=-1) {
		int group=coords[1];
		int child=coords[2];
		_containerMapView._mapView.getPoiDrawInfo().setMapPoisViewExtent(group, child);
		
		Poi poi=(Poi)adapter.getChild(groupPosition, childPosition);
		viewPoiAction(poi,realPosition);
		return true;
	}
	return false;
}


/**
 * Shows the licence expiry dialog when the map's chart is expired and reports whether it did.
 */
public boolean displayMapExpiredIfNecessary() {
	if(_containerMapView!=null) {
		MyMapView mv=_containerMapView._mapView;
		if(mv!=null) {
			MapViewParams mvp=mv.getMapViewParams();
			if(mvp.getChartExpired()) {
				_activity.showLicenseExpiredDialog((short)1);
				return true;
			}
		}
	}
	return false;
}

public void showCurrentStatsAction() {
	showAnalysis(false, false, true);
}

/**
 * Analyses either the track being recorded or the checked tracks. The analysis worker is created
 * on the first entry, and doAnalysis becomes true when any entry lacks a finished analysis, which
 * lengthens the progress message. With no entries it asks for a selection, otherwise it runs on a
 * new thread and reports to allTracksAnalyzed.
 */
public void showAnalysis(boolean summary, boolean forceReanalyze, boolean currentTrackOnly) {
	_cta=null;
	Context ctx=getContext();    	
	String mapKey=getCurrMapKey();    	
	if (mapKey==null){
		String titleShort=ANY_QUAD_VIEW_NAME;

		String msg=("Stats/Summary disabled - please download map of: "+titleShort);
		TrackNavigatorActivity tnp=(TrackNavigatorActivity)ctx;
		tnp.prepareInfoDialog("Map not found", msg,null);
		tnp.showDialog(1);
		return;
	}
	_createSummaryMode=summary;
	boolean doAnalysis=false;
	if(currentTrackOnly) {
		TrackEntry te=TrackManager.getTrackEntryInProgress();
		if(te!=null) {
			// A recording track is still analysed when there is no satellite lock, but with a
			// warning toast.
			if(!TrackManager.getLockedToSats()){
				String warning="App not locked to satellites. Stats may be missing/incomplete.";
				Toast.makeText(getContext(), warning, Toast.LENGTH_LONG).show();
			}
			doAnalysis=!te.isRunAnalysisComplete();
			
			if(_cta==null) {
				_cta=new CancellableTrackAnalysisBasic(this,mapKey);
			}
			
			_cta.addTrackEntry(te);
		}
	}
	else {
		int count=_trackNameAdapter.getCount();
		int hvc=_trackNameView.getHeaderViewsCount();
		for(int i=0;i<count;++i) {
			boolean checked=_trackNameView.isItemChecked(i+hvc);
			if(checked) {
				Object obj=_trackNameAdapter.getItem(i);
				if (obj!=null) {
					TrackEntry te=((TrackEntryHolder)obj).getTrackEntry();
					
					if(!doAnalysis) {
						doAnalysis=(te.isRunAnalysisComplete()==false);
					}
					
					if(_cta==null) {
						_cta=new CancellableTrackAnalysisBasic(this,mapKey);
					}
					
					_cta.addTrackEntry(te);
				}
			}    		
		}
	}
	if(_cta!=null){
		if(forceReanalyze){
			_cta.setForceAnalysisFromScratch(true);
		}
		String msg="Analyzing selected tracks.....";
		if(doAnalysis||forceReanalyze) {
			msg+=("May take a few minutes to analyze"); 
		}
		TrackNavigatorActivity tnp=(TrackNavigatorActivity)ctx;
		tnp.prepareCancellableDialog("Track Analysis",msg, _cta);
		tnp.showDialog(0);
		Thread t=new Thread(_cta);
		t.start();
	}else {
		TrackNavigatorActivity ctxeo=(TrackNavigatorActivity)getContext();
		ctxeo.prepareInfoDialog("Select Tracks","Please select track for analysis.",null);
		ctxeo.showDialog(1);
	}
}


/**
 * Runs on the UI thread: closes dialog 0, then shows the error or opens the stats screen with the
 * combined summary.
 */
private class PostAnalysisProcessor implements Runnable {
	TrackAnalysisEntry _summary;
	boolean _errFlag;
	String _errStr;
	
	PostAnalysisProcessor(TrackAnalysisEntry summ, boolean errFlag, String errStr) {
		_summary=summ;
		_errFlag=errFlag;
		_errStr=errStr;
	}
	public void run() {
		TrackNavigatorActivity tNp=(TrackNavigatorActivity)getContext();
		try {
			tNp.dismissDialog(0);
		}
		catch(Exception ignore) {
			
		}
		if(_errFlag){
			tNp.prepareInfoDialog("Error",_errStr,null);
			tNp.showDialog(1);
		}		
		else {
			if(_summary!=null){
				View v=getStatsView(_summary);
				Integer idxO=(Integer)v.getTag();
				if(idxO!=null) {
					int idx=idxO.intValue();
					pushCurrentView(idx);
				}
			}			
		}
	}
}


/**
 * Combines the per-track results, each a Pair whose second element is the analysis, by merging
 * every later result into the first. For results A, B and C, A absorbs B and then C. The worker's
 * vector is emptied afterwards and the screen change is posted to the UI thread.
 */
public void allTracksAnalyzed(Vector vout,boolean hasError, String errStr) {
	TrackAnalysisEntry ret=null;
	if(hasError==false) {
		Enumeration en=vout.elements();
		while(en.hasMoreElements()) {
			Pair p=(Pair)en.nextElement();
			TrackAnalysisEntry tse=(TrackAnalysisEntry)p.second;
			if(ret==null) ret=tse;
			else {
				ret.merge(tse);
			}
		}
	}
	
	if(vout!=null) vout.removeAllElements();
	_cta=null;
	
	Activity a=(Activity)getContext();
	PostAnalysisProcessor pc=new PostAnalysisProcessor(ret,hasError,errStr);
	_createSummaryMode=false;
	a.runOnUiThread(pc);			
}

/**
 * Recording needs GPS enabled and a current map; tracking starts for that map and the realtime
 * overlay is attached.
 */
public void startGpsTracking() {
	ActivityWithBuiltInDialogs c=(ActivityWithBuiltInDialogs)getContext();
	
	boolean enabled=GetCurrentLocation.isGpsEnabled(c);
	if(!enabled) {
		c.prepareInfoDialog("GPS Disabled","GPS is disabled. Please enable GPS for tracking.",null); 
		c.showDialog(1);
		return;
	}
	
	TrackingController tcontroller=getTrackingController();
	String mapKey=(String)(_currMap.first);
	String mapName=(String)(_currMap.second);
	
    tcontroller.startTracking(mapKey,mapName);
    
    setupRealtimeTrackOverlay();
}

/**
 * Reads the success flag and the entry being recorded before stopping, since stopping may change
 * them; a successful recording may then prompt an export of that track with mode 1.
 */
public void stopGpsTracking() {
	boolean trackingSuccessful=TrackManager.getRecordingSuccessful();
	TrackEntry tie=TrackManager.getTrackEntryInProgress();
	
	TrackingController tcontroller=getTrackingController();
	tcontroller.stopTracking();
	if(trackingSuccessful) {
		if((_activity.significantEventForRating(FeatureFlag.RECORD)==false)&&(tie!=null)&&FileUtil.ALLOW_PROMPT_EXPORT) {
			Vector v=new Vector();
			v.addElement(tie);
			exportAction(true,v,null,1);
		}
	}	
}

/**
 * Needs GPS and a current map. Follow mode is set on the map, an optional last known fix is shown
 * right away, the screen is kept lit, and the controller is started with the map layout.
 */
public void startAutoFollow(boolean useLastKnownLocation) {

	ActivityWithBuiltInDialogs c=(ActivityWithBuiltInDialogs)getContext();
	
	boolean enabled=GetCurrentLocation.isGpsEnabled(c);
	if(!enabled) {
		c.prepareInfoDialog("GPS Disabled","GPS is disabled. Please enable GPS for AutoFollow.",null); 
		c.showDialog(1);
		return;
	}
	TrackingController tcontroller=getTrackingController();
	String mapKey=(String)(_currMap.first);
	String mapName=(String)(_currMap.second);
    MapViewLayout ml=getContainerMapView(mapKey);
    
    MyLocButtonHelper mlbh=ml.getMyLocButtonHelper();
    ml._mapView.setupAutoFollow(true,mlbh);
    
    //set last known location
    if(useLastKnownLocation) {
        Location lastKnownLocation=TrackManager.getLastKnownLocation();
        if(lastKnownLocation!=null) {
        	ml.updateLocationForAutoFollow(lastKnownLocation);
        }    	
    }
    
    keepScreenOn(true);
    tcontroller.startAutoFollow(mapKey,mapName,ml);
    
    setupRealtimeTrackOverlay();
}

        

/**
 * Reads the success flag before stopping, clears speed feedback, follow mode and the location
 * marker, releases the screen, and records a rating event only for a successful follow.
 */
public void stopAutoFollow() {
	
	boolean success=TrackManager.getAutoFollowSuccessful();
	
	TrackingController tcontroller=getTrackingController();
	tcontroller.stopAutoFollow();

    MapViewLayout ml=getContainerMapView((String)(_currMap.first));
    ml.setSpeedFeedbackView(Double.NaN, Double.NaN, false);
    MyMapView mv=ml._mapView;
    MyLocButtonHelper mlbh=ml.getMyLocButtonHelper();
    mv.setupAutoFollow(false, mlbh);
	mv.clearMyLocation();	
	keepScreenOn(false);
	mv.invalidate();
	
	if(success){
		_activity.significantEventForRating(FeatureFlag.AUTO_FOLLOW);
	}
}

/**
 * The controller is created lazily and dropped in cancelBackgroundThreads, so a later call builds
 * a fresh one.
 */
private TrackingController getTrackingController() {
	if(_controller==null) {
		_controller=new TrackingController(getContext());
	}
	return _controller;
}


/**
 * With layerPreviouslySet the layer is refreshed only if it already exists; otherwise it is
 * created. Nothing happens without station results. The overlay is added once, and only a first
 * setup centers the map on the first station.
 */
public void setupStationLayer(String mapKey,boolean layerPreviouslySet) {
	
	
	if(layerPreviouslySet) {
		if(_seol==null) return;
	}
	else {
		if(_seol==null) {
			_seol=new StationEntryOverlayLayer(_activity);
		}		
	}
	StationsToShowOnMap stsm=StationsToShowOnMap.getInstance();
	Vector v=stsm.getStationV();
	if((v==null)||(v.size()<=0)) {
		return;
	}
	_seol.setResults (v);
	MapViewLayout ml=getContainerMapView(mapKey);
	if(!ml.containsOverlayLayer(_seol)) {
		ml.addOverlayLayer(_seol);
	}
	
	if(!layerPreviouslySet){
		//If not already set, center map.
		StationEntry se=(StationEntry)v.elementAt(0);
		float lon=se.getLongitude();
		float lat=se.getLatitude();
		WGS84Position p=new WGS84Position(lat,lon);
		ml._mapView.changeMapCenter(p);
	}	
}
	


/**
 * The selection builder is created once, bound to the map layout for the key given on the first
 * call; later calls only restart the selection.
 */
public void setupSelectionLayerForBaseMap(String mapKey) {	

	MapViewLayout ml=null;
	
	if(_saom==null) {
		ml=getContainerMapView(mapKey);		
		_saom=new SelectAreaOnMapViewBuilder(_activity,ml,this);
	}
    
	_saom.prepareForSelection();
}

/**
 * Nearby quads screen created once and rebuilt from the given results on each call.
 */
View getNearbyQuadsView(Vector v) {		
	if(_nqvb==null) {			
		Context ctx=getContext();
		_nqvb=new NearbyQuadsViewBuilder(ctx,this);			
		_nqv=_nqvb.getView();
		addNewView(_nqv,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
	}
	_nqvb.buildView(v);	
	return _nqvb.getView();
}



public void onSuccesfulSearch(Vector v) {
	showSearchResultsAsList(v);
}

public void showSearchResultsAsList(Vector v) {
	
	View quadsView=getNearbyQuadsView(v);
	Integer idxO=(Integer)quadsView.getTag();
	if(idxO!=null) {
		int idx=idxO.intValue();
		pushCurrentView(idx);
	}		
}

/**
 * Searches for quads around the current map center; needs a current map.
 */
public void showNearbyQuadsAction() {
	String mapKey=(String)(_currMap.first);
	MapViewLayout ml=getContainerMapView(mapKey);
	MyMapView mv=ml._mapView;
	
	WGS84Position p=mv.getMapCenter();
	double lat=p.getLatitude();
	double lon=p.getLongitude();
	
	ActivityWithBuiltInDialogs abd=(ActivityWithBuiltInDialogs)getContext();
	_snqu=new SearchQuadUtil(lat,lon,abd,mapKey,this);
	_snqu.execute();	
}

public void onQuadClicked(String mapKey,String mapName) {
	downloadChart(mapKey,mapName);
}

public void downloadChart(String mapKey,String mapName) {
	TrackNavigatorActivity ctx=(TrackNavigatorActivity)getContext();
	_mapdutil=new MapDownloadUtil(ctx,null);
	_mapdutil.downloadMapWithAsking(mapKey,mapName);
}

public void downloadAllChartsClicked(Vector quadsToDownload) {
	downloadAllCharts(quadsToDownload,true,MAX_CHARTS_TO_DOWNLOAD_IN_BULK);
}

/**
 * Each download replaces the previous helper so the latest one is the one paused on pause.
 */
public void downloadAllCharts(Vector quadsToDownload,boolean askForConfirmation,int maxChartsToDownload) {
	TrackNavigatorActivity ctx=(TrackNavigatorActivity)getContext();
	_mapdutil=new MapDownloadUtil(ctx,null);
	_mapdutil.downloadMapList(quadsToDownload,askForConfirmation,maxChartsToDownload);
}

/**
 * Shows the map screen when a map is current; the results vector is not read here.
 */
public void viewResultsOnMap(Vector seV) {
	if(_currMap!=null) {
		String mapKey=(String)(_currMap.first);
		MapViewLayout ml=getContainerMapView(mapKey);
		if(ml!=null) {			
			Integer idxO=(Integer)ml.getTag();
			if(idxO!=null) {
				int idx=idxO.intValue();
				pushCurrentView(idx);
			}		
		}
	}
}

public void showRoutesAction() {
     ListView tv=getTracknameListView(ROUTE_MODE,null);
    Integer idxO=(Integer)tv.getTag();
    if(idxO!=null) {
        int idx=idxO.intValue();
        pushCurrentView(idx);
    }
}

/**
 * Opens the route list only if RouteDb has at least one imported route; a lookup failure counts as
 * none.
 */
public void routeAssistanceAction() {
	boolean hasAnyRoutes=false;
	try {
		Enumeration en=RouteDb.getInstance().importedTrackKeys();
		hasAnyRoutes=en.hasMoreElements();
	}
	catch(Exception ignore) {
		
	}
	if(!hasAnyRoutes) {
		_activity.prepareCustomInfoDialog("No Available Routes.", "You have not created or imported any routes.", null, "Ok");			
		_activity.showDialog(1);
		return;
	}
	showRoutesAction();
}

/**
 * Waypoint collections screen built once, then rebuilt with the flag on later calls.
 */
private View getWayptCollectionsView(boolean operationOnCurrMap) {
	if(_wpcBuilder==null) {
		_wpcBuilder=new WayptCollectionsViewBuilder(_activity,this);			
		_wpcBuilder.buildView(operationOnCurrMap);
		_wayptCollView=_wpcBuilder.getView();
		addNewView(_wayptCollView,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	else _wpcBuilder.buildView(operationOnCurrMap);
	return _wayptCollView;
}

public void showWayptCollectionsAction() {
	View v=getWayptCollectionsView(false);
	Integer idxO=(Integer)v.getTag();
	if(idxO!=null) {
		int idx=idxO.intValue();
		pushCurrentView(idx);
	}
}

/**
 * The map layout is switched to the key before the region name is updated, and then shown.
 */
public void showMapView(String mapKey,String mapName) {
	View mapView=getContainerMapView(mapKey);
	setRegionName(mapKey,mapName);
	Integer idxO=(Integer)mapView.getTag();
	if(idxO!=null) {
		int idx=idxO.intValue();
		pushCurrentView(idx);
	}		
}

private View getImportManagerView() {
	if(_importManagerView==null) {		
		ImportManagerViewBuilder imvb=new ImportManagerViewBuilder(this);		
		_importManagerView=imvb.getView();
		addNewView(_importManagerView,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	return _importManagerView;
}

public void importManagerAction() {
	View v=getImportManagerView();
	Integer idxO=(Integer)v.getTag();
	if(idxO!=null) {
		int idx=idxO.intValue();
		pushCurrentView(idx);
	}
}

/**
 * The import helper is created on first use and kept until pause.
 */
public void importGpxKmlAction() {
	if(_ifu==null) {
		_ifu=new ImportFileUtil(_activity);
	}
	_ifu.importGpxKml();	
}

public void importFileUrl(String fileUrl) {
	if(_ifu==null) {
		_ifu=new ImportFileUtil(_activity);
	}
	_ifu.importFile(fileUrl);			
}

public void addTracksAction() {
}

RouteAssistController getRouteAssistController() {
	if(_routeAssistController==null) {
		_routeAssistController=new RouteAssistController(getContext());
	}
	return _routeAssistController;
}

/**
 * Needs GPS and a current map. The layout gets the augmented route and auto rotation, the screen
 * is kept lit and the activity's buttons are updated (the context must be a HelloActivity) before
 * the controller starts; stopRouteAssistance resets the same button with state 1.
 */
public void startRouteAssistance(RouteAugmentedWithAssistance rawa,TrackEntry firstTrack,boolean resumeModeEnabled) {

	ActivityWithBuiltInDialogs c=(ActivityWithBuiltInDialogs)getContext();
	
	boolean enabled=GetCurrentLocation.isGpsEnabled(c);
	if(!enabled) {
		c.prepareInfoDialog("GPS Disabled","GPS is disabled. Please enable GPS for Route Assistance.",null); 
		c.showDialog(1);
		return;
	}
	
	RouteAssistController tcontroller=getRouteAssistController();
	String mapKey=(String)(_currMap.first);
	String mapName=(String)(_currMap.second);
    MapViewLayout ml=getContainerMapView(mapKey);
    ml.setUpAugmentedRoute(rawa,resumeModeEnabled);
    ml._mapView.setupAutoRotation(true);
    
    keepScreenOn(true);
    
    //setup buttons
    HelloActivity ha=(HelloActivity)c;
    ha.setButtonState(2, 0);
    _activity.supportInvalidateOptionsMenu();
    
    tcontroller.startRouteAssistance(mapKey,mapName,ml,rawa,firstTrack);
}

/**
 * Leaves assisted mode on the map layout, but only when a map is current.
 */
private void removeUIElementsForAisstance() {
	if(_currMap!=null) {
		MapViewLayout ml=getContainerMapView((String)_currMap.first);
		ml.doneWithAutoAssistMode();
	}
}

private void stopRouteAssistance() {
	RouteAssistController rac=getRouteAssistController();
	rac.stopRouteAssistance();
	keepScreenOn(false);
	removeUIElementsForAisstance();
	HelloActivity ha=(HelloActivity)_activity;
    ha.setButtonState(2, 1);
    _activity.supportInvalidateOptionsMenu();
}

/**
 * Refuses when there is no usable map or a route is already being edited; otherwise it shows the
 * map screen if needed and starts editing a new, empty route.
 */
public void newRoutesAction() {

	Context ctx=getContext();	
	String mapKey=getCurrMapKey();    	
	if (mapKey==null){
		String titleShort=ANY_QUAD_VIEW_NAME;
		String msg="You do not have the map for: "+titleShort+
		". Please download the map for "+titleShort+" to create a route.";
		TrackNavigatorActivity tnp=(TrackNavigatorActivity)ctx;
		tnp.prepareInfoDialog("Map not found", msg,null);
		tnp.showDialog(1);
		return;
	}
	MapViewLayout ml=getContainerMapView(mapKey);
	boolean editingOn=ml.isRouteEditingOn();
	if (editingOn) {
		TrackNavigatorActivity tnp=(TrackNavigatorActivity)ctx;
		tnp.prepareInfoDialog("Route editing is on.", "A route is currently being edited/created.",null);
		tnp.showDialog(1);
		return;
	}
	int currViewType=getCurrentViewType();
	if(currViewType!=MAP_VIEW_TYPE){
		Integer idxO=(Integer)ml.getTag();
		if(idxO!=null) {
			int idx=idxO.intValue();
			pushCurrentView(idx);
		}			
	}
	ml.startRouteEditing(null,null);			
}

/**
 * Same checks as a new route, then needs exactly one checked row. The route is loaded on a new
 * thread behind non-cancellable dialog 3, and the result arrives in editableRouteOperResult.
 */
public void editRoutesAction() {

	Context ctx=getContext();	
	String mapKey=getCurrMapKey();    
	
	if (mapKey==null){
		String titleShort=ANY_QUAD_VIEW_NAME;
		String msg="You do not have the map for: "+titleShort+
		". Please download the map for "+titleShort+" for route editing.";
		TrackNavigatorActivity tnp=(TrackNavigatorActivity)ctx;
		tnp.prepareInfoDialog("Map not found", msg,null);
		tnp.showDialog(1);
		return;
	}
	
	MapViewLayout ml=getContainerMapView(mapKey);
	boolean editingOn=ml.isRouteEditingOn();
	if (editingOn) {
		TrackNavigatorActivity tnp=(TrackNavigatorActivity)ctx;
		tnp.prepareInfoDialog("Route editing is on.", "A route is currently being edited/created.",null);
		tnp.showDialog(1);
		return;
	}
	
	int count=_trackNameAdapter.getCount();
	int hvc=_trackNameView.getHeaderViewsCount();
	
	TrackEntry toEdit=null;
	boolean multiple=false;
	for(int i=0;i<count;++i) {
		boolean checked=_trackNameView.isItemChecked(i+hvc);
		if(checked) {
			Object obj=_trackNameAdapter.getItem(i);
			if (obj!=null) {
				TrackEntryHolder teh=((TrackEntryHolder)obj);
				if(toEdit!=null) {
					multiple=true;
					break;
				}
				toEdit=teh.getTrackEntry();
			}
		}    		
	}
	if(multiple) {
		_activity.prepareInfoDialog("Multiple items selected", "Please select specific route for editing.", null);
		_activity.showDialog(1);
		return;
	}
	if(toEdit!=null) {
		_ersu=new EditableRouteSaverLoader(1,this);
		_ersu.setLoadArgs(toEdit);
		_activity.prepareNonCancellableProgressDialog("Loading.", "Please wait while we load for editing...");
		_activity.showDialog(3);
		Thread t=new Thread(_ersu);
		t.start();
	}
}

/**
 * Called by the route loader; clears it and finishes on the UI thread.
 */
public void editableRouteOperResult(final int oper,final boolean err,final String errMsg,final TrackEntry te,final EditableRoute editableRoute) {
	_ersu=null;
	_activity.runOnUiThread(new Runnable() {
		public void run() {
			PostEditableRouteOperResult(oper,err,errMsg,te,editableRoute);
		}
	});
}

/**
 * Closes dialog 3 and shows any error. With a route and entry it starts editing, centers on the
 * route's last point (using the longitude array's size for both arrays) and shows the map.
 */
private void PostEditableRouteOperResult(int oper,boolean err,String errMsg,TrackEntry te,EditableRoute editableRoute) {
	
	try {
		_activity.dismissDialog(3);
	}
	catch(Exception ignore) {
		
	}
	
	if(err) {
		String title="Error";
		String msg="";
		if(errMsg!=null) {
			msg+=errMsg;
		}
		_activity.prepareInfoDialog(title,msg,null);
		_activity.showDialog(1);
		return;
	}	
	else if((editableRoute!=null)&&(te!=null)) {
		MapViewLayout ml=getContainerMapView((String)_currMap.first);
		ml.startRouteEditing(te,editableRoute);
		Integer idxO=(Integer)ml.getTag();
		FloatVector lonArray=editableRoute.getLongitudeArray();
		FloatVector latArray=editableRoute.getLatitudeArray();
		if(lonArray.getSize()>0) {
			float lon=lonArray.elementAt(lonArray.getSize()-1);
			float lat=latArray.elementAt(lonArray.getSize()-1);
			WGS84Position p=new WGS84Position(lat,lon);
			ml._mapView.changeMapCenter(p);
		}		
		if(idxO!=null) {
			int idx=idxO.intValue();
			pushCurrentView(idx);
		}			
		return;
	}
}

/**
 * The grid layer is created once with the first layout and then shown or hidden on the layout for
 * the given key.
 */
public void setupLatLonLayer(String mapKey,boolean show) {
	if(mapKey!=null) {
		MapViewLayout ml=getContainerMapView(mapKey);
		if(_latLonLayer==null) {
			_latLonLayer=new LatLonLayer(ml);
		}
		_latLonLayer.showLatLonLayer(ml,show);
	}
}

/**
 * Attaches the live track overlay only when supported and while follow or recording is on.
 */
private void setupRealtimeTrackOverlayIfNecessary() {
	if(TrackManager.REALTIME_OVERLAY_SUPPORTED==false) return;
	
	boolean followLocationOn=TrackManager.getFollowLocationOn();
	boolean trackRecordingOn=TrackManager.getRecordingOn();
	if((!followLocationOn)&&(!trackRecordingOn)) {
		return;
	}
	
	setupRealtimeTrackOverlay();
}

/**
 * Creates and attaches the overlay once per resume cycle, and only with a current map; an existing
 * overlay is left as is.
 */
private void setupRealtimeTrackOverlay() {
	if(_rtto==null) {
		//might need to create this.
		if(_currMap==null) return;
		String mapKey=(String)(_currMap.first);
		MapViewLayout ml=getContainerMapView(mapKey);
		MyMapView mv=ml._mapView;
		_rtto=new RealtimeTrackOverlay(mv);
		_rtto.OnActivityResume();
		ml.addOverlayLayer(_rtto);
		ml.redrawLayer(_rtto);
	}
}

/**
 * Removes the overlay from the map and pauses it, so the next setup creates a fresh one.
 */
private void pauseOrStopRealtimeTrackOverlay(){
	if(TrackManager.REALTIME_OVERLAY_SUPPORTED==false) return;
	if(_rtto!=null) {
		if(_currMap==null) return;
		String mapKey=(String)(_currMap.first);
		MapViewLayout ml=getContainerMapView(mapKey);
		ml.removeOverlayLayer(_rtto);
		_rtto.OnActivityPause();
		_rtto=null;
	}	
}

/**
 * Opens ask dialog 2, whose Yes resets and No shows the rating statistics.
 */
private void debugRatingStats() {
	_activity.prepareAskDialog("Reset or Show Stats","Yes to Reset. No to View Stats",_resetRatingsDbClicked,_showRatingsDbClicked);
	_activity.showDialog(2);
	
}

void sortWayPointsAction() {
	if(_poiAdapter!=null) {
		_poiAdapter.sort();
		_poiAdapter.notifyDataSetChanged();
	}
}

/**
 * Sorting applies only to the route list, using the name comparator, and then refreshes the rows.
 */
void sortRoutesAction() {
	if(_trackNameViewMode==TrackListScreenNavigator.ROUTE_MODE) {
		if(_trackNameAdapter!=null) {
			_trackNameAdapter.sort(_trackEntryHolderComparator);
			_trackNameAdapter.notifyDataSetChanged();			
		}
	}
}

/**
 * Null until the map layout and its map view exist; route assistance and go-to-waypoint do nothing
 * in that case.
 */
MapViewParams getMapViewParams() {
	if(_containerMapView!=null) {
		MyMapView mmv=_containerMapView._mapView;
		if(mmv!=null) {
			return mmv.getMapViewParams();
		}		
	}
	return null;
}

public void routeToWayPoint(TrackEntry te) {
	if(te!=null) {
		startRouteAssistActionBodyForTrackEntry(te);
	}
}

/**
 * Hands the waypoint to GotoWayPointHelper; its completion comes back through the
 * GotoWayPointHelper listener, for example routeToWayPoint.
 */
private void gotoWayPointBody(Poi toWayPoint) {
	TrackNavigatorActivity ctx=(TrackNavigatorActivity)getContext();
	GotoWayPointHelper gwh=new GotoWayPointHelper(ctx,toWayPoint,this);
	gwh.execute();
	
	
}

/**
 * Uses the same checks as route assistance and then the map-expiry check, tagged
 * GOTO_WAYPOINT_OPER_ID with the waypoint as the Pair's second element.
 */
private void gotoWayPoint(Poi toWayPoint) {
	if(!canDoRouteAssistance()) {
		return;
	}	
	String mapKey=getCurrMapKey();
	MapViewLayout ml=getContainerMapView(mapKey);
	
	Integer operIdO=new Integer(GOTO_WAYPOINT_OPER_ID);
	
	Pair p=new Pair(operIdO,toWayPoint);
	
	MapViewParams mvp=getMapViewParams();
	if (mvp != null ) {
		MapExpiredHelper meh=new MapExpiredHelper(_activity, mvp, p, this);
		meh.execute();								
	}
}

/**
 * Each call toggles the measuring overlay: the first attaches it centered over the map, the next
 * removes it.
 */
void measureDistBearingTool() {
	MapViewLayout ml=getContainerMapView(getCurrMapKey());
	
	if(_measureTool==null) {
		Context c=getContext();
		_measureTool= new DistanceBearingView(c,ml);
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		ml.addOverlayViewController(_measureTool,lp);
	}
	else {
		ml.removeOverlayViewController(_measureTool);
		_measureTool=null;
	}
}

void endDistBearingAction() {
	if(_measureTool!=null) {
		MapViewLayout ml=getContainerMapView(getCurrMapKey());		
		ml.removeOverlayViewController(_measureTool);
	    _measureTool=null;
	}
}

/**
 * Tile intervals are loaded only for global-area base map keys, using the country code derived
 * from the key.
 */
void loadTileIntervalsIfNecessary() {
	String mapKey=getCurrMapKey();
    if(mapKey==null) return;
    if(BaseMap.isGlobalAreaBaseMapKey(mapKey)) {
    	int countryCode=BaseMap.baseMapKeyToCountryCode(mapKey);
        LoadTileIntervalsHelper ltih=new LoadTileIntervalsHelper(_activity,this,countryCode);
        ltih.execute();            
    }
}

/**
 * A null result leaves the map provider's intervals unchanged.
 */
void setTileIntervals(TileIntervals ti) {
	if(ti!=null){
	    String mapKey=getCurrMapKey();
	    MapViewLayout ml=getContainerMapView(mapKey);
		ml._mapView.getMapProvider().setTileIntervals(ti);            
	}
}

public void tappedSearchResultInList(SearchResult sr) {
}
}
