/*
 * Imports a GPX file, plain or gzip-compressed, into the route database by streaming it through a
 * SAX handler. parse opens the file and wraps it in a GZIPInputStream when the path has one of the
 * compressed extensions. It then feeds the stream to GpxHandler, whose start and end callbacks
 * build temporary track entries, segments and a waypoint collection through RouteDb. The handler
 * keeps a stack of the object being filled, so a name, time, elevation or speed element is applied
 * to the right owner, and text between tags is gathered in one buffer that each start tag clears.
 * Cancellation can come from another thread: it sets volatile flags that make the callbacks return
 * early and deletes any half-written database entries, and execute reports to the listener only
 * when the import was not cancelled.
 */
package milator.routeimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.storage.TrackStore;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.Cancellable;
import milator.util.DateTimeUtil;
import milator.util.FileUtil;
import milator.util.IntVector;

/**
 * run goes through execute and executeBody to parse, then notifies the listener; cancel may be
 * called from another thread while that runs.
 */
public class GpxParser implements Cancellable, Runnable
{
    /**
     * Holds all state for one document; parse creates a new handler for each call, so counters,
     * stack and collections start fresh per file.
     */
    private static class GpxHandler extends DefaultHandler
    {
        /**
         * Set by cancel, possibly from another thread; volatile so the parsing thread sees it at
         * its next callback.
         */
        private volatile boolean    _cancelled;
        
        /**
         * Non-null only between starting and committing a waypoint collection in
         * commitWaypointCollection, which lets deleteTemps remove a collection left half-written.
         */
        RouteDb.WayptCollectionEntry mCurrWayptCollectionEntry;

        public GpxHandler()
        {
            mCurrWayptCollectionEntry = null;
            mSuccess = true;
            _viewName = null;
            // This marker is compared by reference in nameEndAction, so only this exact object
            // pushed by wptcollectionStartAction matches, never an equal string from elsewhere.
            mWayptCollectionStackObj = "dummy";
            mWayptCollectionName = null;
            mStringAccumulator = new StringBuffer();
            mCurrentWayPoint = null;
            mWayPoints = PoiDb.createPoiCollection();
            floatTmp = new float[2];
            doubleTmp = new double[2];
            _cancelled = false;
            _viewName = null;
            mStack = new Stack();
        }

        public void setViewName(String viewName)
        {
            _viewName = viewName;
        }
        
        /**
         * Every callback checks this first, so after cancel no element builds or saves anything
         * more.
         */
        private boolean ignoreCallbacks()
        {
            return (_cancelled); 
        }
        
        /* 
         * Route and track points
         */
        Track mCurrentTrackSegment;
        /**
         * Non-null only between a trkpt or rtept start whose coordinates parsed and its end tag;
         * time, ele and speed elements apply to a point only then.
         */
        GpsPosition mCurrentTrackPoint;
        /**
         * Track entry opened by the outermost trk or rte; it stays set until committed, so
         * deleteTemps can remove an uncommitted one.
         */
        TrackStore.TrackEntry mCurrentTrackEntry;
        
        //
        // Keep a track of the point at which the track segment
        // starts. Time offset for each point is defined as
        // difference between point timestamp and the start
        // timestamp.
        //
        long _currentTrackSegmentStartTime;
        /**
         * Tells "no time seen yet in this segment" apart from a real start time of 0.
         */
        boolean _currentTrackSegmentStartTimeSet;
        
        // Number of gps points in the current track
        private int mNumGpsPoints = 0;
        
        // Indices of the named points on the current track
        private IntVector mPoiIndicesInLatLon = null;
        
