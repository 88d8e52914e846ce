package milator.view;

/**
 * Station layer. The live station markers are drawn by milator.mbglintf.StationEntryOverlayManager.
 */
public class StationEntryOverlayLayer implements OverlayLayer {
}
