/*
 * Runs map downloads for an activity, from a single chart, a list of (key, name) pairs or search
 * results, through the bound MapDownloadService. When keys are required and none are stored, the
 * list is parked while an activation key is entered and verified on a worker thread, then the
 * download resumes. Progress and results from the service arrive through the MapDownloaderRunner
 * callbacks and are posted to the UI thread, where they update the progress dialog or show the
 * final dialog. Pause detaches from the service and resume reads its saved JobStatus to reattach
 * or show the stored result. Batches over a cap keep their leftovers in static state, offered
 * again after a success.
 */
package milator.view;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import milator.huntlayers.SelectStatesToSubscribeHelper;
import milator.mbglintf.MapExpiredHelper;
import milator.mbglintf.TrackListScreenNavigator;
import milator.mbglintf.TrackNavigatorActivity;
import milator.network.KeyVerifierListener;
import milator.network.KeyVerifierWorker;
import milator.network.MapDownloadService;
import milator.network.MapDownloaderRunner;
import milator.network.SearchResult;
import milator.storage.AppType;
import milator.storage.MapDb;
import milator.util.Cancellable;
import milator.util.DateTimeUtil;
import milator.util.JobStatus;
import milator.util.MGLMapHelper;
import milator.util.Pair;
import milator.util.Triplet;

