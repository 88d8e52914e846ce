/*
 * Keeps the map's marker groups and polylines in two lists and hands out increasing integer ids
 * for them. Each id-based call finds its object by a linear search on that id, and does nothing or
 * returns 0, null or false when nothing matches. A marker is named by a long that packs its group
 * id into the high 32 bits and its own id into the low 32 bits; calls that take a marker id read
 * only the low half and find the group through the separate group-id argument. pauseForStyleReset
 * must come before resumeAfterStyleReset: the first takes every object off the map but keeps it
 * listed, and the second re-uploads icons and rebuilds every object's rendering.
 */
package com.mapbox.mapboxsdk.maps;

import java.util.Vector;

public class OverlayManager
{
	private MapView _mapView;
	/**
	 * Created on the first addOrGetImageIdFromMapSprite call, so the resume and destroy paths
	 * check it for null and skip it when no icon was ever added.
	 */
	private MGLUserIconManager s_iconManager = null;
	/**
	 * True between pauseForStyleReset and resumeAfterStyleReset; handleSingleTap ignores taps
	 * while it is set.
	 */
	private boolean _pausedForStyleReset = false;
	/**
	 * Next ids to hand out; they only grow, so an id of a removed group or polyline is not handed
	 * out again until the int wraps.
	 */
	private int _nextMarkerGroupId = 1;
	private int _nextPolyLineId = 1;
	/**
	 * Raw Vectors of MarkerGroup and BLCPolyLine in creation order; lookups, tap hit-testing and
	 * the style-reset loops all walk them in that order.
	 */
	private Vector _markerGroupV;
	private Vector _polylineV;
	
	OverlayManager( MapView mv ){
		super();
		_mapView = mv;
		_nextMarkerGroupId = 1;
		_markerGroupV = new Vector();
		_polylineV = new Vector();
		_nextPolyLineId = 1;
	}

    /**
     * Delegates to the shared icon manager, creating it if needed, and returns the image id it
     * gives for the sprite at the given scale.
     */
    String addOrGetImageIdFromMapSprite( MapView mv, String sprite, float scale_factor )
    {
    	if( s_iconManager == null ) s_iconManager = new MGLUserIconManager();
    	return s_iconManager.addOrGetImageIdFromMapSprite( mv, sprite, scale_factor );
    }
    
    boolean getPausedForStyleReset(){ return _pausedForStyleReset; }
    /**
     * Clears the pause flag and re-uploads icons first, then asks each marker group and each
     * polyline to rebuild its rendering; the pause only took them off the map, so all of them are
     * still listed here.
     */
    void resumeAfterStyleReset()
    {
    	_pausedForStyleReset = false;
    	if( s_iconManager != null ) s_iconManager.reuploadAllIcons( _mapView );
    	{ int sz = _markerGroupV.size(); for( int i = 0; i < sz; i++ ){ MarkerGroup m = (MarkerGroup)_markerGroupV.elementAt( i ); m.updateRenderingBucket(); } }
    	{ int sz = _polylineV.size(); for( int i = 0; i < sz; i++ ){ BLCPolyLine p = (BLCPolyLine)_polylineV.elementAt( i ); p.updateRenderingBucket(); } }
    }
    
    /**
     * Takes every group and polyline off the map but leaves them in the lists so
     * resumeAfterStyleReset can put them back; dropping them from the lists here would lose them
     * across the reset.
     */
    void pauseForStyleReset()
    {
    	_pausedForStyleReset = true;
    	{ int sz = _markerGroupV.size(); for( int i = 0; i < sz; i++ ){ MarkerGroup m = (MarkerGroup)_markerGroupV.elementAt( i ); m.removeFromMap(); } }
    	{ int sz = _polylineV.size(); for( int i = 0; i < sz; i++ ){ BLCPolyLine p = (BLCPolyLine)_polylineV.elementAt( i ); p.removeFromMap(); } }
    }
    
    /**
     * Only the icon manager's cached image ids are cleared; the group and polyline lists are left
     * as they are.
     */
    void onMapDestroy()
    {
    	if( s_iconManager != null ) s_iconManager.clearCachedImageIDs();
    }
    
/*
//MARKERS
*/
	long makeAndAddMarkerGroup()
	{
		// The group is built with the current counter, which advances before the group is listed;
		// the first call makes group 1 and leaves the counter at 2.
		MarkerGroup m = new MarkerGroup( _mapView, _nextMarkerGroupId, this );
		_nextMarkerGroupId += 1;
		_markerGroupV.addElement( m );
		return m.getID();
	}
	
