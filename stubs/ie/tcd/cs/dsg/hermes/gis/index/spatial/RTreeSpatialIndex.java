// Stand-in for the hermes GIS library's R-tree spatial index (not served by any registry): only
// the loader the app calls; it hands back an index over a map's index file, or null without one.
package ie.tcd.cs.dsg.hermes.gis.index.spatial;

import java.io.File;

public class RTreeSpatialIndex
{
	private File _indexFile;

	private RTreeSpatialIndex(File indexFile)
	{
		_indexFile = indexFile;
	}

	/**
	 * The index stored as file in the map's GIS folder dir, or null when there is none.
	 */
	public static RTreeSpatialIndex getRtreeforResortPath(String dir, String file)
	{
		File f = new File(dir, file);
		return f.isFile() ? new RTreeSpatialIndex(f) : null;
	}
}
