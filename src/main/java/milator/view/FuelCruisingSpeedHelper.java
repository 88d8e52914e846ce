package milator.view;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import milator.storage.TrackStorePreferences;
import milator.util.UnitUtil;

/**
 * The cruising speed and fuel-per-hour fields of the settings and estimate forms. The settings
 * keep the speed in m/s and the consumption in gallons per hour; the fields show them in the
 * chosen distance (speed) unit and fuel unit.
 */
public class FuelCruisingSpeedHelper {
	private TextView _fuelLabel;
	private EditText _fuelField;
	private TextView _speedLabel;
	private EditText _speedField;
	private int _metric;
	private int _fuelUnit;

	public FuelCruisingSpeedHelper(Context context, TextView fuelLabel, EditText fuelField,
			TextView speedLabel, EditText speedField) {
		_fuelLabel = fuelLabel;
		_fuelField = fuelField;
		_speedLabel = speedLabel;
		_speedField = speedField;
		reinit();
	}

	/** Reloads both fields and their units from the settings. */
	public void reinit() {
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		_metric = prefs.getMetric();
		_fuelUnit = prefs.getFuelUnit();
		showSpeed(prefs.getCruisingSpeed());
		showFuel(prefs.getFuelConsumption());
	}

	/** The entered cruising speed in m/s; false if it does not parse. */
	public boolean getCruisingSpeed(double[] out) {
		try {
			double speed = Double.parseDouble(_speedField.getText().toString().trim());
			out[0] = TrackStorePreferences.getSpeedInMetersPersecForMetric(speed, _metric);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/** The entered fuel consumption in gallons per hour; false if it does not parse. */
	public boolean getFuelConsumption(double[] out) {
		try {
			double fuel = Double.parseDouble(_fuelField.getText().toString().trim());
			if (_fuelUnit == UnitUtil.LITER_UNIT)
				fuel = UnitUtil.litersToGallon(fuel);
			out[0] = fuel;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/** Shows the entered consumption in the newly chosen fuel unit. */
	public void updateFuelUnit(int fuelUnit) {
		double[] val = new double[1];
		boolean ok = getFuelConsumption(val);
		_fuelUnit = fuelUnit;
		if (ok)
			showFuel(val[0]);
		else
			_fuelLabel.setText(getFuelLabel());
	}

	/** Shows the entered speed in the speed unit of the newly chosen distance unit. */
	public void updateDistanceUnit(int metric) {
		double[] val = new double[1];
		boolean ok = getCruisingSpeed(val);
		_metric = metric;
		if (ok)
			showSpeed(val[0]);
		else
			_speedLabel.setText(getSpeedLabel());
	}

	private String getFuelLabel() {
		return "Fuel consumption (" + UnitUtil.getFuelConsumptionUnitAsText(_fuelUnit) + ")";
	}

	private String getSpeedLabel() {
		return "Cruising speed (" + TrackStorePreferences.getSpeedUnitsForMetric(_metric) + ")";
	}

	private void showFuel(double gallonsPerHour) {
		_fuelLabel.setText(getFuelLabel());
		_fuelField.setText(UnitUtil.getFuelVolumeAsText(gallonsPerHour, _fuelUnit));
	}

	private void showSpeed(double metresPerSec) {
		_speedLabel.setText(getSpeedLabel());
		_speedField.setText(TrackStorePreferences.getSpeedAsTextForMetric(metresPerSec, _metric));
	}
}
