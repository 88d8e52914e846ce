package milator.huntlayers;

import java.util.Vector;

// UserLayer is the grouping of actual layers.
public interface UserLayer extends HuntLayerElement
{
    public String getName();
    public String getLayerDescription();
    /**
     * Elements are ActualLayer objects; TreeLayoutItem picks the row layout from their count.
     */
    public Vector getActualLayersV();
}
