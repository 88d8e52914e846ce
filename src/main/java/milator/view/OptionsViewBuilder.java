/*
 * Builds and runs an options screen that loads the current values from the shared
 * TrackStorePreferences singleton into spinners, text fields and checkboxes, then checks and
 * writes them back when Save is pressed. The constructor inflates and fills every control once;
 * buildView then snapshots the map-related preferences, and it must run before a save or a
 * delete-all-maps callback, because both read that snapshot. Saving can go through an asynchronous
 * network check for a new non-vector background map before validateOptions and saveActionBody run.
 * After the values are stored, the snapshot is compared with the new preferences to decide whether
 * to restart the map or only toggle live map controls. The hosting Context is cast to
 * ActivityWithBuiltInDialogs and TrackNavigatorActivity, so it must be both.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import milator.aissupport.AisSettingsHelper;
import milator.backgroundmaps.BaseMapSources;
import milator.backgroundmaps.RefreshBaseMapSources;
import milator.backgroundmaps.VerifyNetworkBaseMap;
import milator.mbglintf.LengthEntryViewBuilder;
import milator.mbglintf.TrackListScreenNavigator;
import milator.mbglintf.TrackNavigatorActivity;
import milator.routeimport.RouteDbOperation;
import milator.storage.AppType;
import milator.storage.DeviceContext;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.util.Quartet;
import milator.util.UnitUtil;
import milator.util.UrlUtil;

/**
 * Acts as the callback target for three asynchronous helpers: the map database deletions, the
 * refresh of background map sources and the network check for a background map.
 */