        /**
         * A point outside a segment, or whose lat or lon attribute fails to parse, is dropped:
         * nothing is pushed and mCurrentTrackPoint stays null, so its end tag pops nothing and its
         * child elements are ignored.
         */
        private void trkptStartAction (Attributes s)
        {
            if (mCurrentTrackSegment != null)
            {
                if (false == handleLocation(doubleTmp, s))
                {
                    return;
                }
                
                //
                // Don't infer time where timestamp isn't specified.
                //
                // Timestamp will be updated when we encounter one
                // in endElement.
                //
                mCurrentTrackPoint = new GpsPosition();
                mCurrentTrackPoint.setLonLat(doubleTmp[0], doubleTmp[1]);
                mCurrentTrackSegment.addPosition(mCurrentTrackPoint);
                // Counted before any name child can arrive, so addOnRoutePoi can take
                // mNumGpsPoints - 1 as this point's index within the track.
                ++mNumGpsPoints;
                // Pushed so that a name child of this point becomes an on-route POI for it.
                mStack.push(mCurrentTrackPoint);
            }
            else
            {
                //
                // We are not in a track segment
                // Ignore this.
                //
            }
        }
        
        private void trkptEndAction()
        {
            // Pops only when the start action pushed, keeping the stack balanced when points were
            // skipped.
            if (mCurrentTrackPoint != null)
            {
                mStack.pop();
            }
            mCurrentTrackPoint = null;
        }
        
        /**
         * Each segment gets its own Track and its own time baseline, so time offsets restart at
         * zero for every trkseg.
         */
        private void trksegStartAction(Attributes s)
        {
            mCurrentTrackSegment = new Track();
            
            _currentTrackSegmentStartTimeSet = false;
            _currentTrackSegmentStartTime = 0;
        }
        
        private void trksegEndAction() throws RouteDb.RouteDbException
        {
            // A segment outside an open track entry is discarded rather than saved.
            if ((mCurrentTrackEntry != null) &&
                (mCurrentTrackSegment != null))
            {
                RouteDb.getInstance().saveTempTrack(mCurrentTrackEntry, 
                                                    mCurrentTrackSegment);
            }
            // Clearing the segment makes any trkpt outside a segment be ignored by
            // trkptStartAction.
            mCurrentTrackSegment = null;
            _currentTrackSegmentStartTimeSet = false;
            _currentTrackSegmentStartTime = 0;
        }
        
        // List of object on route points
        private PoiCollection       mOnRoutePois = null;  
        
        /**
         * Records a named point as a POI ordered by the point's index within the track. The index
         * returned by addElementSorted is used as the insertion position, keeping mOnRoutePois in
         * the same order as mPoiIndicesInLatLon. Example: naming the third point of a track gives
         * posDbIndex 2. Coordinates are narrowed from double to float here.
         */
        private void addOnRoutePoi(GpsPosition pos, String name)
        {
            float lon, lat;
            lon = (float)pos.longitude;
            lat = (float)pos.latitude;
            
            // DB index of the current position
            int posDbIndex = mNumGpsPoints - 1;
            
            // Create Poi and put it at the correct position
            int index = mPoiIndicesInLatLon.addElementSorted(posDbIndex);
            Poi poi = mOnRoutePois.makePoi(lat,
                                           lon,
                                           Float.NaN, 
                                           0,
                                           -1);
            poi.setName(name);
            
            //
            // Insert POI at the correct position
            // equal to position of the gps in DB.
            //
            mOnRoutePois.insertPoiAt(poi, index);                            
        }        
        
        //
        // mNumTracks tell the number of tracks in the 
        // gpx file. In case of only one track we
        // try to use it as the import route
        //
        private int mNumTracks = 0;
        
        // Last track entry imported
        TrackStore.TrackEntry mLastTrackEntry;
        
        /**
         * Opens a new temporary track only when none is open, so a trk or rte nested in another
         * adds to the outer entry, while mNumTracks still counts every trk and rte start tag.
         * Point count, POI indices and on-route POIs are reset per track, not per segment, so
         * point indices run across all segments of one track.
         */
        private void trkStartAction(Attributes s) throws RouteDb.RouteDbException
        {
            if (mCurrentTrackEntry == null)
            {
                mCurrentTrackEntry = RouteDb.getInstance().startTempTrack(_viewName, false);
                mNumGpsPoints = 0;
                
                // Initialize the indices of points on this route
                mPoiIndicesInLatLon = new IntVector();                
                
                // Initialize list of on route object
                mOnRoutePois = PoiDb.createPoiCollection();
                
                // Pushed so that a name directly under trk or rte renames the track entry.
                mStack.push(mCurrentTrackEntry);
            }
            
            mNumTracks++;            
        }
        
