/*
 * Stores recorded tracks on the file system as day directories named month_day_year.day, each
 * holding one directory per track named by its start time in milliseconds. A track directory holds
 * its gzip-compressed segments (<startTime>.trk), their unique-track forms (.eun or .dun), the run
 * analysis trk.run (renamed to trk.comp when the track is finished), the segment analyzer state
 * seg.las and an export marker. startTrack must run first: it creates the track directory and the
 * FileTrackEntry that later saveTrackNew calls write into. Each save writes the segment, then its
 * unique track, then folds the segment into the analysis read back from trk.run.
 * getDirectoryEntries lists day, track or segment entries through the inner entry classes, which
 * read these files back and take the segment still being recorded from TrackManager instead of
 * disk.
 */
package milator.storage;

import ie.tcd.cs.dsg.hermes.gis.index.spatial.RTreeSpatialIndex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import milator.analyzer.AnalysisSummary;
import milator.analyzer.SegmentAnalyzer;
import milator.analyzer.TrackAnalyzerWithReinforcement;
import milator.analyzersimple.TrackAnalysisEntry;
import milator.analyzersimple.TrackAnalyzerBasic;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.EditableRouteImpl;
import milator.tracker.Track;
import milator.tracker.TrackManager;
import milator.util.DateTimeUtil;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.util.IntVector;
import milator.util.MaxCapacityExceededException;
import milator.util.VersionChangeException;

class FileTrackStore extends TrackStore
{
	/**
	 * File names used inside a track directory: the run analysis (trk.run, renamed to trk.comp on
	 * completion), the segment analyzer state, the export marker and the extensions of the two
	 * unique-track forms. day.sum lives in the day directory instead.
	 * NAME_FOR_CURR_SEG_IN_PROGRESS serves as the URL of the segment entry that stands for the
	 * segment still being recorded.
	 */
	private static String RUN_FILE = "trk.run"; 
	private static String COMPLETE_RUN_FILE = "trk.comp"; 
	private static final String DAY_SUMMARY_FILE_SUFFIX = ".sum";
	private static final String DAY_SUMMARY_FILE = "day.sum";
	private static String SEGMENT_FILE = "seg.las"; 
	private static String EDGE_UNIQ_EXTENSION = ".eun";
	private static String DIRECTED_EDGE_UNIQ_EXTENSION = ".dun";
	private static String OLD_UNIQ_EXTENSION = ".uniq";
	private static String NAME_FOR_CURR_SEG_IN_PROGRESS = "";
	private static String TRACK_EXPORT_DONE = "exp.done";

	/**
	 * Entry kinds accepted by getDirectoryEntries: day directories, track directories inside a
	 * day, and .trk segment files inside a track.
	 */
	private static short TRACK_ENTRY_TYPE = 1;
	private static short TRACK_STORE_ENTRY_TYPE = 2;
	private static short DAY_ENTRY_TYPE = 0;
		
	private static final String DAY_EXTENSION = ".day";
	private static final String SEG_EXTENSION = ".seg";

	public FileTrackStore()
	{
		super();
	}
	/**
	 * Builds the unique-track form of track and writes it gzip-compressed to dir/filename with
	 * .eun when isCompleteTrack is true, else .dun. The same flag picks the edge form in
	 * Track.getEdgeUniqueTrack, so the extension always matches the content. Any failure is
	 * rethrown as TrackStoreException.
	 */
	private void saveUniqueTrack(Track track, String filename, String dir, boolean isCompleteTrack, int zoom) throws TrackStoreException
	{
		EdgeUniqueTrack uniqueTrack = Track.getEdgeUniqueTrack(track, isCompleteTrack, zoom);
		DataOutputStream outDataStream = null;
		FileOutputStream fOutputStream =  null;
		try
		{
			fOutputStream = FileUtil.createFile(dir, filename, isCompleteTrack ? EDGE_UNIQ_EXTENSION : DIRECTED_EDGE_UNIQ_EXTENSION);
			outDataStream = new DataOutputStream(new GZIPOutputStream(fOutputStream));
			uniqueTrack.serialize(outDataStream);
		}
		catch (Exception ex)
		{
			throw new TrackStoreException(ex);
		}
		finally
		{
			try
			{
				// Close errors are swallowed so they cannot replace an exception from the try
				// block; the unique track is cleared afterwards whether or not the write
				// succeeded.
				outDataStream.flush();
				outDataStream.close();
			}
			catch (Exception ex)
			{
			}
			uniqueTrack.clear();
		}
	}
	/**
	 * Writes one segment as gzip-compressed dir/filename.trk, then its edge-unique file, then,
	 * when an entry is given, updates the track's run analysis. A failure writing .trk or .eun is
	 * thrown and skips the later steps, while every failure in the analysis step is swallowed.
	 */
	public void saveTrackInternal(TrackEntry newTrackEntry, Track track, String dir, String filename, String mapName, boolean isComplete, int zoom)
		throws TrackStoreException		
	{
		DataOutputStream outDataStream = null;
		
		try
		{
			// FileUtil.createFile takes name and extension separately; the gzip stream has to be
			// closed for its trailer to be written, which the finally block does.
			outDataStream = new DataOutputStream(new GZIPOutputStream(FileUtil.createFile(dir, filename, ".trk")));
			track.serialize(outDataStream);
		}
		catch (IOException e)
		{
			throw new TrackStoreException(e);
		}
		finally
		{
			try
			{
				if (outDataStream != null)
				{
					outDataStream.flush();
					outDataStream.close();
				}
			}
			catch (Exception ex)
			{
			}
		}
		{
			// The unique track is always written as the edge-unique (.eun) form here.
			// isComplete is forwarded as the isComplete flag of saveTrackAnalysis, so
			// passing true also renames trk.run to trk.comp.
			saveUniqueTrack(track, filename, dir, true, zoom);
			// A null entry saves the segment files without touching trk.run.
			if (newTrackEntry != null)
			{
				try
				{
					saveTrackAnalysis(newTrackEntry, track, dir, mapName, isComplete);
				}
				catch (Exception ex)
				{
				}
			}
		}
	}
	/**
	 * Accepts only names without a dot, which matches the millisecond-named track directories in a
	 * day and leaves out files such as day.sum.
	 */
	private class IgnoreFilesWithDotFilter implements FilenameFilter
	{
		public boolean accept(File dir, String name)
		{
			if (name == null)
				return false;
			return name.indexOf('.') == -1;
		}
	}
	/**
	 * Accepts segment files, whose names are a start time followed by .trk.
	 */
	class TrackStoreEntryFileNameFilter implements FilenameFilter
	{
		public boolean accept(File dir, String name)
		{
			if (name == null)
				return false;
			return name.endsWith(".trk");
		}
	}
	
	/**
	 * Each of these URL builders appends a file name to the track directory URL, adding a slash
	 * only when the URL lacks one, so "/t/123" and "/t/123/" both give "/t/123/exp.done".
	 */
	private String getTrackExportDoneFileUrlInternal(TrackEntry entry)
	{
		String fileUrl = entry.getURL();
		if (!fileUrl.endsWith("/"))
			fileUrl += "/";
		fileUrl += TRACK_EXPORT_DONE;		
		return fileUrl;
	}

	private String getRunFileUrlInternal(TrackEntry entry)
	{
		String fileUrl = entry.getURL();
		if (!fileUrl.endsWith("/"))
			fileUrl += "/";
		fileUrl += RUN_FILE;		
		return fileUrl;
	}

