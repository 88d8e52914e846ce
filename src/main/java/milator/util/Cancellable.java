package milator.util;

/**
 * A job that can be asked to stop.
 */
public interface Cancellable {
	public void cancel();
}