        private void trkEndAction() throws RouteDb.RouteDbException
        {
            if (mCurrentTrackEntry != null)
            {
                // Commits every segment saved for this track together with the on-route POI
                // indices and POIs gathered while reading it.
                RouteDb.getInstance().commitTempTrack(mCurrentTrackEntry, 
                                                      mPoiIndicesInLatLon,
                                                      mOnRoutePois,
                                                      null);
                //
                // If we had only 1 track in the gpx, we expect
                // to use it as the import view. So, remember
                // this track.
                //
                mLastTrackEntry = mCurrentTrackEntry;
                
                mStack.pop();
            }
            
            // Clearing the entry lets the next trk or rte open a fresh one and keeps deleteTemps
            // from deleting a track that is already committed.
            mCurrentTrackEntry = null;
            mNumGpsPoints = 0;
        }        
        
        /**
         * A route is stored as a track with a single segment: start opens track then segment, and
         * rteEndAction closes them in reverse, so the segment is saved before the track is
         * committed.
         */
        void rteStartAction(Attributes s) throws RouteDb.RouteDbException
        {
            trkStartAction(s);
            trksegStartAction(s);
        }
        
        void rteEndAction() throws RouteDb.RouteDbException
        {
            trksegEndAction();
            trkEndAction();
        }
        
        void rteptStartAction(Attributes s)
        {
            trkptStartAction(s);
        }
        
        void rteptEndAction()
        {
            trkptEndAction();
        }         
        
        //
        // Way points
        //
        private String              mWayptCollectionStackObj = "dummy"; 
        private String              mWayptCollectionName = null;
        private Stack               mStack = null;        
        StringBuffer                mStringAccumulator = new StringBuffer();
        
        Poi                         mCurrentWayPoint = null;
        // Collection of way points
        PoiCollection               mWayPoints = PoiDb.createPoiCollection();
        boolean                     mSuccess = true;
        float [] floatTmp = new float[2];
        double [] doubleTmp = new double[2];
                
        /**
         * Waypoints with unparseable coordinates are skipped entirely. Each kept waypoint is added
         * to mWayPoints at once with a default name from the collection size before adding, so the
         * first is waypt_0, and a later name child replaces it.
         */
        private void wptStartAction(Attributes s)
        {
            if (false == handleLocation(doubleTmp, s))
            {
                return;
            }
            
            mCurrentWayPoint = mWayPoints.makePoi(0.0f, 
                                                  0.0f, 
                                                  Float.NaN, 
                                                  1, 
                                                  -1);
            // These coordinates replace the zeros passed to makePoi above.
            mCurrentWayPoint.setLonLat((float)doubleTmp[0], (float)doubleTmp[1]);
            String name = "waypt_" + mWayPoints.getSize();
            mCurrentWayPoint.setName(name);
            mWayPoints.addPoi(mCurrentWayPoint);
            mStack.push(mCurrentWayPoint);
        }

        private void wptEndAction()
        {
            if (mCurrentWayPoint != null)
            {
                mStack.pop();
            }
            mCurrentWayPoint = null;
        }        
        
        /**
         * Applies the text of a name element to whatever is on top of the stack. The same tag
         * therefore names a route point (creating an on-route POI), a track, a waypoint or the
         * waypoint collection, depending on where it appears. Empty names are ignored on every
         * branch.
         */
        private void nameEndAction()
        {
            if (false == mStack.empty())
            {
                Object topObj = mStack.peek();
                if (topObj instanceof GpsPosition)
                {
                    // Append this route point to list of on route points
                    String name = mStringAccumulator.toString();
                    if ((name != null) && 
                        (name.equals("") == false))
                    {
                        addOnRoutePoi((GpsPosition)topObj, name);
                    }
                }
                else if (topObj instanceof TrackStore.TrackEntry)
                {
                    // Set name of the track
                    String name = mStringAccumulator.toString();
                    if ((name != null) && 
                        (name.equals("") == false))
                    {
                        TrackStore.TrackEntry temp = ((TrackStore.TrackEntry)topObj);
                        // A failure to rename is swallowed, so the track keeps its existing name
                        // and parsing continues.
                        try
                        {
                            temp.setName(name);
                        }
                        catch (Exception e)
                        {                            
                        }
                    }
                }
                else if (topObj instanceof Poi)
                {
                    // Append way point name
                    String name = mStringAccumulator.toString();
                    if ((name != null) && 
                                    (name.equals("") == false))
                    {
                        ((Poi)topObj).setName(name);
                    }
                }
                else if (topObj == mWayptCollectionStackObj)
                {
                    // Waypt collection name
                    String name = mStringAccumulator.toString();
                    if ((name != null) && 
                        (name.equals("") == false))
                    {
                        mWayptCollectionName = name;
                    }                    
                }
            }
        }
        
