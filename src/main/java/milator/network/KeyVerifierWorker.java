package milator.network;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import milator.storage.AppType;
import milator.storage.MapDb;
import milator.util.Cancellable;

/**
 * Asks the map store whether an activation key is valid and stores it only when the reply
 * accepts it. The reply is XML: an "ok" root element accepts the key, an "error" element (the
 * root or any child) refuses it; the element's text is the message for the user. Anything else,
 * or no reply, refuses the key. Nothing is reported once cancelled.
 */
public class KeyVerifierWorker implements Runnable, Cancellable {
	private MapDb _mdb;
	private String _key;
	private KeyVerifierListener _listener;
	private volatile boolean _cancelled = false;
	private volatile HttpURLConnection _conn = null;

	public KeyVerifierWorker(MapDb mdb, String key, KeyVerifierListener listener) {
		_mdb = mdb;
		_key = key;
		_listener = listener;
	}

	public void run() {
		boolean succ = false;
		String msg;
		try {
			String url = _mdb.getKeyVerifyHttpUrl(_key, AppType.getPackageName());
			_conn = AsynchronousHttpUrlGetter.openConnection(url, null, false);
			String reply = new String(AsynchronousHttpUrlGetter.readAll(_conn.getInputStream()), "UTF-8");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception fe) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Element root = db.parse(new ByteArrayInputStream(reply.getBytes("UTF-8"))).getDocumentElement();
			Element err = root;
			if (!"error".equals(root.getTagName())) {
				NodeList nl = root.getElementsByTagName("error");
				err = (nl.getLength() > 0) ? (Element) nl.item(0) : null;
			}
			if (err != null) {
				msg = textOf(err, "The activation key was not accepted.");
			} else if ("ok".equals(root.getTagName())) {
				succ = true;
				msg = textOf(root, "The activation key was verified.");
			} else {
				msg = "Unexpected reply while verifying the activation key.";
			}
		} catch (Exception e) {
			msg = "Error verifying the activation key: " + e.toString();
		} finally {
			HttpURLConnection c = _conn;
			_conn = null;
			if (c != null) {
				c.disconnect();
			}
		}
		if (_cancelled) {
			return;
		}
		if (succ) {
			_mdb.addKey(_key);
		}
		if (_listener != null) {
			_listener.keyVerified(succ, msg);
		}
	}

	private static String textOf(Element e, String dflt) {
		Node n = e.getFirstChild();
		String s = (n == null) ? null : n.getNodeValue();
		return (s == null || s.trim().equals("")) ? dflt : s.trim();
	}

	public void cancel() {
		_cancelled = true;
		HttpURLConnection c = _conn;
		if (c != null) {
			c.disconnect();
		}
	}
}
