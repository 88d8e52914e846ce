/*
 * Downloads a resort map in rounds and installs it through MapDb. Each round, execute calls
 * startDownloads, which posts a part-list request; setUrlText parses the XML reply into a
 * MapDownloadUrls and queues one file download per part on a MultipleFileDownloader, whose
 * allFilesDownloaded callback joins the parts into zip files and unzips them. A reply can instead
 * ask for a backoff, report an error or name a next key, and execute repeats rounds while a
 * backoff or next key is pending and no error or cancel was reported. Parsed subscription values
 * wait in fields until a successful finish saves them with the map, and every run ends by removing
 * the temporary part folder. cancel may come from another thread and is paired with the end of
 * execute under the object lock, so onCancelDone is delivered once whether the cancel arrives
 * during or after the run.
 */
package milator.network;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import milator.storage.AppType;
import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.subscriptions.SubscrDb;
import milator.util.Cancellable;
import milator.util.Dbg;
import milator.util.FileUtil;

/**
 * Passes itself as the callback target to AsynchronousHttpUrlGetter, MultipleFileDownloader and
 * FileUnzipper, so the public callback methods below are how those helpers report back; as a
 * Runnable it can run on its own thread while cancel is called from another.
 */
public class MapDownloader
    implements MultipleFileDownloaderReceiver,
               HttpUrlTextReceiver,
               FileUnzipperWatcher,
               Runnable,
               Cancellable