	private String getCompleteRunFileUrl(TrackEntry entry)
	{
		String fileUrl = entry.getURL();
		if (!fileUrl.endsWith("/"))
			fileUrl += "/";
		fileUrl += COMPLETE_RUN_FILE;		
		return fileUrl;
	}
	/**
	 * Moves trk.run to trk.comp, which marks the run analysis as complete. trk.run must exist; an
	 * existing trk.comp is deleted first so the rename targets a free name. Every failure,
	 * including the ones thrown inside the try, leaves as a TrackStoreException whose message
	 * starts with the method name.
	 */
	private void renameRunFileToComplete(TrackEntry entry) throws TrackStoreException
	{
		String runFile = getRunFileUrlInternal(entry);
		String runCompleteFile = getCompleteRunFileUrl(entry);
		boolean res;
		if (! FileUtil.exists(runFile))
			throw new TrackStoreException("Trying to rename non existent file!!");
		boolean compExists = FileUtil.exists(runCompleteFile);
		try
		{
			if (compExists)
				FileUtil.deleteIOneFile(runCompleteFile);
			res = FileUtil.rename(runFile, runCompleteFile);
			if (res != true)
				throw new TrackStoreException("Move run file to run complete file failed.");
		}
		catch (Exception ex)
		{
			throw new TrackStoreException("renameRunFileToComplete " + ex.toString());
		}
		
	}
	private String getSegmentAnalyzerFileUrl(TrackEntry entry)
	{
		String fileUrl = entry.getURL();
		if (!fileUrl.endsWith("/"))
			fileUrl += "/";
		fileUrl += SEGMENT_FILE;		
		return fileUrl;
	}
	/**
	 * Reads seg.las from a plain, uncompressed stream, matching what saveSegmentedTrack writes,
	 * and attaches the attribute table after unserializing. An IOException gives null.
	 */
	SegmentAnalyzer unserializeSegmentAnalyzer(FeatureAttributesTable attribTable, String filename)
	{
		DataInputStream dataStream = null;
		FileInputStream fis = null;
		
		try
		{
			File f = new File(filename);
			
			fis = new FileInputStream(f);
			dataStream = new DataInputStream(fis);
	
			SegmentAnalyzer segAnalyzer = new SegmentAnalyzer();
			segAnalyzer.unserialize(dataStream);
			segAnalyzer.setFeatureAttributesTable(attribTable);
			
			return segAnalyzer;
		}
		catch (IOException e)
		{
			System.out.println("Unnnnnserailizing seganal error.");
		}
		finally
		{
			if (dataStream != null)
			{	
				try
				{
					dataStream.close();
				}
				catch (Exception e)
				{
					;
				}
			}
			if (fis != null)
			{	
				try
				{
					fis.close();
				}
				catch (Exception e)
				{
					;
				}
			}
		}	
		return null;
	}	
	/**
	 * Resumes the segment analyzer from the track's seg.las when present, so successive segments
	 * of one track continue the same analysis; otherwise starts an empty analyzer bound to the
	 * map's attribute table.
	 */
	public SegmentAnalyzer getSegmentAnalyzer(TrackEntry entry, String gisName)
	{
		FidToName attribManager = FidToName.getInstance();
		FeatureAttributesTable attribTable = attribManager.getFeatureAttributesTable(gisName);
		
		String filename = getSegmentAnalyzerFileUrl(entry);
		if (FileUtil.exists(filename))
			return unserializeSegmentAnalyzer(attribTable, filename);
		
		return new SegmentAnalyzer(attribTable);
	}

	/**
	 * Runs the reinforcement analyzer over one segment against the map's spatial index (l.qix in
	 * the GIS directory), appending finished runs to trk.run, then overwriting seg.las with the
	 * analyzer state so the next segment resumes from it. With isComplete the current run is
	 * flushed into trk.run before the state is saved, and trk.run is renamed to trk.comp once
	 * closed. Every error is rethrown as a TrackStoreException prefixed with the method name.
	 */
	public void saveSegmentedTrack(TrackEntry entry, Track track, String dirNotUsed, String gisName, boolean isComplete) 
	throws TrackStoreException
	{
		MapDb mapDb = MapDb.getInstance();
		FeatureAttributesTable attribTable;
		
			String fileUrl = mapDb.getGisDirUrl(gisName);
			FidToName attribManager = FidToName.getInstance();
			attribTable = attribManager.getFeatureAttributesTable(gisName);

		DataOutputStream segOut = null;
		FileOutputStream segOutFileStream = null;
		DataOutputStream runOut = null;
		FileOutputStream runOutFileStream = null;

		
		try
		{
			File runFile = null;
			String runFileUrl = getRunFileUrlInternal(entry);
			runFile = new File(runFileUrl);

			// An existing run file is opened for appending so runs written for earlier segments
			// are kept.
			if (!runFile.exists())
				runOutFileStream =  new FileOutputStream(runFile);
			else
				runOutFileStream =  new FileOutputStream(runFile, true);
			runOut = new DataOutputStream(runOutFileStream);

			TrackAnalyzerWithReinforcement trackAnalyzer = 
				TrackAnalyzerWithReinforcement.getInstance();


			// The spatial index is looked up on each call from the map's GIS directory; when it is
			// null the method throws, and the run file opened above is still closed in finally.
			RTreeSpatialIndex rtree = RTreeSpatialIndex.getRtreeforResortPath(fileUrl, "l.qix");
			if (rtree == null)
				throw new TrackStoreException("Error loading spatial db, incorrect installation, try re-downloading the map.");

			SegmentAnalyzer segmentAnalyzer = getSegmentAnalyzer(entry, gisName);

			if (segmentAnalyzer == null)
				throw new TrackStoreException("Error creating SegmentAnalyzer");

			// The analyzer writes its runs straight into the open run stream while analyzeTrack
			// runs.
			segmentAnalyzer.setRunFile(runOut);

			trackAnalyzer.analyzeTrack(track, rtree, segmentAnalyzer);
	
			// Without isComplete the current run stays in the analyzer instead of being written to
			// trk.run.
			if (isComplete)
					segmentAnalyzer.flushCurrentRun();

			String segFileUrl = getSegmentAnalyzerFileUrl(entry);
 

			try
			{
				File segFile = new File(segFileUrl);
				segOutFileStream =  new FileOutputStream(segFile);
				// Truncating leaves the file holding only the state written below, never the tail
				// of a longer earlier state.
				segOutFileStream.getChannel().truncate(0);
				segOut = new DataOutputStream(segOutFileStream);
				segmentAnalyzer.serialize(segOut);
			}
			catch (Exception e)
			{
				throw new TrackStoreException(e);
			}
			finally
			{
				try
				{
					segOut.flush();
					segOut.close();
				}
				catch (Exception ex) {}
				try
				{
					segOutFileStream.close();
				}
				catch (Exception ex) {}
			}
		}
		catch (Exception ex)
		{
			throw new TrackStoreException("saveSegmentedTrack" + ex.toString());
		}
		finally
		{
			try
			{
				if (runOut != null)
				{
					runOut.flush();
					runOut.close();
				}
			}
			catch (Exception ex) {}
			try
			{
				if (runOutFileStream != null)
				{
					runOutFileStream.close();
				}
			}
			catch (IOException ex) {}
			
		}
		// the run file is renamed only after it has been closed
		if (isComplete)
			renameRunFileToComplete(entry);
		
	}
	/**
	 * With createIfNotExisting false a missing directory may come back as null, which
	 * getDirectoryEntries turns into an empty list; null becomes an exception only when creation
	 * was requested.
	 */
	private String getTrackDirectoryUrl(String mapName, String viewName, boolean createIfNotExisting)
	throws TrackStoreException
	{
		MapDb mapDb = MapDb.getInstance();
		String dirUrl = mapDb.getTrackDirectoryUrl(mapName, viewName, createIfNotExisting);
		if (createIfNotExisting && dirUrl == null)
			throw new TrackStoreException("Error creating track directory!!");
		return dirUrl;
	}
	private static final String[] MONTHS = 
	{
		"Jan",	
		"Feb",	
		"Mar",	
		"Apr",	
		"May",	
		"Jun",	
		"July",	
		"Aug",	
		"Sep",	
		"Oct",	
		"Nov",	
		"Dec"	
	};

