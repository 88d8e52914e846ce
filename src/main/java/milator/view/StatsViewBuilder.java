/*
 * Builds an Android summary panel that shows statistics from a TrackAnalysisEntry. The constructor
 * inflates the panel once, and setStatsSummary stores the entry. Each buildView call then clears
 * the content and footer containers and adds one label/value row per statistic. Each row view is
 * kept in a field and reused by getSummaryField, so a rebuild only changes the value text. A
 * separate estimator panel works out time, pace and fuel from a cruising speed and consumption
 * entered by the user, reading them through FuelCruisingSpeedHelper.
 */
package milator.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import milator.analyzersimple.TrackAnalysisEntry;
import milator.storage.TrackStorePreferences;
import milator.util.DateTimeUtil;
import milator.util.UnitUtil;

public class StatsViewBuilder {
	private final static String TIME_KEY = "Time";
	private final static String DISTANCE_KEY = "Distance";
	private final static String MAX_SPEED_KEY = "Max Speed";
	private final static String AVG_SPEED_KEY = "Avg Speed";
	private final static String VERTICAL_KEY = "Vertical";
	private final static String CALORIE_KEY = "Calories";
	private final static String PACE_KEY = "Pace";
	private View _timeField;
	private View _distanceField;
	private View _maxSpeedField;
	private View _avgSpeedField;
	private View _verticalField;
	private View _calorieField;
	private View _paceField;
	private View _estimaterView = null;
	private TextView _statusField;
	private Context _context;
	private FuelCruisingSpeedHelper _fcsh = null;
	private TextView _estimatedTimeTextView = null;
	/**
	 * Holds the estimated time in seconds. It is meaningful only while _estimatedTimeValid is
	 * true, and only setupEstimatedTime sets both.
	 */
	private double _estimatedTimeInSecs = -1;
	private boolean _estimatedTimeValid = false;
	/**
	 * One-element out-parameter for the helper's getters. Speed and fuel readings share it, so
	 * reading fuel overwrites the speed.
	 */
	private double[] _tmpdoubles = new double[1];
	private TextView _estimatedPaceTextView = null;
	private TextView _estimatedFuelText = null;
	private LinearLayout _mainPanel;
	private LinearLayout _fieldContainer;
	private LinearLayout _footerContainer;
	
	private LayoutInflater _inflater;
	private TrackAnalysisEntry _summary;
	TrackStorePreferences _prefs;

	public StatsViewBuilder(Context context) {
		super();
		_context = context;
		_prefs = TrackStorePreferences.getInstance();
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once without a parent, so getView returns the same panel across every rebuild.
		_mainPanel = (LinearLayout) _inflater.inflate(R.layout.summary_view, null);
		_fieldContainer = (LinearLayout) _mainPanel.findViewById(R.id.contentPanel);
		_footerContainer = (LinearLayout) _mainPanel.findViewById(R.id.footerPanel);
	}
	
	public void setStatsSummary(TrackAnalysisEntry summary) {
		_summary = summary;
	}
	
	/**
	 * setStatsSummary must be called first, because a null summary leaves both containers empty.
	 * Distance is always added first. Time, max speed and pace are added only when
	 * areSpeedTimeValid passes, and vertical only when the preference is on.
	 */
	public void buildView() {
		// The cached row views are re-added on each build, so they must be detached from the
		// previous build first; Android refuses to add a view that already has a parent.
		_fieldContainer.removeAllViews();
		_footerContainer.removeAllViews();
		if(_summary != null) {
			View v = getDistanceField();
			if(v != null) {
				_fieldContainer.addView(v);
			}
			if(areSpeedTimeValid() == true) {
				v = getTimeField();
				if(v != null) {
					_fieldContainer.addView(v);
				}
				v = getMaxSpeedField();
				if(v != null) {
					_fieldContainer.addView(v);
				}
				v = getPaceField();
				if(v != null) {
					_fieldContainer.addView(v);
				}
			}
			if(_prefs.getShowVertical() == true) {
				v = getVerticalField();
				if(v != null) {
					_fieldContainer.addView(v);
				}
			}
		}
	}
	
	public View getView() {
		return _mainPanel;
	}

	private View getDistanceField() {
		View rv = null;
		if(_summary != null) {
			double dist = _summary.distance;
			String distanceStr = _prefs.getDistance(dist) + " " + 
							 _prefs.getDistanceUnits();
			rv = _distanceField = getSummaryField(_distanceField, DISTANCE_KEY, distanceStr, Color.BLACK);
		}
		return rv;
	}
	
	private View getTimeField() {
		View rv = null;
		if(_summary != null) {
			long totalTimeMsecs = _summary.totaltime;
			String timeStr = DateTimeUtil.getTimeInterval(totalTimeMsecs);
			rv = _timeField = getSummaryField(_timeField, TIME_KEY, timeStr, Color.BLACK);
		}
		return rv;
	}

