/*
 * Declares the track storage API: an abstract store whose subclass saves, analyses and lists
 * tracks, plus three nested interfaces for the records it hands out. Day entries group track
 * entries, and each track entry owns its serialized route, run and analysis files and the POIs
 * saved with it. Callers get the one shared store from getInstance. They start a track with
 * startTrack and persist it through saveTrackNew or the analysis save methods, all keyed by a map
 * name. Later they read it back through getDayEntries and the entry interfaces.
 */
package milator.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import milator.analyzer.AnalysisSummary;
import milator.analyzer.SegmentAnalyzer;
import milator.analyzersimple.TrackAnalysisEntry;
import milator.pois.PoiCollection;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.Track;
import milator.util.Exportable;
import milator.util.IntVector;
import milator.util.MaxCapacityExceededException;
import milator.util.VersionChangeException;

public abstract class TrackStore {
	
	
	/**
	 * Public so that code outside the store can build or match track file names with the same
	 * suffix.
	 */
	public static final String TRK_EXTENSION = ".trk";
	
	
	/**
	 * 
	 * @return   Vector of DayEntries
	 * @exception TrackStoreException The exception message, if any.
	 * 				
	 */
	abstract public Vector getDayEntries(String mapName) throws TrackStoreException;
	
	/**
	 * Being Exportable, every track entry can also be exported. The interface bundles route
	 * serialization, GPX output, POI persistence, analysis loading and deletion for one stored
	 * track.
	 */
	static public interface TrackEntry extends Exportable  {
		boolean isRunAnalysisComplete();
		void serialize(EditableRoute rt) throws IOException ;
		/**
		 * Returns a new route, while unserializeIntoEditable fills one the caller supplies; both
		 * declare MaxCapacityExceededException for the caller to handle.
		 */
		EditableRoute unserializeAsEditable() throws IOException, MaxCapacityExceededException ; 
		void unserializeIntoEditable(EditableRoute rt) throws IOException, MaxCapacityExceededException ; 

		 void setName(String newName) throws TrackStoreException;
		/**
		 * Declares TrackEmptyException, so callers must handle a track that has nothing to write.
		 */
		void serializeGpx (OutputStream os,Object extraData ) throws IOException, TrackEmptyException;
		public  boolean getTrackExported ();
		public void setTrackExported (boolean exported);
		public void saveAlongRoutePOIs (PoiCollection pois) throws IOException;
		/**
		 * On-route POIs are saved together with an IntVector index; loadOnRoutePoisIndex reads
		 * that index back and may throw NumberFormatException while parsing it.
		 */
		public void saveOnRoutePOIs (IntVector onRoutePoiIndex,PoiCollection onRoutePois) throws IOException;
		public boolean hasOnRoutePois ();
		public boolean hasAlongRoutePois ();
		public IntVector loadOnRoutePoisIndex () throws IOException, NumberFormatException ;
		public PoiCollection loadOnRoutePois (int zoomLevel) throws IOException ;
		public PoiCollection loadAlongRoutePois (int zoomLevel) throws IOException ;		
		public abstract void initForReAnalysis() throws TrackStoreException;
		
		/**
		 * The run-file loaders declare VersionChangeException, which callers must handle
		 * separately from ordinary store failures.
		 */
		public abstract Vector loadCompleteRunFile() throws TrackStoreException, VersionChangeException ;
		public abstract Vector loadRunFile () throws TrackStoreException, VersionChangeException;
		public abstract Vector loadRfile(String fname) throws TrackStoreException , VersionChangeException ;
		public abstract TrackAnalysisEntry loadAnalysisEntry() throws TrackStoreException ;
		public abstract TrackAnalysisEntry loadAnalysisEntryFile(String fname) throws TrackStoreException ;
		public abstract TrackAnalysisEntry loadCompleteAnalysisEntry() throws TrackStoreException;
		public abstract SegmentAnalyzer loadSegmentAnalyzer (String mapName) throws TrackStoreException;

		public abstract void deleteOldUniqueTracks();
		public abstract void deleteTrack() throws TrackStoreException;
		public abstract String getURL();
		public abstract Vector getTrackSegmentEntries() throws TrackStoreException;
		public abstract String getFileName();
		/**
		 * Takes a TrackEntry, not Object, so it overloads rather than overrides Object.equals;
		 * collections comparing entries still use the Object version.
		 */
		public abstract boolean equals (TrackEntry te);
		public abstract String getName();
		public abstract String getRunFileUrl();
		public boolean isTrackEntryInProgress();
		
		
	    
		 }

	/**
	 * One day's group of track entries, with a day summary that can be saved, reloaded, checked
	 * for completeness and reset.
	 */
	public interface DayEntry {

		public Vector getTrackEntries() throws TrackStoreException;
		public String getURL();
		public String getName();
		public String getSeasonName();
		public AnalysisSummary loadDaySummary() throws TrackStoreException;
		public boolean isDaySummaryComplete();
		public void deleteTrack() throws TrackStoreException;
		public void saveDaySummary(AnalysisSummary sum) throws TrackStoreException;
		public void reinitForDaySummary();
		public boolean isTodaysEntry();
		public boolean inCurrentSeason();
	}

	/**
	 * The analyze flag and zoom are passed through to the subclass, which decides how they are
	 * used when the track is first written.
	 */
	public abstract void saveTrackNew(Track track,String mapName,TrackEntry entry,boolean analyze,int zoom) throws TrackStoreException;
	public abstract void  saveTrackAnalysis (TrackEntry entry,Track track,String dir,String mapName,boolean isComplete) throws TrackStoreException;
	public abstract void  saveSegmentedTrack (TrackEntry entry,Track track,String dirNotUsed,String gisName,boolean isComplete) throws TrackStoreException;
	public abstract TrackEntry createTrackEntry (String trackDirUrl,String name,boolean attribsAreAvailable) ;
	
	/**
	 * A lower-level view of a stored track that loads the whole Track, its header only, or its
	 * unique-point track, and can merge or rebuild that unique track.
	 */
	public static interface TrackStoreEntry {
		String getName() throws IllegalArgumentException; 

		public boolean isTrackStoreEntryInProgress();
		/** Loads the entire track and returns the Track object */
		public Track loadTrack() throws TrackStoreException; 
		public void deleteTrack() throws TrackStoreException;
		public String getURL();
		public EdgeUniqueTrack loadUniqueTrack(boolean edge) throws TrackStoreException;
		public Track.TrackHeader loadTrackHeader() throws TrackStoreException;
		public void loadMergeUniqueTrack(EdgeUniqueTrack mergedTrack, boolean edgeUnique,boolean unserializeToEdge) throws TrackStoreException;
		public void recreateUniqueTrack(boolean isEdge,int zoom) throws TrackStoreException ;

	}

	public abstract TrackEntry startTrack(String mapName,String viewName) throws TrackStoreException ;
	
	/**
	 * Creates the store lazily on the first call, and every later call returns that same object,
	 * so all callers share one store's state.
	 */
	public static TrackStore getInstance() {
		if (_singleton == null)
			_singleton = new FileTrackStore();
		return _singleton;
	}
	/**
	 * Typed as FileTrackStore, so the shared store is always that concrete subclass.
	 */
	private static FileTrackStore _singleton;
}