	/**
	 * month is the zero-based Calendar.MONTH value stored in day directory names, so 1 gives
	 * "Feb"; anything outside 0..11 gives null.
	 */
	private static String getMonthName(int month)
	{
		if (month < 0 || month >= 12)
			return null;
		return MONTHS[month];
	}
	/**
	 * Names today's day directory as month_day_year.day from the default Calendar with the
	 * zero-based month, so month index 1 and day 5 give a name starting "1_5_".
	 * FileDayEntry.isTodaysEntry recognises today by comparing against this name.
	 */
	private static String getTodaysDirectory()
	{
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		return month + "_" + day + "_" + year + DAY_EXTENSION;
	}
	/**
	 * The day directory name comes from the clock, not from viewName, which selects the track
	 * root. The track directory inside it is named by the current time in milliseconds.
	 */
	public TrackEntry startTrack(String mapName, String viewName)
	throws TrackStoreException
	{
		// The track root is created if missing; the day directory is then created below it for the
		// new track.
		String dirUrl = getTrackDirectoryUrl(mapName, viewName, true);
		String dayDirName = getTodaysDirectory();
		
		// The day URL ends with a slash after this, so FileTrackEntry can append the time
		// directly, giving .../1_5_Y.day/<millis>.
		dirUrl += dayDirName + "/";

		if (! FileUtil.createDir(dirUrl))
			throw new TrackStoreException("Error creating today's dir for tracking.");	

		long curTime = (new Date()).getTime(); 
		TrackEntry trkEntry = new FileTrackEntry(dirUrl, curTime);
		if (! FileUtil.createDir(trkEntry.getURL()))
			throw new TrackStoreException("Error creating track directory");
		
		return trkEntry;	
	}
	public void saveTrackNew(Track track, String mapName, TrackEntry entryForTrack_mustBeGottenFromStartTrack,
			boolean analyze, int zoom)
	throws TrackStoreException
	{
		// A negative zoom asks EdgeUniqueTrack for its suggested zoom; any other value is used as
		// given.
		int zoomLevel = (zoom < 0) ?
			EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(zoom) : zoom;
		String dirUrl = entryForTrack_mustBeGottenFromStartTrack.getURL();
		
		if (! FileUtil.createDir(dirUrl))
			throw new TrackStoreException("Error creating track directory");
		// The segment file is named by the track header's start time, so saving the same buffer
		// again overwrites its earlier .trk.
		String trackName = track.getTrackHeader().getStartTime() + "";
		// An emptied buffer keeps the start time of the segment it held before, so saving it
		// would overwrite that segment with nothing; only the final rename is still due.
		if (track.getEmpty() && FileUtil.exists(dirUrl + "/" + trackName + ".trk"))
		{
			// analyze acts as the completion flag here; the rename is attempted only when trk.run
			// exists, because renameRunFileToComplete throws otherwise.
			if (analyze && FileUtil.exists(getRunFileUrlInternal(entryForTrack_mustBeGottenFromStartTrack)))
				renameRunFileToComplete(entryForTrack_mustBeGottenFromStartTrack);
			return;
		}
		// analyze is passed as isComplete, so the analysis is updated for this non-null entry in
		// every case and true also renames trk.run to trk.comp.
		saveTrackInternal(entryForTrack_mustBeGottenFromStartTrack, track, dirUrl, trackName, mapName, analyze, zoomLevel);
		
	}
	
	/**
	 * Lists the day directories of the map's track directory without creating it; a missing
	 * directory yields an empty Vector.
	 */
	public Vector getDayEntries(String mapName) throws TrackStoreException
	{	
		String trackDirUrl = getTrackDirectoryUrl(mapName, null, false);
		return getDirectoryEntries(trackDirUrl, DAY_ENTRY_TYPE);
	}
	/**
	 * Matches names containing .day anywhere, not only as a suffix.
	 */
	private FilenameFilter _dayNameEntryFilter = new FilenameFilter()
	{
		public boolean accept(File dir, String name)
		{
			if (name == null)
				return false;
			return name.indexOf(DAY_EXTENSION) != -1;
		}
	};	
	private FilenameFilter _trackEntryFilter = new IgnoreFilesWithDotFilter();
	/**
	 * Orders segment file names by the number before the first dot, i.e. by start time; a name
	 * that does not parse counts as 0 and sorts first. Numeric order matters: "999.trk" precedes
	 * "1171659380.trk", while string order would put it last.
	 */
	private Comparator _trackSegmentNameComparator = new Comparator()
	{
		private final long longFromTracksegmentName(String trackname)
		{
			long retVal;
			try
			{	
				int dotIndex = trackname.indexOf('.');
				String numSubString = trackname.substring(0, dotIndex);
				retVal = Long.parseLong(numSubString);
			}
			catch (Exception ex)
			{
				retVal = 0;
			}
			return retVal;
		}
		public int compare(Object obj1, Object obj2)
		{
			String s1 = (String)obj1;
			String s2 = (String)obj2;
			
			long l1 = longFromTracksegmentName(s1);
			long l2 = longFromTracksegmentName(s2);
			if (l1 < l2)
				return -1;
			else if (l1 > l2)
				return 1;
			else
				return 0;
		}	
	};
	private FilenameFilter _trackStoreEntryNameFilter = new TrackStoreEntryFileNameFilter();	
	
	/**
	 * Base of all entry kinds: holds the URL of one file or directory.
	 */
	public class FileEntry
	{
		String _fileUrl;  

