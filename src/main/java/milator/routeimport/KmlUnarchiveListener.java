package milator.routeimport;

/**
 * Result of a KmlUnarchiver: the path of the KML file taken from the archive.
 */
public interface KmlUnarchiveListener {
    void unarchiveResults(String kmlPath, boolean err, String errMsg);
}
