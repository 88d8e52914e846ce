package milator.storage;

/**
 * The GIS feature attributes of one map, handed to the segment analyzer.
 */
public class FeatureAttributesTable
{
	private String _gisName;

	public FeatureAttributesTable(String gisName)
	{
		_gisName = gisName;
	}
}
