/*
 * Holds one map view's saved state: source key, source name in the style JSON, tile URL, fetch
 * mode, camera position (latitude, longitude, zoom, direction) and style URL. toString writes it
 * as a pers_state XML element, with scalar fields as attributes and the URLs in CDATA child
 * elements; parseFromString reads that form back and overwrites only the fields it finds and can
 * parse. DefaultPersistentMapStateForCountry builds a starting state from a country code.
 */
package milator.storage;

import com.mapbox.mapboxsdk.maps.MapView;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PersistentMapState {
	
	/**
	 * toString compares the style URL against this value and omits the style element when they
	 * match.
	 */
	private static String
	DEFAULT_STYLE_URL = "asset://styles/nautical-v6.json";
	
	private static String
	MAPBOX_STREETS_STYLE_URL = "asset://styles/mapbox-streets-v7.json";
	
	private String _sourceKey;
	private String _sourceNameInStyleJson;
	private String _url;
	private int    _mode;
	
	private double _latitude;
	private double _longitude;
	private double _zoom;
	private double _direction;
	/**
	 * Starts at the default, so a parsed record without a style element keeps this value.
	 */
	private String _styleUrl = DEFAULT_STYLE_URL;
	
	/**
	 * Names shared by toString and parseFromString; renaming any of them stops earlier saved
	 * strings from being read back.
	 */
	static String
	SOURCEKEY_KEY="sk",
	SOURCENAMEINJSON_KEY="sn",
	URL_KEY="url",
	MODE_KEY="md", 
	LATITUDE_KEY="lat", 
	LONGITUDE_KEY="lon", 
	ZOOM_KEY="z", 
	DIRECTION_KEY="dir",
	STYLE_URL_KEY="style";
	
	public static String getDefaultStyleUrl() {
		return DEFAULT_STYLE_URL;
	}
	
	public static String getMapboxStreetsStyleUrl() {
		return MAPBOX_STREETS_STYLE_URL;
	}
	
	public String getSourceKey() {
		return _sourceKey;
	}
	public void setSourceKey(String sourceKey) {
		_sourceKey = sourceKey;
	}
	
	public String getSourceNameInStyleJson() {
		return _sourceNameInStyleJson;
	}
	public void setSourceNameInStyleJson(String sourceNameInStyleJson) {
		_sourceNameInStyleJson = sourceNameInStyleJson;
	}
	public String getUrl() {
		return _url;
	}
	public void setUrl(String aUrl) {
		_url = aUrl;
	}
	
	public int getMode() {
		return _mode;
	}
	public void setMode(int mode) {
		_mode = mode;
	}
	
	public double getLatitude() {
		return _latitude;
	}
	public void setLatitude(double latitude) {
		_latitude = latitude;
	}
	
	public double getLongitude() {
		return _longitude;
	}
	public void setLongitude(double longitude) {
		_longitude = longitude;
	}
	
	public double getZoom() {
		return _zoom;
	}
	public void setZoom(double zoom) {
		_zoom = zoom;
	}
	
	public double getDirection() {
		return _direction;
	}
	public void setDirection(double direction) {
		_direction = direction;
	}
	
	public void setStyleUrl(String url) {
		_styleUrl = url;
	}
	
	public String getStyleUrl() {
		return _styleUrl;
	}
	
	/**
	 * Number fields are written by string concatenation, e.g. latitude 48.5 becomes lat="48.5",
	 * which Double.parseDouble reads back unchanged; a null String field is written as the text
	 * null.
	 */
	@Override
	public String toString() {
		StringBuffer data = new StringBuffer();
		data.append("<pers_state ");
		data.append(" " + SOURCEKEY_KEY + "=\"" + _sourceKey +"\"");
		data.append(" " + SOURCENAMEINJSON_KEY + "=\"" + _sourceNameInStyleJson +"\"");
		data.append(" " + MODE_KEY + "=\"" + _mode +"\"");
		data.append(" " + LATITUDE_KEY + "=\"" + _latitude +"\"");
		data.append(" " + LONGITUDE_KEY + "=\"" + _longitude +"\"");
		data.append(" " + ZOOM_KEY + "=\"" + _zoom +"\"");
		data.append(" " + DIRECTION_KEY + "=\"" + _direction +"\"");
		data.append(" " + ">");
		
		// The URL goes in a CDATA section so that it is not parsed as markup
		data.append("<" + URL_KEY + ">" + "<![CDATA[" + _url + "]]>" + "</" + URL_KEY + ">");
		
		// Also skipped when null, so a null style URL is not saved and reads back as the default.
		if (_styleUrl != null && !_styleUrl.equals(DEFAULT_STYLE_URL)) { // omit default setting
			data.append("<" + STYLE_URL_KEY + ">" + "<![CDATA[" + _styleUrl + "]]>" + "</" + STYLE_URL_KEY + ">");
		}
		
		data.append("</pers_state>");
		
		return data.toString();
	}
	
	/**
	 * A null argument leaves the object unchanged; any parse error is swallowed, and fields
	 * already set before the error keep their new values.
	 */
	public void parseFromString(String data) {
		if (data == null)
			return;
		try {
			
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations where the parser supports it (no external entities)
			try {
				// This feature name is recognized only by some parsers; where unsupported the
				// exception is ignored and parsing continues.
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
				;
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(
			new ByteArrayInputStream(data.getBytes("UTF-8")));
			Element stateElement = doc.getDocumentElement();
			stateElement.normalize();
			
			
			// DOM getAttribute returns an empty string for a missing attribute, so the empty check
			// skips absent fields and keeps their current values.
			String tmp = stateElement.getAttribute(SOURCEKEY_KEY);
			if (tmp != null && !tmp.equals("")) {
				setSourceKey(tmp);
			}
			
			tmp = stateElement.getAttribute(SOURCENAMEINJSON_KEY);
			if (tmp != null && !tmp.equals("")) {
				setSourceNameInStyleJson(tmp);
			}
			
			tmp = stateElement.getAttribute(MODE_KEY);
			if (tmp != null && !tmp.equals("")) {
				try {
					// A non-numeric value such as "x" throws here, is caught, and leaves the mode
					// unchanged.
					setMode(Integer.parseInt(tmp, 10));
				}
				catch (Exception e) {
					;
				}
			}
			
			tmp = stateElement.getAttribute(LATITUDE_KEY);
			if (tmp != null && !tmp.equals("")) {
				try {
					setLatitude(Double.parseDouble(tmp));
				}
				
				catch (Exception e) {
					;
				}
			}
			
			tmp = stateElement.getAttribute(LONGITUDE_KEY);
			if (tmp != null && !tmp.equals("")) {
				try {
					setLongitude(Double.parseDouble(tmp));
				}
				catch (Exception e) {
					;
				}
			}
			
			tmp = stateElement.getAttribute(ZOOM_KEY);
			if (tmp != null && !tmp.equals("")) {
				try {
					setZoom(Double.parseDouble(tmp));
				}
				catch (Exception e) {
					;
				}
			}
			
			tmp = stateElement.getAttribute(DIRECTION_KEY);
			if (tmp != null && !tmp.equals("")) {
				try {
					setDirection(Double.parseDouble(tmp));
				}
				catch (Exception e) {
					;
				}
			}
			
			// Only a non-null result replaces the URL.
			tmp = TrackStorePreferences.getTextFieldOfATag(stateElement, URL_KEY);
			if (tmp != null) {
				setUrl(tmp);
			}
			
			tmp = TrackStorePreferences.getTextFieldOfATag(stateElement, STYLE_URL_KEY);
			if (tmp != null) {
				setStyleUrl(tmp);
			}
			
			
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Package-private factory used for a fresh state when none has been saved.
	 */
	static PersistentMapState DefaultPersistentMapStateForCountry(int countryCode) {
		
		PersistentMapState pmState = new PersistentMapState();
		pmState.setSourceKey(MapView.MARINE_VECTOR_SOURCE_KEY);
		pmState.setSourceNameInStyleJson(MapView.MARINE_VECTOR_SOURCE_NAME);
		pmState.setUrl(MapView.NAUTICAL_TILE_JSON_URL);
		pmState.setMode(MapView.TILE_FETCH_MODE_FILE_ONLY);
		
		float [] latLon = new float[2];
		BaseMap.getStartLatLonForCountry(countryCode, latLon);
		// The array is read with element 0 as longitude and element 1 as latitude, e.g. {-70.9,
		// 42.3} gives longitude -70.9 and latitude 42.3.
		float lon = latLon[0];
		latLon[0] = latLon[1];
		
		pmState.setLatitude(latLon[0]);
		pmState.setLongitude(lon);
		
		pmState.setZoom(17);
		pmState.setDirection(0.0);
		
		// Set to the default explicitly, so toString writes no style element for this state.
		pmState.setStyleUrl(DEFAULT_STYLE_URL);
		
		return pmState;
	}
	
	
}
