/*
 * Runs the one delete operation chosen at construction, so the matching set...Args call must come
 * before run. Without it the argument vector is still null, the loop throws, and the listener gets
 * an error instead. Any other operation code is reported as an error too.
 */
package milator.storage;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Deletes stored tracks off the UI thread: operation 1 all tracks of the given maps, 2 all
 * tracks of the given days. The listener hears the result on the worker thread.
 */
public class StorageOpWorker implements Runnable
{
	public static final int DELETE_ALL_TRACKS_FOR_MAPS = 1;
	public static final int DELETE_ALL_TRACKS_FOR_DAYS = 2;

	private StorageOpListener _listener;
	private int _operation;
	private Vector _mapKeys = null;
	private Vector _dayEntries = null;

	public StorageOpWorker(StorageOpListener listener, int operation)
	{
		_listener = listener;
		_operation = operation;
	}

	public void setDeleteAllTracksForMapsArgs(Vector mapKeys)
	{
		_mapKeys = mapKeys;
	}

	public void setDeleteAllTracksForDaysArgs(Vector dayEntries)
	{
		_dayEntries = dayEntries;
	}

	public void run()
	{
		boolean err = false;
		String errStr = "";
		try
		{
			if (_operation == DELETE_ALL_TRACKS_FOR_MAPS)
			{
				// Each map key is looked up in the track store for its day entries, and those days
				// are deleted.
				for (Enumeration e = _mapKeys.elements(); e.hasMoreElements();)
					deleteDays(TrackStore.getInstance().getDayEntries((String)e.nextElement()));
			}
			else if (_operation == DELETE_ALL_TRACKS_FOR_DAYS)
				deleteDays(_dayEntries);
			else
				throw new TrackStoreException("Unknown storage operation " + _operation);
		}
		catch (Exception ex)
		{
			err = true;
			// Some exceptions carry no message, so toString still gives the listener the
			// exception's class name.
			errStr = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
		}
		if (_listener != null)
			_listener.operationDone(_operation, err, errStr);
	}

	private void deleteDays(Vector dayEntries) throws TrackStoreException
	{
		// The first day that fails stops the loop: the days before it stay deleted, and the error
		// goes to the listener.
		for (Enumeration e = dayEntries.elements(); e.hasMoreElements();)
			((TrackStore.DayEntry)e.nextElement()).deleteTrack();
	}
}
