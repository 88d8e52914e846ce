/*
 * Converts app data into map overlays: point collections become marker groups, and routes, tracks
 * and raw coordinate arrays become polylines. Each converter takes an existing overlay id, or 0 to
 * create a new one, can clear that overlay first, and returns the id so the caller can update the
 * same overlay later. Label helpers turn edge distances and bearings into one text per edge when
 * the preference for them is on.
 */
package milator.mbglintf;

import android.util.Log;

import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Enumeration;
import java.util.Vector;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.TrackStorePreferences;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.util.FloatVector;

class MGLOverlayUtil
{
	// returns marker-group-id
	static long PoiCollectionToMarkerGroup(MapView mapView, PoiCollection pc, 
			long groupId)
	{
		return PoiCollectionToMarkerGroup(mapView, pc, groupId, false, false);
	}
	
	// returns marker-group-id
	static long PoiCollectionToMarkerGroup(MapView mapView, PoiCollection pc, 
			long groupId, boolean clearGroup, boolean markerWithNames)
	{
		// A group id of 0 means no group yet, so a new one is made and its id is returned.
		if( groupId == 0 )
			groupId = mapView.makeAndAddMarkerGroup();
		float	density = GetIconPaths.get_geotagged_photo_density();
		float	default_density = GetIconPaths.get_default_marker_density();
		String	iconPath = GetIconPaths.get_default_marker_icon_path();
		String	geotaggedIconPath = GetIconPaths.get_geotagged_photo_icon_path();
		
		if( clearGroup )
			mapView.markerGroupClear(groupId, false);
		// All points share the collection's zoom, and their integer x and y values are passed
		// together with it to place each marker.
		int	zoom = pc.getZoom();
		Enumeration pocs = pc.getPois();
		while( pocs.hasMoreElements() )
		{
			Poi poc = (Poi) pocs.nextElement();
			int x = poc.getX();
			int y = poc.getY();
			String	name = "";
			if( markerWithNames )
				name = poc.getName();
			// A name is used only on request, and a null name is replaced with an empty string so
			// each marker gets a text.
			if( name == null )
				name = "";
			mapView.addMarker(groupId, true,
					(double)x, (double)y, zoom, 
					iconPath, false, MapView.BOTTOM_CENTER, default_density, 0.0f, name, poc);
		}
		// The rendering data is refreshed once, after all markers have been added.
		mapView.markerGroupUpdateRenderingBucket(groupId);
		return groupId;
	}
	
	static long EditableRouteToPolyline(MapView mapView, EditableRoute route, long polylineId)
	{
		return EditableRouteToPolyline(mapView, route, polylineId, 
				false, false);
	}
	
	static long EditableRouteToPolyline(MapView mapView, EditableRoute route, 
			long polylineId, boolean clearLine, boolean withLabels)
	{
		// A null route returns 0 without creating a polyline.
		if( route == null )
			return 0;
		if( polylineId == 0 )
			polylineId = mapView.makeAndAddPolyline();
		
		if( clearLine )
			mapView.polylineClear(polylineId, false);
		FloatVector	longs = route.getLongitudeArray();
		FloatVector	lats = route.getLatitudeArray();
		Vector	labels = null;
		if( withLabels )
			labels = EditableRouteToLabels(route);
		// The point count comes from the longitude vector, so the latitude vector must hold at
		// least that many values.
		mapView.polylineAddLineSegment(polylineId, longs.getRawArray(), lats.getRawArray(), 
				longs.size(), true, labels);
		return polylineId;		
	}
	
