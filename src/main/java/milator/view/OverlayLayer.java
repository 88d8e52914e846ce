package milator.view;

/**
 * A layer drawn over the map.
 */
public interface OverlayLayer {
}
