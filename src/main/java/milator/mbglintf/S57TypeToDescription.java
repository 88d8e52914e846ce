/*
 * Reads a key/value file that maps S-57 object type codes to descriptions and caches the result in
 * a static Hashtable. getS57TypeToDescriptionMap creates a loader, runs the parser and stores
 * whatever map the parse callback has filled by the time execute returns. A null result is not
 * cached, so the next call tries again.
 */
package milator.mbglintf;

import android.content.Context;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import milator.rnccatalog.KeyValueFileParser;
import milator.rnccatalog.KeyValueFileParserListener;
import milator.util.Pair;

class S57TypeToDescription implements Runnable, KeyValueFileParserListener {
	private Context _context;
	private KeyValueFileParser _kvfp;
	private Hashtable<String, String> _resultsV;
	
	S57TypeToDescription(Context context) {
		_context = context;
		_kvfp = null;
		_resultsV = null;
	}
	
	void loadFile() {
		String filePath = GetIconPaths.get_s57obj_type_desc_file_path();
		_kvfp = new KeyValueFileParser(filePath, this, true, _context);
		_kvfp.execute();
	}
	
	
	@Override
	public void keyValueFileParsed(Vector pairs, boolean fParseError, String filePath) {
		// On a parse error or with no pairs the map stays null. For duplicate keys the last value
		// wins.
		if (!fParseError && pairs != null) {
			_resultsV = new Hashtable<String, String>();
			for (Enumeration e = pairs.elements(); e.hasMoreElements();) {
				Pair p = (Pair) e.nextElement();
				String key = (String) p.first;
				String value = (String) p.second;
				_resultsV.put(key, value);
			}
		}
	}
	
	
	void execute() {
		try {
			loadFile();
		}
		catch (Exception e) {
			// Any exception while starting the load leaves the result null, so the static cache
			// stays empty.
			_resultsV = null;
		}
	}

	@Override
	public void run() {
		this.execute();
	}
	
	static Hashtable<String, String> s_typeToDescMap;
	static Hashtable<String, String> getS57TypeToDescriptionMap(Context context) {
		if (s_typeToDescMap == null) {
			S57TypeToDescription tod = new S57TypeToDescription(context);
			tod.execute();
			s_typeToDescMap = tod._resultsV;
		}
		return s_typeToDescMap;
	}
}