	static Vector EditableRouteToLabels(EditableRoute route)
	{
		TrackStorePreferences	prefs = TrackStorePreferences.getInstance();
		FloatVector	dists = route.getEdgeDistances();
		FloatVector	dirs = route.getEdgeDirections();
		// Returning null draws the line without labels. This happens when either vector is missing
		// or the preference is off.
		if( dists == null || dirs == null || prefs.getDrawEdgeDistAndDirection()==false)
			return null;
		Vector	labels = new Vector();
		String	distUnits = prefs.getDistanceUnits();
		int	sz = dists.size();
		for(int i=0; i<sz; i++)
		{
			float	dist = dists.elementAt(i);
			float	dir = dirs.elementAt(i);
			// Each edge i gets a label such as "<distance> <units>, <bearing>", with the distance
			// and bearing formatted by the preferences. dirs must have at least as many entries as
			// dists.
			labels.addElement(prefs.getDistance(dist) + " " + distUnits + ", " +
					prefs.getBearing(dir));
		}
		return labels;
	}

	static long EdgeUniqueTrackToPolyline(MapView mapView, EdgeUniqueTrack tr, long polylineId,
			boolean clearLine)
	{
		Vector	trA = new Vector();
		// A single track is wrapped in a one-element vector so that it goes through the same path
		// as a track array.
		trA.addElement(tr);
		return EdgeUniqueTrackArrayToPolyline(mapView, trA, polylineId, clearLine);
	}
	
	static long FloatArrayToPolyline(MapView mapView, 
			float[] latlongvals, int size,
			long polylineId, boolean clearLine, String label)
	{
		if( polylineId == 0 )
			polylineId = mapView.makeAndAddPolyline();
		
		if( clearLine )
			mapView.polylineClear(polylineId, false);
		Vector	labels = null;
		// A non-null label becomes a one-element label list for the whole segment.
		if( label != null )
		{
			labels = new Vector();
			labels.addElement(label);
		}
		mapView.polylineAddLineSegment(polylineId, latlongvals, 
				size, false, labels);
		mapView.polylineUpdateRenderingBucket(polylineId);
		return polylineId;
	}

	static long EdgeUniqueTrackArrayToPolyline(MapView mapView, Vector trA, 
			long polylineId, boolean clearLine)
	{
		if( polylineId == 0 )
			polylineId = mapView.makeAndAddPolyline();
		
		if( clearLine )
			mapView.polylineClear(polylineId, false);
		int	sz = trA.size();
		// Every track adds its own segment to the same polyline, so gaps between tracks are not
		// joined.
		for(int i=0; i<sz; i++)
		{
			EdgeUniqueTrack	tr = (EdgeUniqueTrack) trA.elementAt(i);
			FloatVector	longlatarray = tr.getAsLonLatArray();
			// A track without a coordinate array is skipped and logged, and the other tracks are
			// still drawn.
			if( longlatarray == null )
			{
				Log.d("mbgl", "getAsLonLatArray returned nil. Why was it not set in background thread.");				
			}
			else
			{
				int	sz_arr = longlatarray.size();
				mapView.polylineAddLineSegment(polylineId, longlatarray.getRawArray(), 
						sz_arr, false, EdgeUniqueTrackToLabels(tr));
			}
		}
		// As with markers, the polyline is refreshed once after all segments are added, even when
		// no segment was added.
		mapView.polylineUpdateRenderingBucket(polylineId);
		return polylineId;
	}

	static Vector EdgeUniqueTrackToLabels(EdgeUniqueTrack tr)
	{
		TrackStorePreferences	prefs = TrackStorePreferences.getInstance();
		FloatVector	dists = tr.getEdgeDistances();
		FloatVector	dirs = tr.getEdgeDirections();
		if( dists == null || dirs == null || prefs.getDrawEdgeDistAndDirection()==false)
			return null;
		Vector	labels = new Vector();
		String	distUnits = prefs.getDistanceUnits();
		int	sz = dists.size();
		for(int i=0; i<sz; i++)
		{
			float	dist = dists.elementAt(i);
			float	dir = dirs.elementAt(i);
			labels.addElement(prefs.getDistance(dist) + " " + distUnits + ", " +
					prefs.getBearing(dir));
		}
		return labels;
	}
}
