package milator.map;

/**
 * Supplies base-map tiles.
 */
public interface TileProvider {
}