public class OptionsViewBuilder
	implements RouteDbOperationUtil.RouteDbOperationUtilClient, RefreshBaseMapSources.RefreshBaseMapSourcesListener, VerifyNetworkBaseMap.VerifyNetworkBaseMapListener
{

	/**
	 * Positions in the export spinner, whose entries are "Via Email" at 0 and "SDCard" at 1; the
	 * preference stores only whether the second one was chosen.
	 */
	private static short EXPORT_TO_WEBSITE_INDEX = 0;
	private static short EXPORT_TO_FILE_INDEX = 1;

	
	/**
	 * Inclusive bounds checked by validateOptions on the interval field, so "1" through "6" are
	 * accepted and "0" or "7" are rejected.
	 */
	private static short MIN_INTERVAL = 1;	// 1 seconds.
	private static short MAX_INTERVAL = 6;	// 6 seconds.
	/**
	 * Last depth offset known in metres: set from preferences at setup and replaced each time
	 * evalDepthOffsetInMetres parses the field; a change of unit re-renders the field from this
	 * value.
	 */
	private double _currDepthOffsetInMetres;
	private LinearLayout _mainPanel;

	private Spinner _metricTypeField; 
	/**
	 * Count of metric spinner entries, used as the exclusive upper bound when the selected metric
	 * position is validated.
	 */
	private int _numMetricTypes;
	private EditText _weightField;
	private Spinner _depthUnitField; 
	private CheckBox _showVerticalField; 
	private CheckBox _enableDigitalZoom;
	private CheckBox _enableVoicePrompts;
	private CheckBox _showLatLon;
	private CheckBox _courseUpDisabled;
	private CheckBox _backLitOnOkField;
	private CheckBox _zoomControlsField;	
	private CheckBox _disableEdgeTextField;
	private CheckBox _disableRealtimeTrackOverlayField;
	private CheckBox _enableDebugOptsField;
	private CheckBox _useHttpUrlsField;
	private CheckBox _enableBackgroundMapField;
	private CheckBox _disableObjectQueryField;
	private CheckBox _disableElevationContoursField;
	private CheckBox _highlightAllPolygonsField;
	private Spinner _coordinateTypeField;
	private Spinner _unitFieldForDepthOffset;
	private EditText _editTextDepthOffset;

	private Spinner _mapNetworkModeField;
	private Spinner _availableBackgroundMaps = null;
	/**
	 * Parallel to the background map spinner entries: element i is the Quartet whose first field
	 * is the source key and whose second field is the label shown at position i.
	 */
	private Vector _availableBackgroundMapsV = null;
	/**
	 * Position in _availableBackgroundMapsV that saveActionBody stores as the base map key; -1
	 * until a list is loaded.
	 */
	private int _setBackgroundMapIndex = -1;


	/**
	 * Exclusive upper bound for the depth unit position, taken from preferences rather than from
	 * the adapter size.
	 */
	private int _numDepthUnits;
	private EditText _intervalField;
	private EditText _emailField;
	private Spinner _exportToField;


	/**
	 * Values that validateOptions accepted; saveActionBody copies them into preferences only after
	 * the whole validation has passed.
	 */
	private	int _setMetric;
	private double _setWeight;
	private int _setDepthUnit; 
	private int _setCoordinateType;
	private int _setMapNetworkMode;
	private EditText _scrollSensitvityField;
	private int _setScrollSensitvity;

	private short _interval;

	private String _email;
	private boolean _exportToFile;

	/**
	 * Only created when debug options are compiled in; otherwise null and skipped on save.
	 */
	private EditText _domainField = null;

	//These elements are for Depth Shading
	private LengthEntryViewBuilder _shadingShallowDepthBuilder = null;
	private LengthEntryViewBuilder _shadingSafetyDepthBuilder = null;
	private LengthEntryViewBuilder _shadingDeepDepthBuilder = null;
	private View _shadingDepthsContainer = null;
	private CheckBox _shadingEnabledCheckbox = null;
	
	//Fuel and Cruising Speed 
	private FuelCruisingSpeedHelper _fcsh = null;
	private Spinner _fuelUnitField = null;
	
	
	
	private Context _context;

	/**
	 * Shared preference store that every control is loaded from and saved to; nothing is persisted
	 * until savePreferences is called at the end of saveActionBody.
	 */
	TrackStorePreferences _prefs = TrackStorePreferences.getInstance();
	
	/**
	 * Caller callbacks, both null until the setters are used; the save callback reports either a
	 * validation error or success.
	 */
	private OptionsClickListener _userSaveClick;
	private OptionsClickListener _userCancelClick;
	
	/**
	 * Receives the clicked view, whether the save failed, and the error text, which is empty on
	 * success and on cancel.
	 */
	public static interface OptionsClickListener
	{
		public void onClick (View v,  boolean saveError, String errorText);
	}
	
	/**
	 * All listener fields are instance initializers, which Java runs before this body, so they are
	 * already non-null when initInidiviualViews attaches them to the views.
	 */
	public OptionsViewBuilder (Context ctx) {
		_context = ctx;
		initInidiviualViews ();
		_userSaveClick = null;
		_userCancelClick = null;
	}
	
	/**
	 * Rewrites the depth offset text in the unit at the given spinner position, from
	 * _currDepthOffsetInMetres. Metres and fathoms get two decimals, e.g. 3.5 m shows as "3.50";
	 * feet use the plain double string from UnitUtil. A position outside the three units writes an
	 * empty field. Text typed but not yet parsed by evalDepthOffsetInMetres is replaced.
	 */
	private void updateDepthOffsetToSelectedUnit (int position)
	{
		double d = _currDepthOffsetInMetres;
		String depthValue = "";
		switch (position) {
			case UnitUtil.FT_UNIT:	// feet
				depthValue = "" + UnitUtil.metresToFeet(d);
				break;
			case UnitUtil.METER_UNIT:	// metres
				depthValue = String.format(Locale.US, "%.2f",d);
				break;
			case UnitUtil.FATHOM_UNIT:	// fathom
				double val = UnitUtil.metresToFathom(d);
				depthValue = String.format(Locale.US, "%.2f", val);
				break;
			default:
				break;
		}
		_editTextDepthOffset.setText(depthValue);
	}

	
	
	/**
	 * Parses the depth offset field as a double and converts it from the currently selected unit
	 * to metres, storing the result in _currDepthOffsetInMetres and returning it. An unknown unit
	 * position is treated as metres. Any failure, such as empty or non-numeric text, becomes an
	 * IOException with a fixed message, and _currDepthOffsetInMetres is left unchanged.
	 */
	private double evalDepthOffsetInMetres ()
		throws IOException
	{
		double depthOffset = 0.0;
		
		try {
			String s = _editTextDepthOffset.getText().toString();
			depthOffset = Double.parseDouble(s);
			int selectedUnitIdx = _unitFieldForDepthOffset.getSelectedItemPosition();
			switch (selectedUnitIdx) {
				case UnitUtil.FT_UNIT:	// feet
					_currDepthOffsetInMetres = UnitUtil.feetToMetres(depthOffset);
					break;
				case UnitUtil.METER_UNIT:	// metres
					_currDepthOffsetInMetres = depthOffset;
					break;
				case UnitUtil.FATHOM_UNIT:	// fathom
					_currDepthOffsetInMetres = UnitUtil.fathomToMetres(depthOffset);
					break;
				default: 
					_currDepthOffsetInMetres = depthOffset;
					break;
			}
			depthOffset = _currDepthOffsetInMetres;
		} catch (Exception ex) {
			throw new IOException("Invalid depth offset.");
		}
		return depthOffset;
	}
	
	
	/**
	 * Keeps the offset text in step with its unit spinner, so switching from metres to feet
	 * re-renders the stored metre value instead of relabelling the typed number.
	 */
	private AdapterView.OnItemSelectedListener _depthOffsetUnitSelectionChanged = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(
				AdapterView parent, 
				View view, 
				int pos, 
				long id) 
		{
			updateDepthOffsetToSelectedUnit(pos);
		}

		public void onNothingSelected(AdapterView parent) 
		{
		}
	};
		
	/**
	 * Wires the depth offset unit spinner and text field. The spinner starts at the saved depth
	 * unit; a position the adapter rejects is ignored and the spinner keeps its default.
	 */
	private void setUpDepthOffsetField ()
	{
		//unit control
		_unitFieldForDepthOffset = (Spinner)_mainPanel.findViewById (R.id.unit_for_depth_offset);
		String[] depthUnits = _prefs.getSupportedDepthUnits();
		ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(_context, 
				android.R.layout.simple_spinner_item,
				depthUnits);
		adapterSpinner.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
		_unitFieldForDepthOffset.setAdapter (adapterSpinner);
		int savedDepthUnit = _prefs.getDepthUnit();
		try {
			_unitFieldForDepthOffset.setSelection (savedDepthUnit);
		} catch (Exception ex) {}
		_unitFieldForDepthOffset.setOnItemSelectedListener (_depthOffsetUnitSelectionChanged);
		
		//depth offset field
		_editTextDepthOffset = (EditText)_mainPanel.findViewById (R.id.depth_offset);
		// Seeds the metre cache here, so a unit change before any parse still has a value to
		// convert.
		double currentDepthOffsetInMetres = _prefs.getDepthOffset();
		_currDepthOffsetInMetres = currentDepthOffsetInMetres;
		// The initial text comes from the preferences' own depth formatter, not from
		// updateDepthOffsetToSelectedUnit.
		String s = _prefs.getDepth(currentDepthOffsetInMetres);
		_editTextDepthOffset.setText (s);
	}
	
	
	
	/**
	 * Inflates the options layout and fills each control from preferences, then attaches listeners
	 * and button handlers. The order matters: the shading controls, fuel unit spinner and fuel
	 * helper are created here and later read without null checks by validateOptions and
	 * saveActionBody. Every setSelection is wrapped so that an out-of-range saved index leaves the
	 * spinner at its default rather than aborting construction.
	 */
	private void initInidiviualViews ()
	{
		Object inflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LayoutInflater layoutInflater = (LayoutInflater)inflater;
		_mainPanel = (LinearLayout)layoutInflater.inflate(R.layout.options_view, null);
		
		// The debug panel is appended to the end of the main container only when debug options are
		// compiled in; _domainField stays null otherwise.
		if (FileUtil.ALLOW_DEBUG_OPTIONS) {
			LinearLayout llayout = (LinearLayout)layoutInflater.inflate(R.layout.debug_opt_views, null);
			llayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			_domainField = (EditText)llayout.findViewById (R.id.domain);

			LinearLayout rootLayout = (LinearLayout)_mainPanel.findViewById (R.id.allViewsContainer);
			rootLayout.addView(llayout);
		}

		_metricTypeField = (Spinner)_mainPanel.findViewById (R.id.metric); 
		String[] supportedMetrics = _prefs.getSupportedMetrics ();
		_numMetricTypes = supportedMetrics.length; 
    	ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(_context, 
    			android.R.layout.simple_spinner_item,
    			supportedMetrics);
		adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_metricTypeField.setAdapter (adapterSpinner);
		_setMetric = _prefs.getMetric();
		try {
			_metricTypeField.setSelection (_setMetric); 
		}catch (Exception ex){}
		// A metric change is passed to the fuel helper as the distance unit; at this point _fcsh
		// is still null, which distanceUnitSelectionChanged tolerates.
		_metricTypeField.setOnItemSelectedListener (_metricFieldSelectionChanged);

		
		_weightField = (EditText)_mainPanel.findViewById (R.id.weight);
		_setWeight = _prefs.getWeight();
		String s = _setWeight + ""; 
		_weightField.setText (s);

		
	
		// The depth unit spinner is validated against this preference count, not against the
		// length of the string array shown in it.
		_numDepthUnits = _prefs.getNumDepthUnits();
		String[] depthUnitStrings = _prefs.getSupportedDepthUnits ();
		_depthUnitField = (Spinner)_mainPanel.findViewById (R.id.skiertype); 
    	adapterSpinner = new ArrayAdapter<String>(_context, 
    			android.R.layout.simple_spinner_item, 
    		    depthUnitStrings);
		adapterSpinner.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
		_depthUnitField.setAdapter(adapterSpinner);
		_setDepthUnit = _prefs.getDepthUnit(); 
		try {
			_depthUnitField.setSelection(_setDepthUnit); 
		}catch (Exception ex) {}
		
		_coordinateTypeField = (Spinner)_mainPanel.findViewById (R.id.coordinatetype);
				
    	adapterSpinner = new ArrayAdapter<String> (_context,
    			android.R.layout.simple_spinner_item,
    			UnitUtil.DEGREE_UNITS);
		adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_coordinateTypeField.setAdapter (adapterSpinner);
		_setCoordinateType = _prefs.getCoordinateType();
		try {
			_coordinateTypeField.setSelection (_setCoordinateType); 
		}catch (Exception ex){}
		
		
		_mapNetworkModeField = (Spinner)_mainPanel.findViewById (R.id.map_network_mode);
		
		String[] mapNetworkModes = _prefs.getSupportedMapNetworkModes(); 
		int numMapNetworkModes = mapNetworkModes.length;
    	adapterSpinner = new ArrayAdapter<String>(_context, 
    			android.R.layout.simple_spinner_item,
    			mapNetworkModes);
		adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_mapNetworkModeField.setAdapter (adapterSpinner);
		_setMapNetworkMode = _prefs.getMapNetworkMode();
		try {
			_mapNetworkModeField.setSelection (_setMapNetworkMode); 
		}catch (Exception ex){}

		
		
		// These two helpers fill fields that validateOptions reads unconditionally, so they must
		// run during construction.
		setUpDepthOffsetField();
		setUpDepthShadingControls();
		
		
		_intervalField = (EditText)_mainPanel.findViewById (R.id.interval);	
		_interval = _prefs.getInterval();
		s = _interval + "";
		_intervalField.setText (s); 
		
		_emailField = (EditText)_mainPanel.findViewById (R.id.email); 
		_email = _prefs.getEmailAddress();
		_emailField.setText (_email);
		 
		// The strings are copied into a new array before use; the positions must stay aligned with
		// EXPORT_TO_WEBSITE_INDEX and EXPORT_TO_FILE_INDEX.
		String[] exportToPossibleStrings = { 
				"Via Email",
				"SDCard"
				};
		int numStrings = exportToPossibleStrings.length;
		String[] exportToOptions = new String[numStrings];
		for (int i = 0; i < numStrings; i++) {
			exportToOptions[i] = exportToPossibleStrings[i];
		}
		_exportToField = (Spinner)_mainPanel.findViewById (R.id.exportto); 
		adapterSpinner = new ArrayAdapter<String> (_context, 
				android.R.layout.simple_spinner_item,
				exportToOptions);
		adapterSpinner.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
		_exportToField.setAdapter (adapterSpinner);
		_exportToFile = _prefs.getExportToFile();
		try {
			if (_exportToFile)
				_exportToField.setSelection (EXPORT_TO_FILE_INDEX);
			else
				_exportToField.setSelection (EXPORT_TO_WEBSITE_INDEX);
		}catch (Exception ex){}
		
		// The selection listener is attached after the list is loaded, so setting the initial
		// selection does not pass through it.
		_availableBackgroundMaps = (Spinner)_mainPanel.findViewById (R.id.mapbackground); 
		setUpAvailableBackgroundMapsSpinner();
		_availableBackgroundMaps.setOnItemSelectedListener (_availableBackgroundMapsSelectionChanged);
		
		// Loaded into its field for display; no line in saveActionBody writes it back.
		_setScrollSensitvity = _prefs.getMoveSensitivity();
		_scrollSensitvityField = (EditText) _mainPanel.findViewById (R.id.sensitivity);
		_scrollSensitvityField.setText (_setScrollSensitvity + "");
		
		_showVerticalField = (CheckBox)_mainPanel.findViewById (R.id.showvertstats); 
		boolean showVertical = _prefs.getShowVertical();
		_showVerticalField.setChecked (showVertical);		 
		_enableDigitalZoom = (CheckBox)_mainPanel.findViewById (R.id.enabledigitalzoom); 
		boolean enableDigitalZoom = _prefs.getDigitalZoom();
		_enableDigitalZoom.setChecked (enableDigitalZoom);
		
		_enableVoicePrompts = (CheckBox)_mainPanel.findViewById (R.id.enablevoiceprompts); 
		boolean enableVoicePrompts = _prefs.getVoicePromptsEnabled();
		_enableVoicePrompts.setChecked(enableVoicePrompts);
		
		_enableVoicePrompts.setVisibility(View.VISIBLE);
		
		_showLatLon = (CheckBox)_mainPanel.findViewById (R.id.showlatlon);
		boolean showLatLon = _prefs.getShowLatLon();
		_showLatLon.setChecked(showLatLon);
		
		
		_courseUpDisabled = (CheckBox)_mainPanel.findViewById (R.id.courseupdisabled);
		boolean courseUpDisabled = _prefs.getCourseUpDisabled();
		_courseUpDisabled.setChecked(courseUpDisabled);
		 
		
		
		_backLitOnOkField = (CheckBox)_mainPanel.findViewById (R.id.backlitonallowed);
		boolean backLitOnAllowed = _prefs.getBackLitOnAllowed();
		_backLitOnOkField.setChecked(backLitOnAllowed);
		
		// On Playbook builds a platform restriction note is appended to the checkbox label.
		if (AppType.isPlaybook()) {
			String backLitTxt = _backLitOnOkField.getText().toString()  + "(BB 10 and higher only)";
			_backLitOnOkField.setText(backLitTxt);
		}
		
		_zoomControlsField = (CheckBox)_mainPanel.findViewById (R.id.bearingtocenter);
		boolean zoomControlsEnabled = _prefs.getZoomControls();
		_zoomControlsField.setChecked(zoomControlsEnabled);
		
		_disableRealtimeTrackOverlayField = (CheckBox)_mainPanel.findViewById (R.id.disablerealtimetrackoverlay);
		boolean disableRealtimeTrackOverlay = _prefs.getDisableRealtimeTrackOverlay();
		_disableRealtimeTrackOverlayField.setChecked (disableRealtimeTrackOverlay);
		
		
		_enableDebugOptsField = (CheckBox)_mainPanel.findViewById (R.id.enabledebugopts);
		boolean enableDebugOpts = _prefs.getEnableDebugOpts();
		_enableDebugOptsField.setChecked(enableDebugOpts);
		
		
		_disableEdgeTextField = (CheckBox)_mainPanel.findViewById (R.id.disableedgetext);	
		boolean disableEdgeTextField = _prefs.getDisableEdgeDistDirectionDisplay();
		_disableEdgeTextField.setChecked (disableEdgeTextField);
		
		_useHttpUrlsField = (CheckBox)_mainPanel.findViewById (R.id.use_http_urls);
		_useHttpUrlsField.setChecked(_prefs.getUseHttpUrls());
		
		
		_enableBackgroundMapField = (CheckBox)_mainPanel.findViewById (R.id.enablebackgroundmap);
		// A stored base map type of -1 means disabled; the checkbox is then hidden, so its state
		// is only shown, never edited.
		boolean baseMapEnabled = (_prefs.getShowBaseMapType() == -1) ? false : true;
		_enableBackgroundMapField.setChecked (baseMapEnabled);
		_enableBackgroundMapField.setVisibility (View.GONE);
		
		_disableElevationContoursField = (CheckBox)_mainPanel.findViewById (R.id.disable_elevation_contours);
		boolean disableElevationContours = _prefs.getDisableElevationContours();
		_disableElevationContoursField.setChecked (disableElevationContours);
		
		_disableObjectQueryField = (CheckBox)_mainPanel.findViewById (R.id.disable_object_query);
		boolean disableObjectQuery = _prefs.getHuntObjectQueryDisabled ();
		_disableObjectQueryField.setChecked (disableObjectQuery);
		
		_highlightAllPolygonsField = (CheckBox)_mainPanel.findViewById (R.id.highlight_all_areas);
		boolean highlightAllPolygons = _prefs.getObjectQueryHighlighAllObjects();
		_highlightAllPolygonsField.setChecked (highlightAllPolygons);
		
		// The unit spinner is set up before the helper exists, so its listener may run while _fcsh
		// is still null; fuelUnitSelectionChanged checks for that.
		setupFuelUnitField();
		setupFuelAndCruisingSpeedFields();		
		
		// Both delete buttons start asynchronous database work whose completion arrives in
		// postOperBuildView.
		Button deleteAllMapsButton = (Button)_mainPanel.findViewById (R.id.delete_all_maps); 
		deleteAllMapsButton.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteAllMaps();
			}}
		);
		Button deleteBackgroundMapsButton = (Button)_mainPanel.findViewById (R.id.delete_all_background_maps); 
		deleteBackgroundMapsButton.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteAllBackgroundMaps();
			}}
		);

		
		
		Button invokeNmeaInstrumentSettings = (Button) _mainPanel.findViewById (R.id.nmea_instrument_settings); 
		invokeNmeaInstrumentSettings.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNmeaSettings();
			}}
		);
		Button saveButton = (Button)_mainPanel.findViewById (R.id.save);
		saveButton.setOnClickListener (_saveClickListener);
		
		Button cancelButton = (Button)_mainPanel.findViewById (R.id.cancel);
		cancelButton.setOnClickListener (_cancelClickListener);
	}
	/**
	 * Reads every control and stops at the first invalid one with an IOException whose message is
	 * shown to the user. Accepted values are copied into the _set fields and related members as it
	 * goes, so an earlier field can already be updated when a later one fails; preferences are not
	 * touched here.
	 */
	private void validateOptions ()
	throws IOException
	{
		String s = "";
		
		// Spinner positions are turned into a string and parsed back, which yields the same int;
		// -1 for no selection is caught by the range check.
		s = "" + _metricTypeField.getSelectedItemPosition ();
		int newMetric = Integer.parseInt (s);
		if (newMetric < 0 || newMetric >= _numMetricTypes) {
			throw new IOException ("Invalid metric type."); 
		}
		_setMetric = newMetric;
		
		
		 s = "" + _depthUnitField.getSelectedItemPosition ();
		int newDepthUnit = Integer.parseInt (s);
		if (newDepthUnit < 0 || newDepthUnit >= _numDepthUnits) {
			throw new IOException ("Invalid ski racer type."); 
		}		
		_setDepthUnit = newDepthUnit;
		
		
		 s = "" + _coordinateTypeField.getSelectedItemPosition ();
		int newCoordinateType = Integer.parseInt (s);
		if (newCoordinateType < 0 || newCoordinateType >= UnitUtil.DEGREE_UNITS.length) {
			throw new IOException ("Invali coordinate type"); 
		}
		_setCoordinateType = newCoordinateType;

		
		 s = "" + _mapNetworkModeField.getSelectedItemPosition();
		int newMapNetworkMode = Integer.parseInt (s);
		if (newMapNetworkMode < 0 || newMapNetworkMode >= _prefs.getNumMapNetworkModes()) {
			throw new IOException ("Invalid Map Network Mode");
		}
		_setMapNetworkMode = newMapNetworkMode;
		


		 // Accepts positions 0 through size-2, so the last entry of the list is rejected. An empty
		 // list gives an upper bound of -1, and every position then fails.
		 int idx = _availableBackgroundMaps.getSelectedItemPosition ();
		if (idx < 0 || idx >= _availableBackgroundMapsV.size()-1) {
			throw new IOException ("Invalid Background map");
		}	
		_setBackgroundMapIndex = idx;

		s = _weightField.getText().toString();
		// A negative weight throws inside the try and is caught and re-thrown with the same
		// message; non-numeric text ends the same way.
		try {
			double newWeight = Double.parseDouble (s);
			if (newWeight < 0) {
				throw new IOException ("Invalid weight.");
			} else {
				_setWeight = newWeight;
			}
		}catch (Exception ex) {
			 throw new IOException ("Invalid weight.");
		}
		
		
		String intervalFieldStr = _intervalField.getText().toString().trim();
		short interval = 0;
		// Out-of-range values and parse failures both reach the catch and are re-wrapped with
		// ex.toString(), so the user sees the exception class in front of the message, e.g.
		// "java.io.IOException: Interval should be between 1 and 6seconds."
		try {
			interval = Short.parseShort(intervalFieldStr,10);
			if (interval < MIN_INTERVAL || interval > MAX_INTERVAL) {
				throw new IOException ("Interval should be between " + 
										MIN_INTERVAL + " and " + MAX_INTERVAL +
										"seconds.");
			}
			_interval = interval;
		}catch (Exception ex) {
			throw new IOException (ex.toString());
		}
			
		// An empty field is accepted and leaves _email at its previous value, so clearing the
		// field does not clear the stored address.
		s = _emailField.getText().toString();
		if (s != null && !s.equals ("")) {
			s = s.trim();
			if (!UrlUtil.isValidEmailAddress(s))
				throw new IOException ("Email address is invalid.");			
			_email = s;
		}

		// Choosing the SD card export fails at once on a device without an SD card; any other
		// position means email export.
		if (_exportToField.getSelectedItemPosition () == EXPORT_TO_FILE_INDEX) {
			if (!DeviceContext.getSdCardExists()) {
				throw new IOException ("SDCard not found!! This device does not have SDCard");
			}
			_exportToFile = true;
		} else {
			_exportToFile = false;
		}
		
		// Called only to reject an unparseable offset; the metre value is parsed again in
		// saveActionBody.
		evalDepthOffsetInMetres();
		if (_shadingEnabledCheckbox.isChecked()) {
			double shallowDepth = _shadingShallowDepthBuilder.getValueInMetres(); 
			double safetyDepth = _shadingSafetyDepthBuilder.getValueInMetres(); 
			double deepDepth = _shadingDeepDepthBuilder.getValueInMetres(); 
			
			// Requires shallow <= safety <= deep once all three are in metres, e.g. 2, 5 and 10
			// pass while 5, 2 and 10 fail; the negated form also rejects NaN.
			if (!(shallowDepth <= safetyDepth) || !(safetyDepth <= deepDepth)) {
				throw new IOException ("Shallow Shading Depth should be less equal to Safety Depth. Safety Depth should be less equal to Deep Depth");					
			}
		}
		validateFuelUnitsAndEstimateInputs();
	}

	/**
	 * Snapshot of the preferences that affect the map, taken by buildView and compared after
	 * saving to decide on a map restart or a live update.
	 */
	class OptionsBeforeUserChanges {
		public int	metric;
		public int	depthUnit;
		/**
		 * Set after all maps are deleted so the next restart check restarts the map whatever else
		 * changed; buildView clears it.
		 */
		public boolean	forceReStart;
		public boolean	showLatLon;
		public boolean	showZoomControls;
		public double depthOffset;
		public String sourceKeyBackgroundMap;
		public boolean depthShadingEnabled;
		public double shallowShadingDepth;
		public double safetyShadingDepth;
		public double deepShadingDepth;
		boolean disableObjectQuery;
		boolean highlightAllObjects;
		boolean disableElevationContours;
		int	mapNetworkMode;
	}
	
	private OptionsBeforeUserChanges _optionsBefore = null;
	
	
	/**
	 * Captures the current preferences into the snapshot, reusing one instance. It must run before
	 * any save or delete-all-maps callback, since those dereference the snapshot and its
	 * background map key.
	 */
	public void buildView ()
	{
		if (_optionsBefore == null)
			_optionsBefore = new OptionsBeforeUserChanges();
		_optionsBefore.metric = _prefs.getMetric();
		_optionsBefore.depthUnit = _prefs.getDepthUnit();
		_optionsBefore.forceReStart = false;
		_optionsBefore.showLatLon = _prefs.getShowLatLon();
		_optionsBefore.showZoomControls = _prefs.getZoomControls();
		_optionsBefore.depthOffset = _prefs.getDepthOffset();
		_optionsBefore.sourceKeyBackgroundMap = _prefs.getBaseMapSourceKey();
		_optionsBefore.depthShadingEnabled = _prefs.getCustomDepthShadingEnabled(); 
		_optionsBefore.shallowShadingDepth = _prefs.getShallowShadingDepth(); 
		_optionsBefore.safetyShadingDepth = _prefs.getSafetyShadingDepth(); 
		_optionsBefore.deepShadingDepth = _prefs.getDeepShadingDepth(); 
		_optionsBefore.mapNetworkMode = _prefs.getMapNetworkMode();
		_optionsBefore.disableObjectQuery = _prefs.getHuntObjectQueryDisabled();
		_optionsBefore.highlightAllObjects = _prefs.getObjectQueryHighlighAllObjects();
		_optionsBefore.disableElevationContours = _prefs.getDisableElevationContours ();
	}
	
	public View	getView ()
	{
		return _mainPanel;
	}
	
	/**
	 * True when any snapshot value differs from the saved preferences, or a restart was forced.
	 * The three shading depths only count while custom shading is enabled after the save, so
	 * editing depths with shading turned off does not restart the map.
	 */
	private boolean mapRequiresRestart ()
	{
		return _optionsBefore.metric != _prefs.getMetric() ||
				_optionsBefore.depthUnit != _prefs.getDepthUnit() ||
				_optionsBefore.depthOffset != _prefs.getDepthOffset() ||
				!_optionsBefore.sourceKeyBackgroundMap.equals(_prefs.getBaseMapSourceKey()) ||
				_optionsBefore.depthShadingEnabled != _prefs.getCustomDepthShadingEnabled() || 
				(_prefs.getCustomDepthShadingEnabled() && 
						  (_optionsBefore.shallowShadingDepth != _prefs.getShallowShadingDepth() ||
						   _optionsBefore.safetyShadingDepth != _prefs.getSafetyShadingDepth() ||  
						   _optionsBefore.deepShadingDepth != _prefs.getDeepShadingDepth()
				           )
				)||
				_optionsBefore.mapNetworkMode != _prefs.getMapNetworkMode() ||
				_optionsBefore.disableObjectQuery != _prefs.getHuntObjectQueryDisabled() ||
				_optionsBefore.highlightAllObjects != _prefs.getObjectQueryHighlighAllObjects() ||
				_optionsBefore.disableElevationContours != _prefs.getDisableElevationContours () ||
				_optionsBefore.forceReStart;
	}

	/**
	 * Hides the soft keyboard for the panel's window; any failure, such as a missing service, is
	 * ignored.
	 */
	private void hideVirtualKeyBoard() {
		try {
			InputMethodManager imm = (InputMethodManager)_context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_mainPanel.getWindowToken(), 0);
		}catch (Exception ex) {}
		
	}
    private View.OnClickListener _saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	saveAction(view);
        }
    };
    
    private View _saveCallbackView = null;
    
    /**
     * Remembers the clicked view for the later callback, then looks up the key of the selected
     * background map; a lookup failure leaves it null. A network check is only needed when the key
     * is non-null, is not a vector map, and differs from the snapshot key, e.g. switching from one
     * raster source to another. Otherwise saving happens at once.
     */
    private void saveAction(View view) {
    	
    	_saveCallbackView = view;
    	String backgroundMapSourceKey = null;
    	
    	//check if we are selecting a new Base Map which needs network access. If so, initiate network
    	//verification.
		try {
			int idx = _availableBackgroundMaps.getSelectedItemPosition();
			Quartet q = (Quartet) _availableBackgroundMapsV.elementAt(idx);
			backgroundMapSourceKey = (String) q.first;
		} catch (Exception ex){}

		BaseMapSources baseMapSources = BaseMapSources.getInstance();
		boolean verifyNetworkForBaseMap = false;
		if (backgroundMapSourceKey != null && !baseMapSources.isBaseMapVector(backgroundMapSourceKey) && !_optionsBefore.sourceKeyBackgroundMap.equals(backgroundMapSourceKey))
			verifyNetworkForBaseMap = true;
		
		if (!verifyNetworkForBaseMap) {
			//save now
			saveActionBody ();
		} else {
			//Verify network connectivity before we proceed further
			//This will initiate a dialog 
			ActivityWithBuiltInDialogs parent = (ActivityWithBuiltInDialogs)_context;
			// The check runs asynchronously and reports back through networkBaseMapVerified, so
			// nothing has been saved when this method returns.
			new VerifyNetworkBaseMap(parent,
					this,
					backgroundMapSourceKey).execute();
		}
		//above call will result in this.networkBaseMapVerified (boolean verified) being called. 
	}
 
    /**
     * Resumes the save only on success; on failure neither preferences nor the save callback are
     * touched.
     */
    @Override
    public void networkBaseMapVerified(boolean verified) {
    	if (verified) {
			//save now
			saveActionBody ();
    	} 
    }
	
	/**
	 * Validates first and reports any error through the save callback without writing preferences.
	 * On success it writes every value, persists them once, then restarts the map or updates live
	 * controls by comparing with the snapshot, and last reports success.
	 */
	private void saveActionBody ()
	{
		
		hideVirtualKeyBoard ();
		try {
			validateOptions ();
		}catch (Exception ex) {
			if (_userSaveClick != null)
				_userSaveClick.onClick (_saveCallbackView, true, ex.toString());
			return;
		}
		

		////////////////////////////////////////////////////////////////////////////////
		//	//every thing is ok, so now set values to prefs.
		////////////////////////////////////////////////////////////////////////////////
		_prefs.setMetric (_setMetric);
		_prefs.setDepthUnit(_setDepthUnit);
		_prefs.setCoordinateType (_setCoordinateType);
		_prefs.setMapNetworkMode(_setMapNetworkMode);
		// A bad stored index leaves the previous base map key in place instead of aborting the
		// save.
		try {
			Quartet q = (Quartet) _availableBackgroundMapsV.elementAt(_setBackgroundMapIndex);
			String newBackgroundMapSourceKey = (String) q.first;
			_prefs.setBaseMapSourceKey(newBackgroundMapSourceKey);
		} catch (Exception ex){}
		
		_prefs.setWeight (_setWeight);

		_prefs.setInterval (_interval);
		
		_prefs.setEmailAddress (_email);
		
		_prefs.setExportToFile (_exportToFile);
		_prefs.setShowVertical (_showVerticalField.isChecked());
		_prefs.setDigitalZoom (_enableDigitalZoom.isChecked());
		_prefs.setVoicePromptsEnabled(_enableVoicePrompts.isChecked());
		_prefs.setShowLatLon (_showLatLon.isChecked());
		_prefs.setCourseUpDisabled (_courseUpDisabled.isChecked());
		_prefs.setBackLitOnAllowed (_backLitOnOkField.isChecked());
		_prefs.setZoomControls (_zoomControlsField.isChecked());
		_prefs.setDisableRealtimeTrackOverlay(_disableRealtimeTrackOverlayField.isChecked());
		_prefs.setEnableDebugOpts (_enableDebugOptsField.isChecked());
		_prefs.setDisableEdgeDistDirectionDisplay(_disableEdgeTextField.isChecked());
		
		_prefs.setDisableElevationContours (_disableElevationContoursField.isChecked());
		_prefs.setHuntObjectQueryDisabled(_disableObjectQueryField.isChecked());
		_prefs.setObjectQueryHighlighAllObjects (_highlightAllPolygonsField.isChecked());
		_prefs.setUseHttpUrls(_useHttpUrlsField.isChecked());
		// The offset is parsed again from the field; a failure here keeps the old stored offset
		// silently.
		try {
			double depthOffset = evalDepthOffsetInMetres();
			_prefs.setDepthOffset (depthOffset);
		}catch (Exception ex) {}
		
		try {
			// When shading is turned off only the enabled flag is written, and the stored depths
			// are kept for a later re-enable.
			if (_shadingEnabledCheckbox.isChecked()) {
				double shallowDepth = _shadingShallowDepthBuilder.getValueInMetres();
				double safetyDepth = _shadingSafetyDepthBuilder.getValueInMetres();  
				double deepDepth = _shadingDeepDepthBuilder.getValueInMetres();  
				_prefs.setCustomDepthShadingEnabled (true);
				_prefs.setShallowShadingDepth (shallowDepth);
				_prefs.setSafetyShadingDepth (safetyDepth);
				_prefs.setDeepShadingDepth(deepDepth);
			} else {
				_prefs.setCustomDepthShadingEnabled (false);
			}
		}catch (Exception ex) {}
		
		saveFuelUnitsAndEstimateInputsToPrefs();

		// The REST base domain changes only for non-empty text in the debug domain field.
		if (FileUtil.ALLOW_DEBUG_OPTIONS) {
			if (_domainField != null) {
				String s = _domainField.getText().toString();
				if (s != null && !s.equals(""))
					RestUrls.getInstance().setBaseDomain (s);
			}
		}
		
		// Persisted before the map restart so that the restarted map reads the new values.
		_prefs.savePreferences();
		
		//if map related items have changed reinit map 
		restartMapIfNecessary();
		updateMapControlsIfNecessary();
		if (_userSaveClick != null)
			_userSaveClick.onClick (_saveCallbackView, false, "");
	}
	
    /**
     * Cancel discards nothing explicitly: preferences were never written, so the controls simply
     * keep their edited text.
     */
    private View.OnClickListener _cancelClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	hideVirtualKeyBoard ();
			if (_userCancelClick!= null)
				_userCancelClick.onClick (view, false, "");
        }
    };
	
    
	public void	setSaveClickListener (OptionsClickListener l)
	{
		_userSaveClick = l;
	}
	public void	setCancelClickListener (OptionsClickListener l) 
	{
		_userCancelClick = l;
	}
	
	
	
	/**
	 * Runs the deletion with the activity's built-in dialogs; completion arrives in
	 * postOperBuildView.
	 */
	void deleteAllMaps ()
	{
		ActivityWithBuiltInDialogs parent = (ActivityWithBuiltInDialogs)_context;
		new RouteDbOperationUtil (parent, this, true).deleteAllMaps();
	}
	
	void deleteAllBackgroundMaps ()
	{
		ActivityWithBuiltInDialogs parent = (ActivityWithBuiltInDialogs)_context;
		new RouteDbOperationUtil (parent, this, true).deleteAllBackgroundMaps();
	}
	
	/**
	 * Restarts the map view held by the navigator activity only when mapRequiresRestart finds a
	 * difference.
	 */
	void	restartMapIfNecessary ()
	{
		if (mapRequiresRestart()) {
			TrackNavigatorActivity trackNavigatorActivity = 
					(TrackNavigatorActivity)_context;
			trackNavigatorActivity._trackNavigator.getContainerMapView().restartMap();
		}
	}
	
	/**
	 * Only the delete-all-maps result forces a restart; the background map deletion reports here
	 * too but causes no map action.
	 */
	@Override
	public void postOperBuildView(int operationType) {
		if (operationType == RouteDbOperation.DELETE_ALL_MAPS) {
			_optionsBefore.forceReStart = true;
			restartMapIfNecessary ();
		}
	}
	
	/**
	 * Applies the two settings the map can take without a restart, and each only when it differs
	 * from the snapshot.
	 */
	private void updateMapControlsIfNecessary ()
	{
		TrackNavigatorActivity trackNavigatorActivity = 
				(TrackNavigatorActivity)_context;
		TrackListScreenNavigator navigator = trackNavigatorActivity._trackNavigator;
		{
			boolean newShowLatLon = _prefs.getShowLatLon();
			if (_optionsBefore.showLatLon != newShowLatLon)
				navigator.	enableLatLonLayer (newShowLatLon);
		}
		{
			boolean newShowZoomControls = _prefs.getZoomControls();
			if (_optionsBefore.showZoomControls != newShowZoomControls) {
				navigator.getContainerMapView().setZoomControlsVisibility (newShowZoomControls);
			}
		}
	}	
	
	/**
	 * Opens the AIS/NMEA settings in a mode that only saves settings, with no second argument,
	 * independently of the options Save button.
	 */
	private void
	showNmeaSettings ()
	{
		ActivityWithBuiltInDialogs parent = (ActivityWithBuiltInDialogs)_context; 
		
		AisSettingsHelper helper = new AisSettingsHelper(parent, 
										null, 
										AisSettingsHelper.SAVE_SETTINGS_ONLY_MODE);
		helper.execute();	

	}
	
	
	/**
	 * Routes selections to backgroundMapSelectionChanged, where the refresh entry is handled.
	 */
	private AdapterView.OnItemSelectedListener _availableBackgroundMapsSelectionChanged = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView parent, 
				View view, 
				int pos, 
				long id) 
		{
			backgroundMapSelectionChanged (pos);
		}

		public void onNothingSelected(AdapterView parent) 
		{
		}
	};
	
	/**
	 * Rebuilds both the parallel Quartet vector and the spinner adapter from the current source
	 * list, selecting the entry whose key matches the saved base map key, or position 0 if none
	 * does. With no sources the vector ends up empty and the old adapter stays on the spinner.
	 */
	private void	setUpAvailableBackgroundMapsSpinner()
	{	
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		if (_availableBackgroundMapsV == null)
			_availableBackgroundMapsV = new Vector ();
		_availableBackgroundMapsV.removeAllElements();
		
		BaseMapSources bms = BaseMapSources.getInstance();
		Vector keys = bms.getAvailableSourceKeys();
		if (keys.size() > 0) {	//array should have at least one element.
			String	baseMapSourcekey = prefs.getBaseMapSourceKey ();
			int selectedIndex= 0;
			String[] option = new String[keys.size()];
			for (int i = 0; i < keys.size(); i++) {
				Quartet  q = (Quartet)keys.elementAt (i);
				_availableBackgroundMapsV.addElement (q);
				String k = (String) q.first;
				if (k.equals (baseMapSourcekey))
					selectedIndex = i;
				String short_desc = (String) q.second;
				option[i] = short_desc;
			}
			
			ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String> (_context, 
					android.R.layout.simple_spinner_item,
					option);
			adapterSpinner.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
			_availableBackgroundMaps.setAdapter (adapterSpinner);
			try {
				_availableBackgroundMaps.setSelection (selectedIndex);
				_setBackgroundMapIndex = selectedIndex;
			}catch (Exception ex) {}
		}
	}
	
	/**
	 * Moves the spinner back to the saved base map key, searching a fresh source list; without a
	 * match it selects position 0.
	 */
	private void setBackgroundMapSelection ()
	{
		String	baseMapSourcekey = TrackStorePreferences.getInstance().getBaseMapSourceKey();
		int selectedIndex = 0;
		BaseMapSources bms = BaseMapSources.getInstance();
		Vector keys = bms.getAvailableSourceKeys();
		for (int i = 0; i < keys.size(); i++) {
			Quartet  q = (Quartet)keys.elementAt (i);
			String k = (String) q.first;
			if (k.equals (baseMapSourcekey)) {
				selectedIndex = i;
				break;
			}
		}
		try {
			_availableBackgroundMaps.setSelection (selectedIndex);
			_setBackgroundMapIndex = selectedIndex;
		}catch (Exception ex) {}
	}
	
	/**
	 * Selecting the entry keyed "refresh_avail_sources" is a command, not a map choice: the
	 * spinner is first returned to the saved map so the command entry does not stay selected, then
	 * an asynchronous refresh runs and reports back to refreshBaseMapSourceFinished.
	 */
	void	backgroundMapSelectionChanged (int pos)
	{
		if (_availableBackgroundMapsV != null) {
			int n = _availableBackgroundMapsV.size();
			if (pos >= 0 && pos < n) {
				Quartet q = (Quartet) _availableBackgroundMapsV.elementAt (pos);
				String key = (String) q.first;
				if (key.equals ("refresh_avail_sources")) {
					setBackgroundMapSelection();
					//user wants to refresh base map sources
					// invoke this async call
					ActivityWithBuiltInDialogs parent = (ActivityWithBuiltInDialogs)_context;
					new RefreshBaseMapSources(parent, this).execute();
				}
			}	 
		}
	}
	
	/**
	 * The spinner is rebuilt only when the source list actually changed.
	 */
	@Override
	public void refreshBaseMapSourceFinished(boolean updated) 
	{
		if (updated) {
			//we need to do update the adapter for the Spinner
			setUpAvailableBackgroundMapsSpinner();
		}	
	}
	
	/**
	 * Creates one length-entry helper per shading depth, each pairing a text field with its own
	 * unit spinner and seeded with the stored metre value. The depth group is shown only while the
	 * enable checkbox is checked, and the change listener keeps it that way.
	 */
	private void setUpDepthShadingControls () {
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		
		EditText editTextField = (EditText)_mainPanel.findViewById (R.id.shallowShadingDepth);
		Spinner unitSpinner = (Spinner)_mainPanel.findViewById (R.id.unitForShallowShadingDepth);
		_shadingShallowDepthBuilder = new LengthEntryViewBuilder (_context, editTextField, unitSpinner, 
								prefs.getShallowShadingDepth());
		
		editTextField = (EditText)_mainPanel.findViewById (R.id.safetyShadingDepth);
		unitSpinner = (Spinner)_mainPanel.findViewById (R.id.unitForSafetyShadingDepth);
		_shadingSafetyDepthBuilder = new LengthEntryViewBuilder (_context, editTextField, unitSpinner, 
								prefs.getSafetyShadingDepth());
		
		editTextField = (EditText)_mainPanel.findViewById (R.id.deepShadingDepth);
		unitSpinner = (Spinner)_mainPanel.findViewById (R.id.unitForDeepShadingDepth);
		_shadingDeepDepthBuilder = new LengthEntryViewBuilder (_context, editTextField, unitSpinner, 
								prefs.getDeepShadingDepth());
		
		
		_shadingEnabledCheckbox = (CheckBox)_mainPanel.findViewById (R.id.depth_shading_enabled);
		boolean enabledControl = prefs.getCustomDepthShadingEnabled();
		_shadingEnabledCheckbox.setChecked (enabledControl);
		_shadingEnabledCheckbox.setOnCheckedChangeListener (_shadingEnabledChangeListener);
		
		_shadingDepthsContainer = _mainPanel.findViewById(R.id.shadingDepthsContainer);
		
		if (enabledControl)
			_shadingDepthsContainer.setVisibility(View.VISIBLE);
		else
			_shadingDepthsContainer.setVisibility(View.GONE);
	}
	
	
	private CompoundButton.OnCheckedChangeListener _shadingEnabledChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	if (isChecked) {
        		_shadingDepthsContainer.setVisibility(View.VISIBLE);
        	}else {
        		_shadingDepthsContainer.setVisibility(View.GONE);
        	}
        }
    };
    
	/**
	 * Hands the fuel and cruising speed labels and fields to a helper that parses them later and
	 * reacts to fuel and distance unit changes.
	 */
	private void setupFuelAndCruisingSpeedFields () {
		TextView fuelLabel  = (TextView) _mainPanel.findViewById(R.id.fuelText);
		EditText fuelConsumptionPerUnit = (EditText) _mainPanel.findViewById(R.id.fuelConsumption);
		TextView cruisingSpeedLabel = (TextView) _mainPanel.findViewById(R.id.cruising_speed_text);
		EditText cruisingSpeed = (EditText) _mainPanel.findViewById(R.id.cruising_speed_value);
		
		_fcsh = new FuelCruisingSpeedHelper (_context, fuelLabel,
				fuelConsumptionPerUnit, cruisingSpeedLabel, cruisingSpeed);
		
	}
	/**
	 * The fuel unit spinner starts at the stored unit; an index the adapter rejects leaves it at
	 * its default.
	 */
	private void setupFuelUnitField () 
	{ 
		_fuelUnitField = (Spinner)_mainPanel.findViewById (R.id.fuelUnit); 
		String[] fuelUnitStrings = UnitUtil.getSupportedFuelUnits();
		ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(_context, 
    			android.R.layout.simple_spinner_item,
    			fuelUnitStrings);
		adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_fuelUnitField.setAdapter(adapterSpinner);
		try {
			int fuelUnitIdx = _prefs.getFuelUnit();
			_fuelUnitField.setSelection(fuelUnitIdx);
		}catch (Exception ex){}
        
        _fuelUnitField.setOnItemSelectedListener(_fuelUnitSelectionChanged);
	}
    
    private AdapterView.OnItemSelectedListener _fuelUnitSelectionChanged = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView parent, 
				View view, 
				int pos, 
				long id) {
			fuelUnitSelectionChanged (pos);
		}

		public void onNothingSelected(AdapterView parent) {
		}
	};
    private AdapterView.OnItemSelectedListener _metricFieldSelectionChanged = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView parent, 
				View view, 
				int pos, 
				long id) {
			distanceUnitSelectionChanged (pos);
		}

		public void onNothingSelected(AdapterView parent) {
		}
	};
    
    /**
     * One-element out buffer shared by the two helper getters; each value is read right after its
     * call, because the next call overwrites it.
     */
    private double[]	_tmpdoubles = new double[1];
    /**
     * Ignored until the helper exists, because the spinner listener can run before
     * setupFuelAndCruisingSpeedFields.
     */
    void fuelUnitSelectionChanged (int index)
    {
    	if (_fcsh != null) {
    		_fcsh.updateFuelUnit(index);
    	}
    }
    void distanceUnitSelectionChanged (int index) {
    	if (_fcsh != null) {
    		_fcsh.updateDistanceUnit (index);
    	}
    }

    /**
     * Checks the fuel unit, then the cruising speed, then the fuel consumption, throwing on the
     * first invalid one; the parsed numbers themselves are discarded.
     */
    private void validateFuelUnitsAndEstimateInputs ()
    throws IOException
    { 
		int fuelUnitIdx = _fuelUnitField.getSelectedItemPosition();
		if (!UnitUtil.isValidFuelUnit (fuelUnitIdx)) {
			throw new IOException ("Invalid Fuel Unit.");
		}
		boolean validCruisingSpeed = _fcsh.getCruisingSpeed(_tmpdoubles);
		if (!validCruisingSpeed)
			throw new IOException ("Invalid Cruising Speed."); 
		
		boolean validFuelConsumption = _fcsh.getFuelConsumption(_tmpdoubles);
		if (!validFuelConsumption) 
			throw new IOException ("Invalid Fuel consumption per hour value.");
    }
    
    /**
     * Stores each fuel value only if it is valid, independently of the others, so an invalid field
     * keeps its old preference instead of blocking the rest.
     */
    private void saveFuelUnitsAndEstimateInputsToPrefs ()
    {
		int fuelUnitIdx = _fuelUnitField.getSelectedItemPosition();
		if (UnitUtil.isValidFuelUnit (fuelUnitIdx)) {
			_prefs.setFuelUnit (fuelUnitIdx);
		}
		
		boolean validCruisingSpeed = _fcsh.getCruisingSpeed(_tmpdoubles);
		if (validCruisingSpeed)
			_prefs.setCruisingSpeed (_tmpdoubles [0]);
		
		boolean validFuelConsumption = _fcsh.getFuelConsumption(_tmpdoubles);
		if (validFuelConsumption) 
			_prefs.setFuelConsumption (_tmpdoubles [0]);
    }
    
}