	private View getMaxSpeedField() {
		View rv = null;
		if(_summary != null) {
			double speed = _summary.max_speed;
			String speedStr = _prefs.getSpeed(speed) + " " + _prefs.getSpeedUnits();
			rv = _maxSpeedField = getSummaryField(_maxSpeedField, MAX_SPEED_KEY, speedStr, Color.BLACK);
		}
		return rv;
	}
	
	private View getAvgSpeedField() {
		View rv = null;
		if(_summary != null) {
			double speed = _summary.avg_speed;
			String speedStr = _prefs.getSpeed(speed) + " " + _prefs.getSpeedUnits();
			rv = _avgSpeedField = getSummaryField(_avgSpeedField, AVG_SPEED_KEY, speedStr, Color.BLACK);
		}
		return rv;
	}
	
	private View getVerticalField() {
		View rv = null;
		if(_summary != null) {
			// regardless of the preference, ensure that this is positive
			float vert = Math.abs(_summary.max_altitude - _summary.min_altitude);
			String vertStr = _prefs.getVertical(vert) + " " + _prefs.getVerticalUnits();
			rv = _verticalField = getSummaryField(_verticalField, VERTICAL_KEY, vertStr, Color.BLACK);
		}
		return rv;
	}

	private View getCalorieField() {
		View rv = null;
		if(_summary != null) {
			double distanceM = _summary.distance;
			long totalTimeMSecs = _summary.totaltime;
			String caloriestr = _prefs.getCaloriesBurned(distanceM, totalTimeMSecs);
			rv = _calorieField = getSummaryField(_calorieField, CALORIE_KEY, caloriestr, Color.BLACK);
		}
		return rv;
	}

	private View getPaceField() {
		View rv = null;
		if(_summary != null) {
			double distanceM = _summary.distance;
			long totalTimeMSecs = _summary.totaltime;
			// Shows the pace followed by the same pace expressed as a speed, in parentheses with
			// the speed units.
			String paceStr = _prefs.getPace(distanceM, totalTimeMSecs) + 
						" ( " + _prefs.getPaceAsSpeed(distanceM, totalTimeMSecs) +
						" " + _prefs.getSpeedUnits() + " ) ";
			rv = _paceField = getSummaryField(_paceField, PACE_KEY, paceStr, Color.BLACK);
		}
		return rv;
	}
	
	private String getStatusMessage() {
		String rv = "Dist in " + _prefs.getDistanceUnits() + ", speed in " + _prefs.getSpeedUnits();
		if(_prefs.getShowVertical() == true) {
			rv += ", Vert in " + _prefs.getVerticalUnits();
		}
		return rv;
	}

	/**
	 * Created lazily on first use, but its text is rebuilt on every call so it follows the current
	 * unit preferences.
	 */
	private TextView getStatusField() {
		if(_statusField == null)  {
			_statusField = getTextViewForSummary(false);
			_statusField.setGravity(Gravity.CENTER);
			_statusField.setBackgroundColor(Color.GRAY);
		}
		if(_statusField != null) {
			String msgstr = getStatusMessage();
			_statusField.setText(msgstr);
		}
		
		return _statusField;
	}

	private void setStatus(View v) {
		_footerContainer.addView(v);
	}
	