		public FileEntry(){_fileUrl = null;}
		public FileEntry(String fileUrl)
		{
			_fileUrl = fileUrl;
		}
		public String getFileName(){return FileUtil.getFileNameFromUrl(_fileUrl);}
		public String getFileUrl(){return _fileUrl;}
		/**
		 * Returns the parent directory URL with a trailing slash, ignoring one trailing slash on
		 * the entry URL: both "/a/b/c/" and "/a/b/c" give "/a/b/". A URL without any slash throws
		 * IllegalArgumentException.
		 */
		public String getBaseDirUrl()
		{
			int endIndex = _fileUrl.endsWith("/") ? _fileUrl.lastIndexOf('/') : _fileUrl.length(); 
			String urlLessTrailingChar = (endIndex != _fileUrl.length()) ?
				_fileUrl.substring(0, endIndex) : _fileUrl;
			int index = urlLessTrailingChar.lastIndexOf('/');
			if (index == -1)
				throw new IllegalArgumentException("fileinfo must have a slash");
			return urlLessTrailingChar.substring(0, index + 1);
		}
	}
	/**
	 * A day directory; its name encodes the date as month_day_year with a zero-based month.
	 */
	public class FileDayEntry extends FileEntry implements TrackStore.DayEntry
	{
		public FileDayEntry(String fileInfo){super(fileInfo);}
		/**
		 * Turns "1_5_Y.day" into "Feb 5, Y"; a month outside 0..11 returns the name without
		 * extension, and a name that cannot be split or parsed returns the raw file name.
		 */
		public  String getName()
		{
			 String fileName = getFileName();
			 try
			 {	
				// e.g. fileName = 2_2_2008.day

				// remove .day
				 int lastDotIndex = fileName.lastIndexOf('.');
				 String name = fileName.substring(0, lastDotIndex);

				 int first_ = name.indexOf('_');
				 int last_ = name.lastIndexOf('_');
				 
				 String monthString = name.substring(0, first_);
				 String dayString = name.substring(first_+ 1, last_);
				 String yearString = name.substring(last_ + 1);
				 
				 int month = Integer.parseInt(monthString);
				 monthString = FileTrackStore.getMonthName(month);
				 if (monthString == null)
					 return name;
				 return monthString + " " + dayString + ", " + yearString;
			 }
			 catch (Exception ex)
			 {
				 return fileName;
			 }
		}
		/**
		 * Fills arr with day, month and year parsed from the directory name, keeping the month
		 * zero-based as stored. On any parse failure it sets arr[0] to -1, which callers check in
		 * place of a return value.
		 */
		private void getDayMonthYear(int[] arr)
		{
			String fileName = getFileName();
			try
			{
				// e.g. 2_2_2008.day or month_day_year.day
				int lastDotIndex = fileName.lastIndexOf('.');
				if (lastDotIndex != -1)
					fileName = fileName.substring(0, lastDotIndex);
				int first_ = fileName.indexOf('_');
				int last_ = fileName.lastIndexOf('_');
					 
				String monthString = fileName.substring(0, first_);
				String dayString = fileName.substring(first_+ 1, last_);;
				String yearString = fileName.substring(last_ + 1);
					 
				int year = Integer.parseInt(yearString);
				int month = Integer.parseInt(monthString);
				int day = Integer.parseInt(dayString);
				arr[0] = day;
				arr[1] = month;
				arr[2] = year;
			}
			 catch (Exception ex)
			 {
				arr[0] = -1; 
				return ;
			 }
		}
		/**
		 * Returns null when the name does not parse; otherwise DateTimeUtil derives the season
		 * from the parsed values.
		 */
		public  String getSeasonName()
		{
			int[] arr = {-1, -1, -1};
			getDayMonthYear(arr);
			if (arr[0] == -1)
				return null;
			return DateTimeUtil.getSeasonName(arr[0], arr[1], arr[2]);
		}
		/**
		 * A name that does not parse is treated as outside the current season.
		 */
		public  boolean inCurrentSeason()
		{
			int[] arr = {-1, -1, -1};
			getDayMonthYear(arr);
			if (arr[0] == -1)
				return false;
			return DateTimeUtil.inCurrentSeason(arr[0], arr[1], arr[2]);
		}
		public  String getURL()
		{
			return getFileUrl();
		}
		public Vector getTrackEntries() throws TrackStoreException
		{
			 return getDirectoryEntries(getFileUrl(), TRACK_ENTRY_TYPE);
		}
		/**
		 * Deletes the whole day directory, with every track in it.
		 */
		public void deleteTrack() throws TrackStoreException
		{
			 try
			 {
				 FileUtil.deleteFolder(getURL());
			 }
			 catch (Exception e)
			 {
				 throw new TrackStoreException(e);
			 }
		}
		private String getDayAnalysisUrl()
		{
			String dayDirUrl = getURL();
			if (!dayDirUrl.endsWith("/"))
				dayDirUrl += "/";
			return dayDirUrl + DAY_SUMMARY_FILE;
		}
		public boolean isTodaysEntry()
		{
			String todaysDirName = getTodaysDirectory();
			if (todaysDirName.equals(getFileName()))
				return true;
			return false;
		}
		/**
		 * Today's entry never reports a complete summary, whether or not day.sum exists; any other
		 * day is complete once day.sum exists.
		 */
		public boolean isDaySummaryComplete() 
		{
			if (isTodaysEntry())
				return false;
			return FileUtil.exists(getDayAnalysisUrl());
		}
		/**
		 * Deleting day.sum makes isDaySummaryComplete false again so the summary is built anew; a
		 * failed delete is ignored.
		 */
		public void reinitForDaySummary()
		{
			String daySummaryUrl = getDayAnalysisUrl();
			try
			{
				FileUtil.deleteIOneFile(daySummaryUrl);
			}
			catch (Exception ex)
			{
			}
		}
		
		/**
		 * Reads the gzip-compressed day.sum into a new AnalysisSummary; a missing file or any read
		 * error gives null rather than an exception.
		 */
		public AnalysisSummary loadDaySummary() throws TrackStoreException
		{
			AnalysisSummary daySummary =null;
			DataInputStream dataStream = null;
			File daySummaryFile;
		
			try
			{
				String daySummaryUrl = getDayAnalysisUrl();
				daySummaryFile = new File(daySummaryUrl);
		
				if (!daySummaryFile.exists())
					return null;
		
				dataStream = new DataInputStream(
						new GZIPInputStream(
						new FileInputStream(daySummaryFile)));
		
				daySummary = new AnalysisSummary();
				daySummary.unserialize(dataStream);
				return daySummary;
			}
			catch (Exception ex)
			{
				System.out.println("Unnnnnserailizing seganal error.");
			}
			finally
			{
				if (dataStream != null)
				{	
					try
					{
							dataStream.close();
					}
					catch (Exception innerEx)
					{
					}
				}
			}	
			return null;	
		}
		/**
		 * Writes the summary gzip-compressed to day.sum and rethrows write errors as
		 * TrackStoreException.
		 */
		public void saveDaySummary(AnalysisSummary summary) throws TrackStoreException
		{
		
			DataOutputStream outDataStream = null;
			try
			{
				outDataStream = new DataOutputStream(
					new GZIPOutputStream(
					FileUtil.createFile(getDayAnalysisUrl())
						));
				summary.serialize(outDataStream);
			}
			catch (Exception e)
			{
				throw new TrackStoreException(e);
			}
			finally
			{
				try
				{
					outDataStream.flush();
					outDataStream.close();
				}
				catch (Exception ex)
				{
				}
			}
		}	
	}

