package milator.util;

/**
 * Thrown when more elements arrive than the destination may hold.
 */
public class MaxCapacityExceededException extends Exception {
	public MaxCapacityExceededException(String msg) {
		super(msg);
	}
}
