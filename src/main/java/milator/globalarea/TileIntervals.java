package milator.globalarea;

/**
 * The tile intervals of a global-area raster map. The map view draws vector tiles, so the
 * navigator only passes this type through its setTileIntervals and holds no intervals.
 */
public class TileIntervals {
}
