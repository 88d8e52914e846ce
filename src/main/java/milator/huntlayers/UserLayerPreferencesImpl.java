/*
 * Keeps the user's map layer choices in memory and saves them to a line-based text file under the
 * app's base directory. It holds three collections: enabled (object type, state) pairs, object
 * types enabled for all states, and a map from each object type to its key/value tag pairs. The
 * constructor creates the prefs directory and, only if that works, reads the file back.
 * savePreferences writes the same three sections in the order the reader expects, each framed by
 * tag lines and led by a count. updateDisabledObjectsInMbglMap pushes the enabled sets into a
 * MapView.
 */
package milator.huntlayers;

import android.util.Log;

import com.mapbox.mapboxsdk.maps.MapView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.util.Pair;

/**
 * Package-private, and constructing an instance touches the disk, so creating it costs a directory
 * check and a file read.
 */
class UserLayerPreferencesImpl extends UserLayerPreferences
{
    // Pair of strings that compares, hashes and orders by the
    // concatenation of both parts, so it can be used in hash sets
    static class StringPair extends Pair
    {
        public StringPair(String obj1, String obj2)
        {
            super(obj1, obj2);
        }
        public String toString()
        {
            // A null part becomes an empty string, so ("a", null) and ("a", "") print, compare and
            // hash the same.
            String leftStr   = this.first != null ? (String)this.first : "";
            String rightStr  = this.second != null ? (String)this.second : "";
            return leftStr + rightStr;
        }
        public boolean equals(Object obj)
        {
            String thisStr = this.toString();
            StringPair obj2 = (StringPair)obj;
            String otherStr = obj2.toString();
            
            return thisStr.equals(otherStr);
        }
        /**
         * Hashes the same string equals compares, so pairs that are equal always land in the same
         * hash bucket.
         */
        public int hashCode()         
        {
            String thisStr = this.toString();
            return thisStr.hashCode();
        }
        /**
         * Orders lexicographically by the joined string, e.g. ("ab", "x") sorts before ("b", "a")
         * because "abx" < "ba".
         */
        public int compareTo(Object obj)
        {
            String thisStr = this.toString();
            StringPair obj2 = (StringPair)obj;
            String otherStr = obj2.toString();
            
            return thisStr.compareTo(otherStr);
        }
    }

    /**
     * Each element is (objectType, stateName); only enabled pairs are stored, so being present
     * means enabled and removing a pair means disabled.
     */
    private HashSet<StringPair> _enabledObjectTypes = new HashSet<StringPair>();
    /**
     * Object types that are enabled whatever the state; these are pushed to the map apart from the
     * per-state pairs.
     */
    private HashSet<String> _objectsEnabledForAllStates = new HashSet<String>();
    // Map from object types to the tags needed for those object type
    private HashMap<String, Vector> _layerTagsMap = new HashMap();

    /**
     * If the directory can't be created, the file is not read and every collection stays empty; a
     * missing or broken file is handled inside readUserLayerPrefs.
     */
    UserLayerPreferencesImpl()
    {
        if (!setUpUserLayerPrefsOnDisk()) 
        {
            Log.d("mbgl", "Error setting up user layer prefs. Application may not work");
        }
        else
        {
            // Successfully set up directories
            readUserLayerPrefs();
        }
    }

    /**
     * A null vector is ignored, so an earlier entry for the type survives; a non-null vector
     * replaces any earlier one for the same type.
     */
    public void addTagsForObjectType(String objectType, Vector tagsVector)
    {
        // Rebuilds the map if it is null, so the put below can't fail on a null field.
        if (_layerTagsMap == null) _layerTagsMap = new HashMap();
        
        if (tagsVector != null)
        {
            _layerTagsMap.put(objectType, tagsVector);
        }
    }

    public Vector getTagsForObjectType(String objectType)
    {
        if (_layerTagsMap == null) return null;
        return _layerTagsMap.get(objectType);
    }