        /**
         * Only track and route points keep time; waypoint time is ignored. The first timed point
         * of a segment becomes its start time, and each point stores the absolute difference from
         * it cast to int. Example: a first point at T and the next at T + 4000 in DateTimeUtil's
         * units give offsets 0 and 4000; a point earlier than the first also gets a positive
         * offset.
         */
        void timeEndAction()
        {
            if (mCurrentTrackPoint != null)
            {
                long currentTrackPointTime = 
                    DateTimeUtil.parseUniversalDateStamp(mStringAccumulator.toString());
                if (false == _currentTrackSegmentStartTimeSet)
                {
                    //
                    // Set first point's time as the base time
                    // for the segment.
                    //
                    mCurrentTrackSegment.setStartTime(currentTrackPointTime);
                    
                    _currentTrackSegmentStartTimeSet = true;
                    _currentTrackSegmentStartTime = currentTrackPointTime;
                }
                int offset = (int)Math.abs(currentTrackPointTime - _currentTrackSegmentStartTime);
                mCurrentTrackPoint.setTimeOffset(offset);
            }
        }
        
        /**
         * A track or route point takes precedence; otherwise the elevation goes to the open
         * waypoint, and elevation outside both is dropped.
         */
        void eleEndAction()
        {
            if (mCurrentTrackPoint != null)
            {
                // parseFloat stores NaN for unparseable text and returns true either way, so such
                // text sets the altitude to NaN.
                if (parseFloat(floatTmp, mStringAccumulator.toString()))
                {
                    mCurrentTrackPoint.setAltitude(floatTmp[0]);
                }
            }
            else if(mCurrentWayPoint != null)
            {
                if (parseFloat(floatTmp, mStringAccumulator.toString()))
                {
                    mCurrentWayPoint.setAltitude(floatTmp[0]);
                }
            }
        }
        
        void descEndAction()
        {
        }        
        
        /**
         * Speed is kept only for track and route points.
         */
        void speedEndAction()
        {
            if (mCurrentTrackPoint != null)
            {
                if (parseFloat(floatTmp, mStringAccumulator.toString()))
                {
                    mCurrentTrackPoint.setSpeed(floatTmp[0]);
                }
            }
        }        
                
        /**
         * Pushes the marker so a name directly inside this element names the waypoint collection.
         */
        private void wptcollectionStartAction(Attributes v)
        {
            mStack.push(mWayptCollectionStackObj);
        }

        
        private void wptcollectionEndAction()
        {
            // Pops unconditionally, which stays balanced because the start action always pushes.
            mStack.pop();
        }
           
        
        
