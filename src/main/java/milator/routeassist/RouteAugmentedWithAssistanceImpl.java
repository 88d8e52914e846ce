/*
 * Editable route whose vertices can be named as assistance points, with an R-tree over the
 * vertices and cached per-assist-point distances to the route end. An assist point is a vertex
 * carrying a route-point name, and addRouteAssistPoint names the vertex at the given index.
 * createIndex must run before findNearestEdge, and setDistanceToEndForEachAssistPoint before the
 * distance getters, which otherwise return NaN. Edge i joins vertex i to vertex i+1, which the
 * distance helpers and getNextEdgeId rely on.
 */
package milator.routeassist;

import milator.util.MathUtil;

import milator.map.CanvasPoint;
import milator.pois.PoiCollection;
import milator.tracker.EditableRouteImpl;
import milator.util.IntVector;

class RouteAugmentedWithAssistanceImpl 
extends EditableRouteImpl
implements RouteAugmentedWithAssistance{
// fields 
    private RtreeWrapper        _rtreeindex;
    private float[]             _distancesToEnd = null;
    private float               _totalRouteDistance = 0.0f;
    private float[]             _tmp3floats = new float[3];
    private float[]             _floatsForPointRect = new float[4];
    
    public PoiCollection getRouteAssistPoints(){
        return _routeptCollection;
    }
    
    /**
     * The point's position is that of the vertex already stored at indexInLonLatArray.
     */
    void addRouteAssistPoint(float lon, float lat, String name, int indexInLonLatArray){
        super.setRoutePointName(indexInLonLatArray, name);
    }
    void createIndex(){
        _rtreeindex = new RtreeWrapper(getLongitudeArray(), getLatitudeArray());
    }
    
    void findNearestEdge(float lon, float lat, RtreeLookupResults result){
        _rtreeindex.findNearestEdge(lon, lat, result);
    }
    /**
     * Searches the sorted vertex indices of assist points for the next larger entry after
     * routePointAtWhichAssistWasLast and returns that vertex index, or -1 when none follows.
     */
    public int getNextAssistPointIndex(int routePointAtWhichAssistWasLast){
        int nextAssistRouteptIndex = -1;
        int[] poiIndices = _poiindicesInLatLon.getRawArray();
        int nextLarger = IntVector.indexOfNextLargestElementInSortedArray(
                                 routePointAtWhichAssistWasLast, 
                                 poiIndices, _poiindicesInLatLon.size(), -1);
        
        if (nextLarger >=0){
            nextAssistRouteptIndex = poiIndices[nextLarger];
        }
        return nextAssistRouteptIndex;
    }

    public int getAssistPoiIndex(int atPtIndex){
        return getRoutePointIndex(atPtIndex);
    }
    
    /**
     * Adds the leg from (lon,lat) to vertex startEdgeIndex+1, then each edge up to vertex
     * endEdgeIndex. Example: start 2 and end 5 adds position to v3, v3 to v4 and v4 to v5. When
     * endEdgeIndex is at most startEdgeIndex+1 only the first leg counts, and startEdgeIndex+1
     * must be a valid vertex index.
     */
    public float distanceToAssistPointIndex(float lon, float lat, 
            int startEdgeIndex, int    endEdgeIndex){
        int       currentEdgeIndex = startEdgeIndex+1;

        float[]   longitudes = getLongitudeArray().getRawArray();
        float[]   latitudes  = getLatitudeArray().getRawArray();

        float     lastlon = lon;
        float     lastlat = lat;
        float     currentlon = longitudes[currentEdgeIndex];         
        float     currentlat = latitudes[currentEdgeIndex];         

         // add distance to the first vertex
        float distance = (float)MathUtil.distanceLatLongAccurate((double)lat, (double)lon,
                           (double)currentlat, (double)currentlon);
        
        lastlon = currentlon;
        lastlat = currentlat;
        currentEdgeIndex++;
        while(currentEdgeIndex <= endEdgeIndex){
            currentlon = longitudes[currentEdgeIndex];         
            currentlat = latitudes[currentEdgeIndex];         
            
            distance += (float)MathUtil.
                         distanceLatLongAccurate((double)lastlat, (double)lastlon,
                                         (double)currentlat, (double)currentlon);
            lastlon = currentlon;
            lastlat = currentlat;
            currentEdgeIndex++;
        }
         
        return distance;
    }
    /**
     * Only the leg from the position to the end vertex of the given edge, with the same index rule
     * as above.
     */
    public float distanceToNextVertex(float lon, float lat, int startEdgeIndex){

        float[]   longitudes = getLongitudeArray().getRawArray();
        float[]   latitudes  = getLatitudeArray().getRawArray();
          
        int currentEdgeIndex = startEdgeIndex + 1;
        float currentlon = longitudes[currentEdgeIndex];         
        float currentlat = latitudes[currentEdgeIndex];         
         
         // add distance to the first vertex
        float distance = (float)MathUtil.distanceLatLongAccurate((double)lat, 
                                                      (double)lon,
                                                      (double)currentlat, 
                                                      (double)currentlon);
        
         
        return distance;
    }

    /**
     * Returns the first vertex in Mercator x/y coordinates, or null for an empty route; the
     * MIN_VALUE defaults are never returned.
     */
    public CanvasPoint getStartNode(){
        int xpos=Integer.MIN_VALUE, ypos=Integer.MIN_VALUE;
        if (getNumLonLats() > 0){
            xpos  = _mercxarray.elementAt(0);
            ypos = _mercyarray.elementAt(0);
            return new CanvasPoint(xpos, ypos);
        }
        return null;
    }

    /**
     * Computed only once per route, so later calls keep the first result. Entry 0 belongs to the
     * first assist point, giving the full length when that point is the Start vertex.
     */
    public void setDistanceToEndForEachAssistPoint(){
        if (_distancesToEnd==null){
            _distancesToEnd = getDistanceToEndForEachAssistPoint();

            _totalRouteDistance = _distancesToEnd[0];
        }
    }

    public void print(){
        super.print();
        // print distance to start/end for each assist point
        if (_distancesToEnd!=null){
            int size = _distancesToEnd.length;
            PoiCollection assistPtsCollection = getRoutePoints();
            for (int i=0; i<size; i++){
                String name = assistPtsCollection.elementAt(i).getName();
                float fromStart = getDistanceFromStart(i);
                float fromEnd   = getDistanceFromEnd(i);
                System.out.println(name + ":"+fromStart+":"+fromEnd+" m");
            }
        }
    }
    public float getDistanceFromEnd(int ptIndex){
        if (_distancesToEnd!=null && ptIndex < _distancesToEnd.length){
            return _distancesToEnd[ptIndex];
        }
        // NaN when distances were not computed or the index is past the array end;
        // getDistanceFromStart then yields NaN as well.
        return Float.NaN;
    }    
    /**
     * Example: a total of 1200 m with 450 m left to the end gives 750 m from the start.
     */
    public float getDistanceFromStart(int ptIndex){
        float fromEnd = getDistanceFromEnd(ptIndex);
        return _totalRouteDistance-fromEnd;
    }    
    
    /**
     * Edges are numbered by their start vertex, so the following edge is the next number.
     */
    public int getNextEdgeId(int edgeId){
        return edgeId+1;
    }

}
