package milator.util;

/**
 * Thrown when stored data was written by another version than the one reading it.
 */
public class VersionChangeException extends Exception {
	public VersionChangeException(String msg) {
		super(msg);
	}
}
