package milator.network;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.util.Cancellable;

/**
 * Asks the map store which maps cover the given grid quads (dsns). The reply is
 * <DOWNLOAD_DSNS><keydsn key="mapKey" dsn="name"/>...</DOWNLOAD_DSNS>, or an "error" element with
 * the message. The listener gets the maps as Pairs of map key and name, the form the map
 * download takes. Nothing is reported once cancelled.
 */
public class DsnToMapkeyConverter implements Runnable, Cancellable, HttpUrlTextReceiver {
	public interface DsnToMapkeyListener {
		public void dsnToMapkeyConverted(boolean err, String errMsg, Vector results);
	}

	private DsnToMapkeyListener _listener;
	private Vector _dsns;
	private Context _context;
	private AsynchronousHttpUrlGetter _ahug = null;
	private volatile boolean _cancelled = false;
	private boolean _err = false;
	private String _errMsg = "";
	private Vector _results = null;

	public DsnToMapkeyConverter(DsnToMapkeyListener listener, Vector dsns, Context context) {
		_listener = listener;
		_dsns = dsns;
		_context = context;
	}

	public void run() {
		try {
			GetOrdersString gos = new GetOrdersString();
			gos.execute(_context);
			RestUrls rs = RestUrls.getInstance();
			Vector params = rs.getDsnToMapKeyUrlParameters(_dsns, MapDb.getInstance().getKeyList(), gos.getOrdersString());
			_ahug = new AsynchronousHttpUrlGetter(this);
			_ahug.addPostUrl(null, rs.getDsnToMapKeyUrlBase(), params);
			if (_cancelled) {
				return;
			}
			_ahug.execute();
		} catch (Exception e) {
			_err = true;
			_errMsg = e.toString();
		}
		if (!_cancelled && _listener != null) {
			_listener.dsnToMapkeyConverted(_err, _errMsg, _err ? null : _results);
		}
	}

	public void setUrlText(Object tag, String url, String text, boolean errorReturned, String errorString) {
		if (errorReturned) {
			_err = true;
			_errMsg = errorString;
			return;
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception fe) {
			}
			Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8"))).getDocumentElement();
			NodeList nl = root.getElementsByTagName("error");
			Element errElem = "error".equals(root.getTagName()) ? root : (nl.getLength() > 0 ? (Element) nl.item(0) : null);
			if (errElem != null) {
				Node n = errElem.getFirstChild();
				_err = true;
				_errMsg = (n == null) ? "Unable to find the maps for the selected area." : n.getNodeValue();
				return;
			}
			_results = CancellableSearcher.parseDownloadedDSNsElement(root);
		} catch (Exception e) {
			_err = true;
			_errMsg = e.toString();
		}
	}

	public void allUrlsFetched() {
	}

	public void unforeSeenException(String errorString) {
		_err = true;
		_errMsg = errorString;
	}

	public void cancel() {
		_cancelled = true;
		if (_ahug != null) {
			_ahug.cancel();
		}
	}
}
