/*
 * Source of the hunt regions as a raw Vector.
 */
package milator.huntlayers;

import java.util.Vector;

public interface HuntRegionCollection {
    public Vector getHuntRegionsV();
}