{
    /**
     * Receives status text, error text with a reason code, the finished notice with timing
     * statistics, and onCancelDone; the status, error and cancel paths skip it when null.
     */
    private MapDownloaderRunner _receiver;
	private String _resortName;
	private String _viewName;
    private Context _callingContext;
    /**
     * Created fresh by each startDownloads round and kept in a field, like _ahug and _fuz, so that
     * cancel can stop whichever helper is working.
     */
    private MultipleFileDownloader _multipleFileDownloader;
    private AsynchronousHttpUrlGetter _ahug;
    private MapDb _mapdb;
    private TrackStorePreferences _prefs;
    /**
     * Parsed reply of the latest part-list round; setUrlText stores it and allFilesDownloaded
     * reads it back to locate the part files it must join.
     */
    private MapDownloadUrls _mdu;
    /**
     * Written by cancel, possibly from another thread, and polled by the download thread between
     * steps; nothing in this class sets it back to false.
     */
    private volatile boolean _cancelled;
    private FileUnzipper _fuz;
    /**
     * Set true by the constructor, so execute begins by deleting any map already stored for the
     * resort.
     */
    private boolean _deleteBeforeDownlaod;
    /**
     * Raised by parseMapDownloadUrls when the reply carries a backoff info tag; execute waits once
     * when it is set and clears it before each round.
     */
    private boolean _backoff;
    /**
     * Set by every issueErrorUpdate call, even when the message itself is dropped after a cancel,
     * so any reported error ends the execute loop and skips the save.
     */
    private boolean _errorOccurred;

    /**
     * Key from the latest reply's nextpart attribute, null when absent; it goes out with the next
     * part-list request, while _currInStreamKey, copied from it between rounds, goes out with the
     * current round's file requests.
     */
    private String _nextInStreamKey;
    private String _currInStreamKey;

    /**
     * Created on first use by monitorStats, and only when FileUtil.ALLOW_DEBUG_OPTIONS is set.
     */
    private DownloadTimeStats _stats;

    private long _cancelTime;
    /**
     * Set under the object lock at the very end of execute; cancel reads it to decide whether the
     * run has already finished and the cancel notice must come from cancel itself.
     */
    private boolean _runExited;

    //Transient variables to hold various parameters til we can persist it to MapDb
    private boolean _expiryTimeValid = false;
    /**
     * Default of 10 × 24 × 60 × 60 = 864000 seconds, ten days; a disableexpiry attribute replaces
     * it and marks it valid, and both go to MapDb.saveDownloadedMap on success.
     */
    private double _expiryTimeInSecs = 10. * 24 * 60. * 60;
    private String _subscrType = "";
    /**
     * Filled from the numsta attribute with Integer.parseInt; a non-numeric value throws and the
     * reply is reported as a corrupted part list.
     */
    private int _numStatesAllowed = 0;
    /**
     * Built and executed once per MapDownloader by getOrdersString, then reused for every request
     * of every round.
     */
    private GetOrdersString _gos = null;
    /**
     * Replaced by the sts attribute, which carries seconds: sts="12.5" gives 12.5 × 1000 = 12500
     * ms after truncation to long.
     */
    private long _subscriptionStartTimeInMillis = 1333238400000L;
    
    /**
     * The backoff wait is NUM_LOOP sleeps of BACKOFF_TIME_QUANTUM ms, 60 × 500 = 30000 ms in all,
     * the value TOTAL_BACKOFF_TIME holds; the server's backoff value does not change it.
     */
    private static final int NUM_LOOP = 60;
    private static final int BACKOFF_TIME_QUANTUM = 500;
    private static final int TOTAL_BACKOFF_TIME = (NUM_LOOP * BACKOFF_TIME_QUANTUM);
    /**
     * Index of the next canned reply getTestXml returns; it only grows.
     */
    int _testIndex = 0;

    /**
     * Values of the error element's reason attribute; getErrorString maps trial_expired to reason
     * 2 and prompt_in_app to reason 1, anything else to 0.
     */
    private static final String REASON_KEY = "reason";
    private static final String REASON_TRIAL_EXPIRED = "trial_expired";
    private static final String REASON_PROMPT_IN_APP = "prompt_in_app";
    
    /**
     * Path of the temporary folder most recently created by getTmpDirUrlForMapDownload(true); the
     * non-creating lookups and the cleanup all go to this one folder.
     */
    private String _tmpUrlForThread = null;
    
    /**
     * Lazily builds one GetOrdersString, executes it with the calling Context and returns its
     * string; later calls reuse the same object, so the per-part calls in setUrlText execute it at
     * most once per downloader.
     */
    private String getOrdersString()
    {
        if(_gos == null)
        {
            _gos = new GetOrdersString();
            _gos.execute(this._callingContext);
        }
        
        return _gos.getOrdersString();
    }
    
    /**
     * Result of parsing one part-list reply: a backoff, a no-more-parts marker, an error with a
     * reason, or the part names, flat or grouped into MultiPart entries, with optional per-part
     * token URLs.
     */
    private class MapDownloadUrls {
	String _baseUrl = "";
	String _mapKey = "";

    /**
     * Stays -1 when the reply has no size attribute.
     */
    long _fileSize = -1;
	/* _parts are the short names for individual parts that need to be
	 * downloaded. Contrast it with the downloadUrl that is the fully
	 * enhanced url.
	 */
	Vector _partV = new Vector (8); // An initial capacity of eight elements
	/**
	 * True when the reply's type is multipartzip; the parts then sit in _multiPartV and _partV
	 * stays empty.
	 */
	boolean _multiPartZip = false;
    	Vector _multiPartV = null;

	/**
	 * Set when the reply has a partnotexists attribute; setUrlText then queues nothing for the
	 * round.
	 */
	boolean _noMoreParts = false;

	String  _errorString = null;
	/**
	 * -1 until setErrorString; otherwise 0, 1 or 2 as getErrorString decoded it, with 1 downgraded
	 * to 0 when in-app billing is not needed.
	 */
	int     _reason = -1;	
	/**
	 * Set only when usetoken equals "1"; each part is then fetched from its own tokenurl instead
	 * of the RestUrls file endpoint.
	 */
	boolean _tokenBased = false;
	/**
	 * Filled only for parts with a non-empty tokenurl, so it can be shorter than _partV;
	 * setUrlText pairs the two by position.
	 */
	Vector  _partTokenUrlV = null;
	MapDownloadUrls() {
	}

	public boolean getNoMoreParts() {
	    return _noMoreParts;
	}
	
	public void setNoMoreParts(boolean b) {
	    _noMoreParts = b;
	}

	/**
	 * Guarantees one trailing slash: "a" becomes "a/", "a/" is kept, and a missing baseurl, which
	 * DOM getAttribute returns as an empty string, becomes "/".
	 */
	public void setBaseUrl(String baseUrl) {
	    if (baseUrl.endsWith("/")) {
		_baseUrl = baseUrl;
	    } else {
		_baseUrl = baseUrl + "/";
	    }
	}

	public String getBaseUrl() {
	    return _baseUrl;
	}
	
	public String getMapKey() {
	    return _mapKey;
	}

	public void setMapKey(String mapKey) {
	    _mapKey = mapKey;
	}

	/**
	 * The part name is always recorded; the token URL is appended only when non-empty, so in token
	 * mode every part needs one for the positional pairing in setUrlText to line up.
	 */
	public void addPart(String part, String tokenUrl) {
	    _partV.addElement(part);

	    if (tokenUrl == null || tokenUrl.equals("")) {
		return;
	    }

	    if (_partTokenUrlV == null) {
		_partTokenUrlV = new Vector(8);
	    }

	    _partTokenUrlV.addElement(tokenUrl);
	}
	
	public long getFileSize() {
	    return _fileSize;
	}
	public void setFileSize(long fSize) {
	    _fileSize = fSize;
	}
	
	Enumeration getParts() {
	    return _partV.elements();
	}

	/**
	 * Returns null, not an empty enumeration, when no token URL was ever added; a token-mode reply
	 * whose parts lack tokenurl then throws in setUrlText and is reported as a corrupted part
	 * list.
	 */
	Enumeration getPartTokenUrls() {
	    if (_partTokenUrlV != null) {
		return _partTokenUrlV.elements();
	    }
	    return null;
	}

	void setMultiPartZip(boolean b) {
	    _multiPartZip = b;
	}

	boolean getMultiPartZip() {
	    return _multiPartZip;
	}

	void addMultiPart(MultiPart mp) {
	    if (_multiPartV == null) {
		_multiPartV = new Vector(3);
	    }
	    _multiPartV.addElement(mp);
	}

	Enumeration getMultiParts() {
	    if (_multiPartV != null) {
		return _multiPartV.elements();
	    }
	    return null;
	}

	public void setErrorString(String s, int reason) {
	    _errorString = s;
	    _reason = reason;
	}

	public String getErrorString() {
	    return _errorString;
	}
	
	public int getReason() {
		return _reason;
	}

	public void setTokenBased(boolean b) {
	    _tokenBased = b;
	}

	public boolean getTokenBased() {
	    return _tokenBased;
	}

    }
    
    /**
     * One group of parts from a multipartzip reply; its parts are stored on disk as group name
     * plus part name and later joined into the group's .zip file.
     */
    private class MultiPart {
	String  _multiPartName = "";
	Vector _partV = new Vector(8);
	Vector _partTokenUrlV = null;
	public MultiPart() {}
	
	public void setMultiPartName(String s) {
	    _multiPartName = s;
	}
	public String getMultiPartName() {
	    return _multiPartName;
	}	
	public void addPart(String part, String tokenUrl) {
	    _partV.addElement(part);

	    if (tokenUrl == null || tokenUrl.equals("")) {
		return;
	    }

	    if (_partTokenUrlV == null) {
		_partTokenUrlV = new Vector(8);
	    }

	    _partTokenUrlV.addElement(tokenUrl);
	}
	public Enumeration getParts() {
	    return _partV.elements();
	}

	Enumeration getPartTokenUrls() {
	    if (_partTokenUrlV != null) {
		return _partTokenUrlV.elements();
	    }
	    return null;
	}

    }

    /**
     * Only stores arguments and resets state; nothing is fetched until execute or run is called.
     */
    public MapDownloader(MapDownloaderRunner receiver,
			 String resortName,
			 String viewName,
			 Context c) {
	_receiver = receiver;
	_resortName = resortName;
	_viewName = viewName;
	_callingContext = c;
	_multipleFileDownloader = null;
	_ahug = null;
	_mapdb = MapDb.getInstance();
	_prefs = TrackStorePreferences.getInstance();
	_mdu = null;
	_cancelled = false;
	_fuz = null;
	_deleteBeforeDownlaod = true;
	_backoff = false;
	_errorOccurred = false;
        _nextInStreamKey = null;
        _currInStreamKey = null;
        _stats = null;

        _cancelTime = System.currentTimeMillis();

        _runExited = false;
        //Reset the transient variables for this new download 
        _expiryTimeValid = false;
        _expiryTimeInSecs = 10. * 24 * 60. * 60;
        _numStatesAllowed = 0;
        _gos = null;       
    }

	/**
	 * Path of the map's single zip file as MapDb defines it for the resort and view; the flat path
	 * joins parts into it and the finish and cancel paths delete it.
	 */
	private String getMapZipFileUrl(String resortName, 
						       String viewName) {
	    return _mapdb.getMapZipFileUrl(resortName, viewName);
	}

    /**
     * Fills mdu from a multipartzip reply: every multipart element becomes a MultiPart named by
     * its val attribute, holding the val and tokenurl of each part element inside it, in document
     * order.
     */
    private void parseMultiPartMapPartsFile(MapDownloadUrls mdu,
					    Element rootElement) 
	throws 
	UnsupportedEncodingException,
	SAXException,
	IOException,
	NumberFormatException {
	
	mdu.setMultiPartZip(true);

	NodeList mpl = rootElement.getElementsByTagName("multipart");
	int size = mpl.getLength();
	for (int i = 0; i < size; i++) {
			
	    Node node = mpl.item(i);
	    if (node.getNodeType() == Node.ELEMENT_NODE) {
		Element mpElement = (Element) node;
		String mpName = mpElement.getAttribute("val");
		// Names are checked before use because they become path pieces under the temporary folder.
		checkPartName(mpName);
		MultiPart mp = new MultiPart();
		mdu.addMultiPart(mp);
		mp.setMultiPartName(mpName);
				
		// Parse from inside out, in the order of parts
		// Next parse the indiviual mPart
		NodeList partl = mpElement.getElementsByTagName("part");
		int partSize = partl.getLength();
		for(int j = 0; j < partSize; j++) {
		    Node parti = partl.item(j);
		    if (parti.getNodeType() == Node.ELEMENT_NODE) {
			Element partElement = (Element) parti;
			String partName = partElement.getAttribute("val");
			// Group and part names are checked joined, as they are joined in the file path:
			// "part_00" + "efg_01" gives "part_00efg_01".
			checkPartName(mpName + partName);
			String partTokenUrl = 
			    partElement.getAttribute("tokenurl");
			mp.addPart(partName, partTokenUrl);
		    } else   {
			throw new IOException("Invalid xml format type: part should be an Element.");
		    }
		}
	    } else {
		throw new IOException("Invalid xml format type");
	    }
	}
    }

    // Part names are file names relative to the map download folder.
    private static void checkPartName(String name) throws IOException {
	// Splits on forward and back slashes: "a/../b" yields a, .., b and is rejected, while "..b" is
	// a single segment and passes.
	String[] segments = name.split("[/\\\\]");
	for (int i = 0; i < segments.length; i++) {
	    if (segments[i].equals("..")) {
		throw new IOException("Invalid xml format type: bad part name " + name);
	    }
	}
    }

    // Check whether a backoff info tag was present in the list of parts.

    private boolean backOffTagPresent(Element rootElement) 
    {
        // False unless a non-empty backoff attribute is found; the attribute's value is not read
        // further, and any exception also yields false.
        boolean backOffTagPresent = false;
        try
        {
            // The reply may be the info element itself, as in <info backoff="240">.
            String tagName = rootElement.getTagName();
            if(tagName != null && tagName.equals("info"))
            {
                String backOffValue = rootElement.getAttribute("backoff");
                if (backOffValue != null && !backOffValue.equals("")) {
                    return true;
                }
            }
            // Otherwise only the first info element under the root is looked at.
            NodeList rl = rootElement.getElementsByTagName("info");
            int nl = rl.getLength();
            if (nl > 0) {
                Node ri = rl.item(0);
                if (ri.getNodeType() == Node.ELEMENT_NODE) {
                    Element eri = (Element) ri;
                    String backOffValue = eri.getAttribute("backoff");
                    if (backOffValue != null && !backOffValue.equals("")) {
                        backOffTagPresent = true;
                    }
                }
            }
            
        } catch (Exception e) {
        }
        
        return backOffTagPresent;
    }

    /**
     * Parses the reply and also updates this downloader's state: backoff flag, next stream key,
     * timing stats and the subscription values later saved with the map. Backoff and error replies
     * return at once, nextpart is recorded before partnotexists can end the parse, and only then
     * are map attributes and parts read; a malformed number or part name throws to setUrlText.
     */
    private MapDownloadUrls parseMapDownloadUrls(String xmlString) 
	throws UnsupportedEncodingException,
	       SAXException,
	       IOException,
               NumberFormatException,
               ParserConfigurationException {
		
	MapDownloadUrls ret = new MapDownloadUrls();

	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	try {
	    // Refuse DOCTYPE declarations so that no external entities get resolved.
	    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	} catch (ParserConfigurationException pce) {
	    // The parser does not support this feature; keep its defaults.
	}
	DocumentBuilder db = dbf.newDocumentBuilder();
	// The string is handed to the parser as UTF-8 bytes.
	ByteArrayInputStream  bais =
	    new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
		
	Document dom = db.parse(bais);
	Element e = dom.getDocumentElement();
	e.normalize();

        // A backoff reply returns an empty result without touching the next stream key, so the
        // round after the wait asks for the same key again; the download timer is stopped here.
        if( backOffTagPresent(e) ) 
        {
            setBackOff(true);
            monitorStats((short) 0, true);

            return ret;
        }
		
        // One-element array used as an out parameter; getErrorString sets it to 0, 1 or 2 whenever
        // it returns a message.
        int reason[] = new int[] {-1};
        String errorString = getErrorString(e, reason);
        if (errorString != null) {
            // Without in-app billing, a prompt-in-app reason is reported as no reason.
            if (reason[0] == 1) {
                if (!AppType.getInAppBillingNeeded()) {
                    reason[0] = 0;
                }
            }
            ret.setErrorString(errorString, reason[0]);
            return ret;
        }
		
	// Recorded before the partnotexists check, so a final reply without nextpart clears the key
	// and lets execute stop.
	String nextPartKey = e.getAttribute("nextpart");
	if (nextPartKey != null && !nextPartKey.equals("")) {
	    this.setNextInStreamKey(nextPartKey);
	} else {
	    this.setNextInStreamKey(null);
	}

	// No parts for this round: the result carries only the flag, and the download timer is
	// stopped.
	String noMoreParts = e.getAttribute("partnotexists");
	if (noMoreParts != null && !noMoreParts.equals("")) {
	    ret.setNoMoreParts(true);
            monitorStats((short) 0, true);
	    return ret;
	}
	// Start with the map key
	String mapKey = e.getAttribute("mapkey");
	ret.setMapKey(mapKey);
	// Numeric attributes are parsed directly; a malformed value throws NumberFormatException,
	// which setUrlText reports as a corrupted part list.
	String sts = e.getAttribute("sts");
	if (sts != null && !sts.equals("")) {
	    double dTimeInMillis = Double.parseDouble(sts) * 1000.0;
	    long timeInMillis = (long )(dTimeInMillis);
	    this._subscriptionStartTimeInMillis = timeInMillis;
	}
	// Any non-empty disableexpiry is taken as the expiry in seconds and marks it valid.
	String disableExpiry = e.getAttribute("disableexpiry");
	if (disableExpiry != null && !disableExpiry.equals("")) {
	    this._expiryTimeInSecs= Double.parseDouble(disableExpiry);
	    this._expiryTimeValid = true;
	}
	String numSta = e.getAttribute("numsta");
	if (numSta != null && !numSta.equals("")) {
	    this._numStatesAllowed = Integer.parseInt(numSta);
	}
	String subscrType = e.getAttribute("subscrtype");
	if (subscrType != null && !subscrType.equals("")) {
	    this._subscrType = subscrType;
	}
	// Any value other than "1" leaves the result in non-token mode.
	String useToken = e.getAttribute("usetoken");
	if (useToken != null && !useToken.equals("")) {
	    if (useToken.equals("1")) {
		ret.setTokenBased(true);
	    }
	}
		
	String baseUrl = e.getAttribute("baseurl");
	// Next parse the baseUrl
	ret.setBaseUrl(baseUrl);
		
	String sizeS = e.getAttribute("size");
	if (sizeS != null && !sizeS.equals("")) {
	    long size = Long.parseLong(sizeS);
	    ret.setFileSize(size);
	}

	// A multipartzip reply is parsed entirely by parseMultiPartMapPartsFile and skips the flat
	// part list below.
	String type = e.getAttribute("type");
	if (type != null && !type.equals("")) {
	    if (type.equals("multipartzip")) {
		this.parseMultiPartMapPartsFile(ret, e);
		return ret;
	    }
	}

	// Parse from inside out, in the order of parts
	// Next parse the inidividual parts
	NodeList parts = e.getElementsByTagName("part");
	int size = parts.getLength();
	for(int i = 0; i < size; i++) {
	    Node node = parts.item(i);
	    if (node.getNodeType() == Node.ELEMENT_NODE) {
		Element ele = (Element) node;
		String partName = ele.getAttribute("val");
		checkPartName(partName);
		String partTokenUrl = ele.getAttribute("tokenurl");
		ret.addPart(partName, partTokenUrl);

	    } else {
		throw new IOException("Invalid xml format type");
	    }
	}

	return ret;

    }

    /**
     * Callback for the part-list request: on success it makes a fresh temporary folder, parses the
     * reply, queues one download per part saved under that folder by part name, then runs the file
     * downloader. Backoff and no-more-parts replies return quietly so execute can decide the next
     * round; server errors and any exception while parsing or queuing go to issueErrorUpdate.
     */
    public void setUrlText(Object cookie, 
			   String url, 
			   String urlText, 
			   boolean ErrorReturned, 
			   String errorString) {
		
	if (ErrorReturned) {
	    issueErrorUpdate("Error ocurred during maps part list download "
			     + errorString,
                0);
	    return;
	}

	// A new temp folder is created for every reply, before parsing, and the previous reply's folder
	// is removed. allFilesDownloaded and cleanup use whichever was created last.
	cleanupTmpDirForMapDownload();
	// Created before parsing, so even a backoff or error reply leaves a new empty folder, removed
	// by the next round or the final cleanup.
	String mapDirUrl = getTmpDirUrlForMapDownload(true);
	if (mapDirUrl == null) {
	    issueErrorUpdate("Error ocurred during map dir creation",
            0);
	    return;
	}
	// Ensures a slash so part names can be appended directly.
	if (!mapDirUrl.endsWith("/")) {
	    mapDirUrl = mapDirUrl + "/";
	}
	    
	try {
	    TrackStorePreferences prefs = _prefs;
	    boolean bUseSizeParam = prefs.getUseSizeParam();
	    int sizeValue = prefs.getSizeValue();
	    MapDb mapdb = _mapdb; 
	    // Activation keys are read once per reply and sent with every non-token file request.
	    Vector keyV = mapdb.getKeyList();

	    MapDownloadUrls mdu = parseMapDownloadUrls(urlText);
	    this._mdu = mdu;

	    // Returns without queuing anything; execute checks the backoff flag after startDownloads
	    // returns and waits before the next round.
	    if (getBackOff()) {
		return;
	    }
			
	    if (mdu.getNoMoreParts()) {
		return;
	    }

	    String  error = mdu.getErrorString();
	    if (error != null) {
		// The server's message and its reason code go to the receiver together.
		issueErrorUpdate(error, mdu.getReason());
		return;
	    }

	    boolean tokenBased = mdu.getTokenBased();

	    if (!(mdu.getMultiPartZip())) {
		RestUrls rUrls = RestUrls.getInstance();
				
		String MapDownloadBaseUrl = mdu.getBaseUrl();

		Enumeration ptue = null;

		// In token mode the URL enumeration advances in step with the parts: the n-th part is
		// fetched from the n-th token URL.
		if (tokenBased) {
		    ptue = mdu.getPartTokenUrls();
		}

		Enumeration enumen = mdu.getParts();
		while(enumen.hasMoreElements()) {
		    String partName = (String)(enumen.nextElement());

		    String filename = mapDirUrl + partName;
				
		    String queryUrl = null;
		    Vector params = null;
		    if (tokenBased) {
			queryUrl = (String) ptue.nextElement();
		    } else {
			// Non-token requests all post to the same RestUrls base and differ only by parameters;
			// the stream key is _currInStreamKey, the key this round's part list was requested
			// with, because parsing has already moved _nextInStreamKey on to the following round.
			params = 
			    rUrls.getFileHttpUrlParameters(_resortName,
							   keyV,
							   partName,
							   bUseSizeParam,
							   sizeValue,
							   null,
                                                           this._currInStreamKey,
                                                           AppType.getPackageName(),
                                                           getOrdersString(),
                                                           AppType.getInAppBillingNeeded(),
                                                           /*includeFreeKeysOK*/false,
                                                           null /* activation date*/);
			queryUrl = rUrls.getFileHttpUrlBase();		  
		    }

		    // Only queues the pair; nothing is fetched until execute below.
		    _multipleFileDownloader.addUrlFilePair(queryUrl, 
							   filename,
							   params);
		}

	    } else {
		Enumeration menum = mdu.getMultiParts();
		if (menum != null) {
		    RestUrls rUrls = RestUrls.getInstance();
                    while(menum.hasMoreElements()) {
			MultiPart mp = (MultiPart)(menum.nextElement());
                        String mpName = mp.getMultiPartName();
			Enumeration ptue = null; 
			if (tokenBased) {
			    ptue = mp.getPartTokenUrls();
			}

			Enumeration enumen = mp.getParts();
			while(enumen.hasMoreElements()) {
			    String partName = (String)(enumen.nextElement());
			    // Group name and part name are joined with no separator, matching the paths
			    // allFilesDownloaded rebuilds.
			    String filename = mapDirUrl + mpName + partName;
				        
			    String queryUrl = null;
			    Vector urlParams = null;
			    if (tokenBased) {
				queryUrl = (String)(ptue.nextElement());
			    } else {
				urlParams = rUrls.getFileHttpUrlParameters(
                                    _resortName,
                                    keyV,
                                    partName,
                                    bUseSizeParam,
                                    sizeValue,
                                    mpName,
                                    this._currInStreamKey,
                                    AppType.getPackageName(),
                                    getOrdersString(),
                                    AppType.getInAppBillingNeeded(),
                                    /*includeFreeKeysOK*/false,
                                    null /* activation date */);

				queryUrl = rUrls.getFileHttpUrlBase();
			    }
			    System.out.println(queryUrl + " " + filename);
			    _multipleFileDownloader.addUrlFilePair(queryUrl,
							   filename,
							   urlParams);
			}
					 
		    }
				 
		}
	    }
	    // A cancel that came in while queuing stops the round before any file request goes out.
	    if (getCancelled()) {
		return;
	    }
	    _multipleFileDownloader.execute();
	} catch(Exception e) {
	    // The raw reply text, or "null", is appended to the message to show what failed to parse.
	    String resp;
	    if (urlText == null) {
		resp = "null";
	    } else {
		resp = urlText;
	    }
	    issueErrorUpdate("Part list got corrupted during download " + 
			     e.toString() + "response=" + resp,
                     0);
			
	}
		
    }

    /**
     * Both this callback and unforeSeenException are accepted and ignored.
     */
    public void allUrlsFetched() {
	// ignore for now...
    }
    public void unforeSeenException(String stringErr) {
	// ignore for now...
    }
    
    /**
     * Starts one round: resets the download timer, creates new helpers, checks for activation keys
     * when AppType requires them, and posts the part-list request whose reply arrives in
     * setUrlText.
     */
    public void startDownloads() {
	monitorStats((short) 0,
				 false);

	_multipleFileDownloader = new MultipleFileDownloader(this);
	_ahug = new AsynchronousHttpUrlGetter(this);
	_ahug.setUsePost(true);

	MapDb mapdb = _mapdb;
	Vector keyV = mapdb.getKeyList();
	// With key checking on, an empty or missing key list is reported as an error, which also ends
	// the execute loop.
	if (AppType.getCheckForKeys()) {
	    if (keyV == null || keyV.size() == 0) {
		issueErrorUpdate("No activation keys found. Please enter your activation key via Menu->Register",
                    0);
		return;
	    }
	}

	TrackStorePreferences prefs = _prefs;
	boolean bUseSizeParam = prefs.getUseSizeParam();
	int sizeValue = prefs.getSizeValue();
	RestUrls rUrls =  RestUrls.getInstance();

	String downloadUrl = rUrls.getMapPartsHttpUrlBase();
	    
        Vector ksV = SubscrDb.getInstance().getSubscribedStatesV();

	// The part-list request passes includeFreeKeysOK as true along with the subscribed states, and
	// carries _nextInStreamKey to ask for the next piece of a streamed map.
	Vector params = rUrls.getMapPartsHttpUrlParameters(_resortName,
							   keyV,
							   bUseSizeParam,
							   sizeValue,
                                                           _nextInStreamKey,
                                                           AppType.getPackageName(),
                                                           getOrdersString(),
                                                           AppType.getInAppBillingNeeded(),
                                                           /*includeFreeKeysOK*/true,
                                                           ksV);
	// Null cookie; setUrlText does not read it.
	_ahug.addPostUrl(null, downloadUrl, params);
	if (getCancelled()) {
	    return;
	}
	_ahug.execute();

    }

    public void downloadStarting(String url) {
	issueStatusUpdate ("Starting download " + url);
    }

    /**
     * A failed part is reported and the stored map deleted; the error also sets _errorOccurred, so
     * execute stops after this round.
     */
    public void downloadFinished(String url, 
				 boolean ErrorReturned, 
				 String errorString) {
	String msg;
	if (ErrorReturned) {
	    issueErrorUpdate(errorString, 0);
	    deleteMapOnError();
	} else {
	    msg = "Successfully downloaded " + url;
	    issueStatusUpdate(msg);
	}
    }

    // We have reached a point where all the constituent parts have been
    // downloaded.
    public void allFilesDownloaded() {				
	// Runs once the file downloader has all parts: stops the download timer, starts the
	// decompression timer, joins the parts in order and unzips the result, deleting each temporary
	// file once it has been consumed.
	MapDownloadUrls mdu;

	// As soon as all the parts are downloaded, we consider that 
	// to be the end of our download
	monitorStats((short) 0, true);
	// For decompression we start our timer now.
	monitorStats((short) 1, false);

	// Uses the folder setUrlText made for this round without creating one; null means it no longer
	// exists.
	String mapDirUrl = getTmpDirUrlForMapDownload(false);
	if (mapDirUrl == null) {
	    String msg = "Error: Map directory should exist when all "
		+"parts have been downloaded.";
	    issueErrorUpdate(msg, 0);
	    return;
	}
	if (!mapDirUrl.endsWith("/")) {
	    mapDirUrl = mapDirUrl + "/";
	}
	    
	mdu = this._mdu;
	if (mdu == null) {
	    String msg = "Error: Map part list should have been created by now.";
	    issueErrorUpdate(msg, 0);
	    return;
	}
	// A multipartzip map has one zip per group, unzipped into the view's map folder; a flat map
	// has one zip at getMapZipFileUrl, unzipped into the resort folder.
	if ( mdu.getMultiPartZip() ) {
	    Enumeration menum = mdu.getMultiParts();
	    if (menum != null) {

	    // Looked up once with mustExist true and reused for every group.
	    String mapDirName = _mapdb.getMapDirUrl(_resortName,
                                                    _viewName,
                                                    /*mustExist=*/true);

	    while(menum.hasMoreElements()) {
		
		MultiPart mp = (MultiPart)(menum.nextElement());
		String mpName = mp.getMultiPartName();
		Enumeration enumen = mp.getParts();
		Vector zippedFileUrlV = new Vector(8);
		while(enumen.hasMoreElements()) {
		    String partName = (String)(enumen.nextElement());
		    String filename = mapDirUrl + mpName + partName;
		    zippedFileUrlV.addElement(filename);
		}
				    
		// Each group's zip sits in the temporary folder, so the folder cleanup removes it even
		// when an early return skips the delete below.
		String zippedFileUrl = mapDirUrl + mpName + ".zip";
		try {
		    if (getCancelled()) {
			return;
		    }
		    // The parts are passed in XML order; a reordered list would build a different file.
		    FileUtil.CatFiles(zippedFileUrl, zippedFileUrlV);
		} catch (Exception  e) {
		    StringBuffer sBuf = new StringBuffer();
		    String s = "Error combining the map parts!! "+ e.toString() +"\n";
		    sBuf.append(s);
		    s = "zippedFileUrl=" + zippedFileUrl + "\n";
		    sBuf.append(s);
		    Enumeration enumList = zippedFileUrlV.elements();
		    while(enumList.hasMoreElements()) {
			String temp = (String) enumList.nextElement();
			sBuf.append(temp + "\n");
		    }
		    issueErrorUpdate(sBuf.toString(), 0);
		    deleteMapOnError();
		    return;
		}
		// Let us get rid of other files that are temporarily
		// created so that we don't crowd the space of our devices.
		// The files deleted here are the individual parts.
		deleteTemporaryPartAndConstituets(null, zippedFileUrlV);
		// The parts are gone from here on; only the joined zip remains.
		try {
		    if (getCancelled()) {
			return;
		    }
		    unzipFileInCurrentThread(zippedFileUrl, mapDirName);
		} catch (Exception  e) {
		    String msg = "Error unzipping "  + e.toString();
		    issueErrorUpdate(msg, 0);
		    deleteMapOnError();
		    return;
		}
		// The combined zip file is no longer needed once unzipped.
		deleteTemporaryPartAndConstituets(zippedFileUrl, null);
	    }
	    }
	} else {
	    Enumeration enumen = mdu.getParts();
	    
	    Vector zippedFileUrlV = new Vector(8);
	    
	    while(enumen.hasMoreElements()) {
		String partName = (String)(enumen.nextElement());
		String filename = mapDirUrl + partName;
		zippedFileUrlV.addElement(filename);
	    }
	    
	    String mapZipFileUrl = getMapZipFileUrl(_resortName, _viewName);
	    
	    try {
		if (getCancelled()) {
		    return;
		}
		// The flat map's zip goes to the MapDb path rather than the temporary folder; the finish
		// and cancel paths delete it.
		FileUtil.CatFiles(mapZipFileUrl, zippedFileUrlV);
	    } catch (Exception  e) {
		// Two error updates go out: this short one, then one listing the target and every part
		// path.
		issueErrorUpdate("Error combining the map parts!! " + e.toString(), 0);
		StringBuffer sBuf = new StringBuffer();
		    String s = "Error combining the map parts!! "+ 
			e.toString() +"\n";
		    sBuf.append(s);
		    s = "zippedMapFileUrl=" + mapZipFileUrl + "\n";
		    sBuf.append(s);
		    Enumeration enumList = zippedFileUrlV.elements();
		    while(enumList.hasMoreElements()) {
			String temp = (String) enumList.nextElement();
			sBuf.append(temp + "\n");
		    }
		    issueErrorUpdate(sBuf.toString(), 0);
		    deleteMapOnError();
		    return;
	    }
	    // Let us get rid of other files that are temporarily
	    // created so that we don't crowd the space of our devices
	    deleteTemporaryPartAndConstituets(null, zippedFileUrlV);
	    
	    // The view is passed as null and the folder need not exist.
	    String zippedDestDirUrl = 
		_mapdb.getMapDirUrl(_resortName, null, false);
	    
	    try {
		if (getCancelled()) {
		    return;
		}
		unzipFileInCurrentThread(mapZipFileUrl, zippedDestDirUrl);
	    } catch (Exception  e) {
		String msg = "Error unzipping "  + e.toString();
		issueErrorUpdate(msg, 0);
		deleteMapOnError();
		return;
	    }
	}
	// Reached only when every step succeeded.
	monitorStats((short) 1, true);
    }

    /**
     * Removes the resort's stored map through MapDb; any exception is swallowed so error reporting
     * continues.
     */
    private void deleteMapOnError() {
	try {
	    _mapdb.deleteDownloadedMap(_resortName);
	} catch (Exception e) {
	    // Ignore exceptions.
	}
    }

    /**
     * Deletes each listed part file and then the combined file; the first exception stops the
     * remaining deletes and is ignored.
     */
    private void deleteTemporaryPartAndConstituets(String combinedZipFileUrl, 
						   Vector partFileUrls) {
	try {
	    if (partFileUrls != null) {
		Enumeration enumen = partFileUrls.elements();
		while(enumen.hasMoreElements()) {
		    String temp = (String) enumen.nextElement();
		    FileUtil.deleteIOneFile(temp);
		}
	    }
	    if (combinedZipFileUrl != null) {
		FileUtil.deleteIOneFile(combinedZipFileUrl);
	    }
	} catch (Exception e) {
	    // Ignore errors from here.
	}
    }

    /**
     * Removes the current temporary folder; execute calls it at the end of every run.
     */
    public void unconditionalActionsOnFinish() {
        cleanupTmpDirForMapDownload();
    }

    /**
     * Deletes the folder last created for this downloader; when none exists the lookup gives null,
     * and any exception from the delete is ignored.
     */
    public void cleanupTmpDirForMapDownload() {
        try
        {
            String tmpDirName = this.getTmpDirUrlForMapDownload(false);
            Dbg.println("TMPFOLDER:Cleaning/Deleting tmp "
                    + tmpDirName + " at"
                    + System.currentTimeMillis() + "forthread="
                    + Thread.currentThread().getId());
            FileUtil.deleteFolder(tmpDirName);
            
        } catch(Exception e) {
            // Ignore exceptions.
        }
    }

    /**
     * On success it saves the map and the parsed subscription values to MapDb and, only if that
     * save works, passes the timing statistics to the receiver; in every case it then deletes the
     * map's zip file and the temporary folder.
     */
    public void actionsOnDownloadFinish(boolean ErrorReturned, 
					String errorString) {
	if (ErrorReturned) {
	    issueErrorUpdate(errorString, 0);
	    deleteMapOnError();
	} else {
            boolean bSaveDlmSuccess = false;
            try
            {
		MapDb mapdb = _mapdb;
		mapdb.saveDownloadedMap(_resortName, 
                                        _viewName, 
                                        _subscriptionStartTimeInMillis,
                                        _expiryTimeInSecs,
                                        _expiryTimeValid,
                                        _subscrType,
                                        _numStatesAllowed);
                bSaveDlmSuccess = true;
            } catch (Exception e) {
                issueErrorUpdate(errorString, 0);
                deleteMapOnError();
            }
            if (bSaveDlmSuccess)
            {
                String lastDownloadStatistics = getTimeStats();
                this._receiver.allFilesDownloaded(lastDownloadStatistics);
            }
	}

	String mapZipFileUrl = getMapZipFileUrl(_resortName, _viewName);
	try {
	    FileUtil.deleteIOneFile(mapZipFileUrl);
	} catch (Exception e) {
	    // Ignore errors.
	}

	cleanupTmpDirForMapDownload();
    }

    /**
     * Runs a FileUnzipper with this object as watcher and turns its error flag, read right after
     * execute returns, into an IOException.
     */
    private void unzipFileInCurrentThread(String zippedFileUrl,
					 String zippedDestDirUrl)
	throws IOException
    {
	issueStatusUpdate ("Unzipping:"+zippedFileUrl);
	// Kept in _fuz so cancel can stop the unzip in progress.
	_fuz = new FileUnzipper(this);
	_fuz.addFileToUnzip(zippedFileUrl, zippedDestDirUrl);
	_fuz.execute();
	if (_fuz.getErrorFlag()) {
	    throw new IOException(_fuz.getErrorMessage());
	}
    }

    public void unzippingEntry(String entry) {
    }
    public void unzippingFinished(boolean error,
				  String message) {
    }

    /**
     * Deletes the stored map, the temporary folder and the map's zip, in that order; they share
     * one try block, so an exception skips the steps after it.
     */
    private void actionsOnCancel() {
	try {
	    deleteMapOnError();
	    cleanupTmpDirForMapDownload();
	    String zippedMapFileUrl = getMapZipFileUrl(_resortName,
						       _viewName);
	    FileUtil.deleteIOneFile(zippedMapFileUrl);
	} catch (Exception e) {
	    // Ignore
	}
    }

    /**
     * Called at the start of execute to remove any map already stored for the resort; failures are
     * ignored.
     */
    public void deleteBeforeDownload() {
	if (!_deleteBeforeDownlaod) {
	    return;
	}
	try {
	    _mapdb.deleteDownloadedMap(_resortName);
	} catch (Exception e) {
	    // Ignore exceptions.
	}
    }

    /**
     * May be called from any thread. The lock pairs with the end of execute so onCancelDone fires
     * once: here when the run has already exited, otherwise from execute. The helpers are then
     * cancelled, skipping any that were never created.
     */
    public void cancel() {
	// Capture the time when the cancel was requested.
	try {
           _cancelTime = System.currentTimeMillis();
           boolean bNotifyCancelDone;
           synchronized (this) {
               // Only the first cancel after the run exited notifies; a repeated cancel finds
               // _cancelled already true.
               bNotifyCancelDone = _runExited && !_cancelled;
               _cancelled = true;
           }
           if (bNotifyCancelDone && (_receiver != null)) {
                //This is safe to do in the .cancel() thread context
                _receiver.onCancelDone();
            }
	   if (_ahug != null) _ahug.cancel();
	   if (_multipleFileDownloader != null) _multipleFileDownloader.cancel();
	   if (_fuz != null) _fuz.cancel();
	} catch (Exception e) {
	    // ignore errors, most probably our _ahug/_fuz/_multipleFileDownloaders did not exist
	}

    }
    public boolean getCancelled() {
	return _cancelled;
    }

    /**
     * Package-private flag accessors used by the parse and by execute's loop.
     */
    void setBackOff(boolean b) {
	_backoff = b;
    }
    boolean getBackOff() {
	return _backoff;
    }

    /**
     * Sleeps 60 quanta of 500 ms, 30 s in all, checking for a cancel before each, so a cancel
     * returns within one quantum; an interruption is reported as an error, which ends the execute
     * loop.
     */
    private void WaitForMapProcessing() {
        monitorStats((short) 2, false);
	System.out.println("Sleeping for 60*500");
	int i = 0;
	while(i < NUM_LOOP) {
	    try {
		if (getCancelled()) {
		    System.out.println("Cancelled while sleeping. So returning."); 
		    return;
		}
		// Repeated on each quantum, so 60 identical updates go out per wait unless a cancel
		// silences them.
		issueStatusUpdate("Please wait while your map is processed on our servers.");
		Thread.sleep(BACKOFF_TIME_QUANTUM);
		i++;
	    } catch (Exception e) {
		issueErrorUpdate("Thread inerrupted" + e.toString(), 0);
		return;
	    }
	}

	issueStatusUpdate("Checking the status of your map on our servers.");
        monitorStats((short) 2, true);
    }
    
    /**
     * Drops the message when no receiver is set or after a cancel.
     */
    private void issueStatusUpdate(String msg) {
	if (_receiver == null || getCancelled()) {
	    return;
	}
	_receiver.statusUpdate(msg);
    }

    /**
     * Marks the run as failed before the null and cancel checks, so an error still stops execute
     * even when the message is dropped.
     */
    private void issueErrorUpdate(String msg, int reason) {
        _errorOccurred = true;
	if (_receiver == null || getCancelled()) {
	    return;		  
	}
	_receiver.errorUpdate(msg, reason);
    }

    private boolean hasNextInStream() {
        return (_nextInStreamKey != null);
    }

    /**
     * Copies the next key into the current one so the coming round's file requests carry the key
     * its part-list request is sent with.
     */
    private void setupForNextInStream() {
        _currInStreamKey = _nextInStreamKey;
        // Note that _nextInStreamKey is set by parseMap etc  method
    }

    private void setNextInStreamKey(String s) {
        _nextInStreamKey = s;
    }

    /**
     * Runs the whole download on the calling thread. Each pass waits if the last reply asked for a
     * backoff, then runs one round through startDownloads, and the loop goes on while no error or
     * cancel was reported and the reply either asked for a backoff or named a next key.
     */
    public void execute() {

        // Cleared at the start so a cancel during this run is handled by execute rather than by
        // cancel.
        this._runExited = false;
        boolean bCompleteToReturn = false;

        deleteBeforeDownload();

        while(!bCompleteToReturn) {
            // Optional back off. Let server process the map
            if (getBackOff()) {
                WaitForMapProcessing();
            }
            
            /* Set it to false for now. If another backoff is delivered by
             * the server, we will come back into this loop again. 
             */
            setBackOff(false);
            // The loop decides on the flags as they stand when this returns.
            startDownloads();
            
            // Example: a reply with nextpart and no error makes hasNextInStream true, so the loop
            // goes on even without a backoff; a reply with partnotexists and no nextpart ends it.
            bCompleteToReturn = (_errorOccurred || getCancelled());
            if (!bCompleteToReturn) {
                bCompleteToReturn = !getBackOff();
                if (hasNextInStream()) {
                    // Reset some of the state to prepare ourselves for the
                    // next round.
                    setupForNextInStream();
                    bCompleteToReturn = false;
                }
            }
        }

        // A run that is neither cancelled nor failed saves the map and notifies the receiver.
        if (!getCancelled() && !_errorOccurred) {
            // Natural completion of the download.
            actionsOnDownloadFinish(false/*ErrorReturned*/, 
                                    ""/*errorString*/);
        }

        // Captured before the cleanup so a cancel arriving after this read is caught by the
        // late-cancel check below.
        boolean bCancelHandled = getCancelled();
        if (bCancelHandled) {
            // This is the case for an explicit cancel requestd by the user
            actionsOnCancel();
            if (this._receiver != null) {
                this._receiver.onCancelDone();
            }
        }

        // Runs on every exit: success, error or cancel.
        unconditionalActionsOnFinish();

        boolean bLateCancel;
        // Under the same lock as cancel: a cancel that arrived after bCancelHandled was read but
        // before _runExited is set is notified here, since cancel saw the run still going.
        synchronized (this) {
            this._runExited = true;
            bLateCancel = _cancelled && !bCancelHandled;
        }
        if (bLateCancel && (this._receiver != null)) {
            this._receiver.onCancelDone();
        }

    }
    /**
     * Thread entry point; the same as calling execute directly.
     */
    public void run() {
	execute();
    }
    
    /**
     * Returns canned replies in turn: backoff replies alternate with multipartzip replies chained
     * by nextpart, and the seventh is a partnotexists end marker; an eighth call indexes past the
     * array and throws.
     */
    private String getTestXml() {
        String[] xmls = {
            "<info backoff=\"240\">o37119g4</info>",
            " <resort mapkey=\"o37119g4.t\" baseurl=\"http://www.mapserver.example/static_html/o37119g4.t/\" type=\"multipartzip\" nextpart=\"firstpartfollower\"> <multipart val=\"part_00\"> <part val=\"efg_00\"></part> <part val=\"efg_01\"></part> <part val=\"efg_02\"></part> <part val=\"efg_03\"></part> <part val=\"efg_04\"></part> <part val=\"efg_05\"></part> <part val=\"efg_06\"></part> <part val=\"efg_07\"></part> <part val=\"efg_08\"></part> </multipart> </resort>",
            "<info backoff=\"240\">o37119g4</info>",
            " <resort mapkey=\"o37119g4.t\" baseurl=\"http://www.mapserver.example/static_html/o37119g4.t/\" type=\"multipartzip\" nextpart=\"secondpartfollower\"> <multipart val=\"part_01\"> <part val=\"efg_00\"></part> <part val=\"efg_01\"></part> <part val=\"efg_02\"></part> <part val=\"efg_03\"></part> <part val=\"efg_04\"></part> <part val=\"efg_05\"></part> <part val=\"efg_06\"></part> <part val=\"efg_07\"></part> <part val=\"efg_08\"></part> </multipart> </resort>",
            "<info backoff=\"240\">o37119g4</info>",
            " <resort mapkey=\"o37119g4.t\" baseurl=\"http://www.mapserver.example/static_html/o37119g4.t/\" type=\"multipartzip\" nextpart=\"thirdpartfollower\"> <multipart val=\"part_02\"> <part val=\"efg_00\"></part> <part val=\"efg_01\"></part> </multipart> </resort>",
            " <resort partnotexists=\"part04\"></resort>"
        };
        String xml = xmls[_testIndex];
        _testIndex++;
	return xml;
    }
    
    /**
     * Feeds DownloadTimeStats with a start or end event; from the calls in this class, type 0
     * times the download, 1 the decompression and 2 the backoff wait.
     */
    private void monitorStats(short type, boolean bEnd) {
        // Statistical monitoring of download times.
        if (! FileUtil.ALLOW_DEBUG_OPTIONS) {
            // Stats are only monitored when debug options are allowed.
            return;
        }
        if (_stats == null) {
            _stats = new DownloadTimeStats();
        }
        _stats.update(type, bEnd);
        return;
    }
    
    /**
     * Returns an empty string when stats were never collected.
     */
    private String getTimeStats() {
        if (_stats != null) {
            return _stats.getTimeStats();
        }     
        return "";
    }

    /* This method returns the error tag value. But in addition
     * it also passes as agument array which also will contain the 
     * reason for the error, taken from an optional reason attribute
     * in the xml returned from the server.
     */
    private String getErrorString(Element rootElement, 
                                  int[] arrReason) 
    {
        // Default message when the error element has no child node. The root itself may be the
        // error element, otherwise the first error element under the root is used; the reason is 0
        // unless the reason attribute is trial_expired (2) or prompt_in_app (1), and null comes
        // back when there is no error element or an exception occurs.
        String text = "Empty Error Tag.";
        try
        {
            String tagName = rootElement.getTagName();
            if(tagName != null && tagName.equals("error"))
            {
                arrReason[0] = 0;
                String reason = rootElement.getAttribute(REASON_KEY);
                if (reason != null) {
                    if (reason.equals(REASON_TRIAL_EXPIRED)) {
                        arrReason[0] = 2;
                    } else if (reason.equals(REASON_PROMPT_IN_APP)) {
                        arrReason[0] = 1;
                    }
                }
     
                // Only the first child's value is returned, so for <error>Expired</error> the
                // message is "Expired".
                Node rootTextNne = rootElement.getFirstChild();
                if (rootTextNne != null) {
                    return rootTextNne.getNodeValue();
                } else {
                    return text;
                }
            }
            else
            {
                NodeList rl = rootElement.getElementsByTagName("error");
                int nl = rl.getLength();
                if (nl > 0) {
                    Node ri = rl.item(0);
                    if (ri.getNodeType() == Node.ELEMENT_NODE) {
                        Element eri = (Element) ri;
                        
                        // Set the default.
                        arrReason[0] = 0;
                        String reason = eri.getAttribute(REASON_KEY);
                        if (reason != null) {
                            if (reason.equals(REASON_TRIAL_EXPIRED)) {
                                arrReason[0] = 2;
                            } else if (reason.equals(REASON_PROMPT_IN_APP)) {
                                arrReason[0] = 1;
                            }
                        }

                        Node rootTextNne = eri.getFirstChild();
                        if (rootTextNne != null) {
                            return rootTextNne.getNodeValue();
                        } else {
                            return text;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Return null to indicate that no error string was found.
        return null;
    }

    /**
     * Returns a canned flat reply with three parts, 01 to 03, and no type attribute, so it parses
     * to a non-multipart result.
     */
    private String getMapAuxTestString()
    {
        return "<resort mapkey=\"PowderHorn\" baseurl=\"http://www.mapmirror.example/static_html/powderhorn/\" >" + 
            "<part val=\"01\"></part>" +
            "<part val=\"02\"></part>" + 
            "<part val=\"03\"></part>" +
            "</resort>";
    }

   /**
    * With bCreate, makes a new folder named tmp plus the current time in milliseconds under
    * MapDb's top map folder and remembers it; without, returns the remembered folder only if it
    * still exists. Null comes back when there is no top folder, the remembered one is gone, or
    * creation fails.
    */
   public String getTmpDirUrlForMapDownload(boolean bCreate) 
   {
       String tmpDir = null;
       MapDb mdb = MapDb.getInstance();
       String topUrl = mdb.getTopMapDirUrl();
       if(topUrl != null)
       {
           if(!topUrl.endsWith("/"))
           {
               topUrl = topUrl + "/";
           }
           String mapTmpDirLeaf;
           String mapTmpDir;
           if(bCreate)
           {
               // Example: top folder "/maps" and a clock of 12345 ms give "/maps/tmp12345/".
               mapTmpDirLeaf = "tmp" + System.currentTimeMillis() +"/";
               mapTmpDir = topUrl + mapTmpDirLeaf;
               try
               {
                   Dbg.println("TMPFOLDER:Deleting tmp "
                           + mapTmpDir + " at"
                           + System.currentTimeMillis() + "forthread="
                           + Thread.currentThread().getId());
                   // Any folder of that name is removed first; an exception here aborts with null.
                   FileUtil.deleteFolder(mapTmpDir);
               } catch (Exception e) {
                   return null;
               }

               Dbg.println("TMPFOLDER:Creating tmp "
                       + mapTmpDir + " at"
                       + System.currentTimeMillis() + "forthread="
                       + Thread.currentThread().getId());

               // _tmpUrlForThread changes only when creation succeeds; on failure the previous
               // path stays remembered and null is returned.
               boolean bCreated = FileUtil.createDir(mapTmpDir);
               if(bCreated)
               {
                   _tmpUrlForThread = mapTmpDir;
                   tmpDir = _tmpUrlForThread;
               }
           }
           else
           {
               if(FileUtil.exists(_tmpUrlForThread))
               {
                   tmpDir = _tmpUrlForThread;
               }
           }
       }
       
       return tmpDir;
   }

}
