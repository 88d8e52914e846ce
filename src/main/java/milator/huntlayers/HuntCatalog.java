/*
 * Abstract access point for hunt-layer catalog paths and the user's selected states. getInstance
 * creates a HuntCatalogImpl on the first call and returns that same object afterwards.
 */
package milator.huntlayers;

import java.io.IOException;
import java.util.Vector;

abstract public class HuntCatalog {
    static HuntCatalog s_hc;

    public static HuntCatalog getInstance() {
        if (null == s_hc)
            s_hc = new HuntCatalogImpl();
        return s_hc;
    }

    abstract public String getDirUrl();
    abstract public String getStatesFileUrl();
    abstract public Vector getSelectedStates();
    abstract public void saveSelectedStatesToDisk(Vector selectedStates) throws IOException;

    abstract public String getStateHuntLayersFileUrl(String state);
}
