package milator.map;

/**
 * A source of raster base-map tiles; its key names its cache folder.
 */
public interface NetworkTileUrl {
    String getProviderKey();
}
