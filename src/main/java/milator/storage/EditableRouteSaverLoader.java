package milator.storage;

import milator.routeimport.RouteDb;
import milator.tracker.EditableRoute;
import milator.util.Cancellable;

/**
 * Saves (operation 0) or loads (operation 1) an edited route off the UI thread. A new route is
 * saved into the route database under its name; an existing one is written over its entry and
 * renamed when the name changed. The listener hears the result on the worker thread unless the
 * job was cancelled.
 */
public class EditableRouteSaverLoader implements Runnable, Cancellable
{
	public static final int SAVE = 0;
	public static final int LOAD = 1;

	public interface EditableRouteSaverLoaderListener
	{
		void editableRouteOperResult(int oper, boolean err, String errmsg,
				TrackStore.TrackEntry entry, EditableRoute rt);
	}

	private int _oper;
	private EditableRouteSaverLoaderListener _listener;
	private EditableRoute _route = null;
	private TrackStore.TrackEntry _entry = null;
	private String _name = null;
	private volatile boolean _cancelled = false;

	public EditableRouteSaverLoader(int oper, EditableRouteSaverLoaderListener listener)
	{
		_oper = oper;
		_listener = listener;
	}

	public void setSaveArgs(EditableRoute route, TrackStore.TrackEntry entryOrNull, String name)
	{
		_route = route;
		_entry = entryOrNull;
		_name = name;
	}

	public void setLoadArgs(TrackStore.TrackEntry entry)
	{
		_entry = entry;
	}

	public void cancel()
	{
		_cancelled = true;
	}

	public void run()
	{
		boolean err = false;
		String errStr = "";
		try
		{
			if (_oper == SAVE)
			{
				if (_entry == null)
					_entry = RouteDb.getInstance().saveEditedRoute(_route, _name);
				else
				{
					_entry.serialize(_route);
					if (!_name.equals(_entry.getName()))
						RouteDb.getInstance().renameTrack(_entry, _name);
				}
			}
			else if (_oper == LOAD)
				_route = _entry.unserializeAsEditable();
			else
				throw new TrackStoreException("Unknown route operation " + _oper);
		}
		catch (Exception ex)
		{
			err = true;
			errStr = (_oper == SAVE ? "Error saving route: " : "Error loading route: ") + ex.getMessage();
		}
		if (!_cancelled && _listener != null)
			_listener.editableRouteOperResult(_oper, err, errStr, err ? null : _entry, err ? null : _route);
	}
}
