/*
 * Drives the route-assistance status bar and the map elements around it. The bar has two text
 * lines and prev/next buttons, and an ETA button is supplied separately. On the map it adds a
 * route overlay and a waypoint bubble. addUIElementsToMap must run first: it stores the route,
 * adds the overlay and replays the last state cached by RouteAssistanceService. Service callbacks
 * are posted to the UI thread and update the text, the ETA and the map position, except while the
 * user steps through route points with prev/next. removeUIElementsFromMap tears down the overlay,
 * the bubble and the cached point cursor.
 */
package milator.mbglintf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;

import milator.map.PoiDrawInfo;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.tracker.EditableRoute;
import milator.tracker.RouteAssistUIListener;
import milator.tracker.RouteAssistanceService;
import milator.util.DateTimeUtil;
import milator.view.R;

/**
 * Passes itself to the route overlay it creates, so taps on route points and waypoints come back
 * here to open the bubble.
 */
public class RouteStatusBarBuilder implements RouteAssistUIListener, 
											  AddEditableRouteToMap.TapOnRoutePointListener {
	private Button _nextButton;
	private Button _prevButton;
	private TextView _topLeftLineView;
	private TextView _bottomLeftLineView;
	/**
	 * True while the user browses route points with prev/next. While it is set, service updates
	 * neither overwrite the bar text and ETA nor make the map follow the user. It is set by
	 * setUpNextPrevInteraction and cleared by addUIElementsToMap and
	 * mylocationActionInRouteAssistanceMode.
	 */
	private boolean _interactingWithNextPrev = false;
	
	private View _containerView;
	
    private PoiDrawInfo _poiDrawInfo = null;
    private WayPointBubble _bubbleViewController = null;
	
	private Button _etaButton;
	/**
	 * Flipped by each ETA button tap and handed to DateTimeUtil.timeToETAString to pick the time
	 * format.
	 */
	private boolean _ampmmode = false;
	/**
	 * ETA in seconds, as given to setEta. Negative values are shown as text: Integer.MIN_VALUE
	 * gives "Arrived!!", and any other negative, including this initial -1, gives "ETA: unknown".
	 */
	private long _etatime = -1;

	private AddEditableRouteToMap _routeOverlay = null;
	private EditableRoute _routeBeingAssisted = null;

	private Activity _activity;
	private void setTextToShow(String topstring, String bottomstring) {
		_topLeftLineView.setText(topstring);
		_bottomLeftLineView.setText(bottomstring);
	}
 	private MapViewLayout _mlv = null;
 	/**
 	 * The layout's context is cast to Activity because the service callbacks need runOnUiThread; a
 	 * non-Activity context throws ClassCastException here.
 	 */
 	public RouteStatusBarBuilder(MapViewLayout mlv) {
 		_mlv = mlv;
 		_activity = (Activity) mlv.getContext();
		setupView(_activity);
		_interactingWithNextPrev = false;
 	}
 	
	private void setupView(Context c) {
		LayoutInflater inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Might need an integrated layout as well
		_containerView = inflater.inflate(R.layout.route_assist_bar, null);
		
		
		// The bar is inflated without a parent, so it only appears once the caller adds getView()
		// to a view hierarchy.
		_topLeftLineView = (TextView) _containerView.findViewById(R.id.topLeft);
		_bottomLeftLineView = (TextView) _containerView.findViewById(R.id.secondLine);
		
		_prevButton = (Button) _containerView.findViewById(R.id.prev_button);
		_nextButton = (Button) _containerView.findViewById(R.id.next_button);
		
		_nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View seq) {
				onNextButtonClicked();
			}
		});
		_prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View seq) {
				onPrevButtonClicked();
			}
		});			
	}
		
	public View getView() {
		return _containerView;
	}
	
	public void setVisibility(int visibility) {
		_containerView.setVisibility(visibility);
		if (_etaButton != null) {
			_etaButton.setVisibility(visibility);
		}

	}


	/**
	 * Disabling uses INVISIBLE rather than GONE, so the button keeps its space and the bar does
	 * not reflow. Visibility is only changed when it differs.
	 */
	public void setNextButtonEnabled(boolean enabled) {
		
		boolean disabled = (_nextButton.getVisibility() != View.VISIBLE);
		if (enabled) {
			if (disabled) {
				_nextButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (_nextButton.getVisibility() != View.INVISIBLE) {
				_nextButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setPrevButtonEnabled(boolean enabled) {
		boolean disabled = (_prevButton.getVisibility() != View.VISIBLE);	
		if (enabled) {
			if (disabled) {
				_prevButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (_prevButton.getVisibility() != View.INVISIBLE) {
				_prevButton.setVisibility(View.INVISIBLE);
			}
		}		
	}
	/**
	 * Also marks the map view as being interacted with, which together with the flag keeps
	 * location updates from pulling the map away from the browsed point.
	 */
	void setUpNextPrevInteraction() {
		if (!_interactingWithNextPrev) {
			_interactingWithNextPrev = true;
			_mlv._mapView.setInteractingWithMap(true);
		}		
	}
	/**
	 * Built once per assisted route and cached until removeUIElementsFromMap, so
	 * _routeBeingAssisted must be set (addUIElementsToMap) before any call. Every caller uses
	 * iterator type 3, so all of them share one cursor position.
	 */
	PoiDrawInfo getPoiDrawInfo() {

		if (_poiDrawInfo == null) {
			PoiCollection routePoints = _routeBeingAssisted.getRoutePoints();
			PoiDrawInfo poiDrawInfo = new PoiDrawInfo();
			poiDrawInfo.init(routePoints, -1, (short) 3);
			// if in route assistance mode, update the drawinfo poi
			int newIndex = RouteAssistanceService.getLastKnownTargetAssistIndex();
			poiDrawInfo.getPoiIterator(3).reset(newIndex);
			_poiDrawInfo = poiDrawInfo;
		}
		return _poiDrawInfo;
	}
	/**
	 * getPoiDrawInfo already positions the cursor on first build; this repositions it on every
	 * call. It falls back to point 0 when the service has no target (-1), then refreshes the
	 * buttons.
	 */
	void setUpRouteAssistanceIterator() {
		PoiDrawInfo.PoiIterator iter = getPoiDrawInfo().getPoiIterator(3);
		
		int lastAssistIndex = RouteAssistanceService.getLastKnownTargetAssistIndex();
		if (lastAssistIndex != -1) {
			iter.reset(lastAssistIndex);
		}
		else {
			iter.reset(0);
		}
		showRelevantRouteStatusBarControls();
	}

	/**
	 * Returns false without building the draw info when none is cached. So before
	 * addUIElementsToMap, or after removeUIElementsFromMap, both buttons end up hidden.
	 */
	private boolean hasPreviousPoi(int type) {
		boolean retVal = false;
		
		if (_poiDrawInfo == null) {
			retVal = false;
		}
		else {
			PoiDrawInfo.PoiIterator iter = getPoiDrawInfo().getPoiIterator(type);
			retVal = iter.hasPreviousPoi();
		}	
		return retVal;
	}
	private boolean hasNextPoi(int type) {
		boolean retVal = false;
		
		if (_poiDrawInfo == null) {
			retVal = false;
		}
		else {
			PoiDrawInfo.PoiIterator iter = getPoiDrawInfo().getPoiIterator(type);
			retVal = iter.hasNextPoi();
		}
		return retVal;
	}
	private void showRelevantRouteStatusBarControls() {
		if (!hasPreviousPoi(3)) {
			setPrevButtonEnabled(false);
		}
		else {
			setPrevButtonEnabled(true);
		}
		if (!hasNextPoi(3)) {
			setNextButtonEnabled(false);
		}
		else {
			setNextButtonEnabled(true);
		}
	}

	private void setUpBubbleViewController() {
		if (_bubbleViewController == null) {
			_bubbleViewController = new WayPointBubble(_mlv.getContext(), 
					_mlv);
			_mlv.addOverlayViewController(_bubbleViewController, null);
		}
	}

	void removeBubbleViewController() {
		if (_bubbleViewController != null) {
			_mlv.removeOverlayViewController(_bubbleViewController);
			_bubbleViewController.deallocObject();
			_bubbleViewController = null;
		}
	}
	
	/**
	 * Advances the shared cursor. At the end getNextPoi returns -1: the map does not move and null
	 * is returned, so the caller keeps the current text. Otherwise the map centres on the point
	 * and the bubble, created on first use, shows its name there.
	 */
	Poi nextPoi(int type) {
		PoiDrawInfo pdi = getPoiDrawInfo();
		PoiDrawInfo.PoiIterator iter = pdi.getPoiIterator(type);

		Poi poiToBubbleOver = null;
		int nextPoiIdx = iter.getNextPoi();
		if (nextPoiIdx != -1) {
			poiToBubbleOver = iter.getUnderlyingCollection().elementAt(nextPoiIdx);
			
			float lat = poiToBubbleOver.getLatitude();
			float lng = poiToBubbleOver.getLongitude();
			
			_mlv.moveMapToLonLat(lng, lat);
			setUpBubbleViewController();
	
			String name = poiToBubbleOver.getName();
			_bubbleViewController.setText(name);
			_bubbleViewController.showNewBubbleAt(lng, lat);
		}

		return poiToBubbleOver;
	}

	
	/**
	 * Mirror of nextPoi that moves the cursor backward; -1 from getPreviousPoi likewise yields
	 * null.
	 */
	Poi previousPoi(int type) {
		PoiDrawInfo pdi = getPoiDrawInfo();
		PoiDrawInfo.PoiIterator iter = pdi.getPoiIterator(type);

		Poi poiToBubbleOver = null;
		
		int prevPoiIdx = iter.getPreviousPoi();
		if (prevPoiIdx != -1) {
			poiToBubbleOver = iter.getUnderlyingCollection().elementAt(prevPoiIdx);
			float lat = poiToBubbleOver.getLatitude();
			float lng = poiToBubbleOver.getLongitude();
		
			_mlv.moveMapToLonLat(lng, lat);
			setUpBubbleViewController();
			String name = poiToBubbleOver.getName();
			_bubbleViewController.setText(name);
			_bubbleViewController.showNewBubbleAt(lng, lat);
		}

		return poiToBubbleOver;
	}	
	

	void onPrevButtonClicked() {


		// Browse mode is entered before moving, so later service callbacks do not overwrite the
		// point name written below. The second text line is cleared.
		setUpNextPrevInteraction();
		
		Poi currPoi = previousPoi(3);
		if (currPoi != null) {
			setTextToShow(currPoi.getName(), "");
		}
		
		showRelevantRouteStatusBarControls();
	}
	public void onNextButtonClicked() {

		setUpNextPrevInteraction();
		Poi currPoi = nextPoi(3);
		if (currPoi != null) {
			setTextToShow(currPoi.getName(), "");
		}
		// Refreshing after the move hides next once the last point is reached, and prev at the
		// first.
		showRelevantRouteStatusBarControls();
	}
	
	public void setEtaButton(Button etaButton) {
		_etaButton = etaButton;
		if (etaButton != null) {
			_etaButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View seq) {
					etaButtonClick();
				}
			});
		}
	}

	Button getEtaButton() {
		return _etaButton;
	}

	/**
	 * Each tap toggles the format and redraws at once from the stored _etatime, without waiting
	 * for a service update.
	 */
	private void etaButtonClick() {
		_ampmmode = ! _ampmmode;
		showEtaText();
	}

	private void showEtaText() {
		String etaTime = null;
		if (_etatime < 0) {
			if (_etaButton != null) {
				if (_etatime == Integer.MIN_VALUE) {
					etaTime = "Arrived!!";
				}
				else {
					etaTime = "ETA: unknown";
				}
				_etaButton.setText(etaTime);
			}
		}
		else {
			etaTime = DateTimeUtil.timeToETAString(_etatime, _ampmmode);
			if (_etaButton != null) {
				_etaButton.setText(etaTime);
			}
		}
	}

	public void setEta(long etaTime_secs) {
		_etatime = etaTime_secs;
		showEtaText();
	}


	/**
	 * Leaves browse mode and hides the bubble, which stays allocated. It then replays the
	 * service's last known state, so the bar and map return to live assistance.
	 */
	void mylocationActionInRouteAssistanceMode() {
		_interactingWithNextPrev = false;
		if (_bubbleViewController != null) {
			_bubbleViewController.setVisibility(View.GONE);
		}
		setUpUiForRouteAssistance();
	}

	@Override
	public void currentUserLocation(final float lng, final float lat, final float aspeed) {
		//this should be in a UI thread controlled by mapview
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PostCurrentUserLocationCallback(lng, lat, aspeed);
			}
		});
	}


	private void PostCurrentUserLocationCallback(float lng, float lat, float speed) {
		MapView mapview = _mlv._mapView;

		boolean followLocation = false;
		// Follows the user only when neither prev/next browsing nor direct map interaction is
		// active. The same value is passed for both follow arguments.
		if ((!_interactingWithNextPrev) && !mapview.getInteractingWithMap()) {
			followLocation = true;
		}
		_mlv.setCurrentLocationWithAutoRotation(lat, lng, speed, followLocation, followLocation);
	}



	@Override
	public void currentAssistanceInfo(final int targetPoiIndex, final String topLine, 
			final String secondLine, final long timeToEnd) {

		//this should be in a UI thread controlled by mapview
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PostAssistanceCallback(targetPoiIndex, topLine, 
						secondLine, timeToEnd);
			}
		});
	}
	

	private void PostAssistanceCallback(final int targetPoiIndex, final String topLine, 
			final String secondLine, final long timeToEnd) {
		// Text and ETA are skipped while browsing, but the overlay's target icon is still updated,
		// so the map keeps marking the service's current target.
		if (!_interactingWithNextPrev) {
			setTextToShow(topLine, secondLine);	
			setEta(timeToEnd);
		}
		if (_routeOverlay != null) {
			_routeOverlay.updateTargetPointIconIfNecessary();
		}
	}
	

	@Override
	public void tappedOnRoutePoint(int routePointIdx) {
		PoiCollection poiColl = _routeBeingAssisted.getRoutePoints();
		
		// Ignores the tap when the route has no point collection or the index is past its end.
		if ((poiColl == null) || (routePointIdx >= poiColl.getSize())) {
			return;
		}
		Poi poi = poiColl.elementAt(routePointIdx);

		float lng = poi.getLongitude();
		float lat = poi.getLatitude();

		String name = poi.getName();
		
		setUpBubbleViewController();
		_bubbleViewController.setText(name);
		_bubbleViewController.showNewBubbleAt(lng, lat);
	}

	@Override
	public void tappedOnAlongRouteWayPoint(int arwpIdx) {
		// Same as tappedOnRoutePoint, but it indexes the along-route waypoint collection.
		PoiCollection poiColl = _routeBeingAssisted.getAlongRouteWayPoints();

		if ((poiColl == null) || (arwpIdx >= poiColl.getSize())) {
			return;
		}

		Poi poi = poiColl.elementAt(arwpIdx);

		float lng = poi.getLongitude();
		float lat = poi.getLatitude();

		String name = poi.getName();

		setUpBubbleViewController();
		_bubbleViewController.setText(name);
		_bubbleViewController.showNewBubbleAt(lng, lat);
	}

	private void addRouteOverlay(EditableRoute route) {
		// The overlay is created once; repeated calls keep the existing overlay even when a
		// different route is passed.
		if (_routeOverlay == null) {
			_routeOverlay = new AddEditableRouteToMap(_mlv, route, this, false, true, true);
			_routeOverlay.setUpMGLOverlays(AddEditableRouteToMap.ADD_PIN_FOR_ON_ROUTE_POIS);
		}
	}

	private void removeRouteOverlay() {
		if (_routeOverlay != null) {
			_routeOverlay.deallocObject();
			_routeOverlay = null;
		}
	}
	
	/**
	 * Must run before anything that reads the route or the draw info. The overlay is built before
	 * the replay, so PostAssistanceCallback has an overlay whose target icon it can update.
	 */
	public void addUIElementsToMap(EditableRoute route) {
		_routeBeingAssisted = route;
		_interactingWithNextPrev = false;
		addRouteOverlay(route);
		setUpUiForRouteAssistance();
	}

	private void setUpUiForRouteAssistance() {
		setUpRouteAssistanceIterator();
		// Replays the service's cached values through the same paths the live callbacks use, so
		// the bar is filled at once rather than on the next update.
		PostAssistanceCallback(
				RouteAssistanceService.getLastKnownTargetAssistIndex(),
				RouteAssistanceService.getLastTopLine(), 
				RouteAssistanceService.getLastBottomLine(),
				RouteAssistanceService.getLastTimeToEnd());
		Location loc = RouteAssistanceService.getLastKnownLocation();
		// No location exists before the first fix; in that case the map position is left alone.
		if (loc != null) {
			PostCurrentUserLocationCallback((float) loc.getLongitude(), 
					(float) loc.getLatitude(), 
					loc.getSpeed());
		}
		setVisibility(View.VISIBLE);
	}

	public void removeUIElementsFromMap() {
		removeRouteOverlay();
		// Dropping the cached draw info makes the next addUIElementsToMap build a fresh cursor for
		// its route.
		_poiDrawInfo = null;
		setVisibility(View.GONE);
		removeBubbleViewController();
		// this should remove the center map to home position action
		_mlv.clearMyLocationAction();
	}
}