    /**
     * Returns true only when the type was newly added; adding it a second time leaves the set as
     * is and returns false.
     */
    public boolean addObjectEnabledForAllStates(String objectType)
    {
        if (getObjectEnabledForAllStates(objectType) == false)
        {
            _objectsEnabledForAllStates.add(objectType);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the object type was in the set.
     */
    public boolean removeObjectEnabledForAllStates(String objectType)
    {
        return _objectsEnabledForAllStates.remove(objectType);
    }
    
    boolean getObjectEnabledForAllStates(String objectType)
    {
        if (_objectsEnabledForAllStates.contains(objectType)) return true;
        return false;
    }

    /**
     * Used by keepLayersInTheseRegionsOnly, which empties this set on every call.
     */
    void clearObjectsEnabledForAllStates()
    {
        _objectsEnabledForAllStates.clear();
    }

    public boolean getObjectTypeEnabled(String objectType, String stateName)
    {
        // A new pair finds the stored one because StringPair equality goes by content, not by
        // identity.
        StringPair stateToObjectTypePair = new StringPair(objectType, stateName);
        
        if (_enabledObjectTypes.contains(stateToObjectTypePair)) return true;
        return false;        
    }

    /**
     * Returns true only when the stored state changes: enabling a pair already enabled, or
     * disabling one not present, returns false.
     */
    public boolean updateObjectType(String objectType, String stateName, 
                                    boolean enabled)
    {
        boolean currentValue = getObjectTypeEnabled(objectType, stateName);
        if (currentValue != enabled)
        {
            StringPair stateToObjectTypePair = new StringPair(objectType, stateName);
            if (enabled)
            {
                _enabledObjectTypes.add(stateToObjectTypePair);
            }
            else
            {
                _enabledObjectTypes.remove(stateToObjectTypePair);
            }
            return true;
        }
        return false;
    }

    boolean addNewObjectType(String objectType, String stateName, 
                             boolean enabled)
    {
        // Only enabled object types are added
        if (enabled == false) return false; 
        // With enabled known to be true here, this adds the pair, or returns false if it is
        // already present.
        return updateObjectType(objectType, stateName, enabled);
    }

    /**
     * Linear scan with equals; a null item never matches, and an empty vector returns false.
     */
    private static boolean StringVectorContainsThisElement(Vector vec, String item)
    {
        int vecSize = vec.size();
        for (int i = 0; i < vecSize; i++)
        {
            String statePrefix = (String)vec.elementAt(i);
            if (statePrefix.equals(item))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops every enabled pair whose state is not in the allowed vector and always empties the
     * all-state set. The result is true only if a pair was dropped; emptying the all-state set
     * does not count toward it.
     */
    public boolean keepLayersInTheseRegionsOnly(Vector allowedStatesVector)
    {
        boolean discardedAnyLayers = false;

        clearObjectsEnabledForAllStates();
        for (Iterator iter = _enabledObjectTypes.iterator(); iter.hasNext(); )
        {  
            StringPair pair = (StringPair)iter.next();
            String stateName = (String)pair.second;
            if (StringVectorContainsThisElement(allowedStatesVector, stateName) == false)
            {
                Log.d("mbgl", "Deleted layer for region:" + stateName);
                // Removing through the iterator is required; removing from the set directly while
                // looping would throw ConcurrentModificationException.
                iter.remove();
                discardedAnyLayers = true;
            }
        }

        return discardedAnyLayers;
    }

    /**
     * Clears the map's shared worker data before registering anything, then marks the two base
     * sources as disabled by default, then adds every per-state pair and every all-state type.
     */
    public void updateDisabledObjectsInMbglMap(MapView mapView)
    {
        mapView.clearSharedTileWorkerData();

        // The base sources are always disabled by default; the enabled
        // object types are then added per state and for all states.
        mapView.addSourceDisabledByDefault("blchires");
        mapView.addSourceDisabledByDefault("blclowres");
        
        for (Iterator iter = _enabledObjectTypes.iterator(); iter.hasNext(); )
        {  
            StringPair pair = (StringPair)iter.next();
            String objectType = (String)pair.first;
            // Upper-cases with Locale.ENGLISH so the result does not depend on the device locale,
            // e.g. "il" stays "IL" and does not take the Turkish dotted I.
            String stateName  = ((String)pair.second).toUpperCase(Locale.ENGLISH);
            // Source dependent list
            mapView.addEnabledObjectForOneState(stateName, objectType);
        }
        for (Iterator iter = _objectsEnabledForAllStates.iterator(); iter.hasNext(); )
        {
            String objectType = (String)iter.next();
            // Source independent list
            mapView.addEnabledObjectForAllStates(objectType);
        }
    }

    
    // Location of layer prefs file under the base directory
    private static final String USER_LAYER_PREFS_DIR = "layerprefs";
    private static final String USER_LAYER_PREFS_FILE = "layerprefs.txt";
    
    /**
     * The reader skips every tag line without checking its text, so the sections must always
     * appear in this order: enabled objects, object type tags, then all-state objects.
     */
    private static final String START_TAG_ENABLED_OBJECT_TYPES = "__#@$__start:enabledobjects";
    private static final String END_TAG_ENABLED_OBJECT_TYPES   = "__#@$__end:enabledobjects";
    
    private static final String START_TAG_OBJECTTYPE_TAGS = "__#@$__start:objtypetags";
    private static final String END_TAG_OBJECTTYPE_TAGS   = "__#@$__end:objtypetags";
    
    private static final String START_TAG_ALL_STATE_ENABLED_OBJECT_TYPES = "__#@$__start:allstate_enabledobjects";
    private static final String END_TAG_ALL_STATE_ENABLED_OBJECT_TYPES   = "__#@$__end:allstate_enabledobjects";
    

    /**
     * Puts the folder under the base directory from TrackStorePreferences, adding a slash when it
     * lacks one, e.g. "/data/app" gives "/data/app/layerprefs".
     */
    String getUserLayerPrefsDirectory()
    {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String dirUrl = prefs.getBaseDirUrl();
        
        // If the url does not end with a slash, add it
        if (dirUrl.endsWith("/") == false) dirUrl = dirUrl + "/";
        return dirUrl + USER_LAYER_PREFS_DIR;
    }

    /**
     * Builds on the directory path, e.g. "/data/app/layerprefs" gives
     * "/data/app/layerprefs/layerprefs.txt".
     */
    String getUserLayerPrefsFileUrl()
    {
        String dirUrl = getUserLayerPrefsDirectory();
        // If the url does not end with a slash, add it
        if (dirUrl.endsWith("/") == false) dirUrl = dirUrl + "/";
        
        return dirUrl + USER_LAYER_PREFS_FILE;
    }

    /**
     * Returns what FileUtil.createDirectory reports and logs the path when it fails; the
     * constructor reads the file only on true.
     */
    boolean setUpUserLayerPrefsOnDisk()
    {
        String directoryName = getUserLayerPrefsDirectory();
        boolean success = FileUtil.createDirectory(directoryName);
        
        if (!success)
        {
            Log.d("mbgl", "Error creating user prefs directory:" +
                          directoryName);
        }
        return success;
    }

    /**
     * Expects this layout, one value per line: tag, count, then type/state/flag triples, end tag;
     * tag, count, then per type its name, a tag count and key/value lines, end tag; tag, count,
     * then type/flag pairs, end tag. Any exception, such as a missing file, a non-numeric count or
     * a readLine returning null at end of file, stops the read, and entries added before that
     * point stay in memory.
     */
    void readUserLayerPrefs()
    {
        LineNumberReader reader = null;
        InputStream inputStream = null;
        try 
        {
            File file = new File(getUserLayerPrefsFileUrl());
            inputStream = new FileInputStream(file);
            reader = new LineNumberReader(new InputStreamReader(inputStream));
            reader.readLine(); // Skip the ENABLED_OBJECT_TYPES tag

            int numObjectTypes = Integer.parseInt(reader.readLine());
            for (int i = 0; i < numObjectTypes; i++)
            {
                String objectType = reader.readLine();
                String stateName  = reader.readLine();
                // Only the exact text "1" counts as enabled; any other flag makes addNewObjectType
                // skip the entry.
                boolean isEnabled = reader.readLine().equals("1");

                addNewObjectType(objectType, stateName, isEnabled);
            }

            String enabledObjectsEndTag = reader.readLine(); // End tag for ENABLED_OBJECT_TYPES section
            String objTypeTagsStartTag = reader.readLine(); // Start tag for OBJECTTYPE_TAGS section

            int numObjectTypeTags = Integer.parseInt(reader.readLine());
            for (int i = 0; i < numObjectTypeTags; i++)
            {
                String objectType = reader.readLine();

                // Each object type carries its own tag count, which tells how many key/value line
                // pairs follow before the next object type.
                int numberOfTags = Integer.parseInt(reader.readLine());
                Vector objectTagsVector = new Vector();
                for (int j = 0; j < numberOfTags; j++)
                {
                    String key = reader.readLine();
                    String value = reader.readLine();
                    Pair pair = new Pair(key, value);
                    objectTagsVector.addElement(pair);
                }
                addTagsForObjectType(objectType, objectTagsVector);
            }
            
            String objTypeTagsEndTagLine = reader.readLine(); // End tag for OBJECTTYPE_TAGS section
            String allStateStartTagLine = reader.readLine(); // Start tag for ALL_STATE_ENABLED_OBJECT_TYPES section

            int numObjectTypesAllState = Integer.parseInt(reader.readLine());
            for (int i = 0; i < numObjectTypesAllState; i++)
            {
                String objectType = reader.readLine();
                // The flag line is read so the reader stays aligned with the next entry; each type
                // listed in this section is added.
                String isEnabled  = reader.readLine();

                addObjectEnabledForAllStates(objectType);
            }

            // End tag for ALL_STATE_ENABLED_OBJECT_TYPES section
            reader.readLine();

        } 
        catch (Exception e) 
        {
            if (reader != null) { try { reader.close(); } catch (Exception e2) { } }
            if (inputStream != null) { try { inputStream.close(); } catch (Exception e3) { } }
            return; 
        }
        finally 
        {
            if (reader != null) { try { reader.close(); } catch (Exception e4) { } }
            if (inputStream != null) { try { inputStream.close(); } catch (Exception e5) { } }
        }
    }

    /**
     * Collects the keys first and removes them in a second loop, because removing from the map
     * while looping over its entry set would throw ConcurrentModificationException.
     */
    private static void deleteLayerTagsNotEnabled(HashMap<String, Vector> tagsMap, 
                                                  HashSet<String> enabledObjectSet)
    {
        // Delete layer tags of object types that are not enabled
        Vector objectsToBeRemoved = new Vector();
        for (Map.Entry<String, Vector> entry : tagsMap.entrySet()) 
        {
            String key = entry.getKey();
            // A type keeps its tags only if it is enabled for some state or for all states.
            if (enabledObjectSet.contains(key)) continue;
            // Object type not in the enabled set: remember it for removal
            objectsToBeRemoved.addElement(key);
        }
        int size = objectsToBeRemoved.size();
        for (int i = 0; i < size; i++)
        {
            String objectTypeToBeRemoved = (String)objectsToBeRemoved.elementAt(i);
            tagsMap.remove(objectTypeToBeRemoved);
        }
    }

    /**
     * Writes the sections in exactly the order readUserLayerPrefs reads them; an existing file is
     * overwritten.
     */
    void saveUserLayerPrefs()
        throws FileNotFoundException
    {
        FileOutputStream outputStream = null;
        PrintStream     outStream = null;
        try 
        {
            // Set up for output
            String fileName = getUserLayerPrefsFileUrl();
            outputStream = new FileOutputStream(fileName);
            outStream = new PrintStream(outputStream);

            // Enabled object types (source specific)
            HashSet<String> enabledObjectTypes = new HashSet<String>();
            outStream.println(START_TAG_ENABLED_OBJECT_TYPES);
            // The count is written first because the reader loops by it rather than looking for
            // the end tag.
            outStream.println(_enabledObjectTypes.size());
            for (Iterator iter = _enabledObjectTypes.iterator(); iter.hasNext();)
            {
                StringPair pair = (StringPair)iter.next();
                String objectType = (String)pair.first;
                String stateName  = (String)pair.second;
                outStream.println(objectType);
                outStream.println(stateName);
                // Always "1" because only enabled pairs are kept in the set.
                outStream.println("1"); // Is enabled always
                enabledObjectTypes.add(objectType);
            }
            outStream.println(END_TAG_ENABLED_OBJECT_TYPES);

            // Object type tags
            outStream.println(START_TAG_OBJECTTYPE_TAGS);
            // The whole tag map is written before pruning, so tags of types not enabled still
            // reach this file; they are removed from memory only afterwards and left out of the
            // next save.
            outStream.println(_layerTagsMap.size());

            for (Map.Entry<String, Vector> entry : _layerTagsMap.entrySet()) 
            {
                String objectType = entry.getKey();
                Vector queryTagsVec = entry.getValue();
                outStream.println(objectType);

                // Save query tags
                int queryTagsSize = queryTagsVec.size();
                outStream.println(queryTagsSize);
                for (int j = 0; j < queryTagsSize; j++)
                {
                    // Every element must be a Pair of two Strings, as readUserLayerPrefs builds
                    // them; anything else throws ClassCastException and ends the save.
                    Pair pair = (Pair)queryTagsVec.elementAt(j);
                
                    String key   = (String)pair.first;
                    String value = (String)pair.second;
                    outStream.println(key);
                    outStream.println(value);
                }
            }
            outStream.println(END_TAG_OBJECTTYPE_TAGS);
                
            // All state-enabled object types
            outStream.println(START_TAG_ALL_STATE_ENABLED_OBJECT_TYPES);
            outStream.println(_objectsEnabledForAllStates.size());
            for (Iterator iter = _objectsEnabledForAllStates.iterator(); iter.hasNext();)
            {
                String objectType = (String)iter.next();
                outStream.println(objectType);
                outStream.println("1"); // Is enabled always
                enabledObjectTypes.add(objectType);
            }
            // Delete obsolete object type tags (for the object types not currently enabled)
            deleteLayerTagsNotEnabled(_layerTagsMap, enabledObjectTypes);
            outStream.println(END_TAG_ALL_STATE_ENABLED_OBJECT_TYPES);
        } 
        finally 
        {
            // Closing the PrintStream also closes the FileOutputStream beneath it; the second
            // close runs inside its own try block.
            if (outStream != null) { try { outStream.close(); } catch (Exception e3) { } }
            if (outputStream != null) { try { outputStream.close(); } catch (Exception e4) { } }
        }
    }

    /**
     * Catches every exception, including a file that can't be opened, and only logs it, so callers
     * are not told when a save fails.
     */
    public void savePreferences()
    {
        try
        {
            saveUserLayerPrefs();
        }
        catch (Exception e)
        {
            Log.d("mbgl", "Error saving user layer preferences." + e.toString());
        }        
   }
}
