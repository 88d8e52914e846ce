/*
 * Drives an interactive route editor on a MapView. A toolbar, a floating new-point button, a
 * delete-last-point button and a four-arrow move pad feed user actions into an EditableRoute, and
 * each model change is mirrored on the map through an AddEditableRouteToMap layer object and
 * flagged as an unsaved edit. startRouteEditing must run first: it creates or adopts the route,
 * registers the controller with the MapViewLayout and builds the map layers, and
 * cancelRouteCreationBody undoes all three and sets the route to null, which isRouteEditingOn
 * reports. Taps on drawn points come back through tappedOnRoutePoint and
 * tappedOnAlongRouteWayPoint, which record the index and bubble mode that the action dialogs and
 * the move pad then read. Saving runs an EditableRouteSaverLoader on a worker thread and reports
 * back on the UI thread, where success may lead to a rating or export prompt.
 */
package milator.mbglintf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.DoubleCoordAndInt;
import com.mapbox.mapboxsdk.maps.FloatCoord;
import com.mapbox.mapboxsdk.maps.MapView;

import milator.util.MathUtil;

import java.util.Vector;

import milator.analyzersimple.TrackAnalyzerBasic;
import milator.appirater.FeatureFlag;
import milator.map.CanvasPoint;
import milator.pois.Poi;
import milator.storage.EditableRouteSaverLoader;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.EditableRoute;
import milator.tracker.EditableRouteImpl;
import milator.util.BearingUtil;
import milator.util.FileUtil;
import milator.util.FloatVector;
import milator.util.IntVector;
import milator.util.ProjectionUtil;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;
import milator.view.RepeatListener;

/** 
 Controls the creation and editing of a route on the map.
 */
