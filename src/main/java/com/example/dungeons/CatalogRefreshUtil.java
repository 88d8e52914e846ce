/*
 * Refreshes the item catalog for the Dungeons activity. refreshCatalogList shows cancellable
 * dialog 0 and POSTs the orders string and the known map keys on a background thread. setUrlText
 * records the outcome in a DownloadStatus and writes the response to the catalog file, and
 * allUrlsFetched or unforeSeenException hand that status to the UI thread. On success the file is
 * reloaded on a second worker, and its catalogFileLoaded callback returns to the UI thread to
 * store the catalog in MapDb and update the view. _ahug holds the in-flight request and is cleared
 * when the request finishes or is cancelled.
 */
package com.example.dungeons;

import java.util.Vector;

import android.view.View;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.DownloadStatus;
import milator.network.HttpUrlTextReceiver;
import milator.storage.CatalogFileLoadListener;
import milator.storage.CatalogFileLoadWorker;
import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.FileUtil;

public class CatalogRefreshUtil implements CatalogFileLoadListener, HttpUrlTextReceiver {

	private Dungeons _activity = null;
   	private DownloadStatus _downloadStatus = null;
   	private AsynchronousHttpUrlGetter _ahug = null;
   	private GetOrdersString _gos = null;

	public CatalogRefreshUtil(Dungeons dungeons)
	{
		this._activity = dungeons;

		_downloadStatus = null;
    	_ahug = null;
	}

    /**
     * GetOrdersString is created and executed only on the first call, and the same object is
     * reused on later refreshes.
     */
    private String getOrdersString()
    {
    	if (_gos == null)
    	{
    		_gos = new GetOrdersString();
    		_gos.execute(_activity);
    	}

    	return _gos.getOrdersString();
    }
    /**
     * Runs on the UI thread after the request ends. Clearing _ahug first means a later cancel
     * finds no request to stop.
     */
    private class PostDownloadProcessor implements Runnable
    {
        DownloadStatus _ds;

        public PostDownloadProcessor(DownloadStatus ds)
        {
            _ds = ds;
        }

        public void run()
        {
        	_ahug = null;

        	try
        	{
       			// dismissDialog throws if dialog 0 is not showing, for example after the user
       			// cancelled, so the exception is ignored.
       			_activity.dismissDialog(0);
        	}
			catch (Exception e)
        	{
        		//Just go on
        	}

        	if (_ds._succ)
        	{
        	    //The catalog file was downloaded and written to local storage;
        	    //load it from there
        		buildCatalogViewFromFileIfExists(true);
        	}
        	else
        	{
            	// _errMsg holds the text appended by setUrlText or unforeSeenException.
            	String mesg = "Error occured while refresing the map list." + _ds._errMsg;
            	_activity.prepareInfoDialog("Error", mesg, null);
            	_activity.showDialog(1);
        	}
        }
    }
    public void refreshCatalogList()
    {
   	    RestUrls rs = RestUrls.getInstance();

    	String lastOrdersStr = getOrdersString();
    	Vector knownKeys = MapDb.getInstance().getKeyList();
		String refreshUrl = rs.getCatalogHttpUrlBase();
		// The POST parameters combine the last orders string with the keys already present in
		// MapDb.
		Vector refreshParams = rs.getCatalogHttpUrlParameters(lastOrdersStr, knownKeys);

		_activity.prepareCancellableDialog("Refreshing catalog list.",
	    		"Please wait while we refresh the list of available items...",
	    		_cancelItemRefreshFromNetwork);
		_activity.showDialog(0);
           
		// The getter calls back into this object, and _downloadStatus is passed as the tag so
		// setUrlText can record the result on it.
		_ahug = new AsynchronousHttpUrlGetter(this);
		_downloadStatus = new DownloadStatus();
		_ahug.setUsePost(true);
		_ahug.addPostUrl(_downloadStatus, refreshUrl, refreshParams);

		(new Thread(_ahug)).start();
    }

	/**
	 * Attached to dialog 0 so the user's cancel stops the request.
	 */
	private Cancellable _cancelItemRefreshFromNetwork = new Cancellable()
	{
		public void cancel()
		{
			CancelItemRefreshFromNetwork();
		}
    };

	/**
	 * Returns true only when a request was in flight, though the Cancellable wrapper discards the
	 * result.
	 */
	private boolean CancelItemRefreshFromNetwork()
		{
			boolean ret = false;
			if (_ahug != null)
			{
				_ahug.cancel();
				_ahug = null;

				ret = true;
			}

			try
			{
				_activity.dismissDialog(0);
			}
			catch (Exception e)
			{
				//Just go on
			}

			return ret;
		}

