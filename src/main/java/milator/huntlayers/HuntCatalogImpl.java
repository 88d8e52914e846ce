/*
 * Builds catalog file paths under a huntlayers folder in the base directory from
 * TrackStorePreferences. It also keeps the selected-states list both on disk and cached in memory.
 */
package milator.huntlayers;

import java.io.IOException;
import java.util.Vector;

import milator.rnccatalog.KeyValueFileParser;
import milator.storage.TrackStorePreferences;
import milator.util.Pair;

class  HuntCatalogImpl extends  HuntCatalog {
    private static final String HUNT_LAYERS_DIR = "huntlayers";
    private static final String STATES_FILE_NAME = "states.grp";
    private static final String SELECTED_STATES_FILE_NAME = "selstates.txt";
    private Vector _selectedStates;

    /**
     * Adds a slash when one is missing, so base "root" gives "root/huntlayers"; the other getters
     * append their file names the same way.
     */
    public String getDirUrl() {
        String rootDir = TrackStorePreferences.getInstance().getBaseDirUrl();
        if (!rootDir.endsWith("/"))
            rootDir = rootDir + "/";
        return rootDir + this.HUNT_LAYERS_DIR;
    }

    public String getStatesFileUrl() {
        String dirName = getDirUrl();
        if (!dirName.endsWith("/"))
            dirName = dirName + "/";
        return dirName + this.STATES_FILE_NAME;
    }

    public String getSelectedStatesFileUrl() {
        String dirName = getDirUrl();
        if (!dirName.endsWith("/"))
            dirName = dirName + "/";
        return dirName + this.SELECTED_STATES_FILE_NAME;
    }

    /**
     * The cache is updated only after the write returns; an IOException leaves the previous list
     * in place.
     */
    public void saveSelectedStatesToDisk(Vector selectedStates) throws IOException{
        KeyValueFileParser.writeKeysToFile(getSelectedStatesFileUrl(), selectedStates);
        _selectedStates = selectedStates;
    }

    /**
     * Loads lazily. A parse result whose first element is non-null leaves the cache null, so null
     * is returned and the file is read again on the next call.
     */
    public Vector getSelectedStates() {
        if (_selectedStates != null)
            return _selectedStates;
        Pair<String, Vector> retPair = KeyValueFileParser.parseKeysFromFile(getSelectedStatesFileUrl());
        if (retPair.first == null) {
            _selectedStates = retPair.second;
        }
        return _selectedStates;
    }

    public String getStateHuntLayersFileUrl(String state) {
        String dirName = getDirUrl();
        if (!dirName.endsWith("/"))
            dirName = dirName + "/";
        // For example, state "MT" gives MT_hunt_layers.txt inside the catalog folder.
        String fileNameToSave = state + "_hunt_layers.txt";
        return dirName + fileNameToSave;
    }

}
