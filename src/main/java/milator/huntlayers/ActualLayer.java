/*
 * Contract for a map layer entry that exposes its name, ids, description, icon, a position and
 * zoom, and an enabled flag that can be changed.
 */
package milator.huntlayers;

public interface ActualLayer extends HuntLayerElement {
    public String getName();
    public String getLayerid();
    public String getActualLayerDescription();
    public String getIconid();
    public float getLongitude();
    public float getLatitude();
    public int   getZoom();
    public boolean getEnabled();
    public void    setEnabled(boolean val);

}
