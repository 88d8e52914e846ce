/*
 * Shows AIS vessel targets as map markers and NMEA instrument readings (wind, depth, water
 * temperature) as a text panel above the map. Service callbacks arrive on another thread and are
 * reposted to the activity's UI thread, where the Post* methods change markers, views and dialogs.
 * A single marker group handle acts as the "alive" flag: a non-zero value means markers and
 * instrument updates are shown, and zero makes every posted update return early.
 * startAis/OnAisActivityResume register the listener and create the group.
 * OnAisActivityPause/stopAis unregister it and tear down the markers and the instrument panel.
 */
package milator.aissupport;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.message.IVesselPositionMessage;
import dk.dma.enav.model.geometry.Position;

import java.util.HashMap;
import java.util.Vector;

import milator.mbglintf.TrackListScreenNavigator;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.Dbg;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

// following is pretty integrated with the controller
// it needs code to handle context (showing error dialogs etc.) and that's the nature of the game
class NmeaInstrumentsUI implements NmeaInstrumentsUIListener, MarkerTapListener {
    /**
     * Supplies the activity context, the map container and the map view; every cast to Activity or
     * ActivityWithBuiltInDialogs goes through its getContext().
     */
    private TrackListScreenNavigator _navigator;

    /**
     * Used only to stop the AIS connection; a null controller makes endAisConnection do nothing.
     */
    private NmeaController _nmeaServiceController;

    // let us keep pointers to all GL objects and layers we have created
    // so when we need to remove them, we can
    private long _aisMarkerGroup = 0;



    /**
     * Maps a marker id returned by the map view back to the target's MMSI, so a marker tap can
     * find its target; always kept as the exact inverse of _mmsiToMarker.
     */
    private HashMap<Long, String> _markerToMmsi = new HashMap<Long, String>();
    /**
     * Maps an MMSI to its single live marker id, so an update can remove the old marker before
     * adding the new one.
     */
    private HashMap<String, Long> _mmsiToMarker = new HashMap<String, Long>();


    public NmeaInstrumentsUI(TrackListScreenNavigator navigator,
                      NmeaController nmeaController) {
        this._navigator = navigator;
        this._nmeaServiceController = nmeaController;
        // Cached once here, so every marker call uses this map view even if the container later
        // holds a different one.
        this._mapView = navigator.getContainerMapView().getMapView();

        // setup so we start getting our updates right away
        NmeaInstrumentsService.setNmeaInstrumentsUIListener(this);
    }

    private MapView _mapView;



    /**
     * Unregistering first stops further service callbacks; removeGLObjects then zeroes the group
     * handle, so runnables already queued on the UI thread return early.
     */
    private void removeServiceCallbacksAndUIElements() {
        NmeaInstrumentsService. setNmeaInstrumentsUIListener(null);
        removeInstrumentsView();

        removeGLObjects();
    }

    // ---------------- communication with activity
    // so we can pause and resume ourselves
    void OnAisActivityPause() {
        // Pausing drops markers and the panel entirely; they are rebuilt on resume from fresh
        // service data.
        removeServiceCallbacksAndUIElements();
    }

    void OnAisActivityResume() {
        // Pulls the latest raw readings from the service into the shared cache. PostNonAisData
        // then runs while the group is still zero after a pause, so it returns without drawing;
        // the panel appears on the next nonAisInstrumentsData callback.
        NmeaInstrumentsService.copyRawInstrumentsData(_nonAisData);

        this.PostNonAisData();


        createAisPoisMarkerGroup();

        NmeaInstrumentsService.setNmeaInstrumentsUIListener(this);
    }

    void startAis() {
        // Clears cached readings from any earlier session so the panel does not show stale values.
        _nonAisData.reinit();

        NmeaInstrumentsService.setNmeaInstrumentsUIListener(this);
        // The connecting dialog stays up until connectionSuccessful or connectionError removes it,
        // or the user cancels it through _cancelConnectingToAis.
        showConnectingToAisDialog();
       
        createAisPoisMarkerGroup();
    }