	/**
	 * Lists masterUrl through the filter for entryType and wraps each match in the matching entry
	 * class, prefixing the slash-terminated masterUrl to the name. A null URL or missing directory
	 * gives an empty Vector. Segment files are sorted by start time; other kinds keep File.list
	 * order, which is unspecified.
	 */
	public Vector getDirectoryEntries(String masterUrl, int entryType) throws TrackStoreException
	{
		String dirUrl;
		FilenameFilter filter;
		String[] listOfStoreEntries;
		Vector trackEntries = new Vector();
		
		if (masterUrl == null)
			return trackEntries;
		
		try
		{
			if (! masterUrl.endsWith("/"))
				masterUrl += "/";
			dirUrl = masterUrl;
			
			File dir = new File(dirUrl);
			if (!dir.exists())
				return trackEntries;
		
			// A type other than the three constants gives a null filter, so every name is listed,
			// and the loop then throws on the first name; such a call succeeds only on an empty
			// directory.
			filter = entryType == TRACK_STORE_ENTRY_TYPE ? _trackStoreEntryNameFilter :
				(entryType == TRACK_ENTRY_TYPE
					? _trackEntryFilter : 
							entryType == DAY_ENTRY_TYPE
							?  _dayNameEntryFilter
							: null);
							
			// File.list returns null for a path that is not a directory, which fails in the loop
			// and surfaces as a TrackStoreException.
			listOfStoreEntries = dir.list(filter);
			if (entryType == TRACK_STORE_ENTRY_TYPE)
				sortTrackSegments(listOfStoreEntries);
				
			FileEntry currentEntry;
					
			for (int i = 0, size = listOfStoreEntries.length; i < size ; i++)
			{
				String fileEntryUrl = masterUrl + listOfStoreEntries[i];
				if (entryType == DAY_ENTRY_TYPE)				
					currentEntry = new FileDayEntry(fileEntryUrl);
				else if (entryType == TRACK_ENTRY_TYPE)
					currentEntry = new FileTrackEntry(fileEntryUrl);
				else if (entryType == TRACK_STORE_ENTRY_TYPE)
					currentEntry = new FileTrackStoreEntry(fileEntryUrl);
				else
					throw new TrackStoreException("Unknow FileEntryType");
				trackEntries.addElement(currentEntry);
			}
		}
		catch (Exception e)
		{
			throw new TrackStoreException(e);
		}
		 return trackEntries;
	}	
	private void sortTrackSegments(String[] trackSegmentEntries)
	{
		Arrays.sort(trackSegmentEntries, _trackSegmentNameComparator);
	}
	/**
	 * Reads a run file as a TrackAnalysisEntry from a plain, uncompressed stream; an IOException
	 * gives null.
	 */
	TrackAnalysisEntry unserializeTrackAnalysisEntry(String trackAnalysisUrl)
	{
		DataInputStream dataStream = null;
		FileInputStream fis = null;
		
		try
		{
			File f = new File(trackAnalysisUrl);
			
			fis = new FileInputStream(f);
			dataStream = new DataInputStream(fis);
	
			TrackAnalysisEntry entry = new TrackAnalysisEntry();
			entry.unserialize(dataStream);
			return entry;
		}
		catch (IOException e)
		{
			System.out.println("Unnnnnserailizing TrackAnalysisEntry error.");
		}
		finally
		{
			if (dataStream != null)
			{	
				try
				{
					dataStream.close();
				}
				catch (Exception e)
				{
					;
				}
			}
			if (fis != null)
			{	
				try
				{
					fis.close();
				}
				catch (Exception e)
				{
					;
				}
			}
		}	
		return null;
	}
	/**
	 * Continues the analysis stored in trk.run when it exists, otherwise starts an empty one;
	 * trk.comp is not consulted.
	 */
	public TrackAnalysisEntry getTrackAnalysisEntry(TrackEntry entry)
	{
		String filename = getRunFileUrlInternal(entry);
		
		if (FileUtil.exists(filename))
			return unserializeTrackAnalysisEntry(filename);
	
		return new TrackAnalysisEntry();
	}

	/**
	 * Folds one segment into the track's accumulated basic analysis: the entry read from trk.run
	 * is updated by TrackAnalyzerBasic and written back over the whole file, so trk.run holds the
	 * state after every segment analyzed so far. With isComplete the file is then renamed to
	 * trk.comp, after which getTrackAnalysisEntry would start empty again.
	 */
	public void saveTrackAnalysis(TrackEntry entry, Track track, String dir, String mapName, boolean isComplete)
	throws TrackStoreException
	{
		try
		{
			TrackAnalyzerBasic trackAnalyzer = TrackAnalyzerBasic.getInstance();
			TrackAnalysisEntry analysisEntry = getTrackAnalysisEntry(entry);
			if (analysisEntry == null)
				throw new TrackStoreException("Error creating TrackAnalysisEntry");
			trackAnalyzer.analyzeTrack(track, analysisEntry);

			String runFileUrl = getRunFileUrlInternal(entry);
			DataOutputStream runOut = null;
			FileOutputStream runOutFileStream = null;
			try
			{
				File runFile = new File(runFileUrl);
				runOutFileStream = new FileOutputStream(runFile);
				runOutFileStream.getChannel().truncate(0);
				runOut = new DataOutputStream(runOutFileStream);
				analysisEntry.serialize(runOut);
			}
			catch (Exception e)
			{
				throw new TrackStoreException(e);
			}
			finally
			{
				if (runOut != null)
				{
					try
					{
						runOut.flush();
						runOut.close();
					}
					catch (Exception ex) {}
				}
				if (runOutFileStream != null)
				{
					try
					{
						runOutFileStream.close();
					}
					catch (Exception ex) {}
				}
			}
		}
		catch (Exception ex)
		{
			throw new TrackStoreException("saveTrackAnalysis" + ex.toString());
		}
		if (isComplete)
			renameRunFileToComplete(entry);
	}
		
	/**
	 * A track directory, named by its start time in milliseconds until setName renames it.
	 */
	public class FileTrackEntry extends FileEntry implements TrackEntry
	{
		public FileTrackEntry(String fileInfo){super(fileInfo);}
		/**
		 * dayDirUrl has to end with a slash, as startTrack's does, because the time is appended
		 * directly.
		 */
		public FileTrackEntry(String dayDirUrl, long time)
		{
			super();
			_fileUrl = dayDirUrl + time;
		}
		public String getKey(){return getFileName();}
		/**
		 * Shows a millisecond directory name through Date.toString in the default time zone; a
		 * name that is not a number is returned as it stands.
		 */
		public  String getName()
		{
			 String fileName = getFileName();
			 
			 try
			 {
				 long time = Long.parseLong(fileName, 10);
				 Date date = new Date(time);
				 fileName = date.toString();
			 }
			 catch (NumberFormatException ex)
			 {
			 }
			 return fileName;
		}
		public  String getURL()
		{
			return getFileUrl();
		}
		public boolean getTrackExported()
		{
			String trackExportDoneUrl = getTrackExportDoneFileUrlInternal(this);
			return FileUtil.exists(trackExportDoneUrl);
		}
		/**
		 * Marks the export by writing a fresh exp.done containing "exported", or deletes it when
		 * false. Every error is ignored, so callers learn the outcome only through
		 * getTrackExported.
		 */
		public void setTrackExported(boolean exported)
		{
			String trackExportDoneUrl = getTrackExportDoneFileUrlInternal(this);
			try
			{
				if (exported)
				{
						try{ FileUtil.deleteIOneFile(trackExportDoneUrl); }catch (Exception ex ) {}
						FileUtil.writeStringToFile(trackExportDoneUrl, "exported");
				}
				else
				{
					FileUtil.deleteIOneFile(trackExportDoneUrl);
				}
			}
			catch (Exception ex)
			{
			}
		}
		/**
		 * Lists the saved .trk segments in start-time order and, while this is the track being
		 * recorded, appends one extra entry with the in-progress URL, which loads from
		 * TrackManager rather than from disk.
		 */
		public Vector getTrackSegmentEntries() throws TrackStoreException
		{
			Vector vector = getDirectoryEntries(getFileUrl(), TRACK_STORE_ENTRY_TYPE);
			if (isTrackEntryInProgress())
				vector.addElement(new FileTrackStoreEntry(NAME_FOR_CURR_SEG_IN_PROGRESS));
			return vector;
		}
		public Vector loadCompleteRunFile() throws TrackStoreException, VersionChangeException
		{
			String filename = getCompleteRunFileUrl(this);
			return loadRfile(filename);
		}
		public Vector loadRunFile() throws TrackStoreException, VersionChangeException
		{
			String filename = getRunFileUrlInternal(this);
			return loadRfile(filename);
		}
		public String getRunFileUrl()
		{
			return getRunFileUrlInternal(this);
		}
		
