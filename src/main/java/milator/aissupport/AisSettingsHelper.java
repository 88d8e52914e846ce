/*
 * Builds and runs a dialog for NMEA/AIS connection settings: execute inflates the layout, fills
 * the fields from the last-used settings, and shows the dialog through the host activity's
 * numbered built-in dialog slots. The start button validates link type, host, port and target-lost
 * threshold. When GPS over NMEA is newly chosen, it first shows a confirmation dialog whose Yes
 * handler reruns the same check. On success it writes changed values to the shared preferences,
 * closes the dialog and notifies the listener. The view fields must be looked up before
 * loadHostAndPortFromSavedPrefs or any spinner callback dereferences them.
 */
package milator.aissupport;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Vector;

import milator.storage.TrackStorePreferences;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

public class AisSettingsHelper 
{
	/**
	 * Called only after every field passes validation and any changes are stored; cancel and
	 * validation errors never reach it.
	 */
	public interface AisSettingsHelperListener
		{
		public void nmeaSettingsSavedAndVerified() ;
		} ;

	public final static int SETTINGS_MODE_NONE = 0 ;
	/**
	 * The only effect of this mode is relabelling the start button to "Save"; validation and
	 * saving run the same way in both modes.
	 */
	public final static int SAVE_SETTINGS_ONLY_MODE = 1 ;
	
	/**
	 * Host activity whose info, ask and custom-view dialog slots this helper prepares, shows and
	 * removes.
	 */
	private ActivityWithBuiltInDialogs _activity = null ;
	private AisSettingsHelperListener _listener = null ;
	private int _mode = SETTINGS_MODE_NONE ;
	
	public AisSettingsHelper(ActivityWithBuiltInDialogs parent,
	                         AisSettingsHelperListener listener)
		{
		this(parent, listener, SETTINGS_MODE_NONE) ;		
		}
	
	public AisSettingsHelper(ActivityWithBuiltInDialogs parent,
                             AisSettingsHelperListener listener,
                             int mode)
		{
		_activity = parent ;
		_listener = listener ;
		_mode = mode ;
		}

	private ActivityWithBuiltInDialogs getActivityWithBuiltInDialogs()
		{
		return _activity ;		
		}
	
	//
	// Views for Ais Set Up.
	private Spinner _predefinedConnectionSettings = null ;
	 
	/**
	 * Assigned in setUpAisAndStart and null before then.
	 */
	private Spinner _linkTypeField = null ;
	private View _hostFieldContainer = null ;
	private EditText _hostField = null ;
	private EditText _portField = null ;
	private EditText _targetLostThresholdField = null ;
	private CheckBox _useNmeaGpsField = null ;
	