    /**
     * Returns whether a group with this id was listed; only the first match is removed.
     */
    private boolean removeMarkerGroupWithId( int groupId )
    {
    	int index = findMarkerGroupIndexWithId( groupId );
    	if( index != -1 ) _markerGroupV.remove( index );
    	return index != -1;
    }
    
    /**
     * Linear search returning the index of the first group with this id, or -1.
     */
    private int findMarkerGroupIndexWithId( int groupId )
    {
    	int r = -1;
    	int xsz = _markerGroupV.size();
    	for( int i = 0; i < xsz; i++ )
    	{
    		MarkerGroup g = ((MarkerGroup)_markerGroupV.elementAt( i ));
    		if( groupId == g.getID() ){ r = i; break; }
    	}
    	return r;
    }

    private MarkerGroup findMarkerGroup( int groupId )
    {
    	MarkerGroup r = null;
    	int idx = findMarkerGroupIndexWithId( groupId );
    	if( idx != -1 ) r = (MarkerGroup)_markerGroupV.elementAt( idx );
    	return r;
    }

	/**
	 * Full form behind the public overloads: returns 0 when no group has the id, otherwise the
	 * group id and the new marker's id packed by pack_ints_to_long. The group id is cast to int,
	 * so only its low 32 bits count.
	 */
	private long addMarkerAtLonLat( long markerGroupId, boolean update, double longitude, double latitude, String iconPath, boolean makeTextureMipMap, int anchor, float imageDensity, float initialAngle, int iconIDOrFile, String textToShow, Object userData  )
	{
		MarkerGroup g = findMarkerGroup( (int)markerGroupId );
		if( g == null ) return 0;
		else
		{
			MarkerGroup.UserMarker m = g.addMarkerAtLonLat( update, longitude, latitude, iconPath, makeTextureMipMap, anchor, imageDensity, initialAngle, iconIDOrFile, textToShow, userData );
			return pack_ints_to_long( g.getID(), m.getID() );
		}
	}
	
	long addMarkerAtLonLat( long markerGroupId, boolean update, double longitude, double latitude, String iconPath, boolean makeTextureMipMap, int anchor, float imageDensity )
	{
		// Defaults: angle 0, IconIsFileUrl mode, empty text and null user data.
		return addMarkerAtLonLat( markerGroupId, update, longitude, latitude, iconPath, makeTextureMipMap, anchor, imageDensity, 0.0f, MarkerGroup.UserMarker.IconIsFileUrl, "", null );
	}
	
	long addMarkerAtLonLat( long markerGroupId, boolean update, double longitude, double latitude, String iconPath, boolean makeTextureMipMap, int anchor, float imageDensity, float initialAngle )
	{
		return addMarkerAtLonLat( markerGroupId, update, longitude, latitude, iconPath, makeTextureMipMap, anchor, imageDensity, initialAngle, MarkerGroup.UserMarker.IconIsFileUrl, "", null );
	}
	
	long addMarkerAtLonLat( long markerGroupId, boolean update, double longitude, double latitude, String iconPath, boolean makeTextureMipMap, int anchor, float imageDensity, float initialAngle, String textToShow, Object userData )
	{
		return addMarkerAtLonLat( markerGroupId, update, longitude, latitude, iconPath, makeTextureMipMap, anchor, imageDensity, initialAngle, MarkerGroup.UserMarker.IconIsFileUrl, textToShow, userData );
	}
	
	/**
	 * Places the marker by Mercator x and y at a zoom level instead of longitude and latitude,
	 * with the same 0 result for a missing group.
	 */
	private long addMarker( long markerGroupId, boolean update, double mercatorX, double mercatorY, int zoom, String iconPath, boolean makeTextureMipMap, int anchor, float imageDensity, float initialAngle, int iconIDOrFile, String textToShow, Object userData  )
	{
		MarkerGroup g = findMarkerGroup( (int)markerGroupId );
		if( g == null ) return 0;
		else
		{
			MarkerGroup.UserMarker m = g.addMarker( update, mercatorX, mercatorY, zoom, iconPath, makeTextureMipMap, anchor, imageDensity, initialAngle, iconIDOrFile, textToShow, userData );
			return pack_ints_to_long( g.getID(), m.getID() );
		}
	}
	
