package milator.mbglintf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Vector;

import milator.network.CancellableSearcher;
import milator.network.SearchQueryListener;
import milator.util.NetworkUtil;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * The "Text Search" screen: a place name is searched on the map store's server near the current
 * map centre. The search runs on its own thread behind cancellable dialog 0; the results go on
 * the map (SearchResultsOverlayManager), and errors or an empty reply end in info dialog 1.
 */
class SearchChartsViewBuilder implements SearchQueryListener {
	private TrackListScreenNavigator _navigator;
	private LinearLayout _mainPanel;
	private EditText _queryField;
	private CancellableSearcher _searcher = null;

	SearchChartsViewBuilder(TrackListScreenNavigator navigator) {
		_navigator = navigator;
		setupView(navigator.getContext());
	}

	private void setupView(Context context) {
		_mainPanel = new LinearLayout(context);
		_mainPanel.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		_mainPanel.setPadding(pad, pad, pad, pad);

		TextView label = new TextView(context);
		label.setText("Search charts by place name:");
		_mainPanel.addView(label);

		_queryField = new EditText(context);
		_queryField.setSingleLine(true);
		_queryField.setHint("Place name");
		_queryField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		_queryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				searchButtonClicked();
				return true;
			}
		});
		_mainPanel.addView(_queryField, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		Button searchButton = new Button(context);
		searchButton.setText("Search");
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchButtonClicked();
			}
		});
		_mainPanel.addView(searchButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	View getView() {
		return _mainPanel;
	}

	private ActivityWithBuiltInDialogs getActivity() {
		return (ActivityWithBuiltInDialogs) _navigator.getContext();
	}

	private void searchButtonClicked() {
		ActivityWithBuiltInDialogs activity = getActivity();
		String query = _queryField.getText().toString().trim();
		if (query.length() == 0) {
			activity.prepareInfoDialog("Empty search.", "Please enter a place name to search for.", null);
			activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return;
		}
		if (!NetworkUtil.connectedToNetwork(activity)) {
			activity.prepareInfoDialog("Network Connectivity Issue",
					"It looks like device is not connected to a Wifi / Data network."
					+ " Please make sure that the device has internet connectivity and retry.", null);
			activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return;
		}
		hideKeyboard();

		// Only one search runs; an earlier one is dropped.
		if (_searcher != null) {
			_searcher.cancel();
		}
		MapView mapView = _navigator.getContainerMapView()._mapView;
		LatLng center = mapView.getCenterCoordinate();
		_searcher = new CancellableSearcher(this, center.getLatitude(), center.getLongitude(),
				mapView.getZoomLevel(), query, activity);
		activity.prepareCancellableDialog("Searching",
				"Please wait while we search for \"" + query + "\"...", _searcher);
		activity.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		new Thread(_searcher).start();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(_queryField.getWindowToken(), 0);
		}
	}

	/**
	 * Called on the searcher's thread; a cancelled search never calls this.
	 */
	@Override
	public void searchFinished(final boolean err, final String errMsg, final Vector results) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				PostSearchFinished(err, errMsg, results);
			}
		});
	}

	private void PostSearchFinished(boolean err, String errMsg, Vector results) {
		_searcher = null;
		ActivityWithBuiltInDialogs activity = getActivity();
		try {
			activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		} catch (Exception e) {}

		if (err) {
			activity.prepareInfoDialog("Search Error", (errMsg == null) ? "" : errMsg, null);
			activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		}
		else if (results == null || results.size() == 0) {
			activity.prepareInfoDialog("No Results",
					"Nothing was found for \"" + _queryField.getText().toString().trim() + "\".", null);
			activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		}
		else {
			_navigator.addChartSearchResultsToMap(results);
		}
	}
}
