/*
 * Builds a list whose row 0 is always the favourites. Each further row is a (country, catalog
 * type) pair whose catalog URL contains ".zip". _rows holds an int[] at the same index as its
 * label in the adapter. A tap swaps the content view to a StationEntryListViewBuilder and starts
 * its load. Back returns to the list, and onPause stops the open station list's work.
 */
package milator.view;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Vector;

import milator.storage.RestUrls;

/**
 * Tides and currents: a list of the favourite stations and of every station catalog the store
 * offers (country and catalog type). A row opens its station list.
 */
public class WeatherCountryListActivity extends ActivityWithBuiltInDialogs {
	/**
	 * The array index is the catalog type given to the URL lookup and to the station list: 0, 1
	 * and 2.
	 */
	private static final String[] CATALOG_TYPE_NAMES = { "High/Low Tides", "Tidal Currents", "Active Currents" };

	private ListView _listView;
	/**
	 * elementAt(position) lines up with the tapped label because each label and its row are added
	 * together.
	 */
	private Vector _rows = new Vector(); // int[] {mode, countryCode, catalogType}
	private StationEntryListViewBuilder _stationList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Vector names = new Vector();
		names.addElement("Favorite Stations");
		_rows.addElement(new int[] { StationEntryListViewBuilder.STATION_LIST_FAVORITES, 0, 0 });
		RestUrls ru = RestUrls.getInstance();
		// Tries every country with every type. Example: two countries give up to six catalog rows
		// after the favourites row.
		for (int country = 0; country < RestUrls._countryNames.length; country++) {
			for (int type = 0; type < CATALOG_TYPE_NAMES.length; type++) {
				String url = ru.getWeatherCatalogHttpUrl(country, type);
				if (url != null && url.contains(".zip")) {
					names.addElement(ru.getCountryName(country) + " - " + CATALOG_TYPE_NAMES[type]);
					_rows.addElement(new int[] { StationEntryListViewBuilder.STATION_LIST_FROM_CATALOG, country, type });
				}
			}
		}
		_listView = new ListView(this);
		_listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				showStationList((int[]) _rows.elementAt(position));
			}
		});
		setContentView(_listView);
	}

	private void showStationList(int[] row) {
		_stationList = new StationEntryListViewBuilder(this, row[0], row[1], row[2], null);
		setContentView(_stationList.getView());
		_stationList.loadFile();
	}

	@Override
	public void onBackPressed() {
		// While a station list is showing, back closes it and restores the country list instead of
		// leaving the activity.
		if (_stationList != null) {
			_stationList.OnActivityPause();
			_stationList = null;
			setContentView(_listView);
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// The station list is only paused here, not cleared, so back after the activity resumes
		// still returns to the country list.
		if (_stationList != null)
			_stationList.OnActivityPause();
		super.onPause();
	}

	@Override
	protected boolean actionBarButtonClick() {
		return false;
	}
}
