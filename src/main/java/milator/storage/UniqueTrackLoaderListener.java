package milator.storage;

import java.util.Vector;

import milator.tracker.EdgeUniqueTrack;

public interface UniqueTrackLoaderListener
{
	/** All entries merged into one unique track; err is also set after a failure. */
	void allUniqueTracksLoaded(EdgeUniqueTrack track, boolean err, String errStr);
	/** One unique track per track segment. */
	void allUniqueTracksLoadedIntoArray(Vector tracks, boolean err, String errStr);
}