	long addMarker( long markerGroupId, boolean update, double mercatorX, double mercatorY, int zoom, String iconPath, boolean makeTextureMipMap, int anchor, float imageDensity )
	{
		// Same defaults as addMarkerAtLonLat: angle 0, IconIsFileUrl mode, empty text and null
		// user data.
		return addMarker( markerGroupId, update, mercatorX, mercatorY, zoom, iconPath, makeTextureMipMap, anchor, imageDensity, 0.0f, MarkerGroup.UserMarker.IconIsFileUrl, "", null );
	}
	
	long addMarker( long markerGroupId, boolean update, double mercatorX, double mercatorY, int zoom, String iconPath, boolean makeTextureMipMap, int anchor, float imageDensity, float initialAngle )
	{
		return addMarker( markerGroupId, update, mercatorX, mercatorY, zoom, iconPath, makeTextureMipMap, anchor, imageDensity, initialAngle, MarkerGroup.UserMarker.IconIsFileUrl, "", null );
	}
	
	long addMarker( long markerGroupId, boolean update, double mercatorX, double mercatorY, int zoom, String iconPath, boolean makeTextureMipMap, int anchor, float imageDensity, float initialAngle, String textToShow, Object userData )
	{
		return addMarker( markerGroupId, update, mercatorX, mercatorY, zoom, iconPath, makeTextureMipMap, anchor, imageDensity, initialAngle, MarkerGroup.UserMarker.IconIsFileUrl, textToShow, userData );
	}
	
	/**
	 * Only the low 32 bits of markerId are used as the marker's id; the group comes from
	 * markerGroupId, so a packed id from addMarker works here, e.g. 0x0000000200000005 moves
	 * marker 5 of whichever group markerGroupId names.
	 */
	void moveMarkerToLonLat( long markerGroupId, long markerId, double longitude, double latitude, boolean updateRendering )
	{
		MarkerGroup g = findMarkerGroup( (int)markerGroupId );
		if( g == null ) return;
		else
		{
			int markerSubId = get_y_from_long( markerId );
			g.moveMarkerToLonLat( markerSubId, longitude, latitude, updateRendering );
		}
	}
	
	void moveMarker( long markerGroupId, long markerId, double mercatorX, double mercatorY, int zoom, boolean updateRendering )
	{
		MarkerGroup g = findMarkerGroup( (int)markerGroupId );
		if( g == null ) return;
		else
		{
			int markerSubId = get_y_from_long( markerId );
			g.moveMarker( markerSubId, mercatorX, mercatorY, zoom, updateRendering );
		}
	}
	
	void removeMarker( long markerGroupId, long markerId, boolean updateRendering )
	{
		MarkerGroup g = findMarkerGroup( (int)markerGroupId );
		if( g == null ) return;
		else
		{
			int markerSubId = get_y_from_long( markerId );
			g.removeMarker( markerSubId, updateRendering );
		}
	}
	
	/**
	 * Returns 0 both when the group is missing and when the group gives no marker at idx, so a 0
	 * result does not tell the two cases apart.
	 */
	long markerAtIndex( long markerGroupId, int idx )
	{
		MarkerGroup g = findMarkerGroup( (int)markerGroupId );
		if( g == null ) return 0;
		else
		{
			MarkerGroup.UserMarker m = g.markerAtIndex( idx );
			if( m == null ) return 0;
			return pack_ints_to_long( g.getID(), m.getID() );
		}
	}
	
	/**
	 * Always passes IconIsFileUrl as the icon mode, the same mode the add overloads use by
	 * default.
	 */
	void changeMarkerTextOrIcon( long markerGroupId, long markerId, boolean updateRendering, String imageIDOrFilePath, boolean makeMipMap, float imageDensity )
	{
		MarkerGroup g = findMarkerGroup( (int)markerGroupId );
		if( g == null ) return;
		else
		{
			int markerSubId = get_y_from_long( markerId );
			g.changeMarkerTextOrIcon( markerSubId, updateRendering, imageIDOrFilePath, makeMipMap, imageDensity, MarkerGroup.UserMarker.IconIsFileUrl );
		}
	}
	
