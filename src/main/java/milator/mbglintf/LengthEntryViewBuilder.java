package milator.mbglintf;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.util.Locale;

import milator.storage.TrackStorePreferences;
import milator.util.UnitUtil;

/**
 * Ties a text field to a depth unit spinner (feet, metres, fathoms, in the order of the settings'
 * depth units). The value is kept in metres; picking another unit rewrites the text in that unit.
 */
public class LengthEntryViewBuilder {
	private static final int FEET_INDEX = 0;
	private static final int METRES_INDEX = 1;
	private static final int FATHOM_INDEX = 2;

	private EditText _editText;
	private Spinner _unitSpinner;
	private double _valueInMetres;

	public LengthEntryViewBuilder(Context context, EditText editText, Spinner unitSpinner,
			double valueInMetres) {
		_editText = editText;
		_unitSpinner = unitSpinner;
		_valueInMetres = valueInMetres;

		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, prefs.getSupportedDepthUnits());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_unitSpinner.setAdapter(adapter);
		// A stored unit the spinner cannot take leaves its current selection.
		try {
			_unitSpinner.setSelection(prefs.getDepthUnit());
		} catch (Exception ex) {}
		showValueInUnit(_unitSpinner.getSelectedItemPosition());
		_unitSpinner.setOnItemSelectedListener(_unitSelectionChanged);
	}

	private AdapterView.OnItemSelectedListener _unitSelectionChanged = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView parent, View view, int pos, long id) {
			// The typed text is kept (in the old unit) when it parses, then shown in the new unit.
			try {
				_valueInMetres = toMetres(Double.parseDouble(_editText.getText().toString().trim()), _shownUnit);
			} catch (Exception ex) {}
			showValueInUnit(pos);
		}

		public void onNothingSelected(AdapterView parent) {
		}
	};

	private int _shownUnit = METRES_INDEX;

	private void showValueInUnit(int unitIdx) {
		double v;
		switch (unitIdx) {
			case FEET_INDEX:
				v = UnitUtil.metresToFeet(_valueInMetres);
				break;
			case FATHOM_INDEX:
				v = UnitUtil.metresToFathom(_valueInMetres);
				break;
			default:
				v = _valueInMetres;
				break;
		}
		_shownUnit = unitIdx;
		_editText.setText(String.format(Locale.US, "%.2f", v));
	}

	private static double toMetres(double value, int unitIdx) {
		switch (unitIdx) {
			case FEET_INDEX:
				return UnitUtil.feetToMetres(value);
			case FATHOM_INDEX:
				return UnitUtil.fathomToMetres(value);
			default:
				return value;
		}
	}

	/**
	 * The typed value in the selected unit, converted to metres.
	 */
	public double getValueInMetres() throws IOException {
		try {
			double value = Double.parseDouble(_editText.getText().toString().trim());
			_valueInMetres = toMetres(value, _unitSpinner.getSelectedItemPosition());
			return _valueInMetres;
		} catch (NumberFormatException ex) {
			throw new IOException("Invalid depth value.");
		}
	}
}
