package milator.analyzersimple;

import java.util.Vector;

public interface TrackAnalysisBasicListener
{
	/**
	 * @param results one Pair(TrackStore.TrackEntry, TrackAnalysisEntry) per analysed track
	 */
	void allTracksAnalyzed(Vector results, boolean err, String errStr);
}