public class MapDownloadUtil implements MapDownloaderRunner,
										KeyVerifierListener,
									    SelectStatesToSubscribeHelper.SelectStatesToSubscribeHelperListener{
	
	/**
	 * Read by onServiceConnected to decide what to do once binding completes: DOWNLOAD_MAP starts
	 * downloading _mapListToDownloadV, REGISTER_CALLBACK_ONLY only reattaches to a running job,
	 * and UNKNOWN does neither.
	 */
	private static final short DOWNLOAD_MAP = 0;
	private static final short REGISTER_CALLBACK_ONLY = 1;
	private static final short UNKNOWN = -1;
	/**
	 * Vector of Pair(mapKey, name); it is set by downloadListOfMaps just before binding, so it is
	 * ready when onServiceConnected hands it to the service.
	 */
	private Vector _mapListToDownloadV = null;
	/**
	 * Holds the list while the key dialog is up; KeyVerificationPostBody restarts
	 * downloadListOfMaps with it after a successful verification.
	 */
	private Vector _currMapListForWhichKeyEntered = null;
	private ActivityWithBuiltInDialogs _activity = null;
	private short _currentAction = UNKNOWN;
	private MapDownloadService _downloadService = null;
	private MapDownloadUtilListener _listener;
	private boolean _paused = false;
	
	private ServiceConnection _downloadServiceConnection = new ServiceConnection(){

		// bindService completes asynchronously, so the action chosen in connectToService is
		// carried out here. The receiver is registered before downloadMap so progress callbacks
		// reach this object from the start.
		public void onServiceConnected(ComponentName name, IBinder service) {
			_downloadService = ((MapDownloadService.LocalBinder)service).getService();
			if(_currentAction == DOWNLOAD_MAP){
				jobInProgressAction(true);
				_downloadService.registerReceiver(MapDownloadUtil.this);
				_downloadService.downloadMap(_mapListToDownloadV);
			}
			else if(_currentAction == REGISTER_CALLBACK_ONLY){
				jobInProgressAction(true);
				_downloadService.registerReceiver(MapDownloadUtil.this);
			}
			// A connection that arrives after the pause has started its job and is let go.
			if(_paused)
				OnActivityPause();
		}

		// Only drops the reference; disconnectFromService then skips unbinding because it tests
		// this field.
		public void onServiceDisconnected(ComponentName name){
			_downloadService = null;
		}
		
	};
	
	public interface MapDownloadUtilListener{
		public void onDownloadFinish(boolean succ);
	}
	
	public MapDownloadUtil(ActivityWithBuiltInDialogs activity, MapDownloadUtilListener listener){
		_activity = activity;
		_listener = listener;
	}
	
	private void keepThisScreenOn(boolean doit){
		MGLMapHelper.keepScreenOn(doit, _activity);
	}
	
	private void downloadMap(String mapKey, String name){
		_remainingCharts = null; // a single chart is no batch: no leftovers to offer afterwards
		Vector v = new Vector();
		Pair pair2 = new Pair(mapKey, name);
		v.addElement(pair2);
		downloadListOfMaps(v);
	}

	/**
	 * A null or empty list is ignored. Otherwise the list is either parked behind the key dialog
	 * or downloaded. The service is started as well as bound, so it keeps running after
	 * OnActivityPause unbinds, until doneUsingDownloadService stops it.
	 */
	private void downloadListOfMaps(Vector v){
		if((v == null)||(v.size() == 0))
			return;
		//first check if the download key for checking eligibility has already been entered for this application instance. if not ask for it
		//(this function is called again once the key is verified)
		_currMapListForWhichKeyEntered = null;
		MapDb mapDb = MapDb.getInstance();
		Vector downloadKeyList = mapDb.getKeyList();
		// A null key list and an empty one both count as no stored key.
		boolean keyListIsEmpty = ((downloadKeyList == null)||(downloadKeyList.size() == 0));
		boolean checkForKeys = AppType.getCheckForKeys();
		if(keyListIsEmpty&&checkForKeys){
			_currMapListForWhichKeyEntered = v;
			registerNewKey();
		}
		else{
			_mapListToDownloadV = v;
			_activity.startService(new Intent(_activity, 
                    MapDownloadService.class));   //ensure that service sticks around
			connectToService(DOWNLOAD_MAP);
			keepThisScreenOn(true);
		}
	}

	private void connectToService(short action){
		// Set before binding so that the asynchronous onServiceConnected sees the intended action.
		_currentAction = action;
		_activity.bindService(new Intent(_activity, MapDownloadService.class), _downloadServiceConnection, 
				Context.BIND_AUTO_CREATE);
	}
	
	private void disconnectFromService(){
		// _downloadService is only non-null after onServiceConnected, so a call made before the
		// connection arrives does not unbind.
		if(_downloadService != null){
			_activity.unbindService(_downloadServiceConnection);
			_downloadService = null;
		}
	}
	
	/**
	 * On cancel the service is told to abort its job. On a normal finish its saved callbacks, the
	 * status and message that OnActivityResume reads, are cleared so the result is not shown
	 * twice. Either way the connection is released, the service stopped and the screen allowed to
	 * sleep.
	 */
	private void doneUsingDownloadService(boolean cancelled){
		if(cancelled){
			if(_downloadService != null)
				_downloadService.cancel();
		}
		else{
			MapDownloadService.clearSavedCallbacks();
		}
		disconnectFromService();
		_activity.stopService(new Intent(_activity, 
				MapDownloadService.class));   
		keepThisScreenOn(false);
	}

	/**
	 * statusUpdate, errorUpdate and allFilesDownloaded are the service callbacks. Each goes
	 * through scheduleUpdate so dialog work runs on the UI thread. Only status updates are not
	 * final, and -1 means no licence reason.
	 */
	public void statusUpdate(String statusMsg) {
		scheduleUpdate(statusMsg, false, false, -1 /* badlicencsereason */);
	}

	public void errorUpdate(String errMsg, int badLicenseReason) {
		scheduleUpdate(errMsg, true, true, badLicenseReason);
	}

	public void allFilesDownloaded(String skipped) {
		String fd = "Map downloaded successfully.";
		if(skipped != null){
			// The skipped text is appended directly after "Map downloaded successfully.".
			fd += skipped;
		}

		scheduleUpdate(fd, false, true, -1 /* badlicencsereason */);
	}
	
	private void scheduleUpdate(String update, boolean error, boolean done, int badLicenseReason){
		DownloadResultsProgress drp = new DownloadResultsProgress(update, error, done, badLicenseReason);
		_activity.runOnUiThread(drp);
	}

	/**
	 * The dialog's cancel action stops the service job. Dialog failures are swallowed so they
	 * cannot interrupt starting the download.
	 */
	private void jobInProgressAction(boolean create){
		try{
			_activity.prepareCancellableDialog("Downloading map", "Please wait while map is downloaded.....", 
					_cancelMapDownload);
			_activity.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		}
		catch(Exception e){
		}
	}
	
	private Cancellable _cancelMapDownload = new Cancellable(){
		public void cancel(){
			doneUsingDownloadService(true);
		}
	};

	/**
	 * Pending key verification is cancelled with a toast. The service's receiver is set to null so
	 * it stops calling into the paused screen, then the connection is unbound. The service, having
	 * been started, keeps its job going.
	 */
	public void OnActivityPause(){
		_paused = true;
		cancelKeyVerify(true);
		//Detach activity from callback in service
		if(_downloadService != null){
			_downloadService.registerReceiver(null);
			disconnectFromService();
		}
		try{
			_activity.removeAllManagedDialogs();
		}
		catch(Exception e){};
		keepThisScreenOn(false);
	}

	/**
	 * Returns false only when no job is recorded. A running job is reattached through
	 * REGISTER_CALLBACK_ONLY, and a finished or failed job has its stored result shown once and
	 * then cleared. Any other status also returns true.
	 */
	public boolean OnActivityResume(){
		JobStatus js = MapDownloadService.getJobStatus();
		short status = js.getStatus();
		//0: not active, 1: running, 2: done, 3: failed
		if(status == 0){
			return false;
		}
		keepThisScreenOn(true);
		if(status == 1){
			connectToService(REGISTER_CALLBACK_ONLY);
			return true;	
		}
		else if((status == 2)||(status == 3)){
			String reason = "";
			String title = "";
			boolean showConfirmationScreen = false;
			if(status == 2){
				title = "Download Successful.";
				reason = " Map downloaded successfully.";
			}
			else if(status == 3){
				reason = js.getMessage();
				title = "Download failed.";
				showConfirmationScreen = true;
			}
			try{
				_activity.prepareInfoDialog(title, reason, 
						showConfirmationScreen?_callbackOnFailure:_infoDialogButtonCallback);
				_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			}
			catch(Exception e){};
			//Clear saved message and status
			MapDownloadService.clearSavedCallbacks();				
			return true;
		}
		return true;
	}

	
	private static final String DOWNLOAD_COMPLETE_MESSAGE = "Map downloaded successfully.";
	
	/**
	 * Carries one service update to the UI thread. A non-final update only rewrites the progress
	 * dialog's message, if that dialog exists. A final update closes the progress dialog, shows a
	 * result or purchase dialog and then releases the service.
	 */
	private class DownloadResultsProgress implements Runnable{
		private boolean _allDone = false;
		private String _update = null;
		private boolean _err = false;
		private int _reason = -1;
		
		public DownloadResultsProgress(String update, boolean err, boolean allDone, int badLicenseReason){
			_update = update;
			_err = err;
			_allDone = allDone;
			_reason = badLicenseReason;
		}
		public void run() {
			if(_allDone == false){
				ProgressDialog pd = _activity.getCancellableProgressDialog();
				if(pd != null)
					pd.setMessage(_update);
			}
			else{
				keepThisScreenOn(false);
				try{
					_activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
				}
				catch(Exception e){};
				String title = "";
				if(_err)
					title = ((_reason == 2)||(_reason == 1))?
						"Purchase required for Download":"Download Error";
				else title = "Success";
				String reason = _update;
				// Only errorUpdate passes a reason other than -1, so the purchase prompt arises
				// only from errors reporting reason 1 or 2.
				boolean promptForPurchase = ((_reason == 2)||(_reason == 1));
				if(promptForPurchase){
					//have to prompt now to upgrade from trial
					_activity.prepareCustomAskDialog(title, reason, "Purchase", "Purchase Later", _promptUpgradeFromTrialCallback, null);
					_activity.showDialog(2);					
				}
				else{
					_activity.prepareInfoDialog(title, reason, _err?_callbackOnFailure:_infoDialogButtonCallback);
					_activity.showDialog(1);
				}
				// Called with false because the job ended on its own; this also clears the saved
				// status, so a later resume shows nothing.
				MapDownloadUtil.this.doneUsingDownloadService(false);
			}
		}
	}
	
	////////////////////  Register key    //////////////////////
	
	public void registerNewKey(){
		// Dialog id 4 is the key dialog; KeyVerificationPostBody dismisses it on success and
		// cancelKeyVerify dismisses it on cancel.
		_activity.prepareTextInputDialog("Activation key", "Please enter your activation key.", "", _keyEnteredCallback, null);
		_activity.showDialog(4);
	}
	
	ActivityWithBuiltInDialogs.TextInputListener _keyEnteredCallback = new ActivityWithBuiltInDialogs.TextInputListener(){
		public void onTextEntered(String val){
			verifyKey(val);
		}
	};
	
	private KeyVerifierWorker _kvw = null;
	
	/**
	 * A null or empty key only shows a toast. Otherwise the wait dialog 0 is shown and
	 * KeyVerifierWorker runs on a new thread, reporting back through keyVerified.
	 */
	private void verifyKey(String key){
		if((key == null)||(key.equals(""))){
			Toast.makeText(_activity, "Please enter a activation key and click Ok.", 1).show();
		}
		else{
			_activity.prepareCancellableDialog("Verifying activation code.", 
					"Please wait while we verify the activation code...", _cancelKeyVerify);
			_activity.showDialog(0);
			MapDb md = MapDb.getInstance();
			_kvw = new KeyVerifierWorker(md, key, this);
			Thread t = new Thread(_kvw);
			t.start();
		}
	}
	
	private Cancellable _cancelKeyVerify = new Cancellable(){
		public void cancel(){
			cancelKeyVerify(false);
		}
	};
	
	/**
	 * Called from the worker thread, so the dialog and toast work is posted to the UI thread.
	 */
	public void keyVerified(final boolean succ, final String msg){
		_activity.runOnUiThread(new Runnable(){
			public void run(){
				KeyVerificationPostBody(succ, msg);
			}
		});
	}
	
	public void KeyVerificationPostBody(boolean succ, String msg){
		// Cleared first so that a later cancelKeyVerify finds nothing to cancel. The parked list
		// is only resumed on success, and without a parked list, as when registerNewKey is called
		// directly, only the toast appears.
		_kvw = null;
		try{
			_activity.dismissDialog(0);
		}
		catch(Exception e){};
		if(succ){
			try{
				_activity.dismissDialog(4);
			}
			catch(Exception e){};
			if(_currMapListForWhichKeyEntered != null){
				downloadListOfMaps(_currMapListForWhichKeyEntered);
			}
		}
		Toast.makeText(_activity, msg, 1).show();
	}
	
	/**
	 * Does nothing unless a verification is pending. toastMsg is true only when called from
	 * OnActivityPause.
	 */
	private void cancelKeyVerify(boolean toastMsg){
		if(_kvw != null){
			_kvw.cancel();
			_kvw = null;
			try{
				_activity.dismissDialog(0);
			}
			catch(Exception e){};
			//see if it was on the key dialog
			try{
				_activity.dismissDialog(4);
			}
			catch(Exception e){};
	
			if(toastMsg)
				Toast.makeText(_activity, "Key verify cancelled since activity paused by system.", 1).show();
		}
	}
	
	
	private DialogInterface.OnClickListener _callbackOnFailure = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int button){
			try{
				_activity.dismissDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			}
			catch(Exception e){};
			emitCallback(false);
		}
	};

    /**
     * The listener may be null; the screen lock is released either way.
     */
    private void emitCallback(boolean success){
    	if(_listener != null)
    		_listener.onDownloadFinish(success);
		keepThisScreenOn(false);
    }
    
	private void openMapNamesScreen(){
		emitCallback(true);
	}

    /**
     * After the success dialog, leftover charts from a capped batch are offered first; the
     * listener hears of success only when none remain or the user declines them.
     */
    private DialogInterface.OnClickListener _infoDialogButtonCallback = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int button){
			try{
				_activity.dismissDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			}
			catch(Exception e){};
			if((_remainingCharts == null)||(_remainingCharts.size() <= 0))
				openMapNamesScreen();
			else downloadRemainingChartsWithAsking();
		}
	};

	
	/**
	 * The trimmed batch waiting for the "too many" notice to be dismissed before it downloads.
	 */
	private Vector _listOfMapsToDownload = null;
	
	private DialogInterface.OnClickListener _toomanyChartsMessageDismissed = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int button){
			try{
				_activity.dismissDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			}
			catch(Exception e){};
			//now actually download the list.
			if(_listOfMapsToDownload != null){
				downloadListOfMaps(_listOfMapsToDownload);
			}
		}
	};
	
	/**
	 * An expired licence stops here. Otherwise the ask dialog's positive button downloads this one
	 * map, and the message changes if the key is already in MapDb.
	 */
	public void downloadMapWithAsking(String mapKey, String name){
		boolean hasLicenseExpired = DateTimeUtil.hasLicenseExpired();
		if(hasLicenseExpired){
			_activity.showLicenseExpiredDialog((short)0);
			return;
		}
		MapDb mapDb = MapDb.getInstance();
		String msg2 = null;
		if(mapDb.mapExists(mapKey)){
			msg2 = "You already have map/data for " + name + ". Do you want to re-download?";
		}
		else msg2 = "This will download map/data for " + name + ". Continue?";
		String title = "Download " + name;
		DownloadSpecificMap positive = new DownloadSpecificMap(mapKey, name);
		_activity.prepareAskDialog(title, msg2, positive, null);
		_activity.showDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
	}
	
	/**
	 * These are static, so the fresh instance made by downloadRemainingCharts sees the same
	 * leftovers, filter and cap as the instance that split the batch.
	 */
	private static Vector _remainingCharts = null;
	private static boolean _savedFilterAlreadyDownloaded = true;
	private static int _savedMaxChartsToDownload = -1; 
	
	/**
	 * The cap -1 means no limit. Example: filter on, cap 3, five pairs of which one exists: the
	 * existing one is dropped, the first three new ones are kept and the fifth goes to
	 * _remainingCharts. With the filter off and five pairs, the first three are kept and two are
	 * left over. The old leftover Vector stays referenced by v when _remainingCharts is replaced,
	 * so leftovers can be passed back in.
	 */
	public void downloadMapList(Vector v, boolean filterAlreadyDownloaded, int maxChartsToDownload){
		_savedFilterAlreadyDownloaded = filterAlreadyDownloaded ;
		_savedMaxChartsToDownload = maxChartsToDownload;
		boolean hasLicenseExpired = DateTimeUtil.hasLicenseExpired();
		if(hasLicenseExpired){
			_activity.showLicenseExpiredDialog((short)0);
			return;
		}
		_remainingCharts = null;
		_remainingCharts = new Vector();
		boolean chartsRemaining = false;
		if(filterAlreadyDownloaded){
			MapDb mapDb = MapDb.getInstance();
			Vector newMapTobeDownloadedList = new Vector();
			Enumeration e;
			for(e = v.elements(); e.hasMoreElements();){
				Pair p = (Pair)e.nextElement();
				boolean mapExists = mapDb.mapExists((String)p.first);
				if(!mapExists){
					if((maxChartsToDownload != -1)&&(newMapTobeDownloadedList.size() >= maxChartsToDownload)){
						_remainingCharts.addElement(p);
						chartsRemaining = true;
					}
					else newMapTobeDownloadedList.addElement(p);    		            		
				}
			}
			v = newMapTobeDownloadedList;
		}
		else{
			if((maxChartsToDownload != -1)&&(v.size() > maxChartsToDownload)){
				//must cut
				final int max2 = maxChartsToDownload;
				Vector newMapTobeDownloadedList = new Vector();
				Enumeration e;
				for(e = v.elements(); e.hasMoreElements();){
					Pair p = (Pair)e.nextElement();
					if(newMapTobeDownloadedList.size() >= max2){
						_remainingCharts.addElement(p);
					}
					else  newMapTobeDownloadedList.addElement(p);
				}
				v = newMapTobeDownloadedList;
				chartsRemaining = true;
			}
		}


		// When nothing is left to download, only an info dialog is shown with no button callback,
		// so the listener is not called.
		if(v.size() == 0){
			_activity.prepareInfoDialog("All Charts Exist", "All the charts shown on this screen exist on your device.", null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		}
		else{
			_listOfMapsToDownload = v;
			// When the batch was capped, the download starts only after the notice is dismissed,
			// through _toomanyChartsMessageDismissed.
			if(chartsRemaining){
				String msg2 = "The app will sync the first " + maxChartsToDownload + " charts that currently do not exist on your device. You can download the remaining afer the current download job finishes.";
				_activity.prepareCustomInfoDialog("Too many map quads", msg2, _toomanyChartsMessageDismissed, "Ok");					
				_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);							
			}
			else downloadListOfMaps(v);

		}
	}
	
	
	private void downloadRemainingChartsWithAsking(){
		// Only reached when _remainingCharts holds at least one pair.
		String msg2 = "You still have " + _remainingCharts.size() + " left for download. Continue downloading them?";
		_activity.prepareAskDialog("Download Remaining Charts?", msg2, this._downloadRemainingCharts, this._doNotDownloadRemainingCharts);				
		_activity.showDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);        		
	}	
    
    private void downloadRemainingCharts(){
    	if((_remainingCharts != null)&&(_remainingCharts.size() > 0)){
    		// A new instance with the same activity and listener splits the leftovers again; for
    		// example, seven leftovers with a cap of 3 give three downloads now and four left.
    		MapDownloadUtil mdu = new MapDownloadUtil(_activity, this._listener);
    		mdu.downloadMapList(_remainingCharts, _savedFilterAlreadyDownloaded, _savedMaxChartsToDownload);
    	}
    }
	
    private DialogInterface.OnClickListener _promptUpgradeFromTrialCallback
			= new DialogInterface.OnClickListener(){
		// Removes the purchase ask dialog 2 and then hands off to the purchase flow.
		public void onClick(DialogInterface dialog, int button){
			try{
				_activity.removeManagedDialog(2);
			}
			catch(Exception e){};
			MapExpiredHelper.launchActivityOrBrowserForPurchase(_activity);
		}
	};
    
    private DialogInterface.OnClickListener _downloadRemainingCharts
			= new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int button){
			try{
				_activity.removeManagedDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
			}
			catch(Exception e){};
			downloadRemainingCharts();
		}
	};

	private DialogInterface.OnClickListener _doNotDownloadRemainingCharts
	 		= new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int button){
			try{
				_activity.removeManagedDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
			}
			catch(Exception e){};
			MapDownloadUtil.this.openMapNamesScreen();
		}
	};
    
	private Triplet _downloadCallArgs = null;

	/**
	 * The arguments are saved because SelectStatesToSubscribeHelper reports back later through
	 * selectStateActionCompletedByUser. The activity must be a TrackNavigatorActivity or the cast
	 * throws ClassCastException.
	 */
	public void downloadMapListWithPromptToSelectStates(Vector v,
			boolean filterAlreadyDownloaded, int maxChartsToDownload) {
		//save args
		Boolean filter = Boolean.valueOf(filterAlreadyDownloaded);
		Integer max = new Integer(maxChartsToDownload);
		Triplet triplet = new Triplet(v, filter, max);
		_downloadCallArgs = triplet;

		TrackListScreenNavigator tln = ((TrackNavigatorActivity)_activity)._trackNavigator;
		SelectStatesToSubscribeHelper sstsh = new SelectStatesToSubscribeHelper(this, tln);
		sstsh.execute();
	}
	
	public void selectStateActionCancelledByUser() {

	}
	
	public void selectStateActionCompletedByUser() {
		//use the args saved earlier for download, then clear them
		if(_downloadCallArgs != null){
			Vector v = (Vector)_downloadCallArgs.first;
			Boolean filter = (Boolean)_downloadCallArgs.second;
			Integer max = (Integer)_downloadCallArgs.third;
			downloadMapList(v, filter, max);
			_downloadCallArgs = null;
		}
	}
	
	/**
	 * Flattens every SearchResult's key pairs into new Pair objects in order. With keepUnique, the
	 * first occurrence of a key wins: results [A, B] and [B, C] give A, B, C, and without it they
	 * give A, B, B, C.
	 */
	public static Vector SearchResultsVToKeyNamePairV(Vector searchResults, boolean keepUnique){
		HashSet mapKeySet = null;
		if(keepUnique)
			mapKeySet = new HashSet();
		Vector v = new Vector();
		Enumeration results;
		for(results = searchResults.elements(); results.hasMoreElements();){
			SearchResult sr = (SearchResult)results.nextElement();
			Enumeration mapKeys;
			for(mapKeys = sr.getMapKeys().elements(); mapKeys.hasMoreElements();){
				Pair pair = (Pair)mapKeys.nextElement();
				String key = (String)pair.first;
				if((mapKeySet != null)&&mapKeySet.contains(key))
					continue;
				String viewName = (String)pair.second;
				Pair addPair = new Pair(key, viewName);
				v.addElement(addPair);
				if(mapKeySet != null)
					mapKeySet.add(key);
			}
		}
		return v;
	}

	public void downloadSeachResults(Vector searchResults, boolean filterAlreadyDownloaded, int maxChartsToDownload){
		// Duplicate keys across results are always removed before the batch is split.
		Vector keyNameV = SearchResultsVToKeyNamePairV(searchResults, true);
		downloadMapList(keyNameV, filterAlreadyDownloaded, maxChartsToDownload);
	}

	// //////////////////Class to encapsulate action to download map
	class DownloadSpecificMap implements DialogInterface.OnClickListener {
		private String _mk = null;
		private String _vn = null;

		public DownloadSpecificMap(String mapKey, String viewName) {
			_mk = mapKey;
			_vn = viewName;
		}

		/**
		 * The positive button of downloadMapWithAsking: it removes the ask dialog and downloads
		 * this single map with no leftover batch.
		 */
		public void onClick(DialogInterface dialog, int button) {
			// download specific map.
			try {
				_activity.removeManagedDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
			} catch (Exception e) {
			}
			;
			downloadMap(_mk, _vn);
		}
	}

	public void onCancelDone() {
		
	}

}
