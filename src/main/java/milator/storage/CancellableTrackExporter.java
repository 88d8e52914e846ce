package milator.storage;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import milator.pois.Poi;
import milator.tracker.Track;
import milator.util.Cancellable;
import milator.util.Exportable;
import milator.util.FileUtil;

/**
 * Writes tracks, routes, waypoint collections or a single waypoint as GPX files, one per item,
 * for sharing. The files go to the export directory when the settings ask for export to file,
 * else to a share folder in the app's cache, whose earlier files are removed first. Every
 * item written is marked exported. An item with no points is skipped; when nothing could be
 * written the export fails. The listener hears the result on the worker thread, unless
 * cancelled.
 */
public class CancellableTrackExporter implements Runnable, Cancellable
{
	public interface TrackExporterListener
	{
		void tracksExported(boolean err, String errStr, Vector exportedFileUrls);
	}

	private static final String SHARE_DIR = "exports";

	private TrackExporterListener _listener;
	private String _emailAddress;
	private String _title;
	private Context _context;
	private Vector _exportables = new Vector();
	private Vector _wayPoints = new Vector();
	private Vector _exportedFileUrls = new Vector();
	private boolean _err = false;
	private String _errStr = "";
	private volatile boolean _cancelled = false;

	/**
	 * @param emailAddress where the files are to be sent; "" for the address in the settings
	 * @param title subject of the share; "" for the name of the first item
	 */
	public CancellableTrackExporter(TrackExporterListener listenerOrNull, String emailAddress, String title,
			Context context)
	{
		_listener = listenerOrNull;
		_emailAddress = emailAddress;
		_title = title;
		_context = context;
	}

	public void setListener(TrackExporterListener listener)
	{
		_listener = listener;
	}

	public void addTrackEntry(Exportable exportable)
	{
		_exportables.addElement(exportable);
	}

	public void addWayPoint(Poi poi)
	{
		_wayPoints.addElement(poi);
	}

	public String getEmailAddress()
	{
		if (_emailAddress != null && _emailAddress.length() > 0)
			return _emailAddress;
		return TrackStorePreferences.getInstance().getEmailAddress();
	}

	public String getTitle()
	{
		if (_title != null && _title.length() > 0)
			return _title;
		if (_exportables.size() > 0)
			return ((Exportable)_exportables.elementAt(0)).getName();
		if (_wayPoints.size() > 0)
			return ((Poi)_wayPoints.elementAt(0)).getName();
		return "";
	}

	public void cancel()
	{
		_cancelled = true;
	}

	public void run()
	{
		execute();
		if (!_cancelled && _listener != null)
			_listener.tracksExported(_err, _errStr, _exportedFileUrls);
	}

	private void execute()
	{
		_exportedFileUrls = new Vector();
		_err = false;
		_errStr = "";
		String skipped = "";
		try
		{
			String dirUrl = getExportDirUrl();
			for (Enumeration e = _wayPoints.elements(); e.hasMoreElements() && !_cancelled;)
			{
				Poi poi = (Poi)e.nextElement();
				FileOutputStream os = new FileOutputStream(newFileUrl(dirUrl, poi.getName()));
				try
				{
					Track.addGpxHeader(os);
					poi.serializeAsWayPoint(os);
					Track.addGpxFooter(os);
				}
				finally
				{
					os.close();
				}
			}
			for (Enumeration e = _exportables.elements(); e.hasMoreElements() && !_cancelled;)
			{
				Exportable exportable = (Exportable)e.nextElement();
				String fileUrl = newFileUrl(dirUrl, exportable.getName());
				FileOutputStream os = new FileOutputStream(fileUrl);
				try
				{
					// a non-null second argument stops a track after its header.
					exportable.serializeGpx(os, null);
				}
				catch (TrackEmptyException ex)
				{
					os.close();
					new File(fileUrl).delete();
					_exportedFileUrls.removeElement(fileUrl);
					skipped += " " + exportable.getName();
					continue;
				}
				finally
				{
					os.close();
				}
				exportable.setTrackExported(true);
			}
			if (_exportedFileUrls.size() == 0 && !_cancelled)
				throw new TrackEmptyException("Nothing to export, no points in:" + skipped);
		}
		catch (Exception ex)
		{
			_err = true;
			_errStr = "Export failed: " + ex.getMessage();
		}
	}

	private String getExportDirUrl() throws Exception
	{
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		if (prefs.getExportToFile())
			return prefs.getExportDirectoryUrl();
		File dir = new File(_context.getCacheDir(), SHARE_DIR);
		String dirUrl = dir.getAbsolutePath() + "/";
		if (dir.exists())
			FileUtil.deleteFolderContents(dirUrl);
		else if (!FileUtil.createDirectory(dirUrl))
			throw new Exception("Error creating " + dirUrl);
		return dirUrl;
	}

	/** A file name made from name, kept apart from the files of this export. */
	private String newFileUrl(String dirUrl, String name)
	{
		String base = FileUtil.makeFilesystemSafe((name == null || name.length() == 0) ? "export" : name);
		String fileUrl = dirUrl + base + ".gpx";
		for (int i = 2; _exportedFileUrls.contains(fileUrl); i++)
			fileUrl = dirUrl + base + "_" + i + ".gpx";
		_exportedFileUrls.addElement(fileUrl);
		return fileUrl;
	}
}