        /**
         * Saves all gathered waypoints as one collection named from the wptcollection name, or
         * from the view name when none was given; the name Default Way Points becomes Default Way
         * Points - Imported. Nothing is written when there are no waypoints.
         */
        void commitWaypointCollection() throws RouteDb.RouteDbException
        {
            if (mWayPoints.getSize() > 0)
            {
                RouteDb instance = RouteDb.getInstance();
                String wptCollectionName;
                
                if ((mWayptCollectionName == null) || 
                    (mWayptCollectionName.equals("")))
                {
                    // Use view name as way point collection name
                    wptCollectionName = _viewName;
                }
                else
                {
                    wptCollectionName = mWayptCollectionName;
                    
                    //
                    // If default, rename it.
                    //
                    if (wptCollectionName.equals("Default Way Points"))
                    {
                        wptCollectionName += " - Imported";
                    }
                }

                // If commitWayPointCollection throws, this field stays set; the exception fails
                // the parse, and parse then calls deleteTemps, which deletes this partial
                // collection.
                mCurrWayptCollectionEntry = instance.startTempWayPointCollection(
                                        wptCollectionName);
                instance.commitWayPointCollection(mCurrWayptCollectionEntry, 
                                                  mWayPoints);
                mCurrWayptCollectionEntry = null;
            }
        }        
        
         
        /** Actions upon tag start encounter */
        @Override
        public synchronized void startElement(String uri, String name, String qName,
            Attributes s) throws org.xml.sax.SAXException
        {
            // Synchronized with cancel and deleteTemps, so a cancel from another thread waits for
            // the current callback to finish. Dispatch uses the local name, so prefixed GPX tags
            // still match. Any exception, for example from RouteDb, is rethrown as SAXException,
            // which aborts the parse and makes parse mark the import as failed.
            if (ignoreCallbacks())
            {
                return;
            }
            
            try
            {
                // Start waypoint
                if (NODE_WAYPOINT.equals(name))
                {
                    wptStartAction(s);
                }
                else if (NODE_WAYPOINTCOLLECTION.equals(name))
                {
                    wptcollectionStartAction(s);
                }
                else if (NODE_TRACK.equals(name))
                {
                    trkStartAction(s);
                }
                else if (NODE_TRACK_SEGMENT.equals(name))
                {
                    trksegStartAction(s);
                }
                else if (NODE_TRACK_POINT.equals(name))
                {
                    trkptStartAction(s);
                }
                else if (NODE_ROUTE.equals(name))
                {
                    rteStartAction(s);
                }
                else if (NODE_ROUTE_POINT.equals(name))
                {
                    rteptStartAction(s);
                }
            }
            catch (java.lang.Exception e)
            {
                throw new SAXException(e.toString());
            }
            finally
            {
                // Clearing in finally means that at an end tag such as </ele> the buffer holds
                // only the text since the latest start tag, for example 12.5.
                mStringAccumulator.setLength(0);
            }
        }
      
        /*
         * Actions on element data encounter.
         */
        @Override
        public void characters(char[] ch, int start, int length)
            throws org.xml.sax.SAXException
        {
            if (ignoreCallbacks())
            {
                return;
            }
            
            // SAX may deliver one element's text in several chunks, so chunks are appended rather
            // than assigned.
            mStringAccumulator.append(ch,start,length);
        }
        
        /** Actions upon tag end encounter */
        @Override
        public synchronized void endElement(String uri, String name, String qName)
            throws org.xml.sax.SAXException
        {
            // Dispatches on the local name; end tags not listed below do nothing, and their text
            // stays in the buffer until the next start tag clears it.
            if (ignoreCallbacks())
            {
                return;
            }
            
            try
            {
                if (NODE_WAYPOINT.equals(name))
                {
                    wptEndAction();
                }
                else if (NODE_WAYPOINTCOLLECTION.equals(name))
                {
                    wptcollectionEndAction();
                }
                else if (NODE_TRACK.equals(name))
                {
                    trkEndAction();
                }
                else if (NODE_TRACK_SEGMENT.equals(name))
                {
                    trksegEndAction();
                }
                else if (NODE_TRACK_POINT.equals(name))
                {
                    trkptEndAction();
                }
                else if (NODE_ROUTE.equals(name))
                {
                    rteEndAction();
                }
                else if (NODE_ROUTE_POINT.equals(name))
                {
                    rteptEndAction();
                }
                else if (NODE_NAME.equals(name))
                {
                    nameEndAction();
                }
                else if (NODE_DESCRIPTION.equals(name))
                {
                    descEndAction();
                }
                else if (NODE_TIME.equals(name))
                {
                    timeEndAction();
                }
                else if (NODE_ELEVATION.equals(name))
                {
                    eleEndAction();
                }                
                else if (NODE_SPEED.equals(name))
                {
                    speedEndAction();
                } 
            }
            catch (java.lang.Exception e)
            {
                throw new SAXException(e.toString());
            }
        }

