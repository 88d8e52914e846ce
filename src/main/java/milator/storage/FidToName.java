/*
 * Hands out one shared FeatureAttributesTable per map name, making it on the first request and
 * returning the same object on every later request.
 */
package milator.storage;

import java.util.Hashtable;

/**
 * One FeatureAttributesTable per map, kept once made.
 */
public class FidToName
{
	private static FidToName _singleton = null;
	private Hashtable _tables = new Hashtable();

	public static FidToName getInstance()
	{
		if (_singleton == null)
			_singleton = new FidToName();
		return _singleton;
	}

	public synchronized FeatureAttributesTable getFeatureAttributesTable(String gisName)
	{
		// A null name shares the table of the empty name, because Hashtable rejects null keys.
		String key = (gisName == null) ? "" : gisName;
		FeatureAttributesTable table = (FeatureAttributesTable)_tables.get(key);
		if (table == null)
		{
			table = new FeatureAttributesTable(key);
			_tables.put(key, table);
		}
		return table;
	}
}