    void stopAis() {
        removeServiceCallbacksAndUIElements();
    }

    // -------------- Ais Connectivity Listener
    
    // called in service thread context
    public void connectionError(boolean userNotifyBoolean, final String errorMessage) {
        // When the flag is false the error is ignored here, with no dialog and no teardown.
        if (userNotifyBoolean) {
            getActivityWithBuiltInDialogs().runOnUiThread(new Runnable() {
                public void run() {
                    PostConnectionError(errorMessage);
                }
            });
        }
    }

    public void connectionSuccessful(boolean notifyUser) {
        // With notifyUser false the connecting dialog is left showing.
        if (notifyUser) {
            getActivityWithBuiltInDialogs().runOnUiThread(new Runnable() {
                public void run() {
                    PostConnectionSuccessful();
                }
            });
        }
    }

    // ------------- AIS Listener
    private void createAisPoisMarkerGroup() {
        // Only creates a group when none exists, so repeated start or resume calls never leak a
        // second group.
        if (_aisMarkerGroup == 0) {
            _aisMarkerGroup = _mapView.makeAndAddMarkerGroup();
            // Taps on any marker in this group reach onMarkerClick with this group's id.
            _mapView.markerGroupSetTapCallback(_aisMarkerGroup, this);
            _mapView.markerGroupSetRotateWithMap(_aisMarkerGroup, true);
        }
    }

    /**
     * Zero is the "no group" sentinel, set initially and by removeGLObjects.
     */
    private boolean getGLObjectsAlive() {
        return _aisMarkerGroup != 0;

    }


    // this is the top level Ais UI method followed by the thread-switch call
    public void targetAddedOrUpdated(String mmsi, AisMessage aisMessage, long updateTime, boolean bStaleData) {
        // post on the UI thread and post an update

        final String mmsiFinal = mmsi;
        // Copied into finals so the anonymous Runnable can capture them; the message object itself
        // is shared with the service thread, not copied.
        final AisMessage aisMessageFinal = aisMessage;
        final long updateTimeFinal = updateTime;
        final boolean bStaleDataFinal = bStaleData;
        getActivityWithBuiltInDialogs().runOnUiThread(new Runnable(){
            public void run() {
                PostTargetAddedOrUpdated(mmsiFinal, aisMessageFinal, updateTimeFinal, bStaleDataFinal);
            }

        });
    }

    // called in UI thread context
    private void PostTargetAddedOrUpdated(String mmsi, AisMessage aisMessage, long updateTime, boolean bStaleData) {
        // Drops updates that were queued before a pause or stop removed the group.
        if (! getGLObjectsAlive())
            return;

        if (aisMessage.getValidPosition() == null) {
            // without a valid position there is nothing to place on the map
            return;
        }
        // remove traces of any previous target
        if (_mmsiToMarker.containsKey(mmsi))  
            removeAisMarkerFromMap(mmsi);
        // Remove-then-add keeps at most one marker per MMSI and refreshes icon, position and
        // heading in one step.
        addAisMarkerToMap(mmsi, aisMessage, updateTime, bStaleData);

        // Logging only; it reports if the two maps ever drift out of sync.
        printTablesSize();
    }

    /**
     * Called when the service evicts a target; the marker removal happens later on the UI thread.
     */
    public void targetRemovedDueToOverflow(String mmsi) {
        final String mmsiFinal = mmsi;
        getActivityWithBuiltInDialogs().runOnUiThread(new Runnable() {
                public void run() {
                  PostTargetRemovedDueToOverflow(mmsiFinal);
                }

        });
    }

    // called in UI thread context
    private void PostTargetRemovedDueToOverflow(String mmsi) {
        if (! getGLObjectsAlive())
            return;

        // Safe when the MMSI has no marker, because removeAisMarkerFromMap checks the lookup
        // first.
        removeAisMarkerFromMap(mmsi);
        printTablesSize();
    }

