/*
 * Draws the device position on the map as a marker, plus an optional predicted-path marker and a
 * wind-direction marker, through the MapView marker-group calls. The location and predicted-path
 * markers share one group, and the wind marker has its own. All ids are kept in fields, created on
 * first use and moved on later positions. setCurrentLocation is the main entry; clearMyLocation
 * hides both groups, updateWindDirection rotates the wind marker between fixes, and deallocObject
 * removes both groups.
 */
package milator.mbglintf;

import com.mapbox.mapboxsdk.maps.MapView;

import milator.aissupport.NmeaInstrumentsService;
import milator.grid.GridPosition;
import milator.storage.TrackStorePreferences;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.TrackManager;

// control display of my location overlay
class MyLocationOverlayManager {
    /**
     * Group and marker ids use 0 for not created yet; each create path tests for 0, and each
     * remove path writes 0 back.
     */
    long _markerGroup = 0;   // marker group id
    long _mylocationMarker = 0;   // marker id for container within the group for location marker
    long _predictedPath = 0;  // marker for predicted path, same group as mylocation
    /**
     * Separate group holding only the wind-direction marker; it is created on the first wind
     * reading and kept when the marker is removed.
     */
    private long _windMarkerGroup = 0;   // marker group id
    private long _windDirectionMarker = 0;  // marker for wind direction

    MapViewLayout   _mapViewLayout;
    MapView _mapView;
    MyLocationOverlayManager(MapViewLayout mvl) {
        _mapViewLayout = mvl;
        _mapView = _mapViewLayout._mapView;
        _markerGroup = 0;
        _mylocationMarker = 0;
        _predictedPath = 0;
        _windMarkerGroup = 0;
        _windDirectionMarker = 0;
    }
    
    void deallocObject() {
        removeExistingMarkerGroup();
    }
    
    /**
     * Child ids are reset together with their group id, so the next setCurrentLocation creates
     * fresh markers instead of addressing ones in a removed group.
     */
    private void removeExistingMarkerGroup() {
        if (_markerGroup != 0) {
            _mapView.removeMarkerGroup(_markerGroup);
            _markerGroup = 0;
            _mylocationMarker = 0;
            _predictedPath = 0;
        }
       if (_windMarkerGroup != 0) {
           _mapView.removeMarkerGroup(_windMarkerGroup);
            _windMarkerGroup = 0;
            _windDirectionMarker = 0;
        }
   }
    
    /**
     * All three must hold: follow-location on, a realtime track with at least one entry, and
     * course-up not disabled in preferences.
     */
    private boolean getDrawPredictedPath() {
        if (TrackManager.getFollowLocationOn()) {
            EdgeUniqueTrack eut = TrackManager.getRealtimeEdgeUniqueTrack();
            if ((eut != null) && (eut.getSize() > 0) && (TrackStorePreferences.getInstance().getCourseUpDisabled() == false))
                return true;
        }
        return false;
    }

    /**
     * Creates the location group if needed, then shows or hides it as a whole, predicted path
     * included. The wind group exists only after a wind reading, so it is toggled only when
     * present.
     */
    private void prepareMyLocationLayer(boolean bShouldHide) {
        prepareMarkerGroup();
        
        if (bShouldHide) {  // hide the rectangle of the location spot
            _mapView.setMarkerGroupVisibility(_markerGroup, false); // it'll hide the predicted part as well
        }
        else {
            _mapView.setMarkerGroupVisibility(_markerGroup, true);
        }
        
        if (_windMarkerGroup != 0) {
            if (bShouldHide) {
                _mapView.setMarkerGroupVisibility(_windMarkerGroup, false);
            }
            else {
                _mapView.setMarkerGroupVisibility(_windMarkerGroup, true);
            }
            
        }


    }  
    
    private void prepareMarkerGroup() {
        if (_markerGroup == 0) {
            _markerGroup = _mapView.makeAndAddMarkerGroup();
            // Rotation with the map is set once, when the group is created.
            _mapView.markerGroupSetRotateWithMap(_markerGroup, true);
        }
    }

    
    void clearMyLocation() {
        // A null position takes the hide branch of setCurrentLocation, leaving markers and groups
        // in place so the next position reuses them.
        setCurrentLocation(null, false, false, 0.0f);
    }
    
