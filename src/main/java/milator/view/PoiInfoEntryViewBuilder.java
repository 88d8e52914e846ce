/*
 * Builds the point-of-interest entry view and turns what the user typed into a latitude and
 * longitude. The constructor inflates the layout and wires its fields; the caller then picks one
 * of two modes, which swap between a read-only block of preformatted coordinates and an editing
 * block whose degree, minute, second and hemisphere rows follow the coordinate type in
 * TrackStorePreferences. In manual mode readInputLatLong parses the visible fields with UnitUtil
 * and stores the result in _lat and _lon, which the getters return; they start as NaN and
 * auto-filled mode never sets them.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import milator.storage.TrackStorePreferences;
import milator.util.UnitUtil;

class PoiInfoEntryViewBuilder {
    private ActivityWithBuiltInDialogs _activity;
    private View _view;
    private TextView _topHelpLineView;

    private EditText _nameView;

    private View _autoFilledView;
    private TextView _latDisplayView;
    private TextView _lonDisplayView;
    private TextView _altDisplayView;

    private View _manualEntryView;

    private EditText _latDegreeInputView;
    private EditText _latMinuteInputView;
    private EditText _latSecondInputView;
    private Spinner _latSpinnerView;
    private EditText _lonDegreeInputView;
    private EditText _lonMinuteInputView;
    private EditText _lonSecondInputView;
    private Spinner _lonSpinnerView;

    private View _latMinuteLayoutView;
    private View _lonMinuteLayoutView;
    private View _latSecondLayoutView;
    private View _lonSecondLayoutView;
    private View _latHemisLayoutView;
    private View _lonHemisLayoutView;

    /**
     * NaN marks that no manual entry has been parsed yet; only readInputLatLong replaces these
     * values.
     */
    private float _lat;
    private float _lon;

    public static int ENTRY_MODE_NONE = -1;
    public static int ENTRY_MODE_MANUAL = 0;

    PoiInfoEntryViewBuilder(ActivityWithBuiltInDialogs activity) {
        _lat = Float.NaN;
        _lon = Float.NaN;
        _activity = activity;
        loadView();
    }
    
    /**
     * Called from the constructor; every field below is looked up in the freshly inflated poi_info
     * layout, so the setUp methods and readInputLatLong rely on it having run.
     */
    void loadView() {
        LayoutInflater inflater =
            (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
        // No parent is given, so the returned view is the layout's own root, for the caller to
        // place through getView.
        _view = inflater.inflate(R.layout.poi_info, null);
        _topHelpLineView = (TextView)_view.findViewById(R.id.helpline);

        _nameView = (EditText)_view.findViewById(R.id.name);

        _autoFilledView = _view.findViewById(R.id.autofilledlayout);
        _latDisplayView = (TextView)_view.findViewById(R.id.firstline);
        _lonDisplayView = (TextView)_view.findViewById(R.id.secondline);
        _altDisplayView = (TextView)_view.findViewById(R.id.thirdline);

        _manualEntryView = _view.findViewById(R.id.editinglayout);
        
        _latDegreeInputView = (EditText)_view.findViewById(R.id.latdegree);
        
        _latMinuteLayoutView = _view.findViewById(R.id.latminutelayout);
        _latMinuteInputView = (EditText)_view.findViewById(R.id.latminute);
        
        _latSecondLayoutView = _view.findViewById(R.id.latsecondlayout);
        _latSecondInputView = (EditText)_view.findViewById(R.id.latsecond);
        
        _latHemisLayoutView = _view.findViewById(R.id.lathemislayout);
        _latSpinnerView = (Spinner)_view.findViewById(R.id.lathemisselection);
        // The spinner position is what readInputLatLong later passes to UnitUtil as the hemisphere
        // selection, so the order of UnitUtil.HEMIS_FOR_LATITUDE fixes what each index means.
        ArrayAdapter<CharSequence> adapter1 = new ArrayAdapter<CharSequence>(_activity, android.R.layout.simple_spinner_item, UnitUtil.HEMIS_FOR_LATITUDE);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _latSpinnerView.setAdapter(adapter1);
        // Latitude starts on the northern hemisphere entry.
        _latSpinnerView.setSelection(UnitUtil.NORTH_HEMISPHERE);
        
        _lonDegreeInputView = (EditText)_view.findViewById(R.id.londegree);

        _lonMinuteLayoutView = _view.findViewById(R.id.lonminutelayout);
        _lonMinuteInputView = (EditText)_view.findViewById(R.id.lonminute);

        _lonSecondLayoutView = _view.findViewById(R.id.lonsecondlayout);
        _lonSecondInputView = (EditText)_view.findViewById(R.id.lonsecond);
        
        _lonHemisLayoutView = _view.findViewById(R.id.lonhemislayout);
        _lonSpinnerView = (Spinner)_view.findViewById(R.id.lonhemisselection);
        // Longitude uses its own choice list, UnitUtil.HEMIS_FOR_LONGITUDE, with the same
        // position-as-selection rule.
        ArrayAdapter<CharSequence> adapter2 = new ArrayAdapter<CharSequence>(_activity, android.R.layout.simple_spinner_item, UnitUtil.HEMIS_FOR_LONGITUDE);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _lonSpinnerView.setAdapter(adapter2);
        // Longitude starts on the western hemisphere entry.
        _lonSpinnerView.setSelection(UnitUtil.WEST_HEMISPHERE);
    }
    
    public View getView() { return _view; }

    /**
     * Shows coordinates that are already known as text and hides the editing block; the coordinate
     * strings are displayed exactly as given and the name is placed in the edit field.
     */
    public void setUpAutoFilledMode(String messageToShowAsHelp, String name,
                                    String latString, String lonString, String altString) {
        _manualEntryView.setVisibility(View.GONE);
        _autoFilledView.setVisibility(View.VISIBLE);

        _topHelpLineView.setText(messageToShowAsHelp);

        _nameView.setText(name);

        _latDisplayView.setText(latString);
        _lonDisplayView.setText(lonString);
        _altDisplayView.setText(altString);
    }

    public void setUpAutoFilledMode(String messageToShowAsHelp, String name, float lat, float lon, float alt) {
        // A NaN altitude shows as an empty line instead of the text NaN; the floats become text
        // through string concatenation, so 45.5f appears as 45.5.
        String altString = (!Float.isNaN(alt)) ? (""+alt) : "";
        setUpAutoFilledMode(messageToShowAsHelp, name, ""+lat, ""+lon, altString);
    }

    /**
     * Shows the editing block and hides the auto-filled one; the degree fields stay visible for
     * every coordinate type, while the minute, second and hemisphere rows are toggled below.
     */
    public void setUpManualEnteredMode(String messageToShowAsHelp) {
        _autoFilledView.setVisibility(View.GONE);
        _manualEntryView.setVisibility(View.VISIBLE);

        _topHelpLineView.setText(messageToShowAsHelp);

        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        int coordinateType = prefs.getCoordinateType();
        
        // 0: degrees, 2: degrees/minutes, 1: degrees/minutes/seconds
        if (coordinateType == UnitUtil.DEGREES) {
            // With plain degrees only the two degree fields are shown, and readInputLatLong reads
            // only those for this type; the hemisphere spinners are hidden as well.
            _latMinuteLayoutView.setVisibility(View.GONE);
            _lonMinuteLayoutView.setVisibility(View.GONE);
            _latSecondLayoutView.setVisibility(View.GONE);
            _lonSecondLayoutView.setVisibility(View.GONE);
            _latHemisLayoutView.setVisibility(View.GONE);
            _lonHemisLayoutView.setVisibility(View.GONE);
        } else if (coordinateType == UnitUtil.DEGREES_MIN) {
            // Degrees and minutes: the second rows stay hidden and are not read for this type.
            _latMinuteLayoutView.setVisibility(View.VISIBLE);
            _lonMinuteLayoutView.setVisibility(View.VISIBLE);
            _latSecondLayoutView.setVisibility(View.GONE);
            _lonSecondLayoutView.setVisibility(View.GONE);
            _latHemisLayoutView.setVisibility(View.VISIBLE);
            _lonHemisLayoutView.setVisibility(View.VISIBLE);
        } else if (coordinateType == UnitUtil.DEGREES_MIN_SEC) {
            // All rows are shown. A coordinate type matching none of the three leaves the
            // visibilities as the layout or the previous call set them.
            _latMinuteLayoutView.setVisibility(View.VISIBLE);
            _lonMinuteLayoutView.setVisibility(View.VISIBLE);
            _latSecondLayoutView.setVisibility(View.VISIBLE);
            _lonSecondLayoutView.setVisibility(View.VISIBLE);
            _latHemisLayoutView.setVisibility(View.VISIBLE);
            _lonHemisLayoutView.setVisibility(View.VISIBLE);            
        }
    }
    
    /**
     * Reads the coordinate type from the preferences again rather than remembering what
     * setUpManualEnteredMode laid out, and ignores text left in fields that type does not use. The
     * boolean passed to each UnitUtil call is true for latitude and false for longitude. If the
     * type matches none of the three branches, nothing is parsed, NaN is stored and true is still
     * returned.
     */
    public boolean readInputLatLong() {
        
        double lat = Double.NaN;
        double lon = Double.NaN;
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        int coordinateType =  prefs.getCoordinateType();
        if (coordinateType == UnitUtil.DEGREES) {
            try {
                String latInDegreeString = _latDegreeInputView.getText().toString();
                String lonInDegreeString = _lonDegreeInputView.getText().toString();
                lat = UnitUtil.degreeStringToDouble(latInDegreeString, true);
                lon = UnitUtil.degreeStringToDouble(lonInDegreeString, false);
                
            } catch (Exception ex) {
                // Any parse failure, including one for the longitude after the latitude succeeded,
                // shows the exception text in the activity's info dialog and returns false without
                // touching _lat or _lon.
                String errorMessage = ex.toString();
                _activity.prepareInfoDialog("Error", errorMessage, null);
                _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
                return false;
            }
        } else if (coordinateType == UnitUtil.DEGREES_MIN) {
            try {
                String latInDegreeString = _latDegreeInputView.getText().toString();
                String lonInDegreeString = _lonDegreeInputView.getText().toString();
                String latInMinutesString = _latMinuteInputView.getText().toString();
                String lonInMinutesString = _lonMinuteInputView.getText().toString();
                // The hemisphere comes from the spinner position, passed to UnitUtil alongside the
                // degree and minute text.
                int latHemisSelection = _latSpinnerView.getSelectedItemPosition();
                int lonHemisSelection = _lonSpinnerView.getSelectedItemPosition();
                lat = UnitUtil.degreeMinuteStringToDouble(
                    latInDegreeString, latInMinutesString, latHemisSelection, true);
                lon = UnitUtil.degreeMinuteStringToDouble(
                    lonInDegreeString, lonInMinutesString, lonHemisSelection, false);
                
            } catch (Exception ex) {
                String errorMessage = ex.toString();
                _activity.prepareInfoDialog("Error", errorMessage, null);
                _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
                return false;
            }
        } else if (coordinateType == UnitUtil.DEGREES_MIN_SEC) {
            try {
                String latInDegreeString = _latDegreeInputView.getText().toString();
                String lonInDegreeString = _lonDegreeInputView.getText().toString();
                String latInMinutesString = _latMinuteInputView.getText().toString();
                String lonInMinutesString = _lonMinuteInputView.getText().toString();
                String latInSecondsString = _latSecondInputView.getText().toString();
                String lonInSecondsString = _lonSecondInputView.getText().toString();
                int latHemisSelection = _latSpinnerView.getSelectedItemPosition();
                int lonHemisSelection = _lonSpinnerView.getSelectedItemPosition();
                lat = UnitUtil.degreeMinuteSecondStringToDouble(
                    latInDegreeString, latInMinutesString, latInSecondsString,
                    latHemisSelection, true);
                lon = UnitUtil.degreeMinuteSecondStringToDouble(
                    lonInDegreeString, lonInMinutesString, lonInSecondsString,
                    lonHemisSelection, false);
                
            } catch (Exception ex) {
                String errorMessage = ex.toString();
                _activity.prepareInfoDialog("Error", errorMessage, null);
                _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
                return false;
            }
        }
        
        // Narrowing to float keeps about seven significant digits, so a value near 45 keeps
        // roughly five decimals.
        setLatLongForPoiCreate((float)lat, (float)lon);
        return true;
    }
    
    private void setLatLongForPoiCreate(float lat, float lon) {
        _lat = lat;
        _lon = lon;
    }
    
    /**
     * After a failed read these still hold the values from the last successful one.
     */
    public float getLatitude() { return _lat; }
    public float getLongitude() { return _lon; }
}
