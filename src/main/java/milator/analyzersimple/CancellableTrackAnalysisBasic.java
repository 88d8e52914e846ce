package milator.analyzersimple;

import java.util.Enumeration;
import java.util.Vector;

import milator.storage.TrackStore;
import milator.tracker.Track;
import milator.util.Cancellable;
import milator.util.Pair;

/**
 * Analyses tracks off the UI thread. A finished track is read from its complete analysis
 * (trk.comp) when there is one; otherwise it is analysed again through the store, which keeps
 * the result. The track being recorded is analysed in memory, its live segment included. After
 * cancel the listener hears nothing.
 */
public class CancellableTrackAnalysisBasic implements Runnable, Cancellable
{
	private TrackAnalysisBasicListener _listener;
	private String _mapKey;
	private Vector _trackEntries = new Vector();
	private boolean _forceAnalysisFromScratch = false;
	private volatile boolean _cancelled = false;

	public CancellableTrackAnalysisBasic(TrackAnalysisBasicListener listener, String mapKey)
	{
		_listener = listener;
		_mapKey = mapKey;
	}

	public void addTrackEntry(TrackStore.TrackEntry te)
	{
		_trackEntries.addElement(te);
	}

	public void setForceAnalysisFromScratch(boolean force)
	{
		_forceAnalysisFromScratch = force;
	}

	public void cancel()
	{
		_cancelled = true;
	}

	public void run()
	{
		Vector results = new Vector();
		boolean err = false;
		String errStr = "";
		try
		{
			for (Enumeration e = _trackEntries.elements(); e.hasMoreElements() && !_cancelled;)
			{
				TrackStore.TrackEntry te = (TrackStore.TrackEntry)e.nextElement();
				results.addElement(new Pair(te, analyzeTrackEntry(te)));
			}
		}
		catch (Exception ex)
		{
			err = true;
			errStr = "Error analyzing tracks: " + ex.getMessage();
		}
		if (!_cancelled && _listener != null)
			_listener.allTracksAnalyzed(results, err, errStr);
	}

	private TrackAnalysisEntry analyzeTrackEntry(TrackStore.TrackEntry te) throws Exception
	{
		boolean inProgress = te.isTrackEntryInProgress();
		if (!inProgress)
		{
			if (_forceAnalysisFromScratch)
				te.initForReAnalysis();
			if (te.isRunAnalysisComplete())
			{
				TrackAnalysisEntry complete = te.loadCompleteAnalysisEntry();
				if (complete != null)
					return complete;
			}
			// stale partial analysis (e.g. recording cut short) is dropped.
			te.initForReAnalysis();
		}
		TrackAnalysisEntry entry = new TrackAnalysisEntry();
		Vector segments = te.getTrackSegmentEntries();
		int count = segments.size();
		for (int i = 0; i < count && !_cancelled; i++)
		{
			TrackStore.TrackStoreEntry tse = (TrackStore.TrackStoreEntry)segments.elementAt(i);
			Track track = tse.loadTrack();
			if (inProgress)
				TrackAnalyzerBasic.getInstance().analyzeTrack(track, entry);
			else
			{
				// the store adds the segment to trk.run and renames it to trk.comp after the last.
				TrackStore.getInstance().saveTrackAnalysis(te, track, null, _mapKey, i == count - 1);
				track.clear();
			}
		}
		if (inProgress || count == 0 || _cancelled)
			return entry;
		TrackAnalysisEntry saved = te.loadCompleteAnalysisEntry();
		if (saved == null)
			throw new Exception("analysis of " + te.getName() + " could not be read back");
		return saved;
	}
}
