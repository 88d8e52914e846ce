package milator.network;

import java.util.Vector;

/**
 * Told once when a CancellableSearcher has finished; results is null on error.
 */
public interface SearchQueryListener {
	public void searchFinished(boolean err, String errMsg, Vector results);
}
