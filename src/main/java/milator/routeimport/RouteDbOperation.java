/*
 * Runs one storage operation chosen by an integer code, either on the calling thread or as a
 * Runnable, and reports the outcome to a listener. The caller constructs it with a code and a
 * listener, calls the setter whose arguments that operation reads, then calls execute or run.
 * executeBody dispatches on the code to a private action working on TrackStore entries, RouteDb,
 * MapDb or PoiDb. Each action records failures in _err and _errMsg instead of throwing. execute
 * then hands the code, the flag and the collected messages to the listener unless cancel has been
 * called.
 */
package milator.routeimport;

import java.util.Enumeration;
import java.util.Vector;

import milator.pois.PoiDb;
import milator.storage.MapDb;
import milator.storage.TrackStore;
import milator.util.Cancellable;

public class RouteDbOperation  implements Cancellable, Runnable
{	
	/**
	 * Operation codes passed to the constructor and handed back to the listener; REVERSE_MY_TRACK
	 * and REVERSE_IMPORTED_ROUTE run the same action.
	 */
	public final static int DELETE_MY_TRACK = 0;
	public final static int DELETE_IMPORTED_ROUTE = 1;
	public final static int DELETE_IMPORTED_WAYPT_COLLECTION = 2;
	public final static int RENAME_IMPORTED_ROUTE = 3;
	public final static int RENAME_IMPORTED_WAYPT_COLLECTION = 4;
	public final static int REVERSE_MY_TRACK = 5;
	public final static int REVERSE_IMPORTED_ROUTE = 6;
	public final static int DELETE_ALL_MAPS = 7;
	public final static int DELETE_ALL_BACKGROUND_MAPS = 8;
	public final static int APPEND_TO_DEFAULT_WAYPOINTS = 9;
	/**
	 * Users of this class should create a RouteDbOperationListener
	 * object, and implement the its routeDbOperResult method.
	 *
	 * The  routeDbOperResult() method will be called on that object upon
	 * completion of the operation (whether succeeded or failed)
	 *
	 * If the user cancels the operation before it is complete,
	 * no calling of the listener's method will happen
	 */
	

	private TrackStore.TrackEntry _trackEntry;
	/**
	 * _trackEntry and _wayptEntry hold the single target of a rename and are read only by the two
	 * rename actions; the delete, reverse and append actions read the vectors instead.
	 */
	private RouteDb.WayptCollectionEntry _wayptEntry;

	public RouteDbOperation(int oper, RouteDbOperationListener listener)
	{
		_operator = oper;
		_listener= listener;
		// The vectors stay null until a setter runs; a list-based action run without its setter
		// throws from elements(), and execute reports that exception to the listener.
		_trackEntryV = null;
		_wayptEntryV = null;
		_cancelled = false;
		_err = false;
		_errMsg = "";
		_newName = "";
	}
	/**
	 * The three track setters all fill _trackEntryV, so the action reads whichever was called
	 * last; elements must be TrackStore.TrackEntry, or the cast in the loop fails for that element
	 * and is recorded as an error.
	 */
	public void setDeleteMyTrackArgs(Vector trackEntryV)
	{
		_trackEntryV = trackEntryV;
	}	
	public void setDeleteImportedRouteArgs(Vector trackEntryV)
	{
		_trackEntryV = trackEntryV;
	}	
	public void setReverseTrackEntryArgs(Vector trackEntryV)
	{
		_trackEntryV = trackEntryV;
	}
	public void setDeleteImportedWayptCollectionArgs(Vector wayptEntryV)
	{
		_wayptEntryV = wayptEntryV;
	}
	public void setAppendWayptCollectionArgs(Vector wayptEntryV)
	{
		_wayptEntryV = wayptEntryV;
	}
	public void setRenameImportedWayptCollectionArgs(RouteDb.WayptCollectionEntry wayptEntry, String newName)
	{
		_wayptEntry = wayptEntry;
		_newName = newName;
	}
	public void setRenameImportedRouteArgs(TrackStore.TrackEntry trackEntry, String newName)
	{
		_trackEntry = trackEntry;
		_newName = newName;
	}
	//call cancel thru the Cancellable API
	public void cancel()
	{
		// Only sets the flag: an action already under way keeps going, and execute reads the flag
		// afterwards to decide whether to notify the listener.
		_cancelled = true;
	}
	private boolean getCancelled()
	{
		return _cancelled;
	}
	private void deleteRecordedTrack()
	{
		// Each element gets its own try, so a failing entry is recorded and the loop goes on with
		// the rest; messages are concatenated with no separator.
		Enumeration en = _trackEntryV.elements();
		while (en.hasMoreElements())
		{
			try {
				TrackStore.TrackEntry trackEntry = (TrackStore.TrackEntry)(en.nextElement());
				trackEntry.deleteTrack();
			}
			catch (Exception exp)
			{
				_err = true;
				_errMsg += exp.toString();
			}
		}		
	}
	
