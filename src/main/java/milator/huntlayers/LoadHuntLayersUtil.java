/*
 * Runs one hunt-layer operation per instance. The constructor stores the operation code, its
 * arguments and the activity, and execute() dispatches on that code to a starter method. The
 * starter shows a non-cancellable progress dialog and either starts a worker thread or hands off
 * to a catalog downloader or HTTP getter, whose callbacks this class implements. Workers load or
 * save state lists and region collections through HuntCatalog, SubscrDb and UserLayerPreferences.
 * Every path ends in issueCallBack, which moves to the UI thread, removes the dialog, passes the
 * result and an optional suggested follow-up operation to the listener, and shows an error dialog
 * on failure.
 */
package milator.huntlayers;

import android.util.Log;

import java.util.Vector;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.DownloadAndUnzipListener;
import milator.network.HttpUrlTextReceiver;
import milator.rnccatalog.KeyValueFileParser;
import milator.storage.RestUrls;
import milator.subscriptions.SubscrDb;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;

/*
Classes to load state and region specific hunt layer controlling parameters.
 
 Each invocation is tied to exactly one requested operation and issues one callback.
 Call back carries the loaded object (for example a collection of HuntRegions), if any.
 Call back contains error if any.
 
 Work is done on a worker thread. Call back is issued on main thread.
 */

class LoadHuntLayersUtil implements DownloadAndUnzipListener, HttpUrlTextReceiver {
	/**
	 * Codes 0 to 5 are requested operations dispatched by execute().
	 * PUSH_STATES_TO_SELECT_AND_ENABLE_DEFAULT_LAYERS and RESTART_MAP_FOR_REGION_UPDATE are passed
	 * as the suggested follow-up in a separate callback argument. Their values coincide with
	 * request codes (both RESTART_MAP_FOR_REGION_UPDATE and SAVE_SELECTED_STATES_TO_FILE are 2),
	 * so they are told apart only by which argument carries them.
	 */
	public static final int LOAD_LAYERS_OVER_NETWORK_OR_DISK = 0;
	public static final int LOAD_LAYERS_OVER_NETWORK = 1;
	public static final int RESTART_MAP_FOR_REGION_UPDATE = 2;
	public static final int LOAD_AVAILABLE_STATES_FROM_FILE = 3;
	public static final int LOAD_STATES_TO_SUBSCRIBE_OVER_NETWORK =4;
	public static final int SAVE_SELECTED_STATES_TO_FILE = 2;
	public static final int SAVE_SUBSCRIBED_STATES_TO_DISK = 5;
	public static final int PUSH_STATES_TO_SELECT_AND_ENABLE_DEFAULT_LAYERS = 0;
	
	//signals that no follow-up layer operation is suggested to the caller.
	public static final int SUGGESTED_LAYERS_OPERATION_UNKNOWN = -1;
	
	/**
	 * requestedOperation echoes the code given to the constructor, so one listener can tell
	 * results from several instances apart.
	 */
	public interface LoadHuntLayersUtilListener {
		public void huntLayersOperationResult(Object loadedObject, boolean hasErrors, String errMsg, int suggestedLayersOperation, int requestedOperation);
	}
	
	private LoadHuntLayersUtilListener _listener;
	private int _requestedOper;
	/**
	 * Holds the list of state names for the two save operations; the load operations never read
	 * it.
	 */
	private Vector _operArgs;
	private ActivityWithBuiltInDialogs _activity;
	private HuntLayerCatalogDownloader _rcd;
	/**
	 * Checked before the listener is notified; when true, both the result and any error dialog are
	 * dropped.
	 */
	private boolean _cancelled;
	private AsynchronousHttpUrlGetter _ahug;
	