        /**
         * Records the failure instead of throwing; parse reads it through getSuccess, reports the
         * import as failed and deletes temporary entries.
         */
        @Override
        public void error(SAXParseException arg0) throws SAXException
        {
            //
            // set flag that we should not save anything.
            mSuccess = false;
            
            if (ignoreCallbacks())
            {
                return;
            }            
        }
        
        /**
         * Unlike the DefaultHandler version, this does not throw, so the outcome again reaches
         * parse through mSuccess.
         */
        @Override
        public void fatalError(SAXParseException arg0) throws SAXException
        {
            //
            // set flag that we should not save anything.
            mSuccess = false;
            
            if (ignoreCallbacks())
            {
                return;
            }                        
        }
        
        /**
         * Waypoints are saved only once the whole file has been read, because only then is the
         * number of tracks known. When exactly one trk or rte was seen and committed, the
         * waypoints become that track's along-route POIs; any other count, including zero, saves
         * them as a separate collection. Example: one track and 5 waypoints attaches them to the
         * track, while two tracks and 5 waypoints create a collection.
         */
        @Override
        public synchronized void endDocument() throws SAXException
        {
            if (ignoreCallbacks())
            {
                return;
            }
            
            try
            {
                if (mWayPoints != null)
                {
                    if (mWayPoints.getSize() > 0)
                    {
                        if (mNumTracks == 1 && mLastTrackEntry != null)
                        {
                            //
                            // Only 1 track was in the gpx, so 
                            // use it as a regular view rather than
                            // way point collection
                            //
                            mLastTrackEntry.saveAlongRoutePOIs(mWayPoints);
                        }
                        else
                        {
                            commitWaypointCollection();
                        }
                    }                
                }            
            }
            catch (java.lang.Exception e)
            {
                throw new SAXException(e.toString());
            }
        }    
        
        
        public synchronized void cancel()
        {
            // The flag is set before deleting, so once the lock is released no later callback
            // builds new state.
            _cancelled = true;
            deleteTemps();
        }
        
        //
        // If we are in a partial result state, and
        // user cancelled it, delete the partial entity 
        // from DB. Things can be in incomplete state
        // due to cancellation.
        //
        public synchronized void deleteTemps()
        {
            // Each deletion has its own try, so a failure removing the collection still lets the
            // open track be removed; a field is cleared only when its deletion succeeds.
            try
            {
                if (mCurrWayptCollectionEntry != null)
                {
                    RouteDb.getInstance().deleteWayPointCollection(mCurrWayptCollectionEntry);
                    mCurrWayptCollectionEntry = null;
                }
            }
            catch (Exception e)
            {
            }
            
            try
            {
                // Only an uncommitted track can be here, since trkEndAction clears
                // mCurrentTrackEntry after committing.
                if (mCurrentTrackEntry != null)
                {
                    RouteDb.getInstance().deleteTrack(mCurrentTrackEntry);
                    mCurrentTrackEntry = null;
                }
            }
            catch (Exception e)
            {
            }
            
            
        }
        
        /**
         * Reads lon into ll[0] and lat into ll[1]. A missing attribute yields null and a malformed
         * one a bad number; both are caught as RuntimeException, and false tells the caller to
         * skip the element. ll is written only when both values parse.
         */
        private boolean handleLocation(double[] ll, Attributes s)
        {
            try
            {
                double longitude = Double.parseDouble(s.getValue(ATTR_LONGITUDE));
                double latitude = Double.parseDouble(s.getValue(ATTR_LATITUDE));
                ll[0] = longitude;
                ll[1] = latitude;
            }
            catch (RuntimeException nfe)
            {
                return false;
            }
            return true;
        }
        
        /**
         * Writes the parsed value, or NaN for unparseable text, into result[0], reusing the
         * handler's one-element scratch array.
         */
        private boolean parseFloat(float[] result, String data)
        {
            try
            {
                result[0] = Float.parseFloat(data);
            }
            catch (NumberFormatException nfe)
            {
                result[0] = Float.NaN;
            }            
            return true;
        }
        
