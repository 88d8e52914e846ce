/*
 * Holds a Vector of AutoSuggestResult and the index of the one picked, both set once in the
 * constructor; the Vector is stored as given, and the index is not checked against its size.
 */
package milator.autosuggest;

import java.util.Vector;

/**
 * The suggestions of one auto-suggest search and the one the user picked.
 */
public class AutoSuggestSearchResultContainer {
	/**
	 * One suggested place.
	 */
	public static class AutoSuggestResult {
		public String name;
		public double longitude;
		public double latitude;

		public AutoSuggestResult(String name, double longitude, double latitude) {
			this.name = name;
			this.longitude = longitude;
			this.latitude = latitude;
		}

		/**
		 * ArrayAdapter shows toString in each row, so the row text is the name.
		 */
		public String toString() {
			return name;
		}
	}

	private Vector _results;
	private int _selectedIndex;

	public AutoSuggestSearchResultContainer(Vector results, int selectedIndex) {
		_results = results;
		_selectedIndex = selectedIndex;
	}

	public Vector getResults() {
		return _results;
	}

	public int getSelectedIndex() {
		return _selectedIndex;
	}
}