    /**
     * Removes the marker from the map and both lookup entries together so the two maps stay
     * inverse.
     */
    private void removeAisMarkerFromMap(String aisTargetID) {
        Long markerID = _mmsiToMarker.get(aisTargetID);
        if (markerID != null) {

            long markerIDval = markerID.longValue();

            Dbg.println("AIS:removeMarker");
            _mapView.removeMarker(_aisMarkerGroup, markerIDval, true);
            _markerToMmsi.remove(markerID);
            _mmsiToMarker.remove(aisTargetID);        
        }
    }


    private void  addAisMarkerToMap(String aisTargetID, AisMessage aisMessage, long updateTime, boolean bStaleData) {
        // Checked again here, so this method is also safe to call directly.
        Position p = aisMessage.getValidPosition();
        if (p == null)
            return;
        // Icon and density both depend on the stale flag, so stale targets can be drawn
        // differently from live ones.
        String iconPath = AisUtils.get_ais_target_icon_path(aisMessage, bStaleData);
        int anchor = MapView.BOTTOM_CENTER;
        
        float markerDensity = AisUtils.get_ais_target_density(aisMessage, bStaleData);
        // Narrowed to float for the map API.
        float xLon = (float)p.getLongitude();
        float yLat = (float)p.getLatitude();

        // Defaults to 0 (no rotation) for messages without a heading or with an invalid heading.
        float orientationInDegrees = 0.0F;
        if (aisMessage instanceof IVesselPositionMessage) {
            IVesselPositionMessage vesselPositionMessage = (IVesselPositionMessage)aisMessage;
            if (vesselPositionMessage.isHeadingValid())
                orientationInDegrees = (float)vesselPositionMessage.getTrueHeading();
        }

        // The group was created with rotate-with-map on, so this orientation is applied as a
        // heading in map terms.
        long markerID = _mapView.addMarkerAtLonLat(_aisMarkerGroup, true, xLon,yLat,
        	iconPath, true, anchor, markerDensity, orientationInDegrees);
        Dbg.println("AIS:addMarkerAtLonLat");

        // this is the first AIS in our list
        // let us make it the center of the map
        int numberItemsInTables = _markerToMmsi.size();
        _markerToMmsi.put(new Long(markerID), aisTargetID);  
        _mmsiToMarker.put(aisTargetID, new Long(markerID));


        if (numberItemsInTables == 0) {
            recenterMap(xLon, yLat);
        }
    }

    private void printTablesSize() {
        int numMmsiToMarker = _mmsiToMarker.size();
        int numMarkerToMmsi = _markerToMmsi.size();
        if (numMmsiToMarker != numMarkerToMmsi) {
           Dbg.println("AIS NmeaInstrumentsUI IllegalStateException:" + numMmsiToMarker + " !=" + numMarkerToMmsi);
        }
        Dbg.println("AIS _mmsiToMarker=" + numMmsiToMarker + ", _markerToMmsi=" + numMarkerToMmsi);
    }

    public void onMarkerClick(long nGroupId, long nMarkerId, int correlation) {
        // Looks up the tap; taps on markers without an entry are ignored.
        Long markerID = new Long(nMarkerId);
        String mmsi = _markerToMmsi.get(markerID);
        if (mmsi != null) {  
            handleMarkerClick(mmsi);
        }
    }


    /**
     * The maps are cleared even when no group exists, so stale ids never survive a teardown.
     */
    private void removeGLObjects() {
        if (_aisMarkerGroup != 0) {
            Dbg.println("AIS:removeMarkerGroup" + _aisMarkerGroup);
            _mapView.removeMarkerGroup(_aisMarkerGroup);
            _aisMarkerGroup = 0;
        }
        try {
            _markerToMmsi.clear();
        } catch (Exception e) {
        }
        try {
            _mmsiToMarker.clear();
        } catch (Exception e) {
        }
    }
   
