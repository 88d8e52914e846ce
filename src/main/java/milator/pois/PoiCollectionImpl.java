package milator.pois;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import milator.tracker.Track;
import milator.util.FileUtil;
import milator.util.StringUtil;

public class PoiCollectionImpl implements PoiCollection {
    public static final int POI_FILE_VERSION = 0;

    /**
     * Ascending category number, then name ignoring case. Names must be non-null, or
     * compareToIgnoreCase throws.
     */
    private Comparator _poiComparator = new  Comparator() {
    	public int compare(Object obj1, Object obj2) {
    		Poi poi1 = (Poi) obj1;
    		Poi poi2 = (Poi) obj2;
    		
    		int poi1Category = poi1.getCategory();
    		int poi2Category = poi2.getCategory();
    		
    		if (poi1Category == poi2Category) {
    			return (poi1.getName().compareToIgnoreCase(poi2.getName()));
    		} else {
    			if (poi1Category < poi2Category)
    				return -1;
    			else
    				return 1;
    		}
    	}
    };

    // Convenience local variables
    Hashtable _stringToCategoryTable = null;  // Used while unserializing to map category strings to category numbers
    /**
     * Indexed by category id. postUnserialize fills it so ids read from a file map back to their
     * strings.
     */
    private String[] _categoryStrings = null; // Used while serializing lat long as text to get category string, and unserializing
                                              // to get category string from categoryString id

    // Actual collection
    Vector _poiV = new Vector();

    // Constant zoom related information
    private int _zoomLevelUsed = -1;
    private String _key = "";
    
    public Enumeration getPois() {
        return _poiV.elements();
    }
    public void setZoom(int zoom) {
        _zoomLevelUsed = zoom;
    }
    public int getZoom() {
        return _zoomLevelUsed;
    }

    public int getSize() {
        return _poiV.size();
    }

    public Poi elementAt(int i) {
        Poi poi = null;

        if (i >=0 && i < _poiV.size())
            poi = (Poi)_poiV.elementAt(i);

        return poi;
    }

    public void addPoi(Poi poi) {
        // -1 means no zoom has been set. Once it is set, new pois get map coordinates at that
        // zoom, matching the preprocessed ones.
        if (-1 != _zoomLevelUsed)
            poi.setXY(_zoomLevelUsed);

        _poiV.addElement(poi);
    }
    public void insertPoiAt(Poi poi, int index) {
        if (-1 != _zoomLevelUsed)
            poi.setXY(_zoomLevelUsed);

        _poiV.insertElementAt(poi, index);
    }
    // type 1: poi with altitude, type 2: poi with category, otherwise plain poi
    public static Poi makePoiImpl(float latitude, float longitude, float altitude, int type, int category) {
        Poi poi;
        if (type == 1)
            poi = new PoiGenericWithAltitude(latitude, longitude, altitude);
        else if (type == 2)
            poi = new PoiGenericWithCategory(latitude, longitude, (short)category);
        else
            poi = new PoiGeneric(latitude, longitude);

        return poi;
    }
    public Poi makePoi(float latitude, float longitude, float altitude, int type, int category) {
        return makePoiImpl(latitude, longitude, altitude, type, category);
    }

    /**
     * Sort the collection in local sort order
     */
    public void sort() {
    	// Vector is a List, so Collections.sort applies. The sort is stable, so equal keys keep
    	// their order.
    	Collections.sort(_poiV, _poiComparator);
    }
    public void serializeAsWayPointSansGpxHeaderFooter(OutputStream os) throws IOException {
        Enumeration poiEnum = getPois();
        while (poiEnum.hasMoreElements()) {
            Poi poi = (Poi)poiEnum.nextElement();
            poi.serializeAsWayPoint(os);
        }
    }

    public void serializeAsWayPoint(OutputStream os, String trackName, String trackUuid) throws IOException {

        Track.addGpxHeader(os);

        // The uuid and the collection wrapper are written only for non-empty values. Both wrapper
        // tags depend on trackNameSet, so they always pair.
        if (trackUuid != null && !trackUuid.equals(""))
            Track.addGpxUuid(os, trackUuid);

        boolean trackNameSet = false;
        if (trackName != null && !trackName.equals(""))
            trackNameSet = true;

        if (trackNameSet) {
            // Track collection name!
            String str = "<wptcollection><name><![CDATA[" + trackName + "]]></name>\r\n";
            FileUtil.writeStringToOutputStream(str, os);
        }

        serializeAsWayPointSansGpxHeaderFooter(os); // All the <wpt> elements

        if (trackNameSet) {
            // closing collection tag
            String str = "</wptcollection>";
            FileUtil.writeStringToOutputStream(str, os);
        }

        Track.addGpxFooter(os);
    }