	/**
	 * The layout is inflated without a parent. Left alignment is optional, and a dim divider
	 * drawable is always attached below the text.
	 */
	TextView getTextViewForSummary(boolean alignLeft) {
		TextView rv = (TextView) _inflater.inflate(android.R.layout.simple_list_item_1, null);
		if(alignLeft == true) {
			rv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}
		rv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, android.R.drawable.divider_horizontal_dim_dark);
		return rv;
	}
	
	/**
	 * The label text and colour are set only when the row is first inflated. When an existing view
	 * is passed in, only the right-hand value is replaced, and the key and colour arguments are
	 * ignored.
	 */
	private View getSummaryField(View vorig, String key, String value, int textcolor) {
		View rv = vorig;
		if(rv == null) {
			rv = _inflater.inflate(R.layout.summary_line, null);
			TextView labelTV = (TextView) rv.findViewById(R.id.leftText);
			labelTV.setTextColor(textcolor);
			labelTV.setText(key);
		} 
		TextView textTV = (TextView) rv.findViewById(R.id.rightText);
		textTV.setText(value);
		return rv;
	}

	/**
	 * Returns false for a null summary or for a max speed at or below 0.001. For example, 0.0005
	 * gives false and hides the time, max speed and pace rows.
	 */
	private boolean areSpeedTimeValid() {
		boolean rv  = true;
		if(_summary != null) {
			if(_summary.max_speed <= 0.001) {
				rv = false;
			}
		} else {
			rv = false;
		}
		return rv;

	}
	
	/**
	 * The first call inflates the estimator layout, creates the helper and wires the button. Later
	 * calls only reinit the helper. Both paths then recompute all three estimates in the required
	 * order: time, then pace, then fuel.
	 */
	private View prepareEstimatedFields() {
		if(_estimaterView == null) {
			_estimaterView = _inflater.inflate(R.layout.fuel_or_speed_entry, null);
			TextView txt = (TextView) _estimaterView.findViewById(R.id.fuelText);
			EditText fuel = (EditText) _estimaterView.findViewById(R.id.fuelConsumption);
			TextView cuis = (TextView) _estimaterView.findViewById(R.id.cruising_speed_text);
			EditText spd = (EditText) _estimaterView.findViewById(R.id.cruising_speed_value);
			_fcsh = new FuelCruisingSpeedHelper(_context, txt, fuel, cuis, spd);
			// The listener is attached only once because the estimator view is created only once.
			setupRestimateCallback();
		} else {
			_fcsh.reinit();
		}
		setupEstimatedTime();
		setupEstimatedPace();
		setupEstimatedFuel();
		return _estimaterView;
	}

	private void setupRestimateCallback() {
		Button restimateButton = (Button)_estimaterView.findViewById(R.id.update_estimates);
		if(restimateButton != null) {
			restimateButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					restimateValues();
				}  
			});
		}
	}
	
	private boolean setupEstimatedTime() {
		String str = "Unknown/Speed Error";
		boolean rv = false;
		// get user set cruising speed
		boolean speedOK = _fcsh.getCruisingSpeed(_tmpdoubles);
		if(_estimatedTimeTextView == null) {
			_estimatedTimeTextView = (TextView) _estimaterView.findViewById(R.id.estimatedTimeText);
		}
		// Cleared before recomputing, so a failed speed read makes pace and fuel show their error
		// text instead of values left over from an earlier estimate.
		_estimatedTimeValid = false;
		// The zero check avoids division by zero. For example, a distance of 5000 and a speed of
		// 2.5 give 2000 seconds, which is formatted as 2000000 ms.
		if(speedOK && (_summary != null) && (_tmpdoubles[0] != 0)) {
			double time = _summary.distance / _tmpdoubles[0];
			str = DateTimeUtil.getTimeInterval((long)(time * 1000));
			rv = true;
			_estimatedTimeInSecs = time;
			_estimatedTimeValid = true;
		}
		_estimatedTimeTextView.setText(str);
		return rv;
	}
	
	private boolean setupEstimatedPace() {
		String str = "Unknown/Speed Error";
		boolean rv = false;
		if(_estimatedPaceTextView == null) {
			_estimatedPaceTextView = (TextView) _estimaterView.findViewById(R.id.estimatedPaceText);
		}
		if(_estimatedTimeValid && (_summary != null)) {		
			double distanceM = _summary.distance;
			// Feeds the estimated time, converted to milliseconds, into the same pace formatter
			// used for the recorded pace row.
			long totalTimeMSecs = (long)(_estimatedTimeInSecs * 1000);
			str = _prefs.getPace(distanceM, totalTimeMSecs) + " ( " + _prefs.getPaceAsSpeed(distanceM, totalTimeMSecs) +
						" " + _prefs.getSpeedUnits() + " ) ";
		} 
		_estimatedPaceTextView.setText(str);
		return rv;
	}
	
	private boolean setupEstimatedFuel() {
		String str = "Unknown/Error";
		boolean rv = false;
		// get user set fuel/running consumption
		boolean fuelOK = _fcsh.getFuelConsumption(_tmpdoubles);
		if(_estimatedFuelText == null) {
			_estimatedFuelText = (TextView) _estimaterView.findViewById(R.id.estimatedFuelText);
		}
		if(fuelOK && _estimatedTimeValid) {
			double fuel = _tmpdoubles[0];
			// Treats the entered consumption as a per-hour rate and scales it by the estimated
			// hours, that is, the estimated seconds divided by the seconds in an hour.
			fuel = fuel * (_estimatedTimeInSecs / UnitUtil.SECOND_IN_HOUR);
			str = _prefs.getFuelVolumeWithUnits(fuel);
		}
		_estimatedFuelText.setText(str);
		return rv;
	}

	/**
	 * Runs when the update button is clicked and keeps the same order as prepareEstimatedFields,
	 * since pace and fuel depend on the time computed first.
	 */
	private void restimateValues() {
		setupEstimatedTime();
		setupEstimatedPace();
		setupEstimatedFuel();
	}
}