		/**
		 * Reads runs through SegmentAnalyzer from a plain stream. A file last modified at or
		 * before the analyzer update date throws VersionChangeException, which passes through
		 * unwrapped so callers can tell it from other failures; a missing file and every other
		 * error become TrackStoreException.
		 */
		public Vector loadRfile(String filename) throws TrackStoreException, VersionChangeException
		{
			FileInputStream fis = null;
			DataInputStream dataStream  = null; 

			try
			{
				File f = new File(filename);
				if (! f.exists())
					throw new TrackStoreException("Run file does not exist.");
				if (f.lastModified() <= DateTimeUtil.getAnalyzerUpdateDate())
					throw new VersionChangeException("Analyzer updated since run file was created.");
				
				fis = new FileInputStream(f);
				dataStream = new DataInputStream(fis);
				return SegmentAnalyzer.unserializeRunFromFile(dataStream);
			}
			catch (VersionChangeException ex)
			{
				throw ex;
			}
			catch (Exception ex)
			{
				throw new TrackStoreException(ex.toString());
			}
			finally
			{
				if (dataStream != null)
				{	
					try
					{
						dataStream.close();
					}
					catch (Exception ex)
					{
					}
				}
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (Exception ex)
					{
					}
				}
			}	
		}

		public TrackAnalysisEntry loadAnalysisEntryFile(String filename) throws TrackStoreException
		{
			return unserializeTrackAnalysisEntry(filename);
		}
		/**
		 * Reads trk.comp in the TrackAnalysisEntry format that saveTrackAnalysis writes; gives
		 * null when it cannot be read.
		 */
		public TrackAnalysisEntry loadCompleteAnalysisEntry() throws TrackStoreException
		{
			String filename = getCompleteRunFileUrl(this);
			return loadAnalysisEntryFile(filename);
		}
		/**
		 * Reads the unfinished trk.run, or gives a fresh entry when there is none.
		 */
		public TrackAnalysisEntry loadAnalysisEntry() throws TrackStoreException
		{
			return getTrackAnalysisEntry(this);
		}
		
		public SegmentAnalyzer loadSegmentAnalyzer(String mapName)
			throws TrackStoreException
		{
			 SegmentAnalyzer analyzer = getSegmentAnalyzer(this, mapName);
			 if (analyzer == null)
				 throw new TrackStoreException("Error creating SegmentAnalyzer");
			 return analyzer;
		}
		public void deleteTrack() throws TrackStoreException
		{
			try
			{
				FileUtil.deleteFolder(getURL());
			}
			catch (Exception e)
			{
				throw new TrackStoreException(e);
			}
		}
		/**
		 * Renames the track directory, within the same day directory, to name as converted by
		 * FileUtil.makeFilesystemSafe, throwing if the rename returns false. Only an existing
		 * directory is renamed, but the stored URL is switched to the new name, with a trailing
		 * slash, in either case.
		 */
		public void setName(String name) throws TrackStoreException
		{
			String fileName = FileUtil.makeFilesystemSafe(name);
			String dirUrl = getBaseDirUrl();
			if (!dirUrl.endsWith("/"))
				dirUrl += "/";
			if (FileUtil.exists(_fileUrl))
			{	
				String newUrl = dirUrl + fileName;
				boolean retVal = FileUtil.rename(_fileUrl, newUrl);
				if (retVal != true)
				{	
					throw new TrackStoreException( 
						"Track set name failed: Probably track with that name exists already." );
				}
			}
			_fileUrl = dirUrl + fileName;
			if (!_fileUrl.endsWith("/"))
				_fileUrl += "/";
			
		}
	