	/**
	 * The settings dialog stays open, so the user can correct the field and press the button
	 * again.
	 */
	private void giveErrorMessage(String msg)
		{
		final ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs() ;
		activity.prepareInfoDialog("Error", msg, null) ;
		activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG) ;
		}
	
	/**
	 * When the given configuration is the last-connection entry, link type, host and port come
	 * from stored preferences; otherwise they come from the configuration. The threshold and the
	 * GPS-over-NMEA checkbox always come from preferences, so choosing a predefined device never
	 * changes them.
	 */
	private void loadHostAndPortFromSavedPrefs(NmeaConnectionConfiguration initialSettings)
		{
		final boolean wantCurrentNmeaSettings = initialSettings.isLastConnectionSettingsConfiguration() ;
		
		final ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs() ;
		final TrackStorePreferences prefs = TrackStorePreferences.getInstance() ;
				
		// Build list of link types...
		String [] linkTypes = NmeaConnectionConsts.LINK_TYPE_STRINGS ;
		int nLinkTypes = linkTypes.length ;
		// Spinner positions double as link type values: the stored type selects a position here,
		// and verifyArgsAndStartAis reads the selected position back as the type.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, linkTypes) ;
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;
		_linkTypeField.setAdapter(adapter) ;
		int linkType = 0 ;
		if (wantCurrentNmeaSettings)
			{
			linkType = prefs.getNmeaLinkType() ;
			}
		else
			{
			linkType = initialSettings.getLinkType() ;			
			}
		try
			{
			// A stored type outside the valid set falls back to position 0; any exception from
			// setSelection is ignored and leaves the current selection.
			if (NmeaConnectionConsts.isValidLinkType(linkType))
				{
				_linkTypeField.setSelection(linkType) ;
				}
			else
				{
				_linkTypeField.setSelection(0) ;
				}
			}
		catch (Exception e)
			{			
			}

		// Reattached on each reload, replacing the previous listener; every selection change shows
		// or hides the host row through LinkTypeClickBody.
		_linkTypeField.setOnItemSelectedListener
			(new AdapterView.OnItemSelectedListener()
				{
				public void onItemSelected(AdapterView<?> parent,
						View view, int pos, long id)
					{
					LinkTypeClickBody(pos) ;
					}
				
				public void onNothingSelected(AdapterView<?> parent)
					{
					}
				}) ;		
		
		String hostName = null ;
		if (wantCurrentNmeaSettings)
			{
			hostName = prefs.getAisHostName() ;
			}
		else
			{
			hostName = initialSettings.getHostName() ;			
			}
		if (hostName == null || hostName.equals(""))
			{
			_hostField.setText("") ;
			}
		else
			{
			_hostField.setText(hostName) ;
			}
				
		int port = -1 ;
		if (wantCurrentNmeaSettings)
			{
			port = prefs.getAisPort() ;
			}
		else
			{
			port = initialSettings.getPort() ;			
			}
		// A negative port, such as -1, leaves the field blank, so the user must type one before
		// validation passes.
		if (port < 0)
			{
			_portField.setText("") ;
			}
		else
			{
			String portStr = "" + port ;
			_portField.setText(portStr) ;
			}
		
		// Shown as Java double text, so a stored 10 appears as "10.0".
		double thresh = prefs.getAisTargetLostThreshold() ;
		String threshStr = "" + thresh ;
		_targetLostThresholdField.setText(threshStr) ;
		int nmeaType = prefs.getGeolocatorType() ;
		// Geolocator type 1 is GPS over NMEA.
		if (nmeaType == 1)
			_useNmeaGpsField.setChecked(true) ;
		else
			_useNmeaGpsField.setChecked(false) ;
		}
	
	//
	// Ais set up...
	private void setUpAisAndStart()
		{
		// Spinner setup order matters: the predefined list, then the field lookups, then
		// loadHostAndPortFromSavedPrefs, which fills those fields.
		final ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs() ;
		
		LayoutInflater factory = activity.getLayoutInflater() ;
		final View aisView = factory.inflate(R.layout.ais_setup, null);
				
		_predefinedConnectionSettings = (Spinner) aisView.findViewById(R.id.predfinedConnectionSettings) ;
		
		String [] deviceNames = NmeaConnectionConfiguration.getPredefinedConfigurationsNames() ;
		int nDevices = deviceNames.length ;
		ArrayAdapter<CharSequence> predefinedSettingsAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, deviceNames) ;
		predefinedSettingsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;
		_predefinedConnectionSettings.setAdapter(predefinedSettingsAdapter) ;
		// Preselects the last-connection entry; its selection callback runs
		// PredefinedConnectionSettingsClickBody, which reloads the form from preferences.
		int indexToSelect = NmeaConnectionConfiguration.getLastConnectionSettingsIndex() ;
		_predefinedConnectionSettings.setSelection(indexToSelect) ;
		_predefinedConnectionSettings.setOnItemSelectedListener
			(new AdapterView.OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> parent,
						View view, int pos, long id)
					{
					PredefinedConnectionSettingsClickBody(pos) ;
					}
				
				public void onNothingSelected(AdapterView<?> parent)
					{
					}
			}) ;
		
		// These must be found before the call at the next step, which writes into every one of
		// them.
		_linkTypeField = (Spinner) aisView.findViewById(R.id.linktype) ;
		_hostFieldContainer = aisView.findViewById(R.id.hostfieldcontainer) ;
		_hostField = (EditText)aisView.findViewById(R.id.hostfield) ;
		_portField = (EditText)aisView.findViewById(R.id.portfield) ;
		_targetLostThresholdField = (EditText)aisView.findViewById(R.id.lostthresholdfield) ;
		_useNmeaGpsField = (CheckBox)aisView.findViewById(R.id.usenmeagps) ;
						
		loadHostAndPortFromSavedPrefs
			(NmeaConnectionConfiguration.getLastConnectionSettingsConfiguration()) ;

		Button startAis = (Button)aisView.findViewById(R.id.start_ais) ;
		startAis.setOnClickListener
			(new View.OnClickListener()
				{
				@Override
				public void onClick(View v)
					{
					// true makes the first pass ask before switching location to GPS over NMEA.
					verifyArgsAndStartAis(true) ;					
					}
				}) ;
		if (_mode == SAVE_SETTINGS_ONLY_MODE)
			startAis.setText("Save") ;
						
		Button cancel = (Button)aisView.findViewById(R.id.cancel) ;
		cancel.setOnClickListener
			(new View.OnClickListener()
				{
				public void onClick(View v)
					{
					cancelAisAction() ;					
					}
				}) ;
		
		activity.prepareDialogWithCustomView_1("NMEA Instruments Set Up", aisView) ;
		activity.showDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_1) ;
		}
	
	/**
	 * Closes the settings dialog without saving or notifying the listener; a failure to remove it
	 * is ignored.
	 */
	private void cancelAisAction()
		{
		try
			{
			ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs() ;
			activity.removeManagedDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_1) ;
			}
		catch (Exception e)
			{			
			}
		}
	
	/**
	 * Checks link type, host, port and threshold in that order and stops at the first failure with
	 * an error dialog. askBeforeUsingNmeaGps is false only when called from the confirmation's Yes
	 * handler.
	 */
	private void verifyArgsAndStartAis(boolean askBeforeUsingNmeaGps)
		{
		int linkType = _linkTypeField.getSelectedItemPosition() ;
		if (! NmeaConnectionConsts.isValidLinkType(linkType))
			{
			giveErrorMessage("Link Type can only be TCP or UDP") ;
			return ;
			}
		// Link type 1 (UDP) needs no host name.
		boolean readHostName = true ;
		// For UDP, hostName stays "" and is neither compared with nor written to preferences, so
		// the stored host is kept.
		if (linkType == NmeaConnectionConsts.LINK_TYPE_UDP)
			{
			readHostName = false ;
			}
		
		String hostName = "" ;
		if (readHostName)
			{
			hostName = _hostField.getText().toString() ;
			boolean gotHostName = true ;
			if (hostName == null)
				gotHostName = false ;
			if (gotHostName)
				{
				// A whitespace-only host trims to "" and counts as missing.
				hostName = hostName.trim() ;
				if (hostName.equals(""))
					gotHostName = false ;
				}
			if (! gotHostName)
				{
				giveErrorMessage("Please enter a valid hostname e.g. 192.168.0.17") ;
				return ;				
				}
			}
		
		String portStr = _portField.getText().toString() ;
		boolean gotPort = true ;
		int port = -1 ;
		if (portStr == null)
			gotPort = false ;
		if (gotPort)
			{
			portStr = portStr.trim() ;
			if (portStr.equals(""))
				gotPort = false ;
			else
				{
				try
					{
					// Text Integer.parseInt accepts passes if in port range, e.g. " 8080 " after trimming gives
					// 8080.
					port = Integer.parseInt(portStr, 10) ;					
					}
				catch (Exception e)
					{
					gotPort = false ;
					}
				}
			}
		
		// Parseable text outside the port range is rejected too: "0" and "70000" fail here, while
		// "abc" already failed in parseInt.
		if (gotPort && (port < 1 || port > 65535))
			gotPort = false ;
		if (! gotPort)
			{
			giveErrorMessage("Invalid port: Must be an integer value from 1 to 65535.") ;
			return ;
			}

		TrackStorePreferences prefs = TrackStorePreferences.getInstance() ;
		double targetLostThreshold = prefs.getAisTargetLostThreshold() ;
		boolean gotLostThreshold = true ;
		double newLostThreshold = targetLostThreshold ;
		String lostThresholdStr = _targetLostThresholdField.getText().toString() ;
		try
			{
			// Any trimmed text Double.parseDouble accepts, such as "5.5", passes; empty or
			// non-numeric text throws and is rejected.
			newLostThreshold = Double.parseDouble(lostThresholdStr.trim()) ;
			}
		catch (Exception e)
			{
			gotLostThreshold = false ;
			}
		if (! gotLostThreshold)
			{
			giveErrorMessage("Invalid AIS Target lost after threshold. Please enter a valid value.") ;
			return ;
			}
		
		boolean  useGpsOverNMEAremote = _useNmeaGpsField.isChecked() ;
		boolean currentSettingsUserGpsOverNmea = false ;
		if (prefs.getGeolocatorType() == 1)
			currentSettingsUserGpsOverNmea = true ;
		
		// Asks only when the box is ticked and preferences do not already select GPS over NMEA.
		// The settings dialog stays open; a Yes repeats this whole method with asking turned off.
		if (askBeforeUsingNmeaGps && useGpsOverNMEAremote && (! currentSettingsUserGpsOverNmea))
			{
			// Ask the user to confirm using only GPS over NMEA, then continue...
			ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs() ;
			activity.prepareCustomAskDialog("Use GPS over NMEA Instruments",
			                                "You have selected the option to use GPS over NMEA instruments. App will only use GPS over NMEA. It will not use built in GPS receiver.  Are you sure?",
			                                "Yes", "No", _okayToUseNmeaGps, null) ;
			activity.showDialog(ActivityWithBuiltInDialogs.ASK_DIALOG) ;
			return ;
			}
			
		// If we got here, we are okay, save the settings if any changed...
		int savedPort = prefs.getAisPort() ;
		String savedHostName = prefs.getAisHostName() ;
		int savedLinkType = prefs.getNmeaLinkType() ;
		
		boolean saveHost = false ;
		// A changed link type forces a save even when the host text matches the stored one.
		if (savedLinkType != linkType)
			{
			saveHost = true ;
			}
		else if (readHostName)
			{
			if (! hostName.equals(savedHostName))
				saveHost = true ;
			}
		boolean savePort = false ;
		if (savedPort != port)
			savePort = true ;
		boolean saveLostThreshold = false ;
		if (targetLostThreshold != newLostThreshold)
			saveLostThreshold = true ;
		boolean saveGeolocatorType = false ;
		if (currentSettingsUserGpsOverNmea != useGpsOverNMEAremote)
			saveGeolocatorType = true ;
		
		// If any value differs, every field is written and saved once. With no changes the
		// preferences are untouched, but the dialog still closes and the listener is still
		// notified.
		if (saveHost || savePort || saveLostThreshold || saveGeolocatorType)
			{
			prefs.setNmeaLinkType(linkType) ;
			if (readHostName)
				prefs.setAisHostName(hostName) ;
					
			prefs.setAisPort(port) ;
			prefs.setAisTargetLostThreshold(newLostThreshold) ;
			prefs.setGeolocatorType((useGpsOverNMEAremote) ? 1 : 0) ;
				
			prefs.savePreferences() ;
			}
		
		ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs() ;
		try
			{
			// The settings dialog is removed before the listener runs.
			activity.removeManagedDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_1) ;
			}
		catch (Exception e)
			{			
			}
		if (_listener != null)
			_listener.nmeaSettingsSavedAndVerified() ;
		}
	
	/**
	 * Yes handler for the GPS-over-NMEA question: it removes the ask dialog, then reruns
	 * validation on the current field values with asking off, so the save goes ahead.
	 */
	private DialogInterface.OnClickListener _okayToUseNmeaGps = new DialogInterface.OnClickListener()
		{
		public void onClick(DialogInterface dialog, int which)
			{
			try
				{
				ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs() ;
				activity.removeManagedDialog(ActivityWithBuiltInDialogs.ASK_DIALOG) ;
				}
			catch (Exception e)
				{				
				}

			final boolean askBeforeUsingNmeaGps = false ;
			verifyArgsAndStartAis(askBeforeUsingNmeaGps) ;	
			}
		} ;
	      
	public void execute()
		{
		setUpAisAndStart() ;
		}
	
	/**
	 * Any value other than UDP leaves the host row visible; the null check covers calls made
	 * before the views are looked up.
	 */
	public void LinkTypeClickBody(int linkType)
		{
		// The host field is hidden for link type 1 (UDP).
		int visibility = View.VISIBLE ;
		if (linkType == NmeaConnectionConsts.LINK_TYPE_TCP)
			{
			}
		else if (linkType == NmeaConnectionConsts.LINK_TYPE_UDP)
			{
			visibility = View.GONE ;
			}
		if (_hostFieldContainer != null)
			_hostFieldContainer.setVisibility(visibility) ;
		}
	
	/**
	 * The last-connection index reloads stored preferences; any other index reads the predefined
	 * configuration list. A null list or an out-of-range index returns and leaves the form
	 * unchanged.
	 */
	void PredefinedConnectionSettingsClickBody(int selectedIndex)
		{
		if (selectedIndex == NmeaConnectionConfiguration.getLastConnectionSettingsIndex())
			{
			NmeaConnectionConfiguration lastConnectionSettings = NmeaConnectionConfiguration.getLastConnectionSettingsConfiguration() ;
			loadHostAndPortFromSavedPrefs(lastConnectionSettings) ;
			}
		else
			{
			Vector predefConnectionSettings = NmeaConnectionConfiguration.getPredefinedConfigurations() ;
			if (predefConnectionSettings == null)
				return ;
			int nConnectionSettings = predefConnectionSettings.size() ;
			if ((selectedIndex < 0) || (selectedIndex >= nConnectionSettings))
				return ;
			NmeaConnectionConfiguration configToUse = (NmeaConnectionConfiguration)predefConnectionSettings.elementAt(selectedIndex) ;
			loadHostAndPortFromSavedPrefs(configToUse) ;			
			}
		}	
	}
