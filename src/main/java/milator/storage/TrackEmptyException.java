package milator.storage;

/** A track, route or waypoint collection with no points to export. */
public class TrackEmptyException extends Exception
{
	public TrackEmptyException(String message)
	{
		super(message);
	}
}
