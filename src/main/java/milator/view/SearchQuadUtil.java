package milator.view;

/**
 * Nearby chart search. Nothing starts one in this build, so there is nothing to stop on pause.
 */
public class SearchQuadUtil {
	public void OnActivityPause() {
	}
}