    /**
     * The moveMapToLonLat call is always posted through runOnUiThread, even when it is already on
     * the UI thread.
     */
    private void recenterMap(final double x, final double y) {
        ((Activity)this._navigator.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                PostRecenterMap(x, y);
            }
        });
    }

    private void PostRecenterMap(double x, double y) {
        this._navigator.getContainerMapView().moveMapToLonLat(x, y);
    }


    private void handleMarkerClick(String mmsi) {

        // The pair holds the latest overlay (first) and static info (second) for this MMSI; null
        // means the service has nothing for it.
        Pair staticDataPair = NmeaInstrumentsService.getStaticDataAboutMmsi(mmsi);
        // no ais messages
        if (staticDataPair == null) {
            Dbg.println("IllegalStateException: could not figure out static data bout mmsi" + mmsi);
            return;
        }
        AisTargetOverlay aisTargetOverlay = (AisTargetOverlay) staticDataPair.first;
        AisTargetStaticInfo aisStaticTargetInfo = (AisTargetStaticInfo) staticDataPair.second;
        
        // Builds the rows shown in the details list; an empty result shows no dialog.
        Vector dataKeysAndValues = AisUtils.AisMessageToKeyValuePairs(aisTargetOverlay.aisMessage, aisStaticTargetInfo, aisTargetOverlay);

        if (dataKeysAndValues.size() > 0) {
            ActivityWithBuiltInDialogs aisActivity = (ActivityWithBuiltInDialogs)this._navigator.getContext();
            // Uses the same slot that dismissAisTargetDetails removes, so only one details dialog
            // exists at a time.
            final int dialogSlotNumber = ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_1;

            LayoutInflater inflater = aisActivity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.ais_target_details, null);
            ListView lv = (ListView)layout.findViewById(R.id.list);
            KeyValueListAdapter lva = new KeyValueListAdapter(aisActivity, dataKeysAndValues);

            lv.setAdapter(lva);
            Button dismissButton = (Button)layout.findViewById(R.id.dismiss_button);
            dismissButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            dismissAisTargetDetails();
                        }
                    });

            // The view must be prepared before showDialog so the slot shows this target's details
            // and not a previous one.
            aisActivity.prepareDialogWithCustomView_1("AIS Target Details", 
                    layout);

            aisActivity.showDialog(dialogSlotNumber);
        }
    }

    /**
     * Removes the dialog rather than just hiding it, so the next tap rebuilds it with fresh
     * content; any exception is ignored.
     */
    private void dismissAisTargetDetails() {
        try {
            final int dialogSlotNumber = ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_1;
            ActivityWithBuiltInDialogs aisActivity = (ActivityWithBuiltInDialogs)this._navigator.getContext();
            aisActivity.removeManagedDialog(dialogSlotNumber);
        } catch (Exception e) {
        }
    }


    private ActivityWithBuiltInDialogs getActivityWithBuiltInDialogs() {
        return (ActivityWithBuiltInDialogs)this._navigator.getContext();
    }
    
    private void giveErrorMessage(String errorMessage) {
        ActivityWithBuiltInDialogs activityWithBuiltInDialogs = getActivityWithBuiltInDialogs();

        // The third argument, null, is passed through to prepareInfoDialog as given.
        activityWithBuiltInDialogs.prepareInfoDialog("Error", errorMessage, null);
        activityWithBuiltInDialogs.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
    }

    private void removeConnectingToAisDialog() {
        try {
            // Exceptions are swallowed because the dialog may never have been shown or may already
            // be gone.
            getActivityWithBuiltInDialogs().removeManagedDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
        } catch (Exception e) {
        }
    }


    // =================  AIS CONNNECTION
    private Cancellable _cancelConnectingToAis = new Cancellable() {
        // Pressing cancel on the connecting dialog stops the link and clears markers, the same
        // teardown used on a connection error.
        public void cancel() {
            disconnectFromAisAndRemoveGLObjects();
        }   
    };

    private void showConnectingToAisDialog() {
        TrackStorePreferences prefInstance = TrackStorePreferences.getInstance();
        String hostName = prefInstance.getAisHostName();
        int portNum = prefInstance.getAisPort();

        final String cTitleFormat = "Connecting";
        String cMessage = "";
        String cTitle = "";

        ActivityWithBuiltInDialogs activityWithBuiltInDialogs = this.getActivityWithBuiltInDialogs();
        
        // 0: TCP link, 1: UDP link
        int nmeaLinkType = prefInstance.getNmeaLinkType();
        // Any other link type leaves title and message as empty strings.
        if (nmeaLinkType == NmeaConnectionConsts.LINK_TYPE_TCP) {
            cMessage = "Please wait while we connect to " + hostName + ":" + portNum;
            cTitle = cTitleFormat;
        } else if (nmeaLinkType == NmeaConnectionConsts.LINK_TYPE_UDP) {
            // UDP mode has no remote host, so only the local port is shown.
            cMessage = "Please wait while we listen for messages on port :" + portNum;
            cTitle = "Listening over UDP";
        }

        // Passing the cancellable ties the dialog's cancel action to _cancelConnectingToAis.
        activityWithBuiltInDialogs.prepareCancellableDialog(cTitle, cMessage,
              this._cancelConnectingToAis);

        activityWithBuiltInDialogs.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
    }

    // called from UI thread context
    private void PostConnectionSuccessful() {
        removeConnectingToAisDialog();
    }

    // gets called from GUI context
    private void PostConnectionError(String errorMessage) {
        // The order matters: the connecting dialog is removed before the error dialog is shown,
        // then the link and markers are torn down.
        removeConnectingToAisDialog();
        this.giveErrorMessage(errorMessage);
        this.disconnectFromAisAndRemoveGLObjects();
    }


    // gets called from GUI context

    private void endAisConnection() {
        NmeaController nmeaController = this._nmeaServiceController;
        if (nmeaController != null) {
            nmeaController.stopAis();
        }
    }


    // gets called from GUI context
    
    private void disconnectFromAisAndRemoveGLObjects() {
        // Stops the link first so no new callbacks post work for markers that are about to be
        // removed.
        endAisConnection();
        removeGLObjects();
    }


    // =================  NON AIS INSTRUMENTS
    private OnMapsScreenInstrumentsData _nonAisData = new OnMapsScreenInstrumentsData();

    // called in AIS thread context    
    public void nonAisInstrumentsData(RawInstrumentsData data) {
        // Runs on the calling service thread and writes into the shared cache that PostNonAisData
        // later reads on the UI thread.
        data.copyData(_nonAisData);
        getActivityWithBuiltInDialogs().runOnUiThread(new Runnable() {
            public void run() {
                PostNonAisData();
            }
        });
        
    }

    void PostNonAisData() {
        // Nothing is drawn while AIS display is stopped or paused.
        if (! getGLObjectsAlive())
            return;

        final double windSpeed = _nonAisData.windSpeed;
        final boolean hasWind = RawInstrumentsData.isValueValid(windSpeed);
        final double windDirectionTrue = _nonAisData.windDirectionTrue;
        final boolean hasWindDirection = RawInstrumentsData.isValueValid(windDirectionTrue);

        final double depth = _nonAisData.waterDepth;
        final boolean hasDepth = RawInstrumentsData.isValueValid(depth);

        final double waterTemperature = _nonAisData.waterTemperature;
        final boolean hasWaterTemperature = RawInstrumentsData.isValueValid(waterTemperature);

        // Example: depth valid and all other readings NaN makes the panel visible showing only the
        // depth row. If all four are NaN the panel is hidden but kept for reuse.
        boolean shouldShowView = hasWind || hasWindDirection|| hasDepth|| hasWaterTemperature;
        if (! shouldShowView) {
            if (_topInstrumentsView != null)
                _topInstrumentsView.setVisibility(View.GONE);
            return;
        } else {
            if (_topInstrumentsView == null)
                createInstrumentsView();
            _topInstrumentsView.setVisibility(View.VISIBLE);
        }

        // shouldShowView

        final TrackStorePreferences trackStorePreferencesInstance = TrackStorePreferences.getInstance();
        final String windString = "WIND:";
        // Wind text is shown when either speed or direction is known; the map's wind indicator is
        // updated only for a valid direction.
        if (hasWind || hasWindDirection) {
            String windText = windString + trackStorePreferencesInstance.getWindText(windSpeed, windDirectionTrue);
            setUpTextField(windText,
                    getWindTextView());
            if (hasWindDirection) {
                _navigator.getContainerMapView().updateWindDirection(windDirectionTrue);
            } 
        }
        if (hasDepth) {
            String depthText = "DEP:" + trackStorePreferencesInstance.getDepthWithUnit(depth);
            setUpTextField(depthText, getDepthTextView());
        }
        if (hasWaterTemperature) {
        	String temperatureText = "TEMP:" + trackStorePreferencesInstance.getTemperatureWithUnit(waterTemperature);
        	setUpTextField(temperatureText, getWaterTempView());
        }
    }

    private void setUpTextField(String text, TextView view) {
        // The view is null when all text slots have been handed out, and the reading is then not
        // shown.
        if (view != null) {
            if (text == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                view.setText(text);
            }
        }
    }

    private View _topInstrumentsView = null;
    
    /**
     * Inflates the panel, adds it above the map at full width and content height, and collects its
     * four text slots in row order.
     */
    void createInstrumentsView() {
        LayoutInflater inflater =
            (LayoutInflater)getActivityWithBuiltInDialogs().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.nmea_instruments, null);
                                       
        LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,  
                LinearLayout.LayoutParams.WRAP_CONTENT);    
        _navigator.getContainerMapView().addViewOnTop(layout, params);
        _topInstrumentsView = layout;

        _availableTextViews = new TextView[_numTextViews];
        _availableTextViews[0] = (TextView) layout.findViewById(R.id.row0col0);
        _availableTextViews[1] = (TextView) layout.findViewById(R.id.row0col1);
        _availableTextViews[2] = (TextView) layout.findViewById(R.id.row1col0);
        _availableTextViews[3] = (TextView) layout.findViewById(R.id.row1col1);
        
        _nextIndex = 0;
        
        // by default we start as invisible
        _topInstrumentsView.setVisibility(View.GONE);

        for (int i = 0; i < _availableTextViews.length; ++i)  {
            _availableTextViews[i].setVisibility(View.GONE);
        }  
    }

    void removeInstrumentsView() {
        // Resets the slot cursor and the per-reading views so a rebuilt panel hands out slots from
        // the start again.
        if (_topInstrumentsView != null) {
            _navigator.getContainerMapView().removeViewFromTop(_topInstrumentsView);
            _topInstrumentsView = null;
            _nextIndex = 0;
            _availableTextViews = null;
            _windView = null;
            _depthView = null;
            _waterTempView = null;
            
        }
    }

    // text views are handed out in order as readings become available
    private TextView [] _availableTextViews = null;
    /**
     * Must match the number of row/col ids read in createInstrumentsView.
     */
    int _numTextViews = 4;
    int _nextIndex = 0;

    private TextView _windView = null;
    private TextView _depthView = null;
    private TextView _waterTempView = null;

    
    /**
     * Hands out slots in order: the first reading shown gets row0col0, the next row0col1, and so
     * on; null once all are used.
     */
    private TextView getNextTextView() {
        if (_availableTextViews != null && _nextIndex < _availableTextViews.length) {
            final int indexToUse = _nextIndex;
            _nextIndex++;
            return _availableTextViews[indexToUse];
        }
        return null;
    }
    
    private TextView getWindTextView() {
        // Assigned on first use and kept, so wind stays in the same slot. Example: if wind, depth
        // and temperature are all valid on the first update, wind gets slot 0, depth 1 and
        // temperature 2.
        if (_windView == null)
            _windView = getNextTextView();
        return _windView;
    }
    
    private TextView getDepthTextView() {
        if (_depthView == null)
            _depthView = getNextTextView();
        
        return _depthView;
    }


    private TextView getWaterTempView() {
        if (_waterTempView == null)
            _waterTempView = getNextTextView();
        
        return _waterTempView;
    }
}