	void changeMarkerInitialAngle( long markerGroupId, long markerId, float angle, boolean updateRendering )
	{
		MarkerGroup g = findMarkerGroup( (int)markerGroupId );
		if( g == null ) return;
		else
		{
			int markerSubId = get_y_from_long( markerId );
			g.changeMarkerInitialAngle( markerSubId, angle, updateRendering );
		}
	}
	
	void changeMarkerTextToShow( long markerGroupId, long markerId, String textToShow, boolean updateRendering )
	{
		MarkerGroup g = findMarkerGroup( (int)markerGroupId );
		if( g == null ) return;
		else
		{
			int markerSubId = get_y_from_long( markerId );
			g.changeMarkerTextToShow( markerSubId, textToShow, updateRendering );
		}
	}
	
	/**
	 * Takes the group off the map before dropping it from the list; a missing id does nothing.
	 */
	void removeMarkerGroup( long markerGroupId )
	{
		int groupId = (int)markerGroupId;
		MarkerGroup g = findMarkerGroup( groupId );
		if( g != null )
		{
			g.removeFromMap();
			removeMarkerGroupWithId( groupId );
		}
	}
	
	public void setMarkerGroupVisibility( long groupId, boolean visibility )
	{
		MarkerGroup g = findMarkerGroup( (int)groupId );
		if( g != null ) g.setVisibility( visibility );
	}
	
	/**
	 * A missing group reads as not visible.
	 */
	public boolean getMarkerGroupVisibility( long groupId )
	{
		MarkerGroup g = findMarkerGroup( (int)groupId );
		return g == null ? false : g.getVisibility();
	}
	
	public void markerGroupUpdateRenderingBucket( long groupId )
	{
		MarkerGroup g = findMarkerGroup( (int)groupId );
		if( g != null ) g.updateRenderingBucket();
	}
	
	public void markerGroupClear( long groupId, boolean updateRendering )
	{
		MarkerGroup g = findMarkerGroup( (int)groupId );
		if( g != null ) g.clear( updateRendering );
	}
	
	public void markerGroupSetRotateWithMap( long groupId, boolean yes )
	{
		MarkerGroup g = findMarkerGroup( (int)groupId );
		if( g != null ) g.setRotateWithMap( yes );
	}
	
	public void markerGroupSetTapCallback( long groupId, MarkerTapListener listener )
	{
		MarkerGroup g = findMarkerGroup( (int)groupId );
		if( g != null ) g.setTapCallback( listener );
	}
	
	/**
	 * Unlike markerAtIndex, returns the marker object itself rather than a packed id, and null
	 * when the group is missing.
	 */
	BLCMarker markerGroupMarkerAtIndex( long groupId, int idx )
	{
		MarkerGroup g = findMarkerGroup( (int)groupId );
		if( g != null ) return g.markerAtIndex( idx );
		return null;
	}
	
	/**
	 * Tests groups in creation order and returns true at the first one whose getMarkerClicked
	 * reports anything but -1; false means no marker claimed the tap, or the manager is paused for
	 * a style reset.
	 */
	boolean handleSingleTap( float x, float y ){
		if( getPausedForStyleReset() ) return false;

		{ int sz = _markerGroupV.size(); for( int i = 0; i < sz; i++ ){ MarkerGroup m = (MarkerGroup)_markerGroupV.elementAt( i ); if( m.getMarkerClicked( x, y ) != -1 ) return true; } }
		return false;
	}
/*
//POLYLINES
*/
	long makeAndAddPolyline()
	{
		// Same id scheme as marker groups: ids start at 1 and the counter advances after each
		// polyline is made.
		BLCPolyLine p = new BLCPolyLine( _mapView, _nextPolyLineId, this );
		_nextPolyLineId += 1;
		_polylineV.addElement( p );
		return p.getID();
	}
	
	private boolean removePolyLineWithId( int id )
	{
		int index = findPolyLineIndexWithId( id );
		if( index != -1 ) _polylineV.remove( index );
		return index != -1;
	}
	
