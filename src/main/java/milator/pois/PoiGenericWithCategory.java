package milator.pois;

import java.util.Hashtable;

/**
 * Type 2: a POI with a category number. In text files the category travels as its name on the
 * type line, so the POI's own fields are the three base ones.
 */
class PoiGenericWithCategory extends PoiGeneric {

    private short _category;

    public PoiGenericWithCategory(float latitude, float longitude, short category) {
        super(latitude, longitude);
        _category = category;
    }

    public int getType() {
        return 2;
    }

    public int getCategory() {
        return _category;
    }

    /**
     * The category-name to number table used while reading; no names are known in advance.
     */
    public static Hashtable initCategoryTable(Hashtable table) {
        if (table == null)
            table = new Hashtable();
        return table;
    }
}
