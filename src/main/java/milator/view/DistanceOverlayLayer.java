package milator.view;

/**
 * Distance/bearing layer. The live tool is milator.mbglintf.DistanceBearingView.
 */
public class DistanceOverlayLayer implements OverlayLayer {
}