        /**
         * False after any error or fatalError callback; parse turns this into _err.
         */
        boolean getSuccess()
        {
            return mSuccess;
        }

        /**
         * File-derived name set before parsing; it names each temporary track and is the fallback
         * name for the waypoint collection.
         */
        String _viewName;
    }

    
    /**
     * These are compared against SAX local names, so they carry no namespace prefix.
     */
    private static final String ATTR_LATITUDE = "lat"; //$NON-NLS-1$

    private static final String ATTR_LONGITUDE = "lon"; //$NON-NLS-1$

    private static final String NODE_DESCRIPTION = "desc"; //$NON-NLS-1$

    private static final String NODE_ELEVATION = "ele"; //$NON-NLS-1$

    private static final String NODE_NAME = "name"; //$NON-NLS-1$
    
    private static final String NODE_TIME = "time"; //$NON-NLS-1$
    
    private static final String NODE_SPEED = "speed"; //$NON-NLS-1$

    private static final String NODE_ROUTE = "rte"; //$NON-NLS-1$

    private static final String NODE_ROUTE_POINT = "rtept"; //$NON-NLS-1$

    private static final String NODE_TRACK = "trk"; //$NON-NLS-1$

    private static final String NODE_TRACK_POINT = "trkpt"; //$NON-NLS-1$

    private static final String NODE_TRACK_SEGMENT = "trkseg"; //$NON-NLS-1$

    private static final String NODE_WAYPOINT = "wpt"; //$NON-NLS-1$
    
    private static final String NODE_WAYPOINTCOLLECTION = "wptcollection"; //$NON-NLS-1$

    /**
     * One factory shared by all instances and configured once in the static block; each parse
     * creates its own SAXParser from it.
     */
    private static SAXParserFactory sParserFactory = SAXParserFactory.newInstance();

	private String _filePath;
	private FileImportListener _listener;
	private volatile boolean _cancelled;
	private boolean _err;
	private String _errMsg;
	
	
    static
    {
        // Namespace awareness makes SAX pass local names in the name argument, which the handler's
        // dispatch relies on.
        sParserFactory.setNamespaceAware(true);
        
        //
        // GPX needs no external entities or DTDs, so keep the
        // parser from loading any.
        //
        disableFeature("http://xml.org/sax/features/external-general-entities");
        disableFeature("http://xml.org/sax/features/external-parameter-entities");
        disableFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd");
    }	
    