    public void serializeAsText(PrintStream ps) throws IOException {
        // Text format: a version line, then for each poi a type line followed by the poi's own
        // text lines.
        ps.println(POI_FILE_VERSION);
        
        // Serialize all the POIs
        Enumeration poiEnum = getPois();
        while (poiEnum.hasMoreElements()) {
            Poi poi = (Poi)poiEnum.nextElement();
            short thisCat = (short)poi.getCategory();
            // For categorized pois the type line is the category string, so categories survive by
            // name even if ids are renumbered on load.
            String typeString = getTypeString(poi, thisCat);

            ps.println(typeString);
            poi.serializeAsText(ps);
        } // while more pois
    } // serializeAsText(PrintStream ps)

    public void unserializeFromText(LineNumberReader lnr) throws IOException {
        // Order matters: the category table must exist while reading, since getCategory returns -1
        // without it, and postUnserialize then builds _categoryStrings from it.
        preUnserialize();
        unserializeFromTextImpl(lnr);
        postUnserialize();
    }
    public void unserializeFromTextImpl(LineNumberReader lnr) throws IOException {
        try {
            String line = lnr.readLine();
            // An empty stream gives a null line here. parseInt then throws NumberFormatException,
            // which is rethrown below as IOException.
            Integer.parseInt(line); // file version, read but not used

            while (true) {
                line = lnr.readLine();
                if (line == null)
                    break; // end of file..
                int[] typeCategory = {-1, -1};
                typeStringToTypeCategory(line, typeCategory);
                int type = typeCategory[0], category = typeCategory[1];

                // The poi then reads its own coordinates and fields from the following lines.
                Poi poi = makePoiImpl(0.0F, 0.0F, Float.NaN, type, category);
                poi.unserializeFromText(lnr);
                addPoi(poi);
            }
        } catch (EOFException e) {
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    public String getKey()
    {
        return _key;
    }
    public void setKey(String key)
    {
        _key = key;
    }
    public void removeAll() {
        if (_poiV != null)
            _poiV.removeAllElements();
    }
    public void removeElementAt(int i) {
        if (_poiV != null)
            _poiV.removeElementAt(i);
    }

    /**
     * Find first poi whose name starts with the first character of the specified prefix.
     * Case is ignored.
     * @param prefix String to search for in poi names
     * @return index to occurrence in collection.
     */
    public int findStartsWith(String prefix) {
        // Only the first character of prefix is used. "Sk" matches the first name starting with
        // "s" or "S".
        return prefixFindLinearSearch(prefix);
    }

    /**
     * Linear search, but more flexible as it does not need sorting..
     * @param prefix
     * @return poi index
     */
    private int prefixFindLinearSearch(String prefix) 
    {
        if (prefix.length() <= 0) {
            return -1;
        }
        String prefixOfSearch = prefix.substring(0,1);
        int size = getSize();
        for (int i = 0; i < size; i++) {
            // Returns the lowest matching index. This does not depend on sort order.
            if (StringUtil.startsWithIgnoreCase(elementAt(i).getName(), prefixOfSearch)) {
                return i;
            }
        }
        return -1; // not found
    }
    /**
     * Binary search on the first character; assumes the collection is sorted by name.
     * @param prefix
     * @return poi index
     */
    private int prefixFindBinarySearch(String prefix) {
        if (prefix.length() <= 0) {
            return -1;
        }
        String prefixOfSearch = prefix.substring(0,1);

        int lo = 0, hi = getSize() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            String midName = elementAt(mid).getName();
            String firstChar = "";
            try {
                firstChar = midName.substring(0, 1);
            } catch (Exception e) {}
            int result = firstChar.compareToIgnoreCase(prefixOfSearch);
            if (result == 0)
                return mid;
            if (result < 0) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return -1;
    }

    // Map a type string to type (0 plain, 1 altitude, 2 category) and category number
    private void typeStringToTypeCategory(String typeString, int[] pTypeCategory) {
        int type, category;
        type = 0;
        // Any line other than the altitude or plain marker is read as a category string.
        if (typeString.equals("^%$_alt")) {
            type = 1;
        } else if (typeString.equals("0")) {
            type = 0;
        } else {
            type = 2;
            category = getCategory(typeString);
            pTypeCategory[1] = category;
        }
        pTypeCategory[0] = type;
    }
    public int findPoiIndex(int startIndex, Poi poi)
    {
        int poiIndex = -1;

        int size = _poiV.size();
        for (int i = startIndex; i < size; i++) {
            // Compares by identity, not equals. Starting at startIndex lets callers find later
            // positions.
            if (poi == elementAt(i)) {
                poiIndex = i;
                break;
            }
        }

        return poiIndex;
    }

    /**
     * Load category strings to _stringToCategory table before unserializing.
     */
    private void preUnserialize() {
        _stringToCategoryTable = PoiGenericWithCategory.initCategoryTable(_stringToCategoryTable);
    }
    private short getCategory(String categoryString) {
        short shortCategory = -1;
        if (_stringToCategoryTable != null) {
            Short category = (Short)_stringToCategoryTable.get(categoryString);
            if (null == category) {
                // new type!
                shortCategory = (short)_stringToCategoryTable.size();
                _stringToCategoryTable.put(categoryString, new Short(shortCategory));
            } else {
                shortCategory = category.shortValue();
            }
        }
        return shortCategory;
    }
    private void postUnserialize() {
        if (_stringToCategoryTable != null) {
            int size = _stringToCategoryTable.size();
            if (size > 0) {
                _categoryStrings = new String [size];

                Enumeration enumKeys = _stringToCategoryTable.keys();
                while (enumKeys.hasMoreElements()) {
                    String key = (String)enumKeys.nextElement();
                    Short categoryObj = (Short)_stringToCategoryTable.get(key);
                    short catId = categoryObj.shortValue();

                    // Ids outside 0..size-1 are dropped, leaving that slot null.
                    if (catId >= 0 && catId < size)
                        _categoryStrings[catId] = key ;
                }
            }

            // The table is discarded after reading. getCategory returns -1 until the next
            // preUnserialize.
            _stringToCategoryTable.clear();
            _stringToCategoryTable = null;
        }

        // Pois with category but without a name get their category string as name
        fixEmptyNamesByCategoryName();
    }
    
    private void fixEmptyNamesByCategoryName() {
        Enumeration pois = getPois();
        while (pois.hasMoreElements()) {
            Poi poi = (Poi)pois.nextElement();
            if (!(poi instanceof PoiGenericWithCategory)) 
                continue;
            
            String name = poi.getName();
            if (name != null && !name.equals("")) {
                // Name set
                continue;
            }
            
            short category = (short)poi.getCategory();
            // The name can become "Uncategorized" when no category string is known.
            String typeString = getTypeString(poi, category);
            if (typeString == null 
                    || typeString.equals("")) {
                // typeString not set either for whatever reason
                continue;
            }
            // Name not set, but typeString set.. so use typeString as name!
            poi.setName(typeString);


        } // while poi enumeration
    }

    /**
     * Return the type string for the poi:
     * 1. for PoiGenericWithCategory (or a null poi), the category string from _categoryStrings,
     *    or "Uncategorized" if there is none
     * 2. for PoiGenericWithAltitude the altitude type string, for PoiGeneric "0", otherwise ""
     * @param category
     * @return
     */
    public String getTypeString(Poi poi, short category) {
        // A null poi takes the category path.
        if (poi == null || (poi instanceof PoiGenericWithCategory)) {
            if (_categoryStrings != null 
                    && category >= 0 && category < _categoryStrings.length)
                return _categoryStrings[category];
            else
                return "Uncategorized";
        } 
        else if (poi instanceof PoiGenericWithAltitude) {
            return "^%$_alt";
        }
        else if (poi instanceof PoiGeneric) {
            return "0";
        }
        else {
            return "";
        }
    }

    public void reverse() {
        if (_poiV != null)
            Collections.reverse(_poiV);
    }
    /**
     * Order-sensitive: the same pois in a different order compare false.
     */
    public boolean compare(PoiCollection otherColln) {
        if (otherColln == null)
            return false;
        int size = this.getSize();
        if (size != otherColln.getSize())
            return false;
        for (int i = 0; i < size; i++) {
            Poi poi1 = (Poi)this.elementAt(i);
            Poi poi2 = (Poi)otherColln.elementAt(i);
            if (!poi1.compare(poi2))
                return false;
        }

        return true;
    }
} // PoiCollectionImpl