	LoadHuntLayersUtil(LoadHuntLayersUtilListener l, int oper, Vector operArgs, ActivityWithBuiltInDialogs activity) {
		_listener = l;
		_requestedOper = oper;
		_operArgs = operArgs;
		_activity = activity;
		_rcd = null;
		_cancelled = false;
		_ahug = null;
	}

		
	void showNonCancellableDialog(String msgTitle, String msg) {
		_activity.prepareNonCancellableProgressDialog(msgTitle, msg);
		_activity.showDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_DIALOG);
	}
	
	/**
	 * Workers run on background threads, but PostIssueCallBack touches dialogs and the listener,
	 * so the call is posted to the activity's UI thread with the final arguments captured by the
	 * Runnable.
	 */
	void issueCallBack(final Object loadedObject, final boolean hasErrors, final String errMsg, final int  suggestedLayersOperation) {
		Runnable r = new Runnable() {
		
			@Override
			public void run() {
				PostIssueCallBack(loadedObject, hasErrors, errMsg, suggestedLayersOperation);
			}
		};
		_activity.runOnUiThread(r);
	}
	
	void PostIssueCallBack(Object loadedObject, boolean hasErrors, String errMsg, int  suggestedLayersOperation) {
		// Removal is wrapped so that any failure removing the dialog cannot keep the listener from
		// being notified.
		try {
			_activity.removeDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_DIALOG);
		} catch (Exception e) {
			
		}
		if (_listener != null && !_cancelled) {
			_listener.huntLayersOperationResult(loadedObject, hasErrors, errMsg, suggestedLayersOperation, _requestedOper);
			// The error dialog follows the listener call and appears only when a listener exists
			// and the operation is not cancelled; a null message is shown as an empty one.
			if (hasErrors) {
				if (errMsg == null)
					errMsg = "";
				_activity.prepareInfoDialog("Error", errMsg, null);
				_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			}
		}
	}
	
	void refreshCatalog() {
		showNonCancellableDialog("Loading from network.", 
				"Please wait while we load the list of available layers from network...");
		
		// The downloader reports back through downloadAndUnzipFinished on this object.
		_rcd = new HuntLayerCatalogDownloader(this);
		Thread t = new Thread(_rcd);
		t.start();
		
	}
	
	//Downloader callback
	public void downloadAndUnzipFinished(String url, boolean hasErrors, String error) {
		if (hasErrors) {
			issueCallBack(null, true, error, SUGGESTED_LAYERS_OPERATION_UNKNOWN);
		} else {
			//success
			String statesFileUrl = HuntCatalog.getInstance().getStatesFileUrl();
			// After a successful download, the states file is parsed only to validate it; p.first
			// holds an error message, or null on success.
			Pair p = KeyValueFileParser.parseKeyValueFile(statesFileUrl);
			if (p.first != null) {
				//There was an error parsing states file. Error message is in p.first;
				//delete this file from disk again
				try {
					// Deleting the bad file makes the next refreshOverNetworkOrDisk see it as
					// missing and download the catalog again instead of loading from disk.
					FileUtil.deleteIOneFile(statesFileUrl);
				} catch (Exception e) {
					
				}
				issueCallBack(null, true, (String)p.first, SUGGESTED_LAYERS_OPERATION_UNKNOWN);
			} else {
				refreshOverDiskWorker(null);
			}	
		}
	}
	
	void refreshOverDiskWorker(Object dummy) {
		Vector selectedStates = HuntCatalog.getInstance().getSelectedStates();
		if(( selectedStates == null) || ( selectedStates.size() == 0)) {
			//No states selected. Load the region collection for the default enabled layers
			//and suggest pushing the states selection screen.
			issueCallBack(  getHuntRegionCollectionForDefaultEnabledLayers(), false, "", PUSH_STATES_TO_SELECT_AND_ENABLE_DEFAULT_LAYERS);
		} else {
			// Every selected state's region file is merged into one collection, which may be null
			// if none could be read.
			issueCallBack(  getHuntRegionCollectionForSelectedStates(), false, "", SUGGESTED_LAYERS_OPERATION_UNKNOWN);
		}	
	}
	
	void refreshOverDisk() {
		showNonCancellableDialog("Loading Hunt Layers.", 
				"Please wait while we load the list of available layers from disk...");
		
		//load the catalog on a background thread
		Thread t = new Thread(new Runnable(){
			public void run() {
				refreshOverDiskWorker(null);
			}
		});
		t.start();
	}
	
	void refreshOverNetworkOrDisk() {
		String statesFileUrl = HuntCatalog.getInstance().getStatesFileUrl();
        // The states file's presence picks the path. When it is missing, for example after a parse
        // failure deleted it, the catalog is downloaded; otherwise everything loads from disk.
        if (!FileUtil.exists(statesFileUrl)) {
            refreshCatalog();
        } else {
            refreshOverDisk();
        }
	}
	
	//It just loads the states file from disk and doesn't parse the layer information
	void loadAvailableStatesFromFile() {
		showNonCancellableDialog("Loading supported states.", 
				"Please wait while we load the list of supported states...");
		Thread t = new Thread( new Runnable () {
			public void run() {
				loadAvailableStatesFromFileWorker(null);
			}
		});
		t.start();
	}
	
	//It just loads the states file from disk and doesn't parse the layer information
	void loadAvailableStatesFromFileWorker(Object dummy) {
		String statesFileUrl = HuntCatalog.getInstance().getStatesFileUrl();
		Pair p = KeyValueFileParser.parseKeyValueFile(statesFileUrl);
		if (p.first != null) {
			//There was an error parsing states file. Error message is in p.first;
			//you can't proceed. Either the file is missing or is bad. better to delete it.
			try {
				FileUtil.deleteIOneFile(statesFileUrl);
			} catch (Exception e) {
				
			}
			issueCallBack(null, true, "You must refresh hunt layers before you can filter state specific layers." + (String)p.first, SUGGESTED_LAYERS_OPERATION_UNKNOWN);
		} else {
			// On success, p.second, the parsed key-value content, is delivered as the loaded
			// object.
			issueCallBack(p.second, false, "", SUGGESTED_LAYERS_OPERATION_UNKNOWN);
		}	
		
	}
	
	void saveSubscribedStates() {
		showNonCancellableDialog("Saving selected states.", 
				"Please wait while we save the list of selected states...");
			Thread t = new Thread(new Runnable(){
				public void run() {
					saveSubscribedStatesToFileWorker(null);
				}
			});
			t.start();
	}
	
	void saveSubscribedStatesToFileWorker(Object dummy) {
		try {
			Vector v = _operArgs;
			// The arguments are handed to SubscrDb as the subscribed state list; any exception
			// becomes an error callback with its text appended.
			SubscrDb.getInstance().saveSubscribedStates(v);	
			issueCallBack(null, false, "", SUGGESTED_LAYERS_OPERATION_UNKNOWN);	
		} catch (Exception e) {
			issueCallBack(null, true, "Error saving selected states to disk." + e.toString(), SUGGESTED_LAYERS_OPERATION_UNKNOWN);
		}
	}
	
	void saveSelectedStatesToFile() {
		showNonCancellableDialog("Saving selected states.", 
			"Please wait while we save the list of supported states...");
		Thread t = new Thread(new Runnable(){
			public void run() {
				saveSelectedStatesToFileWorker(null);
			}
			});
		t.start();
	}
	
	//r = a - s
	static Vector NSStringArrayDiff(Vector a, Vector s) {
		// Keeps the order of a and any duplicates in it. A null s counts as empty, while a must be
		// non-null. For example, a = [A, B, C] and s = [B] give [A, C]. Each item is compared
		// against all of s, so cost grows with a.size() times s.size().
		Vector r = new Vector();
		if (s == null)
			s = new Vector();
		int n = a.size();
		for (int i = 0; i < n; ++i) {
			String item = (String)a.elementAt(i);
			
			//make sure that this item is not present in s
			boolean alreadyExits = false;
			int ns = s.size();
			for (int j = 0; j < ns; j++) {
				String t = (String)s.elementAt(j);
				if (item.equals(t)) {
					alreadyExits = true;
					break;
				}
			}
			
			if (!alreadyExits) {
				r.addElement(item);	
			}
		}
		
		return r;
	}
	
	//return true if the preferences have been changed
	static boolean saveDefaultEnabledLayersForOneStateToUserPrefs(String stateName) {
		// For each enabled actual layer, the preference is turned on under its region's id. When
		// the state's file cannot be read or parsed, it returns false without touching
		// preferences.
		Log.d("mbgl", "Saving default enabled layers for state:" + stateName);
		//iterate through every layer of every region of state
		//and for layers that are enabled, enable prefs for the region
		UserLayerPreferences ulp = UserLayerPreferences.getInstance();
		boolean modified = false;
		
		HuntRegionCollection hrc = getHuntRegionCollectionForOneState(stateName);
		if (hrc == null)
			return false;
		Vector huntRegions = hrc.getHuntRegionsV();
       
		for (int j = 0, hunRegionsCount = huntRegions.size(); j < hunRegionsCount; ++j) {
			HuntRegion hr = (HuntRegion) huntRegions.elementAt(j);
			Vector ull = hr.getUserLayersV();
			
			String regionid = hr.getRegionid();
			for (int k = 0, ullCount = ull.size(); k < ullCount; ++k) {
				UserLayer ul = (UserLayer)ull.elementAt(k);
				Vector actualLayersV = ul.getActualLayersV();
				
				for (int l = 0, actualLayersCount = actualLayersV.size(); l < actualLayersCount; ++l) {
					ActualLayer al = (ActualLayer)actualLayersV.elementAt(l);
					if (al.getEnabled()) {
						//enable this layer for this regionid in prefs
						if (ulp.updateObjectType(al.getLayerid(), regionid, true)) {
							modified = true;
						}
					}
				}
			}
		}
	
		// Preferences are written once, after all regions, and only when something changed.
		if (modified)
			ulp.savePreferences();
		return modified;
	}
	
	/**
	 * Every state is processed even after one returns true, because the call sits inside the if
	 * condition rather than being short-circuited.
	 */
	private static boolean saveDefaultEnabledLayersForStates(Vector newStates) {
		boolean modified = false;
		for (int j = 0, statesCount = newStates.size(); j < statesCount; ++j) {
			String state = (String)newStates.elementAt(j);
			if (saveDefaultEnabledLayersForOneStateToUserPrefs(state)) {
				modified = true;
			}
		}
		return modified;
	}
	void saveSelectedStatesToFileWorker(Object dummy) {
		try {
			HuntCatalog catalog = HuntCatalog.getInstance();
			
			// The previous selection is read before saveSelectedStatesToDisk stores the new one,
			// so the diff is taken against what was selected before this save.
			Vector originalStates = catalog.getSelectedStates();
			
			//get only those that are newly selected. For the rest we leave it as is. They were already loaded prior to this operation.
			//they should stay that way.
			Vector newStates = NSStringArrayDiff(_operArgs, originalStates);
			boolean somethingChanged = saveDefaultEnabledLayersForStates(newStates);
			
			catalog.saveSelectedStatesToDisk(_operArgs);	
			UserLayerPreferences upl = UserLayerPreferences.getInstance();
			// keepLayersInTheseRegionsOnly is the left operand of ||, so it is always called with
			// the new selection. Either change triggers one save and a suggestion to restart the
			// map.
			if (upl.keepLayersInTheseRegionsOnly(_operArgs) || somethingChanged) {
				upl.savePreferences();
				issueCallBack(null, false, "", RESTART_MAP_FOR_REGION_UPDATE);
			} else {
				issueCallBack(null, false, "", SUGGESTED_LAYERS_OPERATION_UNKNOWN);
			}
		} catch (Exception e) {
			issueCallBack(null, true, "Error saving selected states to disk." + e.toString(), SUGGESTED_LAYERS_OPERATION_UNKNOWN);
		}
	}
	
	void refreshStatesToSubscribeOverNetwork() {
		showNonCancellableDialog("Loading from network.", 
			"Please wait while we refresh the list of available states to choose from...");
		String statesToSubscribeUrl = RestUrls.getInstance().
				getStatesAvailabletoSubscribeHttpUrl();
		_ahug = new AsynchronousHttpUrlGetter(this);
		// A single URL with a null tag is queued; the response arrives in setUrlText.
		_ahug.addUrl(null, statesToSubscribeUrl);
		Thread t = new Thread(_ahug);
		t.start();	
	}
	
	//HttpUrlTextReceiver Callback
	public void allUrlsFetched() {
	}
	
	//HttpUrlTextReceiver callback
	public void setUrlText(Object tag, String url, String contents, boolean hasError, String errorMessage) {
		// Network and parse failures share one error path with a common prefix. p stays null only
		// on the hasError path, where it is never read.
		boolean hasErrors = false;
		Pair p = null;
		if (hasError) {
			hasErrors = true;
			errorMessage = "An error occurred when trying to refresh available states to select." + errorMessage;
		} else {
			p = KeyValueFileParser.parseKeyValueString(contents);
			if (p.first != null) {
				hasErrors = true;
				errorMessage = "An error occurred when trying to refresh available states to select." + (String)p.first;
			}	
		}
		
		if (hasErrors) {
			issueCallBack(null, hasErrors, errorMessage, SUGGESTED_LAYERS_OPERATION_UNKNOWN);
		} else {
			issueCallBack(p.second, false, "", SUGGESTED_LAYERS_OPERATION_UNKNOWN);
		}
	}
	
	public void unforeSeenException(String reason) {
		String reasonString = "Error while fetching the list of available states to choose from." + reason;
		issueCallBack(null, true, reasonString, SUGGESTED_LAYERS_OPERATION_UNKNOWN);
	}
	
	private static HuntRegionCollection 
	getHuntRegionCollectionForOneState(String stateName) {
		// Returns null after logging when the file cannot be read or parsing throws; both callers
		// treat null as no regions for that state.
		String  fileUrl = HuntCatalog.getInstance().getStateHuntLayersFileUrl(stateName);
		try {
			String layersText = FileUtil.readStringFromFile(fileUrl);
			if (layersText != null) {
				return ParseHuntLayers.parseLineByLineStringToHuntLayers(layersText);
			} else 
				Log.d("mbgl", "Unable to read huntlayers for state:" + fileUrl);
		} catch (Exception e) {
			Log.d("mbgl", "Error parsing huntlayers for state for state:" + fileUrl);
		} 
		
		return null;
	}
	
	private static HuntRegionCollection 
	getHuntRegionCollectionForSelectedStates() {
		HuntCatalog catalog = HuntCatalog.getInstance();
		Vector selectedStates = catalog.getSelectedStates();
		HuntRegionCollection huntRegionCollection = null;
		// The first readable state's collection becomes the accumulator, and later states' regions
		// are appended to it in place. Example: A with 2 regions, B unreadable and C with 3
		// regions give A's collection holding 5 regions. The result is null if nothing is selected
		// or readable.
		if ((selectedStates != null) && (selectedStates.size() > 0)) {
			//concatenate the regions of all selected states into one collection
			for (int j = 0, statesCount = selectedStates.size(); j < statesCount; ++j) {
				String stateName = (String)selectedStates.elementAt(j);
		        HuntRegionCollection hrc = getHuntRegionCollectionForOneState(stateName);
		        if (huntRegionCollection == null) {
		        	huntRegionCollection = hrc;
		        } else if (hrc != null) {
		        	Vector hrV = hrc.getHuntRegionsV();
		        	for (int k = 0, huntRCount = hrV.size(); k < huntRCount; ++k) {
		        		HuntRegion hr = (HuntRegion)hrV.elementAt(k);
		        		huntRegionCollection.getHuntRegionsV().addElement(hr);
		        	}
		        }
			}
		}
		return huntRegionCollection;
	}
	
	private static HuntRegionCollection 
	getHuntRegionCollectionForDefaultEnabledLayers() {
		// The default layers are read as a state file named default_enabled, through the same
		// per-state lookup.
		return getHuntRegionCollectionForOneState("default_enabled");
	}
	
	void execute() {
		// Each case starts its own dialog and thread or download; a code not listed here does
		// nothing, and no callback is issued.
		switch (_requestedOper) {
			case LOAD_LAYERS_OVER_NETWORK_OR_DISK:
				refreshOverNetworkOrDisk();
				break;
			case LOAD_LAYERS_OVER_NETWORK:
				refreshCatalog();
				break;
			case SAVE_SELECTED_STATES_TO_FILE:
				saveSelectedStatesToFile();
				break;
			case LOAD_STATES_TO_SUBSCRIBE_OVER_NETWORK:
				refreshStatesToSubscribeOverNetwork();
				break;
			case LOAD_AVAILABLE_STATES_FROM_FILE:
				loadAvailableStatesFromFile();
				break;
			case SAVE_SUBSCRIBED_STATES_TO_DISK:
				saveSubscribedStates();
				break;
		}	
	}
}