public class RouteCreationController extends OverlayViewControllerDefaultImpl
	implements EditableRouteSaverLoader.EditableRouteSaverLoaderListener, OverlayViewController, AddEditableRouteToMap.TapOnRoutePointListener {

	/**
     * Link back to the main activity controller
     */
	private ActivityWithBuiltInDialogs _activity = null;
    
	/**
     * Map view layout hosting this controller
     */
	private MapViewLayout _mlv= null;
	/**
	 * Taken from the layout at construction; used for center coordinates, for projection between
	 * mercator and screen, and for the dashed polyline.
	 */
	private MapView _mapView = null;

	/**
	 * Help tooltips
	 */
	private Toast _helpToast = null;
	
	/**
     * UI elements of this activity
     */
	private LinearLayout _topView = null;
	private ImageButton _panModeButton = null;
	private ImageButton _alongRouteWayPointButton = null;
	private ImageButton _routeModeButton = null;
	/**
	 * Supplied by the caller rather than inflated from the bar; hidden in ROUTE_POINT_TAPPED_MODE
	 * and NEW_ALONG_ROUTE_WAY_POINT_MODE, shown otherwise.
	 */
	private Button _deleteLastPointButton = null;
	private ImageButton _saveRouteButton = null;
    private ImageButton _cancelCreationButton = null;


	/**
	 * Four-arrow pad shown while a tapped point is being moved; hidden by every setEditorMode call
	 * and by cancellation.
	 */
	private LinearLayout _movePointView = null;
	
	/**
	 * Route under edit; null whenever no editing session is open, which isRouteEditingOn and
	 * showDashedLineIfNecessary test.
	 */
	private EditableRoute _editableRoute = null;
	
	/**
	 * Endpoints last drawn for the dashed line, in canvas coordinates at the route's zoom; all -1
	 * means nothing has been drawn, so any real point forces a redraw.
	 */
	private PointsConnectingLine _lastDashedLineState = null;
	/**
	 * Map handle of the dashed polyline; 0 means none has been allocated.
	 */
	private long _lastDashedLine = 0;
	
	public static final String DOWN_ARROW_SIGN = "\u2193";
	public static final String LEFT_ARROW_SIGN = "\u2190";
	public static final String RIGHT_ARROW_SIGN = "\u2192";
	public static final String UP_ARROW_SIGN = "\u2191";

	/**
	 * True only when the leg-label preference is on and the route can supply edge distances; it
	 * controls leg labels on the map layers and the distance and bearing text on the dashed line.
	 */
	private boolean _showLegLabels = false;
    
	/**
	 * Wiring order matters here: the new-point button and the delete button must be assigned and
	 * the move pad inflated before setEditorMode runs, because that call changes the visibility of
	 * all three. At that point _editableRoute is null, so its dashed-line check returns at once.
	 */
	public RouteCreationController(ActivityWithBuiltInDialogs activity, 
        MapViewLayout mlv, Button newRoutePointButton, Button delRoutePointButton) {

        _activity = activity;

        _mlv = mlv;
		_mapView = mlv._mapView;

		_helpToast = null;

        // Stores the floating button and routes its clicks to newRtPtButtonClicked.
        setNewRoutePointButton(newRoutePointButton);
        
        LayoutInflater lf = (LayoutInflater)activity.getSystemService
              (Context.LAYOUT_INFLATER_SERVICE);  
		// Inflated with no parent; getTopView lets the host attach it.
		_topView = (LinearLayout) lf.inflate(R.layout.route_creation_bar, null);

        _panModeButton = (ImageButton) _topView.findViewById(R.id.pan);
		_panModeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				panModeButtonClicked();
			}
		});
		// Each toolbar button gets a long-press handler that shows its label in the shared help
		// toast.
		_panModeButton.setOnLongClickListener(new HelpLongClickListener("Pan Mode"));

		_alongRouteWayPointButton = (ImageButton) _topView.findViewById(R.id.alongroutewaypoint);
		_alongRouteWayPointButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alongRouteWayPointButtonClicked();
			}
		});
		_alongRouteWayPointButton.setOnLongClickListener(new HelpLongClickListener("Drop Marker"));

		_routeModeButton = (ImageButton) _topView.findViewById(R.id.newroutepoint);
		_routeModeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				routeModeButtonClick();
			}
		});
		_routeModeButton.setOnLongClickListener(new HelpLongClickListener("Route Mode"));

		// Unlike the toolbar buttons this one gets no long-press help.
		_deleteLastPointButton = delRoutePointButton;
		_deleteLastPointButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteRoutePointButtonClick();
			}
		});

		_saveRouteButton = (ImageButton) _topView.findViewById(R.id.saveroute);
		_saveRouteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveRouteButtonClick();
			}
		});
		_saveRouteButton.setOnLongClickListener(new HelpLongClickListener("Save"));
		
		_cancelCreationButton = (ImageButton) _topView.findViewById(R.id.cancelcreation);
		_cancelCreationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelRouteCreationClick();
			}
		});
		_cancelCreationButton.setOnLongClickListener(new HelpLongClickListener("Cancel"));

		// create the view for moving points
		_movePointView = (LinearLayout) lf.inflate(R.layout.move_point_control, null);
		_movePointView.setVisibility(View.GONE); // by default, invisible

		// up arrow
		Button upButton = (Button)_movePointView.findViewById(R.id.row0col1);
        // Each arrow passes its direction code to movePoint through a RepeatListener: 1 up, 8
        // left, 4 right, 2 down, matching the switch in updateEditableRouteForMovePoint.
        upButton.setText(UP_ARROW_SIGN);
		upButton.setOnTouchListener(new RepeatListener(new Button.OnClickListener() {  
            public void onClick(View v) {  
               movePoint(1);
		}}));


		// left arrow
		Button leftButton = (Button)_movePointView.findViewById(R.id.row1col0);
        leftButton.setText(LEFT_ARROW_SIGN);
		leftButton.setOnTouchListener(new RepeatListener(new Button.OnClickListener() {  
            public void onClick(View v) {  
               movePoint(8);
		}}));

		// right arrow
		Button rightButton = (Button)_movePointView.findViewById(R.id.row1col2);
        rightButton.setText(RIGHT_ARROW_SIGN);
		rightButton.setOnTouchListener(new RepeatListener(new Button.OnClickListener() {  
            public void onClick(View v) {  
               movePoint(4);
		}}));

		// down arrow
		Button downButton = (Button)_movePointView.findViewById(R.id.row2col1);
        downButton.setText(DOWN_ARROW_SIGN);
		downButton.setOnTouchListener(new RepeatListener(new Button.OnClickListener() {  
            public void onClick(View v) {  
               movePoint(2);
		}}));

		enableMoveControl(false);

        // Starts in pan mode, which hides the add and delete buttons.
        setEditorMode(ROUTE_POINT_TAPPED_MODE);
        
        _editableRoute = null;
        // Sentinel endpoints of -1 so the first real dashed line never matches the cache.
        _lastDashedLineState = new PointsConnectingLine(-1, -1, -1, -1);


		// no GL objects are allocated yet
		_lastDashedLine = 0;
		_editgl = null;
	}

	
	/**
	 * Reuses a single Toast, created on first use and anchored top-right, so a second long press
	 * replaces the text of the first instead of queueing another toast.
	 */
	private Toast getHelpToast(String text) {
		if (_helpToast == null) {
			_helpToast = Toast.makeText(_activity, "", Toast.LENGTH_SHORT);
			_helpToast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
		}

		_helpToast.setText(text);		
		return _helpToast;
	}

	/**
	 * Editor modes. ROUTE_POINT_TAPPED_MODE is the pan mode; WAY_POINT_TAPPED_MODE, entered by the
	 * route mode button, shows the add and delete buttons and is the only mode in which the dashed
	 * line from the last point to the map center is drawn.
	 */
	private static final int UNKNOWN_POINT_TAPPED_MODE = -1;
	private static final int ROUTE_POINT_TAPPED_MODE = 0;
	private static final int WAY_POINT_TAPPED_MODE = 1;
	private static final int NEW_ALONG_ROUTE_WAY_POINT_MODE = 2;

	private int _currEditorMode = ROUTE_POINT_TAPPED_MODE;

	/**
	 * Every mode change hides the move pad and re-evaluates the dashed line, so switching modes
	 * ends a pending move.
	 */
	private void setEditorMode(int newMode) {
		_currEditorMode = newMode;

		if ((newMode == ROUTE_POINT_TAPPED_MODE) || (newMode == NEW_ALONG_ROUTE_WAY_POINT_MODE)) {
			_deleteLastPointButton.setVisibility(View.GONE);
			_newRtPtButton.setVisibility(View.GONE);
		} else {
			_deleteLastPointButton.setVisibility(View.VISIBLE);
			_newRtPtButton.setVisibility(View.VISIBLE);
		}

		enableMoveControl(false);
		showDashedLineIfNecessary();
	}	

	public int getEditorMode() {
		return _currEditorMode;
	}

	/**
	 * Affects only the toolbar; the floating buttons are handled by setEditorMode and
	 * cancelRouteCreationBody.
	 */
	public void setVisibility(int v) {
		_topView.setVisibility(v);		
	}

	public View getTopView() {
		return _topView;
	}

	public View getMovePointView() {
		return _movePointView;
	}

	/**
	 * Set by every change to the route or its points and cleared only when the post-save info
	 * dialog is confirmed; it decides whether export is offered after saving.
	 */
	private boolean _somethingEdited = false;
	/**
	 * Store entry of the route being edited; null for a new unsaved route, which makes saving ask
	 * for a name. Filled in after the first successful save.
	 */
	private TrackStore.TrackEntry _currTrackEntry = null;

	 /**
	  * Begins a session. Passing both arguments null starts an empty route; otherwise the given
	  * entry and route are adopted, and the route must then be non-null because its edge distances
	  * are read.
	  */
	 public void startRouteEditing(TrackStore.TrackEntry currTrackEntry, EditableRoute editableRoute) {
		
		boolean addLegDistanceLabels = TrackStorePreferences.getInstance().getDrawEdgeDistAndDirection();
		setVisibility(View.VISIBLE);

		// Reset to pan mode before the route is replaced, hiding the point buttons and the move
		// pad.
		setEditorMode(ROUTE_POINT_TAPPED_MODE);

		 
		if ((currTrackEntry == null) && (editableRoute == null)) 
		{
			// allocate a new route
			_currTrackEntry = null;
			_editableRoute = new EditableRouteImpl(addLegDistanceLabels);
			_showLegLabels = addLegDistanceLabels;
		} 
		else 
		{
			_currTrackEntry = currTrackEntry;
			_editableRoute = editableRoute;
			// Leg labels need both the preference and stored edge distances; a loaded route
			// without distances shows none even with the preference on.
			_showLegLabels = addLegDistanceLabels && (editableRoute.getEdgeDistances() != null);
		}


		_mlv.setUpRouteEditing(true);

		// add ourselves as a view controller
		_mlv.addOverlayViewController(this, null);		

		// Map layers are built last, once the route field holds the route they will draw.
		setUpMGLOverlays();

		return;
	}
	
    /**
     * Map-side mirror of _editableRoute; every edit is followed by the matching call on it so the
     * drawn pins, labels and line stay in step with the model. Null outside a session.
     */
    private AddEditableRouteToMap _editgl = null;
	 
	/**
	 * Passes this controller as the tap listener, so taps on drawn pins arrive at
	 * tappedOnRoutePoint and tappedOnAlongRouteWayPoint. The same flag is given for both label
	 * arguments.
	 */
	private void setUpMGLOverlays() {
		final boolean drawVertices = true;
		boolean addRouteEdgeLabels = _showLegLabels;
		_editgl = new AddEditableRouteToMap(_mlv, _editableRoute, this, 
		_showLegLabels, addRouteEdgeLabels, drawVertices);
		
		// Draws a pin for every stored point at once, unlike the single-pin call used when
		// appending.
		_editgl.setUpMGLOverlays(AddEditableRouteToMap.ADD_PIN_FOR_ALL_LON_LATS);
		
		// reset dashed line
		_lastDashedLine = 0;
		if (_lastDashedLineState == null) {
            _lastDashedLineState = new PointsConnectingLine(-1, -1, -1, -1);
        }
        
        // With the handle zeroed and the cache at -1, the next showDashedLineIfNecessary allocates
        // a fresh polyline and always sees a change to draw.
        _lastDashedLineState.updateState(-1, -1, -1, -1);
	}


	/**
	 * Cache of the dashed line's two ends as integer canvas coordinates; it lets
	 * showDashedLineIfNecessary skip redrawing when neither the last route point nor the map
	 * center has moved.
	 */
	class PointsConnectingLine {
		public PointsConnectingLine(int _fromx, int _fromy, int _tox, int _toy) 
		{
			updateState(_fromx, _fromy, _tox, _toy);
		}
		
		public void updateState(int _fromx, int _fromy, int _tox, int _toy) 
		{
			fromx = _fromx;
            fromy = _fromy;
            tox = _tox;
            toy = _toy;
		}
		
		public int fromx;
		public int fromy;
		public int tox;
		public int toy;		
	}


	/**
	 * Both branches switch to WAY_POINT_TAPPED_MODE, so the button always enters that mode,
	 * showing the add and delete buttons and the dashed guide line.
	 */
	private void routeModeButtonClick() {	
		// switch to route mode
		if (getEditorMode() == ROUTE_POINT_TAPPED_MODE) {

			setEditorMode(WAY_POINT_TAPPED_MODE);

		} else {

			setEditorMode(WAY_POINT_TAPPED_MODE);
		}

	}
	
	/**
	 * Which kind of point the last tap or marker request concerned. It outlives the dialog, so the
	 * move pad later reads it to decide whether to move a route point or a way point.
	 */
	private static final int UNKNOWN_BUBBLE_TAP_MODE = -1; 
	int _bubbleTapMode = UNKNOWN_BUBBLE_TAP_MODE;
	private static final int ROUTE_POINT_TAPPED_BUBBLE_MODE = 0; 
	private static final int WAY_POINT_TAPPED_BUBBLE_MODE = 1; 
	private static final int NEW_ALONG_ROUTE_WAY_POINT_BUBBLE_MODE = 2; 

	/**
	 * Appends the map center as a new last route point, narrowed to float to match the route's
	 * float arrays.
	 */
	private void newRtPtButtonClicked() {
		
		// add a new point under the "+" sign

		// get center coordinates and add to route
		double centerLon = 0;
		double centerLat = 0;


		LatLng cc = _mapView.getCenterCoordinate();
		centerLon = cc.getLongitude();
		centerLat = cc.getLatitude();

		float fLon = (float)centerLon;
		float fLat = (float)centerLat;
		FloatVector longitudeVector = _editableRoute.getLongitudeArray();
        int prevIndex = -1;

		// append at the end; skip points too close to the last one
		if (longitudeVector.getSize() > 0) {
            prevIndex = longitudeVector.getSize() -1;
            float prevLon = longitudeVector.elementAt(prevIndex);
            FloatVector latitudeVector = _editableRoute.getLatitudeArray();
            float prevLat = latitudeVector.elementAt(prevIndex);

            // A center too close to the previous point, as judged by TrackAnalyzerBasic, adds
            // nothing and leaves the route unflagged.
            if (TrackAnalyzerBasic.getTooCloseToLastPoint(prevLat, prevLon, fLat, fLon))	{
                return;
            }
		} 

		String str = "";
        // The first point is named Start; later ones are numbered by the previous point's index
        // plus one, so with three points stored, prevIndex is 2 and the new point becomes Marker
        // 3.
        if (prevIndex == -1) {
            str = "Start";
        } else {
            str += "Marker " + (prevIndex + 1);
        }
        
		_editableRoute.addLonLat(fLon, fLat, str);
        
		setSomethingEdited();

		// Only the new last pin is added, then the route line is redrawn to include it.
		_editgl.addNewOnRoutePointUILayer(AddEditableRouteToMap.ADD_PIN_FOR_LAST_LON_LAT);
		_editgl.redrawRouteline();

	}

	
	private void deleteRoutePointButtonClick() {
		// remove point from edited route		
		int numPoints = _editableRoute.getNumLonLats();
        
		// Nothing happens on an empty route. numPoints-1 is the index the removed last point had, which
		// the UI layer needs.
		if (numPoints > 0) {
			_editableRoute.deleteLastRoutePoint();		
			_editgl.deleteRoutePointUILayer(numPoints-1);
			setSomethingEdited();
		}
	}

	private void saveRouteButtonClick() {
		saveRouteButtonClickBody();			
	}

	private void cancelRouteCreationClick() {
		cancelRouteCreationWithAsking();		
	}
	/**
	 * True exactly while a session is open, since the route is set in startRouteEditing and
	 * cleared in cancelRouteCreationBody.
	 */
	public boolean isRouteEditingOn() {
		return _editableRoute != null;		
	}

    
    // Always add way point under crosshair
    private DialogInterface.OnClickListener _clickedYesForNewAlongRoutePoint = new DialogInterface.OnClickListener() {
        // Dismissal runs inside a try, so a failure there does not stop newAlongRouteWayPoint from
        // being reached.
        public void onClick(DialogInterface dialog, int whichButton) {
            try {
                _activity.dismissDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
            } catch (Exception e) {}
            newAlongRouteWayPoint();
        }
    };

	private void showDialogForNewAlongRouteWayPoint() {
		_activity.prepareAskDialog("Drop Marker?", 
			"Drop Marker under crosshairs?",  
			_clickedYesForNewAlongRoutePoint,  
			null);

		_activity.showDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
	}

    /**
     * Records the mode first, then opens the matching dialog. The screen coordinates are not used;
     * callers pass NaN. Any other mode value only records the mode.
     */
    private void showBubbleFor(float tapXScreen, float tapYScreen, int mode) {
        _bubbleTapMode = mode;
        
        if (_bubbleTapMode == ROUTE_POINT_TAPPED_BUBBLE_MODE)
        {
            showRoutePointActions();            
        }
        else if (_bubbleTapMode == WAY_POINT_TAPPED_BUBBLE_MODE)
        {
            showAlongRouteWayPointActions();
        }
        
        else if(_bubbleTapMode == NEW_ALONG_ROUTE_WAY_POINT_BUBBLE_MODE)
        {
            showDialogForNewAlongRouteWayPoint();
        }
    }
    

	/**
	 * Index of the way point last tapped; read later by rename, delete and move.
	 */
	private int _alongRouteWayPointIndex = -1;
	/**
	 * Stores the index even when no way point exists there, but opens the action list only when
	 * one does.
	 */
	public void tappedOnAlongRouteWayPoint(int alongRouteWayPointIndex) {       

		_alongRouteWayPointIndex = alongRouteWayPointIndex;
		Poi poi = _editableRoute.getAlongRouteWayPoint(alongRouteWayPointIndex);
		if (poi != null) {
            showBubbleFor(Float.NaN, Float.NaN, WAY_POINT_TAPPED_BUBBLE_MODE);
		}
	}

	AdapterView.OnItemClickListener _alongRouteActionClickResponder = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			try {
				_activity.dismissDialog(ActivityWithBuiltInDialogs.ACTIONS_LIST_DIALOG);
			} catch (Exception e) {}
			AlongRouteActionClickResponse(position);
		}
	};

	private void showAlongRouteWayPointActions() {
		// always in the same order
		// 0 -> rename, 1 -> delete, 2 -> move, 3 -> cancel
		final String actionItemStrings[] = { 
			"Rename", 
			"Delete" , 
			"Move",
			"Cancel"
		};

		_activity.prepareActionsListDialog(actionItemStrings, "Select Action", 
			_alongRouteActionClickResponder);

		_activity.showDialog(ActivityWithBuiltInDialogs.ACTIONS_LIST_DIALOG);
	}

	/**
	 * Positions follow the fixed list above; 3 (Cancel) or any other position matches no case and
	 * does nothing.
	 */
	private void AlongRouteActionClickResponse(int index) {
		switch (index)
		{
			case 0:
            renameAlongRouteWayPoint();
            break;
            
			case 1:
            deleteAlongRouteWayPoint();
            break;

			case 2:
				moveAlongRouteWayPoint();
				break;
		}
	}
	ActivityWithBuiltInDialogs.TextInputListener _alongRouteWayPointNameEditedListener 
		= new ActivityWithBuiltInDialogs.TextInputListener() {
		public void onTextEntered(String textEntered) 
		{
			editAlongRouteWayPointName(textEntered);
		}
	};

	/**
	 * Does nothing if the stored index has no way point; otherwise opens the text dialog prefilled
	 * with the current name.
	 */
	private void renameAlongRouteWayPoint() {
		Poi poi = _editableRoute.getAlongRouteWayPoint(_alongRouteWayPointIndex);
		if (poi != null) {
			String currName = poi.getName();
			_activity.prepareCustomTextInputDialog(2, "Ok", "Cancel",
				"", "Way Point name/desc", "Please enter Way Point name/description.", 
				currName, _alongRouteWayPointNameEditedListener, null, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.TEXT_INPUT_DIALOG);
		}
	}


	/**
	 * A null or empty name leaves the text dialog open and shows an info dialog on top. A valid
	 * one updates the model and then the map label; any exception in those steps is swallowed, and
	 * the edit is flagged only if both calls return.
	 */
	private void editAlongRouteWayPointName(String textEntered)
	{
		if (textEntered != null && !textEntered.equals("")) 
		{
			try 
			{
				_activity.dismissDialog(ActivityWithBuiltInDialogs.TEXT_INPUT_DIALOG);
				_editableRoute.setAlongRouteWayPointName(_alongRouteWayPointIndex, textEntered);
				_editgl.renameAlongRouteWayPointUILayer(_alongRouteWayPointIndex);
				setSomethingEdited();
			} 
			catch (Exception e) {}

		}
		else 
		{
			_activity.prepareInfoDialog("Empty name.", "Please enter a valid point name/description.", null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG); 			
		}
	}

	/**
	 * Model first, then map layer, using the same index; an exception from either stops the rest
	 * and is ignored.
	 */
	private void deleteAlongRouteWayPoint()
	{
		try 
		{
			_editableRoute.deleteAlongRouteWayPoint(_alongRouteWayPointIndex);
			_editgl.deleteAlongRouteWayPointUILayer(_alongRouteWayPointIndex);
			setSomethingEdited();
		}
		catch (Exception e) {}
	}

	/**
	 * Only shows the pad; the moves come from the arrow buttons through movePoint, which relies on
	 * _bubbleTapMode still being WAY_POINT_TAPPED_BUBBLE_MODE.
	 */
	private void moveAlongRouteWayPoint()
	{
	    enableMoveControl(true);
	}


	/**
     * Route point actions
     */
	int _routePointIndex = -1;
	/**
	 * Position of each action in the current route-point dialog, rebuilt on every showing; -1
	 * marks an action not offered, which can never equal a clicked position.
	 */
	int _renameIndexRoutePointAction = -1;
	int _deleteIndexRoutePointAction = -1;
	int _moveIndexRoutePointAction = -1;
	int _addPriorIndexRoutePointAction = -1;
	int _addAfterIndexRoutePointAction = -1;
	int _cancelIndexRoutePointAction = -1;

	/**
	 * Called by the map layer when a route pin is tapped; records the index and opens the
	 * route-point actions.
	 */
	public void tappedOnRoutePoint(int routePointIndex) {
		_routePointIndex = routePointIndex;
		showBubbleFor(Float.NaN, Float.NaN, ROUTE_POINT_TAPPED_BUBBLE_MODE);
	}

	// show the actions available for the tapped route point in a list dialog
	private void showRoutePointActions() {

		// All positions are reset first so an action not offered this time cannot keep its index
		// from an earlier dialog.
		_renameIndexRoutePointAction = -1;
		_deleteIndexRoutePointAction = -1;
		_moveIndexRoutePointAction = -1;
		_addPriorIndexRoutePointAction = -1;
		_addAfterIndexRoutePointAction = -1;
		_cancelIndexRoutePointAction = -1;

		int currIndex = 0;
		Vector dlgStringItemsVec = new Vector();

		_renameIndexRoutePointAction = currIndex++;
		dlgStringItemsVec.addElement("Rename");

		_deleteIndexRoutePointAction = currIndex++;
		dlgStringItemsVec.addElement("Delete");

		_moveIndexRoutePointAction = currIndex++;
		dlgStringItemsVec.addElement("Move");

		// Rename, Delete and Move always take positions 0 to 2; the midway actions are added only
		// when the route allows them, and Cancel takes the next free position. With only the after
		// action allowed: After is 3, Cancel is 4 and the prior index stays -1.
		if (_editableRoute.canAddPointMidwayPrior(_routePointIndex))
		{
			_addPriorIndexRoutePointAction = currIndex++;
			dlgStringItemsVec.addElement("Add Point Midway Prior");
		}
		if (_editableRoute.canAddPointMidwayAfter(_routePointIndex))
		{
			_addAfterIndexRoutePointAction = currIndex++;
			dlgStringItemsVec.addElement("Add Point Midway After");
		}

		_cancelIndexRoutePointAction = currIndex++;
		dlgStringItemsVec.addElement("Cancel");

		// Copied into a String array because the dialog is given an array, not the Vector.
		int size = dlgStringItemsVec.size();
		String dialogStringItems[] = new String[size];
		for (int i=0; i<size; ++i)
		{
			dialogStringItems[i] = (String)dlgStringItemsVec.elementAt(i);   
		}

		_activity.prepareActionsListDialog(dialogStringItems, "Select Action", 
				_routeActionClickResponder);
		
		_activity.showDialog(ActivityWithBuiltInDialogs.ACTIONS_LIST_DIALOG);
	}

	AdapterView.OnItemClickListener _routeActionClickResponder = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView parent, View v, int position, long id) {
			try {
				_activity.dismissDialog(ActivityWithBuiltInDialogs.ACTIONS_LIST_DIALOG);
			} catch (Exception e) {}
			RouteActionClickResponse(position);
		}
	};

	/**
	 * Matched against stored positions rather than constants because positions shift with the
	 * optional items; the Cancel position matches no branch.
	 */
	private void RouteActionClickResponse(int index) {
		if (index == _renameIndexRoutePointAction)
		{
			renameRoutePoint();
		}
		else if (index == _deleteIndexRoutePointAction)
		{
			deleteRoutePoint();
		}
		else if (index == _moveIndexRoutePointAction)
		{
		    moveRoutePoint();            
		}
		else if (index == _addPriorIndexRoutePointAction)
		{
			addPriorRoutePoint();
		}
		else if (index == _addAfterIndexRoutePointAction)
		{
			addAfterRoutePoint();
		}
	}

	ActivityWithBuiltInDialogs.TextInputListener _routePointNameEditedListener 
			= new ActivityWithBuiltInDialogs.TextInputListener() {
		public void onTextEntered(String textEntered) 
		{
			editRoutePointName(textEntered);
		}
	};

	/**
	 * Unlike the way point rename, the dialog still opens when no route point is found, with an
	 * empty current name.
	 */
	private void renameRoutePoint() {
		Poi poi = _editableRoute.getRoutePoint(_routePointIndex);
		String currName = "";
		if (poi != null) {
			currName = poi.getName();
		}

		_activity.prepareCustomTextInputDialog(2, "Ok", "Cancel",
			"", "Route point name/desc", "Please enter route point name/description.", 
			currName, _routePointNameEditedListener, null, null);

		_activity.showDialog(ActivityWithBuiltInDialogs.TEXT_INPUT_DIALOG);
	}

	/**
	 * Same validation as the way point rename: empty input shows an info dialog and keeps the text
	 * dialog open.
	 */
	private void editRoutePointName(String textEntered)
	{
		if (textEntered != null && !textEntered.equals("")) 
		{
			try 
			{
				_activity.dismissDialog(ActivityWithBuiltInDialogs.TEXT_INPUT_DIALOG);
				_editableRoute.setRoutePointName(_routePointIndex, textEntered);
				_editgl.renameRoutePointUILayer(_routePointIndex);
				setSomethingEdited();

			} 
			catch (Exception e) {}
		} 
		else 
		{
			_activity.prepareInfoDialog("Empty name.", "Please enter a valid point name/description.", null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG); 
		}
	}

	/**
	 * Removes the tapped point, not only the last one, and its pin at the same index.
	 */
	private void deleteRoutePoint()
	{
		try 
		{
			_editableRoute.deleteRoutePoint(_routePointIndex);
			_editgl.deleteRoutePointUILayer(_routePointIndex);
			setSomethingEdited();
		}
		catch (Exception e) {}
	}

	private void moveRoutePoint()
	{
	    enableMoveControl(true);
	}

	/**
	 * The model inserts the point; the map layer call takes no index, and the edit is flagged only
	 * if neither call throws.
	 */
	private void addPriorRoutePoint()
	{
		try 
		{

			_editableRoute.addPointMidwayPrior(_routePointIndex);
			_editgl.addRoutePointMidwayUILayer();
			setSomethingEdited();
		}
		catch (Exception e) {}
	}


	private void addAfterRoutePoint()
	{
		try 
		{
			_editableRoute.addPointMidwayAfter(_routePointIndex);
			_editgl.addRoutePointMidwayUILayer();
			setSomethingEdited();
		}
		catch (Exception e) {}
	}

	private void panModeButtonClicked() {
		// set to initial pan-mode				
		setEditorMode(ROUTE_POINT_TAPPED_MODE);
	}


	/**
	 * Opens the Drop Marker confirmation, then returns to pan mode. _bubbleTapMode is left at
	 * NEW_ALONG_ROUTE_WAY_POINT_BUBBLE_MODE, in which movePoint does nothing.
	 */
	private void alongRouteWayPointButtonClicked() {
		showBubbleFor(Float.NaN, Float.NaN, NEW_ALONG_ROUTE_WAY_POINT_BUBBLE_MODE);  

		setEditorMode(ROUTE_POINT_TAPPED_MODE);		
	}

    /**
     * Position for the way point being named, captured when the name dialog opens; NaN until the
     * first capture.
     */
    private float _longitudeForAlongRouteWayPoint = Float.NaN;
    private float _latitudeForAlongRouteWayPoint = Float.NaN;
    
    /**
     * Taking the center before asking for a name means panning while typing does not move the new
     * way point.
     */
    private void newAlongRouteWayPoint() {
        
        LatLng cc = _mapView.getCenterCoordinate();
        _longitudeForAlongRouteWayPoint = (float) cc.getLongitude();
        _latitudeForAlongRouteWayPoint = (float) cc.getLatitude();
        
        _activity.prepareTextInputDialog("Way point name/desc", 
            "Please enter way point name/description.", "", 
            _newWayPointNameEnteredListener, null);
        _activity.showDialog(ActivityWithBuiltInDialogs.TEXT_INPUT_DIALOG);
        
    }

    
	ActivityWithBuiltInDialogs.TextInputListener _newWayPointNameEnteredListener 
		= new ActivityWithBuiltInDialogs.TextInputListener() {
		public void onTextEntered(String textEntered) 
		{
			newAlongRouteWayPointName(textEntered);
		}
	};

	private void newAlongRouteWayPointName(String wayPointName) {
		// add a new way point at the position saved when the name dialog was opened

		if (wayPointName != null && !wayPointName.equals("")) 
		{
			try 
			{
				_activity.dismissDialog(ActivityWithBuiltInDialogs.TEXT_INPUT_DIALOG);
				_editableRoute.addAlongRouteWayPoint(_longitudeForAlongRouteWayPoint, 
                    _latitudeForAlongRouteWayPoint, wayPointName);
				_editgl.addAlongRouteWayPointUILayer(false);        
				setSomethingEdited();
			} 
			catch (Exception e) {}
		} 
		else 
		{
			_activity.prepareInfoDialog("Empty name.", "Please enter a valid point name/description.", null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG); 
		}

	}

	/**
	 * A new route needs a name from the user; an already stored route is saved again under its
	 * entry's name without asking.
	 */
	private void saveRouteButtonClickBody() {
		if (_currTrackEntry == null) {
            // get name for new route
            _activity.prepareTextInputDialog("Enter name", "Please enter route name.", "", 
                _routeNameEnteredListener, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.TEXT_INPUT_DIALOG);

		} else {
			saveRouteWithName(_currTrackEntry.getName());
		}

		
	}

	// listener for editing 'save route' name
	ActivityWithBuiltInDialogs.TextInputListener _routeNameEnteredListener = new ActivityWithBuiltInDialogs.TextInputListener() {
		public void onTextEntered(String routeName) {
			saveRouteWithName(routeName);
		}
	};

	/**
	 * Saver for the latest save; replaced on each save.
	 */
	private EditableRouteSaverLoader _ersu = null;

	/**
	 * Creates a SAVE-mode saver with this controller as listener, shows a non-cancellable progress
	 * dialog and runs the saver on a new thread; the result arrives through
	 * editableRouteOperResult. A null or empty name saves nothing and shows an info dialog.
	 */
	private void saveRouteWithName(String routeName) {
		if (routeName != null && !routeName.equals("")) {

			try {
				_activity.dismissDialog(ActivityWithBuiltInDialogs.TEXT_INPUT_DIALOG);
			} catch (Exception e) {}

			_ersu = new EditableRouteSaverLoader(EditableRouteSaverLoader.SAVE, this);
			_ersu.setSaveArgs(_editableRoute, _currTrackEntry, routeName);			

			_activity.prepareNonCancellableProgressDialog("Saving.", 
					"Please wait while we save edited route ...");

			_activity.showDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_DIALOG);

			(new Thread(_ersu)).start();
		}
		else {
			_activity.prepareInfoDialog("Empty name.", "Please enter a valid route name.", null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG); 
		}
	}

	/**
	 * Called from the saver's thread, so all handling is posted to the UI thread before dialogs or
	 * fields are touched.
	 */
	public void editableRouteOperResult(final int oper, final boolean err,  
			final String errmsg, final TrackStore.TrackEntry mainRouteEntry,
			final EditableRoute rt) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostEditableRouteOperResult(oper, err, errmsg, mainRouteEntry, rt);
			}
		});
	}

	/**
	 * The progress dialog is closed in both outcomes. On error the message is shown, or an empty
	 * text when errmsg is null.
	 */
	private void PostEditableRouteOperResult(int oper, boolean err, String errmsg, TrackStore.TrackEntry mainRouteEntry,
			EditableRoute rt) {
		
		try {
			_activity.dismissDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_DIALOG);
		} catch (Exception e) {}

		if (err) {
            String strGoodForBothSaveAndLoad = "";
            
			if (errmsg != null) {
                strGoodForBothSaveAndLoad += errmsg;
			}
			
			_activity.prepareInfoDialog("Error", strGoodForBothSaveAndLoad, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG); 
		} else {

			// Measured before the entry is replaced, so the first save of a new route gets the
			// Route Manager hint and later saves get the plain message. A returned entry makes
			// later saves skip the name prompt.
			boolean wasNewRoute = (_currTrackEntry == null);
			if (mainRouteEntry != null) {
				_currTrackEntry = mainRouteEntry;
			}

			String msg = "";
			if (wasNewRoute) {
				msg = "You can access the saved route any time from \"Route Manager\" -> \"Routes\"";
			}
			else {
				msg = "Edited track was saved successfully.";
			}

			// Confirming the success dialog runs _askForRating.
			_activity.prepareInfoDialog("Save successful.", msg, _askForRating);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);

		}

	}

	private void setSomethingEdited() {
		_somethingEdited = true;
	}
	private void clearSomethingEdited() {
		_somethingEdited = false;
	}

	private boolean isSomethingEdited() {
		return _somethingEdited;
	}

	/**
	 * Reads and clears the edited flag, reports the save as a rating event, and offers export only
	 * when the route had changes, no rating prompt was shown, a store entry exists and
	 * FileUtil.ALLOW_PROMPT_EXPORT is set.
	 */
	DialogInterface.OnClickListener _askForRating = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			boolean predEdited = isSomethingEdited();
			clearSomethingEdited();
			try {
				_activity.dismissDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			} catch (Exception e) {}

            boolean ratingPromptShown = _activity.significantEventForRating(FeatureFlag.SAVE_MANUAL_ROUTE);            

            if (predEdited && !ratingPromptShown) {
                // offer to export the saved route
                if ((_currTrackEntry != null) && FileUtil.ALLOW_PROMPT_EXPORT) {
                    // The cast requires the activity to be a TrackNavigatorActivity; the saved
                    // entry is exported as a one-item list.
                    TrackListScreenNavigator navCtrl = ((TrackNavigatorActivity)_activity)._trackNavigator;
                    Vector tracksToUpload = new Vector();
                    tracksToUpload.addElement(_currTrackEntry);

                    navCtrl.exportAction(true, tracksToUpload, null, 0); 
                }

            }


        }
	};


    

	/**
	 * Floating add button supplied by the caller; its visibility follows setEditorMode.
	 */
	private Button _newRtPtButton = null;
	private void setNewRoutePointButton(Button button) {
		_newRtPtButton = button;
		
		button.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) { 
				newRtPtButtonClicked();
			} 
		}); 
	}

	/**
	 * Places the add button OFFSET pixels right of the center of the given bounds, vertically
	 * centered. With bounds 0, 0, 1080, 1920 and a 100 by 80 button: left is 540 + 40 = 580, top
	 * is 960 - 40 = 920, so it spans 580 to 680 and 920 to 1000.
	 */
	void onLayoutNewRouteButton(boolean changed, int l, int t,
			int r, int b) {
		if (_newRtPtButton != null) {
			final int OFFSET = 40;
			int childWd = _newRtPtButton.getMeasuredWidth();
            
			int childHt = _newRtPtButton.getMeasuredHeight();
            
			// try to offset the button a little from the origin
			int childLeft = (l + r)/2 + OFFSET;
            
			int childTop = (t + b)/2;
			childTop -= childHt/2;
            
			_newRtPtButton.layout(childLeft, childTop, childLeft + childWd, childTop + childHt);
		}
	}

    /**
     * Only asks; the session ends in cancelRouteCreationBody after Yes is chosen. Unsaved edits
     * are not checked here.
     */
    public void cancelRouteCreationWithAsking() {
            _activity.prepareAskDialog("Exit Route Editing?", 
            "This will finish your route editing session. " +
                    "Please make sure that you've saved route before selecting 'Yes'. Continue?",  
                    _cancelRouteCreationClicked,  
                    null);

            _activity.showDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
    }

    private DialogInterface.OnClickListener _cancelRouteCreationClicked = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            try {
                _activity.dismissDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
            } catch (Exception e) {}
            cancelRouteCreationBody();
        }
    };	
    
    /**
     * Hides all controls, clears the route so isRouteEditingOn turns false, detaches from the
     * layout and frees the map objects. Nothing is saved and the edited flag is left as it was.
     */
    private void cancelRouteCreationBody() {
        setVisibility(View.GONE);
        _newRtPtButton.setVisibility(View.GONE);
        _deleteLastPointButton.setVisibility(View.GONE);
        enableMoveControl(false);
        
		_editableRoute = null;

        _mlv.setUpRouteEditing(false);
        
		// remove ourselves as a view controller
		_mlv.removeOverlayViewController(this);				
        
		// remove us from display
		removeGLObjects();
    }
	/**
	 * Bubble taps need no handling in this controller.
	 */
	public void bubbleViewTapped() {
	}

	/**
	 * Frees the route layer and the dashed polyline and zeroes both references, so a second call
	 * does nothing.
	 */
	private void removeGLObjects() {
        if (_editgl != null) {
            _editgl.deallocObject();
            _editgl = null;
        }
		if (_lastDashedLine != 0)
		{
            _mapView.removePolyline(_lastDashedLine);
			_lastDashedLine = 0;
		}
	}

	/////////move point //////////

	private void enableMoveControl(boolean enable)
	{
		if (!enable)
		{
			_movePointView.setVisibility(View.GONE);
		}
		else
		{	
			_movePointView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Turns one arrow press into a model translation. The point's stored mercator position, at the
	 * route's zoom, is projected to the screen and shifted one pixel; both the unshifted and
	 * shifted screen points are projected back, and their difference is the step, passed with the
	 * zoom reported by that back-projection.
	 */
	void updateEditableRouteForMovePoint(int direction) {
		int currentX = -1;
        int currentY = -1;
		int index = -1;
        
		if (_bubbleTapMode == ROUTE_POINT_TAPPED_BUBBLE_MODE)
		{
			IntVector xV =  _editableRoute.getMercxArray();
			IntVector yV =  _editableRoute.getMercyArray();
			int size = xV.getSize();

			index = _routePointIndex;

			if ((index >= 0) && (index < size)) 
			{				
				currentX = xV.getRawArray()[index];
				currentY = yV.getRawArray()[index];
			}


		}
		else if (_bubbleTapMode == WAY_POINT_TAPPED_BUBBLE_MODE)
		{
			index = _alongRouteWayPointIndex;
			Poi poi = _editableRoute.getAlongRouteWayPoint(index);
			if (poi != null) 
			{				
				currentX = poi.getX();
				currentY = poi.getY();
			}
		}

		// In the unknown and new-way-point bubble modes the index stays -1 and nothing moves.
		if (index != -1) {
			int zoomLevel = _editableRoute.getZoom();

			FloatCoord screenPoint = _mapView.mercatorToScreen(currentX, currentY, zoomLevel);
			float sx = screenPoint.x;
			float sy = screenPoint.y;

			float x = sx;
			float y  = sy;

			final float fadj = 1;

			// 1 = up, 2 = down, 4 = right, 8 = left
			switch(direction) {
				case 1:
					y = (sy - fadj);
					break;

				case 2:
					y = (sy + fadj);
					break;

				case 8:
					x = (sx - fadj);
					break;

				case 4:
					x = (sx + fadj);
					break;
			}

			// Projecting the unshifted screen point too, rather than reusing currentX and
			// currentY, keeps both ends in the zoom space returned by screenToMercator. An
			// unlisted direction leaves both points equal and gives a zero step.
			DoubleCoordAndInt currPoint = _mapView.screenToMercator(sx, sy);
			double mercCurrentX = currPoint.x;
			double mercCurrentY = currPoint.y;
	
			DoubleCoordAndInt nextPoint = _mapView.screenToMercator(x, y);
			double mercNextX = nextPoint.x;
			double mercNextY = nextPoint.y;
			int zoom = nextPoint.z;
	
			// compute translation in mercator to x and y
			double tx = mercNextX - mercCurrentX;
			double ty = mercNextY - mercCurrentY;
	
			if (_bubbleTapMode == ROUTE_POINT_TAPPED_BUBBLE_MODE)
			{
				// Route points and way points have separate move calls in the model, chosen by the
				// same mode that picked the index.
				_editableRoute.moveLonLat(index, tx, ty, zoom);
			}
			else if (_bubbleTapMode == WAY_POINT_TAPPED_BUBBLE_MODE)
			{
				_editableRoute.moveAlongRouteWayPoint(index, tx, ty, zoom);
			}
		}
	}

	/**
	 * Updates the model, then the pin at the same index, and flags the edit; only the way point
	 * branch also invalidates the map view. In any other bubble mode the press is ignored.
	 */
	private void movePoint(int direction) {
		if (_bubbleTapMode == ROUTE_POINT_TAPPED_BUBBLE_MODE) {
			// update gl
			updateEditableRouteForMovePoint(direction);

			_editgl.moveRoutePointUILayer(_routePointIndex);				
			setSomethingEdited();
		}
		else if (_bubbleTapMode == WAY_POINT_TAPPED_BUBBLE_MODE) {
			updateEditableRouteForMovePoint(direction);

			_editgl.moveAlongRouteWayPointUILayer(_alongRouteWayPointIndex);
			setSomethingEdited();
			_mapView.invalidate();
		}
	}

	/**
	 * Shows a fixed label in the shared help toast; returning true consumes the long press so no
	 * click follows it.
	 */
	class HelpLongClickListener implements View.OnLongClickListener {
		private String _messageOnLongClick = null;

		HelpLongClickListener(String msg) {
			_messageOnLongClick = msg;
		}

		public boolean onLongClick(View v) {
			getHelpToast(_messageOnLongClick).show();
			return true;
		}
	}

    
	/**
	 * Refreshes the dashed guide so it keeps following the map center as the view changes.
	 */
	public void mapViewUpdated() {
		showDashedLineIfNecessary();
	}
    
    /**
     * Never claims a tap or a long touch; both return false.
     */
    public boolean handleSingleTap(float x, float y) {
        return false;
    }

    public boolean handleLongTouch(float x, float y) {
        return false;
    }

    

	/**
	 * Keeps a polyline from the last route point to the map center while in WAY_POINT_TAPPED_MODE.
	 * The line is allocated on first need, hidden rather than freed when not needed, and redrawn
	 * only when the last point or the center, compared in integer canvas coordinates at the
	 * route's zoom, differs from the cache.
	 */
	void showDashedLineIfNecessary() {
        if (!this.isRouteEditingOn()) {
            return;
        }
		
		boolean drawDashedLine = (_currEditorMode == WAY_POINT_TAPPED_MODE);
		IntVector vecmx =  _editableRoute.getMercxArray();
		int size = vecmx.getSize();

		if (_lastDashedLine == 0) {
		
			if (drawDashedLine && size > 0) {	
								
				_lastDashedLine = _mapView.makeAndAddPolyline();
				_mapView.polylineSetWidth(_lastDashedLine, 6.0f);                
				_mapView.polylineSetColor(_lastDashedLine, 0xFF2E0854);                
			}
			else {
				// With no line yet and none needed, nothing is allocated.
				return;//dont allocate if you dont need to
			}
		} 
        
		boolean needToRemoveLastDashedLine = !drawDashedLine || (size <= 0);

		// Hiding also resets the cache to -1, so the line is redrawn when next needed even if
		// nothing has moved.
		if (_mapView.polylineGetVisibility(_lastDashedLine) && needToRemoveLastDashedLine) {
			_mapView.polylineSetVisibility(_lastDashedLine, false);
			_lastDashedLineState.updateState(-1, -1, -1, -1);
		}
		
		if (needToRemoveLastDashedLine) {
			return;
		}

		if (size > 0) {
			IntVector vecmy =  _editableRoute.getMercyArray();

			int idx = size-1;
			int lastx = vecmx.getRawArray()[idx];
			int lasty = vecmy.getRawArray()[idx];

			int zoom = _editableRoute.getZoom();
            
			LatLng cc = _mapView.getCenterCoordinate();            
			double centerLon = cc.getLongitude();
			double centerLat = cc.getLatitude();
            
            // The center is converted at the route's zoom so it can be compared with the stored
            // mercator values of the last point.
            CanvasPoint centerMerc = ProjectionUtil.toCanvasPoint(centerLat, centerLon, zoom);
            int cx = centerMerc.X;
            int cy = centerMerc.Y;
            
            boolean needToUpdate = ((lastx != _lastDashedLineState.fromx) ||
                            (lasty != _lastDashedLineState.fromy)) ||
                        ((cx != _lastDashedLineState.tox) ||
                            (cy != _lastDashedLineState.toy));
                    
			if (needToUpdate) 
			{	
				FloatVector flngs = _editableRoute.getLongitudeArray();
				FloatVector flats = _editableRoute.getLatitudeArray();

				// The shared buffer holds longitude and latitude of the last point, then longitude
				// and latitude of the center; 4 is the number of values passed.
				_lonlatarray[0] = flngs.elementAt(idx);
				_lonlatarray[1] = flats.elementAt(idx);
                
				_lonlatarray[2] = (float)centerLon;
				_lonlatarray[3] = (float)centerLat;
                
				String labelText = "";
                
				if (_showLegLabels) {
					TrackStorePreferences tsp = TrackStorePreferences.getInstance();
					String unitsStr = tsp.getDistanceUnits();
                
                    // Bearing comes from the canvas coordinates with y negated, while the distance
                    // uses the float longitude and latitude of both ends; both are formatted
                    // through the preferences, the distance with the chosen units.
                    float course =
                        (float) BearingUtil.getCourseFromPosition(-lasty, lastx, -cy, cx);

                    labelText +=
						tsp.getDistance((float)MathUtil.distanceLatLongAccurate(
                                                                            _lonlatarray[1], _lonlatarray[0], 
                                                                            _lonlatarray[3], _lonlatarray[2])) +
						" " +
						unitsStr + 
						", " +
						tsp.getBearing(course);
				}                
                

				MGLOverlayUtil.FloatArrayToPolyline(_mapView, _lonlatarray, 4, _lastDashedLine, true, labelText);
	
                // The cache is updated after drawing so the next call with the same ends skips the
                // work.
                _lastDashedLineState.fromx = lastx;
                _lastDashedLineState.fromy = lasty;
                _lastDashedLineState.tox = cx;
                _lastDashedLineState.toy = cy;
                
				_mapView.polylineSetVisibility(_lastDashedLine, true);
			}
		}        
	}
	/**
	 * Reused buffer for the dashed line's two longitude and latitude pairs, avoiding an allocation
	 * on each map update.
	 */
	float _lonlatarray[] = new float[4];

    private float _tmp2floats[] = new float[2];

    /**
     * Layout hook that places the floating add button within the given bounds.
     */
    public void reposition_children(boolean changed, int l, int t, int r, int b) {
        onLayoutNewRouteButton(changed, l, t, r, b);
    }

}
