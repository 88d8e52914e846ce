/*
 * Common base of layer entries; getType returns one of the three type codes.
 */
package milator.huntlayers;

public interface HuntLayerElement {
    public static final int ActualLayerElement = 0;
    public static final int UserLayerElement = 1;
    public static final int HuntRegionElement = 2;

    public int getType() ;
}