    /**
     * The predicted-path marker is drawn only when the caller's flag and getDrawPredictedPath both
     * hold, using the given angle. Markers are created on the first fix and moved afterwards.
     */
    void setCurrentLocation(GridPosition gpsPosition, boolean mapShouldFollowGpsPosition,
                            boolean drawPredictedPath, float angle) {
        if (gpsPosition != null) {
            
            double lon = gpsPosition.getAsWGS84Position().longitude;
            double lat = gpsPosition.getAsWGS84Position().latitude;
            
            if (mapShouldFollowGpsPosition) {
            _mapViewLayout.moveMapToLonLat(lon, lat);
            }
                
            boolean bShouldHide = false; 
            prepareMyLocationLayer(bShouldHide);  // just draw/paint work
            
            if (_mylocationMarker == 0) {
                String path = GetIconPaths.get_mylocation_icon_path();
                    
                float density = GetIconPaths.get_mylocation_density();
                _mylocationMarker = _mapView.addMarkerAtLonLat(_markerGroup, true, (float)lon, (float)lat, path, true, MapView.CENTER, density);
            }
            else {
                _mapView.moveMarkerToLonLat(_markerGroup, _mylocationMarker, (float)lon, (float)lat, true);
            }
            
            if (drawPredictedPath && getDrawPredictedPath()) {
                if (_predictedPath == 0) {
                    float density = GetIconPaths.get_predictedpath_density();
                    String path = GetIconPaths.get_predictedpath_icon_path();
                    _predictedPath = _mapView.addMarkerAtLonLat(_markerGroup, true, (float)lon, (float)lat, path, true, MapView.BOTTOM_CENTER, density, angle);
                }
                else {
                    // An existing predicted path is moved and re-angled with false as the last
                    // argument of both calls; the group's rendering bucket is then refreshed once.
                    _mapView.moveMarkerToLonLat(_markerGroup, _predictedPath, (float)lon, (float)lat, false);
                  _mapView.changeMarkerInitialAngle(_markerGroup, _predictedPath, angle, false);
                    _mapView.markerGroupUpdateRenderingBucket(_markerGroup);
                }
            }
            else {  // if we were drawing before, hide the icon
                // Removing rather than hiding lets the next draw recreate the marker with the
                // current angle.
                if (_predictedPath != 0) {
                    _mapView.removeMarker(_markerGroup, _predictedPath, true);
                    _predictedPath = 0;
                }
            }
            drawWindMarkerIfNecessary(lon, lat);   // draw the wind marker if instruments report a wind direction
        }     else {
            boolean bShouldHide = true;
            prepareMyLocationLayer(bShouldHide);
        }

    }
    
    private void drawWindMarkerIfNecessary(double lon, double lat) {
        // The wind marker is shown only while NMEA instruments are on and report a wind direction.
        // NaN counts as no reading and removes the marker but keeps its group.
        if (NmeaInstrumentsService.getNmeaInstrumentsOn()) {
            double yachtWindAngleInDegrees = NmeaInstrumentsService.getWindDirection();
        
            if (!Double.isNaN(yachtWindAngleInDegrees)) {
                if (_windMarkerGroup == 0) {
                    _windMarkerGroup = _mapView.makeAndAddMarkerGroup();
                    _mapView.markerGroupSetRotateWithMap(_windMarkerGroup, true); 
                }
                if (_windDirectionMarker == 0) {
                    String path = GetIconPaths.get_wind_direction_icon_path();
                    float density = GetIconPaths.get_wind_direction_density();
                    _windDirectionMarker = _mapView.addMarkerAtLonLat(_windMarkerGroup, true, (float)lon, (float)lat, path, true, MapView.BOTTOM_CENTER, density, (float)yachtWindAngleInDegrees);
                }
                else {
                    // An existing wind marker is only moved here; its angle changes through
                    // updateWindDirection.
                    _mapView.moveMarkerToLonLat(_windMarkerGroup, _windDirectionMarker, (float)lon, (float)lat, true);
                }
            }
            else {
                removeWindDirectionMarker();
            }
        }
        else {
            removeWindDirectionMarker();
        }
    }
    private void removeWindDirectionMarker() {
        if (_windMarkerGroup != 0) {
            if (_windDirectionMarker != 0) {
                _mapView.removeMarker(_windMarkerGroup, _windDirectionMarker, true);
                _windDirectionMarker = 0;
            }
        }
    }
    
    /**
     * Only rotates an existing wind marker, and only while the location marker exists and its
     * group is visible. Otherwise the new angle is dropped, and the marker keeps the angle it was
     * created or last updated with.
     */
    void updateWindDirection(double yachtAngleDegrees) {
        if (_markerGroup != 0) {
            if (_mylocationMarker != 0) {
                boolean on = _mapView.getMarkerGroupVisibility(_markerGroup);
                if (on && (_windMarkerGroup != 0) && (_windDirectionMarker != 0)) {
                    _mapView.changeMarkerInitialAngle(_windMarkerGroup,
                            _windDirectionMarker, (float) yachtAngleDegrees, true);
                }
            }
        }
    }

}