	private int findPolyLineIndexWithId( int id )
	{
		int r = -1;
		int sz = _polylineV.size();
		for( int i = 0; i < sz; i++ )
		{
			BLCPolyLine p = (BLCPolyLine)_polylineV.elementAt( i );
			if( id == p.getID() ){ r = i; break; }
		}
		return r;
	}
	
	private BLCPolyLine findPolyLine( int id )
	{
		BLCPolyLine r = null;
		int idx = findPolyLineIndexWithId( id );
		if( idx != -1 ) r = (BLCPolyLine)_polylineV.elementAt( idx );
		return r;
	}
		
	/**
	 * Takes the polyline off the map, then removes it from the list; an unknown id is ignored.
	 */
	void removePolyline( long polyLineId )
	{
		int id = (int)polyLineId;
		BLCPolyLine p = findPolyLine( id );
		if( p != null )
		{
			p.removeFromMap();
			removePolyLineWithId( id );
		}
	}
	
	public void polylineSetVisibility( long polyLineId, boolean visibility )
	{
		BLCPolyLine p = findPolyLine( (int)polyLineId );
		if( p != null ) p.setVisibility( visibility );
	}
	
	/**
	 * An unknown id reads as not visible.
	 */
	public boolean polylineGetVisibility( long polyLineId )
	{
		boolean r = false;
		BLCPolyLine p = findPolyLine( (int)polyLineId );
		if( p != null ) r = p.getVisibility();
		return r;
	}
	
	/**
	 * Longitudes and latitudes come as two parallel arrays with a point count; the overload below
	 * takes one float array with a float count instead.
	 */
	void polylineAddLineSegment( long polyLineId, float[] longitudes, float[] latitudes, int nPoints, boolean updateRendering, Vector labels )
	{
		BLCPolyLine p = findPolyLine( (int)polyLineId );
		if( p != null ) p.addLineSegment( longitudes, latitudes, nPoints, updateRendering, labels );
	}

	void polylineAddLineSegment( long polyLineId, float[] lonLats, int nFloats, boolean updateRendering, Vector labels )
	{
		BLCPolyLine p = findPolyLine( (int)polyLineId );
		if( p != null ) p.addLineSegment( lonLats, nFloats, updateRendering, labels );
	}
	
	void polylineSetWidth( long polyLineId, float width )
	{
		BLCPolyLine p = findPolyLine( (int)polyLineId );
		if( p != null ) p.setLineWidth( width );
	}

	void polylineSetColor( long polyLineId, int color )
	{
		BLCPolyLine p = findPolyLine( (int)polyLineId );
		if( p != null ) p.setLineColor( color );
	}
	
	void polylineSetOpacity( long polyLineId, float alpha )
	{
		BLCPolyLine p = findPolyLine( (int)polyLineId );
		if( p != null ) p.setLineOpacity( alpha );
	}
	
	/**
	 * Hands emptyLineFromMap straight to the polyline's clear; does nothing for an unknown id.
	 */
	public void polylineClear( long polyLineId, boolean emptyLineFromMap )
	{
		BLCPolyLine p = findPolyLine( (int)polyLineId );
		if( p != null ) p.clear( emptyLineFromMap );
	}
	
	public void polylineUpdateRenderingBucket( long polyLineId )
	{
		BLCPolyLine p = findPolyLine( (int)polyLineId );
		if( p != null ) p.updateRenderingBucket();
	}
	
	/**
	 * Reverse of pack_ints_to_long: the high half gives the first int, and plain truncation gives
	 * the low half.
	 */
	private static int get_x_from_long( long x ){ return (int)(x >> 32); }
	private static int get_y_from_long( long x ){ return (int)x; }

    // x goes into the high 32 bits, y into the low 32 bits
    public static long pack_ints_to_long( int x, int y ){
    	// x is widened to long and shifted into the high 32 bits; x = 3 gives 0x0000000300000000.
    	long r = (long)x;
    	r = r << 32;
    	// Masking y to its low 32 bits keeps a negative y from sign-extending over x: x = 3, y =
    	// -1 gives 0x00000003FFFFFFFF, and get_y_from_long returns -1 again.
    	r |= (y & 0x0000000FFFFFFFFl);
    	return r;
    }
}
