package milator.rnccatalog;

import java.util.Vector;

/**
 * Told once when a KeyValueFileParser has finished: the key/value Pairs, or null with the error
 * message.
 */
public interface KeyValueFileParserListener {
	public void keyValueFileParsed(Vector pairs, boolean err, String errMsg);
}
