/*
 * Receives the outcome of a catalog read; on failure catalog is null and mesg says why.
 */
package milator.storage;

import java.util.Vector;

public interface CatalogFileLoadListener
{
	void catalogFileLoaded(boolean succeeded, Vector catalog, String mesg);
}
