/*
 * Runs a place search against a REST search endpoint and hands the parsed results, or an error, to
 * a SearchQueryListener. Each constructor fills only the query fields its kind of search needs,
 * and initCommon leaves the rest as empty strings. startSearch passes all of them to RestUrls to
 * build one POST request, which goes out through an AsynchronousHttpUrlGetter. The reply arrives
 * in setUrlText, which parses the XML into _searchV or sets _errFlag and _errMesg, and execute
 * reports whatever those fields hold. A cancel from another thread stops the request if it has not
 * yet started, cancels the getter and suppresses the listener callback.
 */
package milator.network;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.Pair;
import milator.util.Polygon;

public class
CancellableSearcher implements Cancellable, Runnable, HttpUrlTextReceiver
{
  private Context _callingContext;
  private String        _fname;
  private String        _state;
  private String        _countryName;
  private String _topLeftLongitude;
  private String _topLeftLatitude;
  private String _bottomRightLongitude;
  private String _bottomRightLatitude;
  private String        _latitude;
  private String        _longitude;
  private String        _zoom;
  private String          _mapKey;
  private SearchQueryListener _listener;
  private boolean       _visualSearchMode;
  /**
   * Holds SearchResultImpl or MapSearchResult entries built by the parsers; it stays null until a
   * parse reaches the point of creating the list.
   */
  private Vector        _searchV;
  /**
   * volatile, so a cancel made on another thread is seen by the thread running execute.
   */
  private volatile boolean _cancelled;
  private boolean       _errFlag;
  private String        _errMesg;
  /**
   * Created on first use by getOrdersString and reused afterwards.
   */
  private GetOrdersString _gos = null;
  private AsynchronousHttpUrlGetter _ahug;

  public CancellableSearcher(
                             SearchQueryListener listener,
                             double latitude,
                             double longitude,
                                double zoom,
                             String fname,
                             Context context
                             )
  {
    // initCommon must come first because it resets every field, including _callingContext to null,
    // and would wipe any assignment made before it.
    initCommon();
    _ahug = new AsynchronousHttpUrlGetter(this);
    _listener        = listener;
    // String concatenation uses Double.toString, so 37.5 becomes "37.5" and 0.0001 becomes
    // "1.0E-4".
    _latitude        = "" + latitude;
    _longitude       = "" +longitude;
    _zoom            = "" + zoom;
    _fname           = fname;
    _callingContext = context;
  }

  public
  CancellableSearcher(SearchQueryListener listener,
                      String fname,
                      String state, // state or county
                      int countryId,
                      Context context)
  {
    initCommon();
    _ahug = new AsynchronousHttpUrlGetter(this);
    _listener        = listener;
    _fname           = fname;
    _state   = state;
    // The numeric country id is turned into the name the server expects; latitude, longitude and
    // zoom stay empty for this text search.
    _countryName   = RestUrls.getInstance().getServerSideCountryName(countryId);
    _callingContext = context;
  }

  public CancellableSearcher(
                             SearchQueryListener listener,
                             double latitude,
                             double longitude,
                             String mapKey,
                             Context context
                             )
  {
    initCommon();
    _ahug = new AsynchronousHttpUrlGetter(this);
    _listener        = listener;
    _latitude        = "" + latitude;
    _longitude       = "" + longitude;
    // A null map key leaves the empty default, so the request always gets a non-null string.
    if (mapKey != null){
      _mapKey = mapKey;
    }
    _callingContext = context;
  }

  public CancellableSearcher(
                             SearchQueryListener listener,
                             float topLeftLongitude,
                             float topLeftLatitude,
                             float bottomRightLongitude,
                             float bottomRightLatitude,
                             Context context
                             )
  {
    initCommon();
    // Set after initCommon, which clears it; this constructor is the only one that switches it on.
    _visualSearchMode = true;
    _ahug = new AsynchronousHttpUrlGetter(this);
    _listener = listener;

      // Float concatenation uses Float.toString, so -118.25f becomes "-118.25".
      _topLeftLongitude = "" + topLeftLongitude;
      _topLeftLatitude = "" + topLeftLatitude;
      _bottomRightLongitude = "" + bottomRightLongitude;
      _bottomRightLatitude = "" + bottomRightLatitude;
    _callingContext = context;
  }
  private void initCommon()
  {
    _visualSearchMode = false;
    _cancelled = false;
    _errFlag = false;
    _errMesg = "";
    _searchV = null;
    _latitude = "";
    _longitude = "";
    _zoom = "";
    _fname = "";
    _state = "";
    _countryName = "";
    _mapKey = "";
    _topLeftLongitude = "";
    _topLeftLatitude = "";
    _bottomRightLongitude = "";
    _bottomRightLatitude = "";
    _callingContext = null;
  }

  private String getOrdersString() {
    // GetOrdersString runs once with the calling context, and later calls return the cached
    // string.
    if (_gos == null) {
      _gos = new GetOrdersString();
      _gos.execute(_callingContext);
    }

    return _gos.getOrdersString();


  }
  private void startSearch()
  {
    RestUrls rs = RestUrls.getInstance();
    MapDb mapDb = MapDb.getInstance();
    // Every map key known to the local MapDb is sent with the search.
    Vector keys = mapDb.getKeyList();
    String base = rs.getSearchUrlBase();
    Vector params = rs.getSearchUrlParameters(
                        _fname,        // query
                        _state,        // state
                        "1",           // op
                        "",            // cnty
                        "",            // cell
                        "", // x1
                        "", // y1
                        "", // x2
                        "", // y2
                        "", // fid
                        _latitude, //latitude
                        _longitude,  //longitute
                        _zoom,  //zoom
                        _countryName, // country name
                        _mapKey, // given map key
                        keys, // vector of map keys
                        _topLeftLongitude, // tllon
                        _topLeftLatitude, // tllat
                        _bottomRightLongitude, // brlon
                        _bottomRightLatitude, // brlat
                        getOrdersString()
                        );
    _ahug.addPostUrl(null, base, params);
    // Do not use GETs for search, need post for longer data
    _ahug.setUsePost(true);
    // The check comes after the slow parameter building, so a search cancelled meanwhile sends
    // nothing.
    if (getCancelled()) {
      return;
    }
    _ahug.execute();
  }

  /**
   * Records the message as an error, which execute then passes to the listener.
   */
  public void unforeSeenException(String errMesg)
  {
    _errFlag = true;
    _errMesg = errMesg;
  }

  /**
   * On success the reply is read in the place/lat/lon format handled by parseSearchResultsHunting.
   */
  public void setUrlText(Object tag, String url, String text, boolean errorReturned, String errorString) {
    // A failed request (I/O error or non-2xx reply) reports its error text as the error message.
    if (errorReturned) {
      _errFlag = true;
      _errMesg = errorString;
    }
    else {
      parseSearchResultsHunting(text);
    }
  }

  public void allUrlsFetched() {
  }

  private void
  parseSearchResults(String output)
  {
    try {
      // Parse the response as UTF-8 bytes.
      byte[] utf8Bytes = output.getBytes("UTF-8");
      ByteArrayInputStream bais = new ByteArrayInputStream(utf8Bytes);
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities from the response.
      try {
        // setFeature throws on parsers that do not support these feature names; the empty catch
        // lets parsing go on with the parser's defaults.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (Exception fe) {
      }
      DocumentBuilder builder = dbf.newDocumentBuilder();
      Document doc = builder.parse(bais);
      Element elem = doc.getDocumentElement();
      elem.normalize();
      // Each USGS element becomes one SearchResultImpl built from its FEATURE_NAME, CELL_NAME,
      // STATE_EQUIVALENT_NAME and DSN children; other children are ignored.
      NodeList nodeList = elem.getElementsByTagName("USGS");
      int numUSGSTags = nodeList.getLength();
      _searchV = new Vector();
      for (int i = 0 ; i < numUSGSTags; i++) {
        Node node = nodeList.item(i);
        if (node.getNodeType() != Node.ELEMENT_NODE) {
          throw new IOException("Invalid xml format type");
        }

        Element usgsNodeElement = (Element) node;
        NodeList innerNodeList = usgsNodeElement.getChildNodes();
        int numLen = innerNodeList.getLength();
        String vname = "";
        String cellName = "";
        String stateEquiv = "";
        // This value is kept when a USGS element has no DSN child.
        String dsnName = "o37119g5.t"; // some garbage default.
        for (int j = 0; j < numLen; j++) {
          Node nodeIn = innerNodeList.item(j);
          if (nodeIn.getNodeType() != Node.ELEMENT_NODE) {
            continue;
          }
          Element elementIn =  (Element) nodeIn;
          Node elementInFirstChild = elementIn.getFirstChild();
          String contents = "";
          // An empty element has no child node, so its contents stay "".
          if (elementInFirstChild != null) {
            contents = elementInFirstChild.getNodeValue();
          }
          String tagName = elementIn.getTagName();
          if (tagName.equals("FEATURE_NAME")) {
            vname = contents;
          } else if (tagName.equals("CELL_NAME")) {
            cellName = contents;
          } else if (tagName.equals("STATE_EQUIVALENT_NAME")) {
            stateEquiv = contents;
          } else if (tagName.equals("DSN")) {
            dsnName = contents;
          }

        }
        SearchResultImpl sr = new SearchResultImpl(dsnName, cellName, vname, stateEquiv);
        _searchV.addElement(sr);
      }
      // An empty result is an error only when the root holds an ERROR element; with none, the
      // search succeeds with an empty vector.
      if (numUSGSTags == 0) {
        // OK search for ERROR tag.
        NodeList nodeList2 = elem.getElementsByTagName("ERROR");
        int numErrTags = nodeList2.getLength();
        if (numErrTags > 0) {
          Node node = nodeList2.item(0);
          _errFlag = true;
          if (node.getNodeType() != Node.ELEMENT_NODE) {
            _errMesg = " ERROR tag in result not an element.";
          } else {
            Element errNodeElement = (Element) node;
            Node errElementFirstChild = errNodeElement.getFirstChild();
            // An empty ERROR element sets _errFlag but leaves _errMesg at its previous value,
            // which is "" on a fresh searcher.
            if (errElementFirstChild != null) {
              _errMesg = errElementFirstChild.getNodeValue();
            }
          }
        }
      }
    }
    catch (Exception e) {
      // Any parse or I/O failure, including the thrown "Invalid xml format type", is reported as
      // the exception text; _searchV may be left partly filled.
      _errFlag = true;
      _errMesg = e.toString();
      return;
    }
  }

  /**
   * Returns the text of an "error" element that is either the root or, failing that, the first
   * nested one in document order. An empty element gives "Empty Error Tag.", and the result is
   * null when there is none or the lookup throws. For example, a root of <error>timeout</error>
   * gives "timeout".
   */
  private String getErrorString(Element node) {
    try {
      String tagName = node.getTagName();
     if (tagName != null && tagName.equals("error")) {
        Node firstChild = node.getFirstChild();
        if (firstChild != null) {
          return firstChild.getNodeValue();
        }
        else {
          return "Empty Error Tag.";
        }

      }
      // Maybe we have a nested error tag anyway.
      NodeList nodeL = node.getElementsByTagName("error");
      int numErrTags = nodeL.getLength();
      if (numErrTags > 0) {
        Node nodeIn = nodeL.item(0);
        if (nodeIn.getNodeType() != Node.ELEMENT_NODE) {
          return null;
        }
        Element nodeElem = (Element) nodeIn;
        Node firstChild = nodeElem.getFirstChild();
        if (firstChild != null) {
          return firstChild.getNodeValue();
        }
        return "Empty Error Tag.";
      }
    } catch (Exception e) {
    }
    // no error
    return null;
  }

  private void
  parseSearchResultsGroupedByMap(String output)
  {
    try {
      // Parse the response as UTF-8 bytes.
      byte[] utf8Bytes = output.getBytes("UTF-8");
      ByteArrayInputStream bais = new ByteArrayInputStream(utf8Bytes);
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities from the response.
      try {
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (Exception fe) {
      }
      DocumentBuilder builder = dbf.newDocumentBuilder();
      Document doc = builder.parse(bais);
      Element elem = doc.getDocumentElement();
      elem.normalize();

      // An error element anywhere in the reply takes precedence, and no results are built.
      String errorString = getErrorString(elem);
      if (errorString != null) {
        _errMesg = errorString;
        _errFlag = true;
        return;
      }

      // Each Q element becomes one MapSearchResult whose fields are set from its child elements by
      // tag name.
      NodeList nodeList = elem.getElementsByTagName("Q");
      int numQueryElements = nodeList.getLength();
      _searchV = new Vector();
      for (int i = 0 ; i < numQueryElements; i++) {
        Node queryNode = nodeList.item(i);
        if (queryNode.getNodeType() != Node.ELEMENT_NODE) {
          throw new IOException("Invalid xml format type");
        }

        Element queryNodeElement = (Element) queryNode;
        NodeList innerNodeList = queryNodeElement.getChildNodes();
        int numLen = innerNodeList.getLength();
        MapSearchResult searchResult = new MapSearchResult();
        float xcentroid = 0;
        float ycentroid = 0;
        boolean gotXcenter = false;
        boolean gotYcenter = false;
        Polygon polygon = null;
        for (int j = 0; j < numLen; j++) {
          Node nodeIn = innerNodeList.item(j);
          if (nodeIn.getNodeType() != Node.ELEMENT_NODE) {
            continue;
          }
          Element elementIn =  (Element) nodeIn;
          Node elementInFirstChild = elementIn.getFirstChild();
          String contents = "";
          if (elementInFirstChild != null) {
            contents = elementInFirstChild.getNodeValue();
          }
          String tagName = elementIn.getTagName();
          if (tagName.equals("CN")) {
            searchResult.setViewName(contents);
          } else if (tagName.equals("DOWNLOAD_DSNS")) {
            searchResult.setMapKeys(parseDownloadedDSNsElement(elementIn));
          } else if (tagName.equals("ST")) {
            searchResult.setState(contents);
          } else if (tagName.equals("F")) {
            // Feature names come from the N attribute, not the element text; several F children
            // add several features.
            searchResult.addFeature(elementIn.getAttribute("N"));
          } else if (tagName.equals("SC")) {
            try {
              // Numbers that cannot be parsed are skipped and leave the result's own default; for
              // example an ID of "40000" is beyond Short's maximum of 32767, so it is dropped.
              float scale = Float.parseFloat(contents);
              searchResult.setScale(scale);
            } catch (Exception e) {
              ;
            }
          } else if (tagName.equals("DM")) {
            try {
              float dist = Float.parseFloat(contents);
              searchResult.setDistance(dist);
            } catch (Exception e) {
              ;
            }
          } else if (tagName.equals("ID")) {
            try {
              short id = Short.parseShort(contents);
              searchResult.setId(id);
            } catch (Exception e) {
              ;
            }
          } else if (tagName.equals("POLYGON")) {
            Polygon myPoly = new Polygon();
            // A later POLYGON child replaces an earlier one, and a failed parse clears any polygon
            // already read.
            boolean success = myPoly.parseCommaDelimitedLonLats(contents);
            if (success) {
              polygon = myPoly;
            } else {
              polygon = null;
            }
          } else if (tagName.equals("XCENTROID")) {
            try {
              // A failed parse also clears the flag set by an earlier element with the same tag.
              xcentroid = Float.parseFloat(contents);
              gotXcenter = true;
            } catch (Exception e) {
              gotXcenter = false;
            }
          } else if (tagName.equals("YCENTROID")) {
            try {
              ycentroid = Float.parseFloat(contents);
              gotYcenter = true;
            } catch (Exception e) {
              gotYcenter = false;
            }
          }


        }
        // The centroid is stored on the polygon, so it is kept only when a polygon parsed and both
        // coordinates parsed; an XCENTROID of "-118.2" with no YCENTROID is dropped.
        if (polygon != null) {
          searchResult.setPolygon(polygon);
          // Go for centeroid if polygon exists
          if (gotXcenter && gotYcenter) {
            polygon.setCentroid(xcentroid, ycentroid);
          }
        }
        _searchV.addElement(searchResult);
      }
      return;
    }
    catch (Exception e) {
      _errFlag = true;
      _errMesg = e.toString();
      return;
    }
  }

  public void
  execute()
  {
    try {
      startSearch();
      if (getCancelled()) {
        return;
      }
      // An error takes precedence over results: even if _searchV was partly filled, the listener
      // receives null.
      if (_errFlag) {
        _listener.searchFinished(true, _errMesg, null);
        return;
      } else {
        // If no reply was parsed, _searchV is still null, and the listener gets a success with a
        // null vector.
        _listener.searchFinished(false, "", _searchV);
      }
    } catch (Exception e) {
      // When the search was cancelled, an exception from startSearch is swallowed rather than
      // reported.
      if (getCancelled()) {
        return;
      }
      _listener.searchFinished(true, e.toString(), null);
    }
  }

  public boolean
  getCancelled()
  {
    return _cancelled;
  }

  public void
  cancel()
  {
    try {
      // The flag is set before the getter is stopped, so execute suppresses any callback that
      // follows; failures from the getter's cancel are ignored.
      _cancelled = true;
      if (_ahug != null) {
        _ahug.cancel();
      }
    }
    catch (Exception e)
    {
    }
  }

  public void
  run()
  {
    execute();
  }

  private static String KEY_DSN_ELEM_NAME = "keydsn";
  private static String KEY_ATTRIBUTE = "key";
  private static String DSN_ATTRIBUTE = "dsn";
  final private static String DOWNLOAD_DSNS_ELEM = "DOWNLOAD_DSNS";

  /**
   * Collects key and dsn attributes from the keydsn descendants of el into a Vector of Pair(key,
   * dsn); for example, <keydsn key="k1" dsn="d1"/> gives Pair("k1", "d1"). It returns null when
   * there are no such elements or on any failure. DOM getAttribute returns "" for a missing
   * attribute, so such entries are kept with empty strings.
   */
  public static Vector parseDownloadedDSNsElement(Element el) {
    try {
      NodeList keyList = el.getElementsByTagName(KEY_DSN_ELEM_NAME);
      int numKeyDsns = keyList.getLength();

      if (numKeyDsns <= 0) {
        return null;
      }
      Vector keyDsnPairs = new Vector();

      for (int i = 0; i < numKeyDsns; i++){
        Element keyElem = (Element)keyList.item(i);
        String key = keyElem.getAttribute(KEY_ATTRIBUTE);
        String dsn = keyElem.getAttribute(DSN_ATTRIBUTE);
        if (key != null && dsn != null){
          Pair idPair = new Pair(key, dsn);
          keyDsnPairs.addElement(idPair);
         }
       }
      return keyDsnPairs;

     }
     catch (Exception exc) {
       return null;
      }
  }

  private void
  parseSearchResultsHunting(String output)
  {
    try {
      // Parse the response as UTF-8 bytes.
      byte[] utf8Bytes = output.getBytes("UTF-8");
      ByteArrayInputStream bais = new ByteArrayInputStream(utf8Bytes);
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities from the response.
      try {
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (Exception fe) {
      }
      DocumentBuilder builder = dbf.newDocumentBuilder();
      Document doc = builder.parse(bais);
      Element elem = doc.getDocumentElement();
      elem.normalize();

      String errorString = getErrorString(elem);
      if (errorString != null) {
        _errMesg = errorString;
        _errFlag = true;
        return;
      }

      // Each place element whose lat and lon both parse becomes a MapSearchResult whose polygon
      // carries only a centroid; places that fail either parse are skipped.
      NodeList nodeList = elem.getElementsByTagName("place");
      int numPlaces = nodeList.getLength();
      _searchV = new Vector();
      for (int i = 0 ; i < numPlaces; i++) {
        Node queryNode = nodeList.item(i);
        if (queryNode.getNodeType() != Node.ELEMENT_NODE) {
          throw new IOException("Invalid xml format type");
        }

        Element queryNodeElement = (Element) queryNode;
        String viewName = queryNodeElement.getAttribute("display_name");
        String latStr = queryNodeElement.getAttribute("lat");
        String longStr = queryNodeElement.getAttribute("lon");
        float latF = 0;
        float longF = 0;
        boolean useThis = false;

        try {
          // lon is parsed only after lat succeeds, and useThis is set only when both succeed; a
          // missing attribute reads as "", which fails to parse.
          latF = Float.parseFloat(latStr);
          try {
            longF = Float.parseFloat(longStr);
            useThis = true;
          } catch (Exception exc) {
            ;
          }
        } catch (Exception e) {
          ;
        }

        if (useThis) {

          Polygon polygon = new Polygon();
          // The centroid takes longitude first, so lat="34.05" and lon="-118.24" give
          // setCentroid(-118.24f, 34.05f).
          polygon.setCentroid(longF, latF);

          MapSearchResult searchResult = new MapSearchResult();
          if (viewName == null) {
            viewName = "";
          }

          searchResult.setViewName(viewName);
          searchResult.setPolygon(polygon);

          _searchV.addElement(searchResult);
        }
      }
      return;
    }
    catch (Exception e) {
      _errFlag = true;
      _errMesg = e.toString();
      return;
    }
  }
}