    // Turns a parser feature off where the parser knows it.
    private static void disableFeature(String feature)
    {
        // A parser that does not recognise a feature throws; the exception is ignored so the class
        // still loads, with that feature left as it was.
        try
        {
            sParserFactory.setFeature(feature, false);
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Whether the file is compressed is decided once, here, from the path's extension, and selects
     * gzip decoding in parse.
     */
    public GpxParser(String fileUrl, 
                     FileImportListener listener)
    {
        _filePath = fileUrl;
        _listener = listener;
        _cancelled = false;
        _err = false;
        _errMsg = "";
        _compressed = isCompressedGpxFile(fileUrl);
    }


    /**
     * volatile because cancel may read and clear it from another thread while parse runs.
     */
    private volatile GpxHandler mHandler;
    
    public void parse()
    {
        SAXParser parser = null;
        InputStream is = null;
        InputStream actualStream = null;
        GZIPInputStream gzipInputStream = null;
        
        try
        {
            try
            {
                parser = sParserFactory.newSAXParser();
                mHandler = new GpxHandler();
                // Checked after the handler exists, so a cancel that came before parsing started
                // still marks the handler and its callbacks then do nothing.
                if (_cancelled)
                    mHandler.cancel();
                File file = new File(_filePath);
                is = new FileInputStream(_filePath);
                if (_compressed)
                {
                    gzipInputStream = new GZIPInputStream(is);
                    actualStream = gzipInputStream;
                }
                else
                {
                    actualStream = is;
                }
                // The file name, made filesystem safe, names the temporary tracks and is the
                // fallback name for the waypoint collection.
                String fileName = FileUtil.getFileNameFromUrl(_filePath);
                fileName = FileUtil.makeFilesystemSafe(fileName);
                mHandler.setViewName(fileName);
                parser.parse(actualStream, mHandler);
                // A parse that completes can still fail when error or fatalError was reported. Any
                // exception, including a SAXException wrapping a database error, is caught below
                // and appended to _errMsg.
                _err = !mHandler.getSuccess();
            }
            catch (Exception e)
            {
                _err = true;
                _errMsg += e.toString();
            }
        }
        finally
        {
            // The gzip stream is closed before the raw file stream; being in finally, this runs on
            // success, failure and cancellation.
            if (null != gzipInputStream)
            {
                try { gzipInputStream.close(); } catch (Exception e) {}
            }
            
            if (null != is)
            {
                try { is.close(); } catch (Exception e) {}
            }
            
            // On failure, an open temporary track or waypoint collection is removed through
            // deleteTemps.
            if (_err && (null != mHandler))
            {
                try { mHandler.deleteTemps(); } catch (Exception e) {}                
            }
        }
    }
    
    /**
     * May be called from another thread. The handler's cancel stops its callbacks and deletes open
     * temporary entries, and clearing mHandler keeps a repeated cancel from calling the handler
     * again.
     */
    public void cancel()
    {
        _cancelled = true;
        
        try
        {
            if (mHandler != null)
            {
                mHandler.cancel();
            }
            mHandler = null;
        }
        catch (Exception e)
        {
        }
    }

    
    public boolean getCancelled()
    {
        return _cancelled;
    }

    public void executeBody()
    {
        parse();
    }
    
    /**
     * The listener hears the outcome only when not cancelled, so a cancelled import reports
     * nothing; an exception from parse is appended to _errMsg and reported as an error.
     */
    public void execute()
    {
        try
        {
            executeBody();
            if (false == getCancelled())
            {
                _listener.fileImported(_err, _errMsg);
            }
        }
        catch (Exception e)
        {
            if (false == getCancelled())
            {
                _err = true;
                _errMsg += e.toString();
                _listener.fileImported(_err, _errMsg);
            }
        }
    }


	public void run() 
	{
		execute();
	}

	
	/**
	 * Matching ignores case, so Track.GPX matches directly. A name like ride.gpx.gz, which does
	 * not end in .gpx, falls through to the compressed check.
	 */
	public static boolean isGpxFile(String filePath) 
	{
	    String fileNameLc = filePath.toLowerCase();
	    boolean rc = fileNameLc.endsWith(GPX_EXTENSION);
	    if (rc == true)
	    {
	        return rc;
	    }
	    
	    //
	    // Check if its a compressed gpx file.
	    //
	    rc = isCompressedGpxFile(filePath);
		return rc;
	}
	
	private static final String GPX_EXTENSION = ".gpx";

	private boolean _compressed;
	
	private static final String [] RECOMMENDED_COMPRESSED_GPX_EXTENTIONS = 
	{
	    ".gpx.gz", ".gpxgz", ".gxz"
	};
	
	private static final String RECOMMENED_COMPRESSED_GPX_EXTENSION = ".gpxgz";
	
	/**
	 * Also ignores case; the loop stops at the first matching suffix, so rc stays true once set.
	 */
	public static boolean isCompressedGpxFile(String filePath)
	{
	    boolean rc = false;
	    String fileNameLc = filePath.toLowerCase();
	    for (String ext : RECOMMENDED_COMPRESSED_GPX_EXTENTIONS)
        {
            rc = fileNameLc.endsWith(ext);
            if (true == rc)
            {
                break;
            }
        }	    
	    return rc;
	}

    /**
     * Gives .gpxgz for compressed output, one of the suffixes isCompressedGpxFile accepts, so a
     * file saved under it is recognised on import; otherwise gives .gpx.
     */
    public static String getRecommendedExtension(boolean compressed)
    {
        String result;
        if (compressed)
        {
            result = RECOMMENED_COMPRESSED_GPX_EXTENSION;
        }
        else
        {
            result = GPX_EXTENSION;
        }
        return result;
    }
}
