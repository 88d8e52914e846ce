package milator.map;

import android.content.Context;

/**
 * Base-map tiles kept in a cache folder per tile source.
 */
public class TileProviderFromFile implements TileProvider {
    private Context _context;
    private String _cacheDirUrl;
    private NetworkTileUrl _tileUrl;

    public TileProviderFromFile(Context context, String cacheDirUrl, NetworkTileUrl tileUrl) {
        _context = context;
        _cacheDirUrl = cacheDirUrl;
        _tileUrl = tileUrl;
    }
}