	/**
	 * tag is the DownloadStatus passed to addPostUrl. Success is set before the write, so a failed
	 * write sets it back to false and appends the file path to _errMsg.
	 */
	public void setUrlText(Object tag, String url, String out, boolean hasException, String exceptionStr)
	{
		DownloadStatus down = (DownloadStatus)tag;

		if (hasException)
		{
			down._succ = false;
			down._errMsg += exceptionStr;
		}
		else
		{
			down._succ = true;
			String fileUrl = RestUrls.getInstance().getCatalogFileUrl(_activity);
			try {
                FileUtil.writeStringToFile(fileUrl, out);
            } catch (Exception e) {
				down._succ = false;
				down._errMsg += "Error writing catalog file to disk: " + e.toString() + "  +fileurl=" + fileUrl;
            }
		}
	}

	public void allUrlsFetched()
	{
		schedulePostDownloadProcessor();
	}

	/**
	 * Marks the shared status as failed but still schedules the post processor, so dialog 0 is
	 * dismissed and the error is shown.
	 */
	public void unforeSeenException(String er)
	{
		_downloadStatus._succ = false;
		_downloadStatus._errMsg += er;

		schedulePostDownloadProcessor();
	}

	/**
	 * Getter callbacks arrive on its worker thread, so the UI work must go through runOnUiThread.
	 */
	private void schedulePostDownloadProcessor()
	{
		PostDownloadProcessor pdp = new PostDownloadProcessor(_downloadStatus);
		_activity.runOnUiThread(pdp);
	}

	public void setUpView()
	{
		_activity.setRefreshButtonVisibility(View.VISIBLE);
	}

	/**
	 * If forceReload is false and a catalog is in memory, it is shown directly. Otherwise the file
	 * is loaded on a worker while dialog 3 is shown. If no file exists, the refresh button is made
	 * visible instead.
	 */
	private void buildCatalogViewFromFileIfExists(boolean forceReload)
	{
	   	Vector catalogVec = MapDb.getInstance().getCatalog();

	   	//First check if vec is availalbe in memory
	   	if (catalogVec != null && !forceReload)
	   	{
	   		_activity.updateCatalog(catalogVec);
	   	}
	   	else
	   	{
	   		String fileUrl = RestUrls.getInstance().getCatalogFileUrl(_activity);
	   	    if (FileUtil.exists(fileUrl))
	   	    {
	   	    	_activity.prepareNonCancellableProgressDialog("Loading from disk.",
	   	    		"Please wait while we load the list of available items from file...");
	   	    	_activity.showDialog(3);
	   	    	CatalogFileLoadWorker cflw = new CatalogFileLoadWorker(fileUrl, this);
	   	    	Thread thr = new Thread(cflw);
	   	    	thr.start();
	   	    	//Dismiss dialog in post..method
	   	    }
	   	    else
	   		{
		   	    _activity.setRefreshButtonVisibility(View.VISIBLE);
		   	}
	   	}
	}

	private class PostCatalogListFromFileRefreshed implements Runnable
	{
		Vector _vec;
		String _mesg;
		boolean _succ;

		PostCatalogListFromFileRefreshed(boolean succ, Vector vec, String mesg)
		{
			_succ = succ;
			_vec = vec;
			_mesg = mesg;
		}
		public void run()
		{
			PostCatalogListFromFileRefreshedBody(_succ, _vec, _mesg);
		}
	}
	/**
	 * Called on the CatalogFileLoadWorker thread.
	 */
	public void catalogFileLoaded(boolean succeeded, Vector catalogVec, String mesg)
	{
		//Hand the result over to the UI thread
		PostCatalogListFromFileRefreshed job = new PostCatalogListFromFileRefreshed(succeeded, catalogVec, mesg);
		_activity.runOnUiThread(job);
	}

	/**
	 * On success with a catalog, hides the refresh button, caches the catalog in MapDb, updates
	 * the view and prepares billing. On failure, shows mesg in dialog 1.
	 */
	private void PostCatalogListFromFileRefreshedBody(boolean succeeded, Vector catalogVec, String mesg)
	{
		try
		{
			_activity.dismissDialog(3);
		}
		catch (Exception e)
		{
			//ignore any exception, here
		}

		if (succeeded)
		{
			if (catalogVec != null)
			/* catalogVec may be null; a manual refresh by the user is then needed */
			{
				_activity.setRefreshButtonVisibility(View.GONE);
				MapDb.getInstance().setCatalog(catalogVec);
				_activity.updateCatalog(catalogVec);
				_activity.prepareInAppBilling();
			}
		}
		else
		{
        	_activity.prepareInfoDialog("Error", mesg, null);
        	_activity.showDialog(1);
		}
	}
}
