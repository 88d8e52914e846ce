package milator.analyzer;

import java.util.Vector;

/**
 * Hears the result of a track analysis: one entry per analysed track.
 */
public interface TrackAnalysisListener
{
	void allTracksAnalyzed(Vector results, boolean err, String errStr);
}
