package milator.map;

/**
 * MapQuest OSM raster tiles.
 */
public class MapQuestOsmTileUrl implements NetworkTileUrl {
    public String getProviderKey() {
        return "mapquestosm";
    }
}
