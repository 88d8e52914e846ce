/*
 * Named region with an id that groups a vector of user layers.
 */
package milator.huntlayers;

import java.util.Vector;

public interface HuntRegion extends HuntLayerElement {
    public String getName();
    public String getRegionid();
    Vector getUserLayersV();
}
