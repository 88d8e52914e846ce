package milator.storage;

import java.util.Enumeration;
import java.util.Vector;

import milator.tracker.EdgeUniqueTrack;
import milator.util.Cancellable;

/**
 * Loads the unique tracks (.eun undirected / .dun directed) of the segments of the given track
 * entries, either merged into one track or one per segment. A unique track file that is missing
 * is made again from the segment's .trk first. Each result is made read-only, ready to draw.
 * After cancel the listener hears nothing.
 */
public class CancellableUniqueTrackLoader implements Runnable, Cancellable
{
	private EdgeUniqueTrack _mergeInto;
	private UniqueTrackLoaderListener _listener;
	private String _mapKey;
	private boolean _edge;
	private boolean _intoArray;
	private Vector _trackEntries = new Vector();
	private volatile boolean _cancelled = false;

	public CancellableUniqueTrackLoader(EdgeUniqueTrack mergeIntoOrNull, UniqueTrackLoaderListener listener,
			String mapKey, boolean edge)
	{
		this(mergeIntoOrNull, listener, mapKey, edge, false);
	}

	public CancellableUniqueTrackLoader(EdgeUniqueTrack mergeIntoOrNull, UniqueTrackLoaderListener listener,
			String mapKey, boolean edge, boolean intoArray)
	{
		_mergeInto = mergeIntoOrNull;
		_listener = listener;
		_mapKey = mapKey;
		_edge = edge;
		_intoArray = intoArray;
	}

	public void addTrackEntry(TrackStore.TrackEntry te)
	{
		_trackEntries.addElement(te);
	}

	public void cancel()
	{
		_cancelled = true;
	}

	public void run()
	{
		execute();
	}

	/** Loads on the calling thread and reports before returning. */
	public void execute()
	{
		Vector tracks = new Vector();
		EdgeUniqueTrack merged = null;
		if (!_intoArray)
			merged = (_mergeInto != null) ? _mergeInto : new EdgeUniqueTrack(_edge);
		boolean err = false;
		String errStr = "";
		try
		{
			for (Enumeration e = _trackEntries.elements(); e.hasMoreElements() && !_cancelled;)
			{
				TrackStore.TrackEntry te = (TrackStore.TrackEntry)e.nextElement();
				for (Enumeration s = te.getTrackSegmentEntries().elements(); s.hasMoreElements() && !_cancelled;)
				{
					TrackStore.TrackStoreEntry tse = (TrackStore.TrackStoreEntry)s.nextElement();
					EdgeUniqueTrack eut = _intoArray ? new EdgeUniqueTrack(_edge) : merged;
					try
					{
						tse.loadMergeUniqueTrack(eut, _edge, false);
					}
					catch (TrackStoreException ex)
					{
						// no unique track file of this kind yet: make it from the .trk
						tse.recreateUniqueTrack(_edge, EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1));
						tse.loadMergeUniqueTrack(eut, _edge, false);
					}
					if (_intoArray)
					{
						eut.switchToReadOnly();
						tracks.addElement(eut);
					}
				}
			}
			if (merged != null)
				merged.switchToReadOnly();
		}
		catch (Exception ex)
		{
			err = true;
			errStr = "Error loading tracks: " + ex.getMessage();
		}
		if (_cancelled || _listener == null)
			return;
		if (_intoArray)
			_listener.allUniqueTracksLoadedIntoArray(err ? null : tracks, err, errStr);
		else
			_listener.allUniqueTracksLoaded(err ? null : merged, err, errStr);
	}
}
