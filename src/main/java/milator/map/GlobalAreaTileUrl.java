package milator.map;

/**
 * The store's raster tiles for one country.
 */
public class GlobalAreaTileUrl implements NetworkTileUrl {
    private int _countryCode;

    public GlobalAreaTileUrl(int countryCode) {
        _countryCode = countryCode;
    }

    public String getProviderKey() {
        return "globalarea" + _countryCode;
    }
}
