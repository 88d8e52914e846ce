/*
 * Builds a view with a one-line text field above a list, and ties each change of the field's text
 * to a server query whose reply fills the list. Each change cancels the query still running, then
 * either empties the list or starts a new getter on its own thread. The getter is also the tag of
 * its one URL, so the reply handler can tell on the UI thread whether the reply belongs to the
 * latest query. showResults keeps _results and the adapter in step, so a tapped row's position
 * indexes the Vector that is cloned into the container given to the navigator.
 */
package milator.autosuggest;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Vector;

import milator.mbglintf.TrackListScreenNavigator;
import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.RestUrls;

/**
 * Place search with suggestions while typing: each change of the text asks the search server
 * (RestUrls.getAutoSuggestSearchUrl, near the map centre) for places, whose GeoJSON reply fills
 * the list. Picking one puts the suggestions on the map, centred on the pick.
 */
public class AutoSearchSuggestBuilder implements HttpUrlTextReceiver {
	/**
	 * Counted after trimming: "ab" only clears the list, while "abc" sends a request.
	 */
	private static final int MIN_QUERY_LENGTH = 3;

	private TrackListScreenNavigator _navigator;
	private LinearLayout _mainPanel;
	private EditText _queryField;
	private ArrayAdapter<AutoSuggestSearchResultContainer.AutoSuggestResult> _adapter;
	/**
	 * The suggestions now shown, in adapter order; showResults replaces the whole Vector and never
	 * edits it.
	 */
	private Vector _results = new Vector();
	/**
	 * The getter of the latest query, or null before the first long enough query and after a short
	 * one; setUrlText compares it by identity with a reply's tag.
	 */
	private AsynchronousHttpUrlGetter _getter = null;

	public AutoSearchSuggestBuilder(TrackListScreenNavigator navigator) {
		_navigator = navigator;
		// The view is built at once, so getView can be called straight after construction.
		setupView(navigator.getContext());
	}

	private void setupView(Context context) {
		_mainPanel = new LinearLayout(context);
		_mainPanel.setOrientation(LinearLayout.VERTICAL);

		_queryField = new EditText(context);
		_queryField.setSingleLine(true);
		_queryField.setHint("Search for a place");
		_queryField.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Trimmed, so leading and trailing spaces neither count toward the minimum length
				// nor reach the server.
				querySuggestions(s.toString().trim());
			}
		});
		_mainPanel.addView(_queryField, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		ListView listView = new ListView(context);
		_adapter = new ArrayAdapter<AutoSuggestSearchResultContainer.AutoSuggestResult>(context,
				android.R.layout.simple_list_item_1);
		listView.setAdapter(_adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// The clone is shallow, so the container holds the same result objects, and
				// position matches its index because the adapter was filled from _results in
				// order.
				_navigator.addAutoSuggestResultsToMap(
						new AutoSuggestSearchResultContainer((Vector) _results.clone(), position));
			}
		});
		_mainPanel.addView(listView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public View getView() {
		return _mainPanel;
	}

	/**
	 * A new query drops the one still running; short queries just clear the list.
	 */
	private void querySuggestions(String query) {
		if (_getter != null) {
			// Because the field is also nulled, a reply that the cancelled getter still delivers
			// no longer matches the tag check in setUrlText.
			_getter.cancel();
			_getter = null;
		}
		if (query.length() < MIN_QUERY_LENGTH) {
			// Clears the list so that suggestions for an earlier, longer query do not stay under a
			// short one.
			showResults(new Vector());
			return;
		}
		// The search is made near the current map centre, with longitude passed before latitude.
		LatLng center = _navigator.getContainerMapView().getMapView().getCenterCoordinate();
		String url = RestUrls.getInstance().getAutoSuggestSearchUrl(query, center.getLongitude(), center.getLatitude());
		_getter = new AsynchronousHttpUrlGetter(this);
		// The getter is its own tag, and setUrlText receives it back to match the reply to this
		// query.
		_getter.addUrl(_getter, url);
		new Thread(_getter).start();
	}

	// HttpUrlTextReceiver, called on the getter's thread.
	public void setUrlText(final Object tag, String url, String text, boolean errorReturned, String errorString) {
		if (errorReturned) {
			return;
		}
		// Parsing happens here on the getter's thread, so the UI thread only swaps the list.
		final Vector results = parseResults(text);
		((Activity) _navigator.getContext()).runOnUiThread(new Runnable() {
			public void run() {
				// Replies of an earlier query are dropped.
				if (tag == _getter) {
					showResults(results);
				}
			}
		});
	}

	public void allUrlsFetched() {
	}

	public void unforeSeenException(String errorString) {
	}

	private void showResults(Vector results) {
		// The list and the adapter are replaced together, so a row position always indexes
		// _results.
		_results = results;
		_adapter.clear();
		for (int i = 0; i < results.size(); i++) {
			_adapter.add((AutoSuggestSearchResultContainer.AutoSuggestResult) results.elementAt(i));
		}
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Reads a GeoJSON FeatureCollection of points; the row text is the name followed by the city,
	 * state and country it has.
	 */
	static Vector parseResults(String text) {
		Vector results = new Vector();
		try {
			// A missing or wrongly typed element throws into the catch below, which then returns
			// the results added before the failure.
			JsonArray features = JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("features");
			if (features == null) {
				return results;
			}
			for (JsonElement fe : features) {
				JsonObject feature = fe.getAsJsonObject();
				JsonObject geometry = feature.getAsJsonObject("geometry");
				// Features with no geometry or with a geometry that is not a Point are skipped.
				if (geometry == null || !"Point".equals(getString(geometry, "type"))) {
					continue;
				}
				JsonArray coords = geometry.getAsJsonArray("coordinates");
				JsonObject props = feature.getAsJsonObject("properties");
				String name = "";
				if (props != null) {
					String[] keys = { "name", "city", "state", "country" };
					for (int i = 0; i < keys.length; i++) {
						String part = getString(props, keys[i]);
						// A part already contained in the name so far is left out: name "Paris",
						// city "Paris" and country "France" give "Paris, France". Without
						// properties the name stays empty.
						if (part != null && part.length() > 0 && name.indexOf(part) == -1) {
							name = (name.length() == 0) ? part : name + ", " + part;
						}
					}
				}
				// GeoJSON coordinates are [longitude, latitude], which matches the constructor's
				// longitude-then-latitude order.
				results.addElement(new AutoSuggestSearchResultContainer.AutoSuggestResult(name,
						coords.get(0).getAsDouble(), coords.get(1).getAsDouble()));
			}
		} catch (Exception e) {
			// An unreadable reply gives no suggestions.
		}
		return results;
	}

	private static String getString(JsonObject o, String key) {
		JsonElement e = o.get(key);
		// Returns null for an absent key and for an object, an array or a JSON null, so a JSON
		// null never comes back as text.
		return (e == null || !e.isJsonPrimitive()) ? null : e.getAsString();
	}
}
