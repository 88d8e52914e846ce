package milator.analyzer;

import ie.tcd.cs.dsg.hermes.gis.index.spatial.RTreeSpatialIndex;
import milator.tracker.Track;

/**
 * Feeds a track to a SegmentAnalyzer. The map's spatial index would name the runs by the
 * features they follow; the figures of the runs come from the positions alone.
 */
public class TrackAnalyzerWithReinforcement
{
	private static TrackAnalyzerWithReinforcement _singleton = null;

	public static TrackAnalyzerWithReinforcement getInstance()
	{
		if (_singleton == null)
			_singleton = new TrackAnalyzerWithReinforcement();
		return _singleton;
	}

	public void analyzeTrack(Track track, RTreeSpatialIndex rtree, SegmentAnalyzer segmentAnalyzer)
	{
		segmentAnalyzer.addTrack(track);
	}
}