		/**
		 * A track counts as analyzed once trk.comp exists.
		 */
		public boolean isRunAnalysisComplete()
		{
			String filename = getCompleteRunFileUrl(this);
			return FileUtil.exists(filename);
		}
		private void deleteIfExists(String filename) throws IOException
		{
			if (FileUtil.exists(filename))
			{
				FileUtil.deleteIOneFile(filename);
			}
		}
		/**
		 * Deletes seg.las, trk.run and trk.comp so the next save starts from a new SegmentAnalyzer
		 * and an empty TrackAnalysisEntry; a deletion error skips the remaining deletions and is
		 * rethrown.
		 */
		public void initForReAnalysis() throws TrackStoreException
		{
			try
			{
				String filename = getSegmentAnalyzerFileUrl(this); 
				deleteIfExists(filename);
				filename = getRunFileUrlInternal(this);
				deleteIfExists(filename);
				filename = getCompleteRunFileUrl(this);
				deleteIfExists(filename);
			}
			catch (Exception ex)
			{
				throw new TrackStoreException("initForReAnalysis " + ex.toString());			
			}
		}
		/**
		 * Writes the track as GPX: header, track start, each segment in start-time order, track
		 * end, along-route way points and footer. On-route POIs and their index are loaded once
		 * and passed to every segment with currentPosition, the count of positions in earlier
		 * segments, so indexes run across the whole track: after segments of 120 and 80 positions
		 * the third starts at 200. TrackEmptyException comes only after the footer; other errors
		 * become IOException.
		 */
		public void serializeGpx(OutputStream out, Object extraData)
		throws IOException, TrackEmptyException
		{	
			boolean emptyEntry = true;
			
			try
			{
				Track.addGpxHeader(out);
				Track.addGpxUuid(out, this.getKey());
				Track.addGpxTrackStart(out, this.getName());

				PoiCollection alongRoutePois;
				IntVector onRoutePoiIndex;
				
				if (this.hasOnRoutePois())
				{
					// POIs use the zoom suggested for -1, the same default saveTrackNew picks for
					// a negative zoom.
					int onRouteZoomLevel = EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1);
					alongRoutePois = this.loadOnRoutePois(onRouteZoomLevel);

					onRoutePoiIndex = this.loadOnRoutePoisIndex();
				}
				else
				{ 
					alongRoutePois = null;
					onRoutePoiIndex = null;
				}
				Track track;
				Enumeration enumeration = getTrackSegmentEntries().elements();
				int currentPosition = 0;
				while (enumeration.hasMoreElements())
				{
					// A non-null extraData returns here before the first segment is loaded, so
					// only the header and track start are written.
					if (extraData != null)
					{	
						return;
					}
					int positionCount = 0;
					TrackStoreEntry trackStoreEntry = (TrackStoreEntry)enumeration.nextElement();
					track = null;
					try
					{
						// positionCount stays 0 when loading fails, and that segment is skipped
						// without moving currentPosition.
						track = trackStoreEntry.loadTrack();
						positionCount = track.getPositionCount();
					}
					catch (Exception ex)
					{
						System.out.println("Serializing track segment error: loadTrack failed " + ex.toString());
					}
					if (track != null)
					{
						// emptyEntry turns false once any loaded segment is not empty; if none is,
						// the exception follows the footer.
						if (! track.getEmpty())
							emptyEntry = false;
						track.serializeGpx(out, currentPosition, onRoutePoiIndex, alongRoutePois);
						// Each segment is cleared once written, before the next one is loaded.
						track.clear();
						currentPosition += positionCount;
					}
				}		
				Track.addGpxTrackEnd(out);
				// alongRoutePois is reloaded here from the along-route file; the on-route
				// collection held in the same variable is no longer used after the loop.
				if (this.hasAlongRoutePois())
				{
					int alongRouteZoomLevel = EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1);
					alongRoutePois = this.loadAlongRoutePois(alongRouteZoomLevel);
			
					if (alongRoutePois != null)
						alongRoutePois.serializeAsWayPointSansGpxHeaderFooter(out);
				}	
				Track.addGpxFooter(out);
				if (emptyEntry)
					throw new TrackEmptyException("Empty track");
			}
			catch (TrackEmptyException ex)
			{
				throw ex;
			}
			catch (Exception ex)
			{
				throw new IOException(ex.toString());
			}
		}

		/**
		 * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
		 * static type is a TrackEntry. URLs compare equal whatever their trailing slash: "/t/123"
		 * equals "/t/123/".
		 */
		public boolean equals(TrackEntry other)
		{
			String urlWithSlash1 = getURL();
			if (!urlWithSlash1.endsWith("/"))
				urlWithSlash1 += "/";
			String urlWithSlash2 = other.getURL();
			if (!urlWithSlash2.endsWith("/"))
				urlWithSlash2 += "/";
			return urlWithSlash1.equals(urlWithSlash2);
		}
		public boolean isTrackEntryInProgress()
		{
			return TrackManager.equalsTrackInProgress(this);
		}
		/**
		 * Replaces the directory's whole contents, segments and analysis files included, with what
		 * the route writes.
		 */
		public void      serialize(EditableRoute editableRoute) throws IOException
		{
			// clear old contents
			String dirName = getURL();
			FileUtil.deleteFolderContents(dirName);
			
			editableRoute.serializeTo(dirName);

		}
		public EditableRoute unserializeAsEditable() throws IOException,MaxCapacityExceededException
		{
			EditableRouteImpl route = new EditableRouteImpl();
			unserializeIntoEditable(route);
			return route;
		}
	
		public void unserializeIntoEditable(EditableRoute route)
			throws IOException,MaxCapacityExceededException
		{
			route.unserializeFrom(this);
		}

		public boolean hasOnRoutePois()
		{
			String fileUrl = EditableRouteImpl.getRoutePointsFileUrl(getURL());
			return FileUtil.exists(fileUrl);
		}

		public boolean hasAlongRoutePois()
		{
			String fileUrl = EditableRouteImpl.getAlongRouteWayPointsFileUrl(getURL());
			return FileUtil.exists(fileUrl);
		}

		/**
		 * Loads the unencrypted route points file into a new collection set to zoomLevel, or
		 * returns null when the file is absent.
		 */
		public PoiCollection loadOnRoutePois(int zoomLevel) 	throws IOException
		{
			if (hasOnRoutePois())
			{
				PoiCollection poiCollection = PoiDb.createPoiCollection();
				poiCollection.setZoom(zoomLevel);
				boolean encrypted = false;
				String fileUrl = EditableRouteImpl.getRoutePointsFileUrl(getURL());
				PoiDb poiDb = PoiDb.getInstance();
				poiDb.loadPoisFromFileToCollection(fileUrl, encrypted, poiCollection);
				return poiCollection;
			}
			return null;
		}

		public IntVector loadOnRoutePoisIndex()	throws IOException, NumberFormatException
		{
			return EditableRouteImpl.unserializeRoutePointsIndex(this);
		}

		/**
		 * Same as loadOnRoutePois, for the along-route way points file.
		 */
		public PoiCollection loadAlongRoutePois(int zoomLevel) 	throws IOException
		{
			if (hasAlongRoutePois())
			{
				PoiCollection poiCollection = PoiDb.createPoiCollection();
				poiCollection.setZoom(zoomLevel);
				boolean encrypted = false;
				String fileUrl = EditableRouteImpl.getAlongRouteWayPointsFileUrl(getURL());
				PoiDb poiDb = PoiDb.getInstance();
				poiDb.loadPoisFromFileToCollection(fileUrl, encrypted, poiCollection);
				return poiCollection;
			}
			return null;
		}	

		/**
		 * Writes the index and then the points, both into this track's directory.
		 */
		public void saveOnRoutePOIs(IntVector onRoutePoiIndex,
				PoiCollection onRoutePois)	throws IOException
		{
			String dirUrl = this.getURL();
			EditableRouteImpl.serializeRoutePointsIndex(onRoutePoiIndex, dirUrl);
			EditableRouteImpl.serializeRoutePoints(onRoutePois, dirUrl);
		}

		public void saveAlongRoutePOIs(PoiCollection alongRoutePois) throws IOException
		{
			String dirUrl = this.getURL();
			EditableRouteImpl.serializeAlongRouteWayPoints(alongRoutePois, dirUrl);
		}

		public void deleteOldUniqueTracks()
		{
		}
	}

	/**
	 * Keeps the display name in memory: setName here changes only that name and never renames the
	 * directory.
	 */
	public class FileTrackEntryWithAttributes extends FileTrackEntry
	{
		private String _name;
		public  FileTrackEntryWithAttributes(String dirLocation, String name)
		{
			super(dirLocation);
			_name = name;
		}
		public  String getName()
		{
			return _name;
		}
		public  void setName(String name) throws TrackStoreException
		{
			_name = name;
		}
	}
	/**
	 * attribsAreAvailable selects the entry that shows the given name; otherwise name is ignored
	 * and the directory name is shown.
	 */
	public TrackEntry createTrackEntry(String trackDirUrl, String name, boolean attribsAreAvailable)
	{
		if (attribsAreAvailable)
			return new FileTrackEntryWithAttributes(trackDirUrl, name);
		else
			return new FileTrackEntry(trackDirUrl);
	}
	/**
	 * One segment file, <startTime>.trk, whose unique-track files share its start time; an entry
	 * with the in-progress URL stands for the segment still being recorded.
	 */
	private class FileTrackStoreEntry extends FileEntry implements TrackStore.TrackStoreEntry
	{
		// e.g. fileInfo = /MapName/TrackDir/dayDir/TrackName/<startTime>.trk
		public  FileTrackStoreEntry(String fileInfo){super(fileInfo);}
		public  String getURL()
		{
			return getFileUrl();
		}
		// type - true - edge, false - directed Edge
		public String getUniqueUrl(boolean edge)
		{
			// Replaces the extension after the last dot: ".../1171659380.trk" gives
			// ".../1171659380.eun" for edge and ".../1171659380.dun" otherwise.
			String fileUrl = getFileUrl();
			int lastDotIndex = fileUrl.lastIndexOf('.');
			String urlWithoutExtension = fileUrl.substring(0, lastDotIndex);
			return edge ? urlWithoutExtension + EDGE_UNIQ_EXTENSION : 
				urlWithoutExtension + DIRECTED_EDGE_UNIQ_EXTENSION;
		}
		
		/**
		 * Shows the start time through Date.toString; a name that does not parse is returned
		 * without its extension, and a URL without a slash throws.
		 */
		public String getName() throws IllegalArgumentException
		{
			String fileUrl = getFileUrl();
			int index = fileUrl.lastIndexOf('/');
			if (index == -1)
				throw new IllegalArgumentException("fileinfo must have a slash");
			String filename = fileUrl.substring(index + 1);
			
			// filename now something like 1171659380.trk, remove .trk
			// effectively now a number.
			int trkExtensionIndex = filename.lastIndexOf('.');
			String number = filename.substring(0, trkExtensionIndex);
			try
			{
				long time = Long.parseLong(number, 10);
				Date date = new Date(time);
				return date.toString();
			}
			catch (NumberFormatException ex){} 
			return number;
		}
		/**
		 * Fails whenever File.delete returns false, which includes a file that does not exist.
		 */
		public void deleteFile(String fileUrl) throws TrackStoreException
		{
			try
			{
				File f = new File(fileUrl);
				boolean deleted = f.delete();
				if (!deleted)
					throw new TrackStoreException("Failed to delete track: ");
			}
			catch (Exception e)
			{
				throw new TrackStoreException("Failed to delete track: " + e.getMessage());
			}
		}
		/**
		 * Deletes the segment, then its .eun, then its .dun; the first failure skips the rest.
		 */
		public  void deleteTrack() throws TrackStoreException
		{
			deleteFile(getFileUrl());
			deleteFile(getUniqueUrl(true));
			deleteFile(getUniqueUrl(false));
		}
		/**
		 * Decompresses the segment file but reads only the header, leaving the positions unread.
		 */
		public  Track.TrackHeader loadTrackHeader()  throws TrackStoreException
		{
			String urlOfTrackFile = getFileUrl();
			File f = new File(urlOfTrackFile);
			FileInputStream fis = null;
			DataInputStream dataStream  = null; 

			try
			{
				fis = new FileInputStream(f);
				dataStream = new DataInputStream(new GZIPInputStream(fis));
				Track track = new Track();
				Track.TrackHeader header = track.unserializeTrackHeader(dataStream);
				return header;
			}
			catch (IOException e)
			{
				throw new TrackStoreException("Failed to load TrackHeader: " + e.getMessage());
			}
			finally
			{
				if (dataStream != null)
				{	
					try
					{
							dataStream.close();
					}
					catch (IOException e)
					{
						;
					}
				}
			}	
		}
		public  Track loadTrack() throws TrackStoreException
		{
			return loadBinaryTrack();
		}
		public boolean isTrackStoreEntryInProgress()
		{
			return getFileUrl().equals(NAME_FOR_CURR_SEG_IN_PROGRESS);
		}

		/**
		 * The in-progress segment is returned from TrackManager instead of disk; otherwise the
		 * gzip .trk file is read into a new Track.
		 */
		private Track loadBinaryTrack() throws TrackStoreException
		{
			if (isTrackStoreEntryInProgress())
				return TrackManager.getTrackSegmentInProgress();
				
			String urlOfTrackFile = getFileUrl();
			File f = new File(urlOfTrackFile);
			DataInputStream dataStream = null;
			FileInputStream fis = null;
			
			Track track;

			try
			{
				fis = new FileInputStream(f);
				dataStream = new DataInputStream(new GZIPInputStream(fis));
				Track newTrack = new Track();
				newTrack.unserialize(dataStream);
				track =  newTrack;
				return track;
			}
			catch (IOException e)
			{
				throw new TrackStoreException("Failed to load track: " + e.getMessage());
			}
			finally
			{
				// Closing the data stream also closes the gzip and file streams beneath it; fis is
				// closed directly only when the wrapping stream was never created.
				if (dataStream != null)
				{	
					try
					{
							dataStream.close();
					}
					catch (IOException e)
					{
						;
					}
				}
				else if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
						;
					}
				}
			}	
		};
		/**
		 * For the in-progress segment the unique track is computed from TrackManager's segment at
		 * its zoom; otherwise it is read from the .eun or .dun file chosen by edge.
		 */
		public EdgeUniqueTrack loadUniqueTrack(boolean edge)  throws TrackStoreException		{
			if (isTrackStoreEntryInProgress())
			{
				// A directed request on the live segment still gets the directed form, after a
				// debug message.
				if (!edge)
					Dbg.println("Should be IllegalStateException: current track can only be viewed.");
				return Track.getEdgeUniqueTrack(TrackManager.getTrackSegmentInProgress(), edge,
									TrackManager.getZoomLevelForUniqueTrack());
			}
				
			String urlOfFileWithUniqueTrack = getUniqueUrl(edge);
			File file = new File(urlOfFileWithUniqueTrack);
			DataInputStream dataStream = null;
			FileInputStream fis = null;
			EdgeUniqueTrack newTrack;
			
			try
			{
				fis = new FileInputStream(file);
				dataStream = new DataInputStream(new GZIPInputStream(fis));
				newTrack = new EdgeUniqueTrack(edge);
				newTrack.unserialize(dataStream);
				return newTrack;
			}
			catch (IOException e)
			{
				throw new TrackStoreException("Failed to load UniqueTrack: " + e.getMessage());
			}
			finally
			{
				if (dataStream != null)
				{	
					try
					{
							dataStream.close();
					}
					catch (IOException e)
					{
						;
					}
				}
			}	
		};
		/**
		 * Adds this segment's unique edges into mergedTrack instead of returning a new track, so
		 * repeated calls accumulate edges from several segments. The in-progress segment is
		 * converted in memory and its temporary unique track cleared; a saved segment is
		 * unserialized straight into mergedTrack, with unserializeToEdge passed to
		 * EdgeUniqueTrack.
		 */
		public void loadMergeUniqueTrack(EdgeUniqueTrack mergedTrack,
			boolean edgeUnique, boolean unserializeToEdge) throws TrackStoreException
		{
			if (isTrackStoreEntryInProgress())
			{		
				EdgeUniqueTrack uniquePartialInProgress = Track.getEdgeUniqueTrack(
							TrackManager.getTrackSegmentInProgress(), edgeUnique, 
							TrackManager.getZoomLevelForUniqueTrack());
				
				Enumeration enumeration = uniquePartialInProgress.getEdgesEnumeration();
				while(enumeration.hasMoreElements())
				{
	    	          mergedTrack.addEdge((EdgeUniqueTrack.Edge)enumeration.nextElement());
				}
				uniquePartialInProgress.clear();
				return;
			}
			
			String urlOfFileWithUniqueTrack = getUniqueUrl(edgeUnique);
			File file = new File(urlOfFileWithUniqueTrack);
			DataInputStream dataStream = null;
			FileInputStream fis = null;
			
			try
			{
				fis = new FileInputStream(file);
				dataStream = new DataInputStream(new GZIPInputStream(fis));
				EdgeUniqueTrack.unserialize(mergedTrack, dataStream, unserializeToEdge);
			}
			catch (IOException e)
			{
				throw new TrackStoreException("Failed to load UniqueTrack: " + e.getMessage());
			}
			finally
			{
				if (dataStream != null)
				{	
					try
					{
							dataStream.close();
					}
					catch (IOException e)
					{
						;
					}
				}
			}	
		}
		/**
		 * Rebuilds the .eun or .dun file from the saved segment at zoom. The unique URL is split
		 * into directory and base name because saveUniqueTrack appends the extension itself:
		 * "/d/1171659380.eun" gives "/d/" and "1171659380".
		 */
		public void recreateUniqueTrack(boolean isEdge, int zoom)  throws TrackStoreException
		{
			Track track;
			track = loadTrack();
			
			String uniqFileUrl = getUniqueUrl(isEdge);
			int lastSlash = uniqFileUrl.lastIndexOf('/');
			int fileNameIndex = lastSlash + 1;
			
			String uniqFileDir = uniqFileUrl.substring(0, fileNameIndex);
			String fileNameOnly = uniqFileUrl.substring(fileNameIndex);
			int lastDotIndex = fileNameOnly.lastIndexOf('.');
			String intendedFileNameSansExtension = (lastDotIndex != -1) ?
					fileNameOnly.substring(0, lastDotIndex) : fileNameOnly;
			saveUniqueTrack(track, intendedFileNameSansExtension, uniqFileDir, isEdge, zoom);
			// Clearing releases the loaded positions once the unique file is written.
			track.clear();
		}
	}
}