	private void deleteImportedRoute()
	{
		Enumeration en = _trackEntryV.elements();
		while (en.hasMoreElements())
		{
			try {
				TrackStore.TrackEntry trackEntry = (TrackStore.TrackEntry)(en.nextElement());
				RouteDb.getInstance().deleteTrack(trackEntry);
			}
			catch (Exception exp)
			{
				_err = true;
				_errMsg += exp.toString();
			}
		}
	}
	private void deleteImportedWayptCollection()
	{
		Enumeration en = _wayptEntryV.elements();
		while (en.hasMoreElements())
		{
			try {
				RouteDb.WayptCollectionEntry wayptCollectionEntry = (RouteDb.WayptCollectionEntry)(en.nextElement());
				
				RouteDb.getInstance().deleteWayPointCollection(wayptCollectionEntry);
			}
			catch (Exception exp)
			{
				_err = true;
				_errMsg += exp.toString();
			}
		}
	}
	private void appendToDefaultWayPoints()
	{
		try {
			// Unlike the delete loops, one try covers collecting every URL and the single append
			// call, so any bad entry stops the whole append.
			Enumeration en = _wayptEntryV.elements();
			Vector wayptUrlV = new Vector();
			while (en.hasMoreElements())
			{
			 	RouteDb.WayptCollectionEntry wayptColEntry = (RouteDb.WayptCollectionEntry)en.nextElement();
				wayptUrlV.addElement(wayptColEntry.getURL());
			}
			PoiDb.getInstance().appendToDefaultPois(wayptUrlV);
		}
		catch (Exception e)
		{
			_err = true;
			_errMsg += e.toString();
		}
	}
	private void renameImportedRoute()
	{
		try {
			RouteDb.getInstance().renameTrack(_trackEntry, _newName);
		}
		catch (Exception exp)
		{
			_err = true;
			_errMsg += exp.toString();
		}
	}
	
	private void renameImportedWayptCollection()
	{
		try {
			RouteDb.getInstance().renameWayptCollection(_wayptEntry, _newName);
		}
		catch (Exception exp)
		{
			_err = true;
			_errMsg += exp.toString();
		}
	}
	private void reverseTrackEntries()
	{		
		Enumeration en = _trackEntryV.elements();
		while (en.hasMoreElements())
		{
			try {
				TrackStore.TrackEntry trackEntry = (TrackStore.TrackEntry)(en.nextElement());
				TrackEntryReverser reverser = new TrackEntryReverser();
				reverser.reverseOneTrackEntry(trackEntry);
			}
			catch (Exception exp)
			{
				_err = true;
				_errMsg += exp.toString();
			}
		}
	}
	
	private void deleteAllMapsAction()
	{
		try {
			MapDb.getInstance().deleteAllMaps();
		}
		catch (Exception exp)
		{
			_err = true;
			_errMsg += exp.toString();
		}	
	}
	private void deleteAllBackgroundMapsAction()
	{
		try {
			MapDb.getInstance().deleteAllBackgroundMaps();
		}
		catch (Exception exp)
		{
			_err = true;
			_errMsg += exp.toString();		
		}	
	}
	private void executeBody()
	{						
		// A code matched by none of these branches does nothing, and the listener then receives
		// err false with an empty message.
		if (_operator == DELETE_MY_TRACK)
		{
			deleteRecordedTrack();
		}
		else if (_operator == DELETE_IMPORTED_ROUTE)
		{
			deleteImportedRoute();
		}
		else if (_operator == DELETE_IMPORTED_WAYPT_COLLECTION)
		{
			deleteImportedWayptCollection();
		}
		else if (_operator == RENAME_IMPORTED_ROUTE)
		{
			renameImportedRoute();
		}
		else if (_operator == RENAME_IMPORTED_WAYPT_COLLECTION)
		{
			renameImportedWayptCollection();
		}
		else if ((_operator == REVERSE_MY_TRACK) || (_operator ==REVERSE_IMPORTED_ROUTE))
		{
			reverseTrackEntries();
		}
		else if (_operator == DELETE_ALL_MAPS)
		{
			deleteAllMapsAction();
		}
		else if (_operator == DELETE_ALL_BACKGROUND_MAPS)
		{
			deleteAllBackgroundMapsAction();		
		}
		else if (_operator == APPEND_TO_DEFAULT_WAYPOINTS)
		{
			appendToDefaultWayPoints();
		}	
	}
	
	public void execute()
	{
		try
		{
			executeBody();
			// The cancel check comes only after the action has finished, so cancelling suppresses
			// the result callback but does not cut short or undo the work.
			if (!getCancelled())
			{
				_listener.routeDbOperResult(_operator, _err, _errMsg);
			}
		}
		catch (Exception e)
		{	
			// Reached by exceptions from outside the per-item try blocks, such as a missing
			// vector, or thrown by the listener itself; a listener that throws on the first call
			// is called a second time with err true.
			if (!getCancelled()) 
			{
				_err = true;
				_errMsg += e.toString();
				_listener.routeDbOperResult(_operator, _err, _errMsg);
			}
		}
	}
	
	/**
	 * Lets the operation run on its own thread; _cancelled is volatile so a cancel made from
	 * another thread is seen by the running one.
	 */
	public void run() {
		execute();
	}
	private int _operator;	
	private RouteDbOperationListener _listener;
	private Vector _trackEntryV;
	private Vector _wayptEntryV;
	private volatile boolean _cancelled;
	private String _errMsg;
	private boolean _err;
	private String _newName;	
}
