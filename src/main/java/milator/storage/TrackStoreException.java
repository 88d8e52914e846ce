/*
 * Thrown by track store operations, with either a message or a wrapped cause.
 */
package milator.storage;

public class TrackStoreException extends Exception
{
	public TrackStoreException(String message)
	{
		super(message);
	}

	public TrackStoreException(Throwable cause)
	{
		super(cause);
	}
}
