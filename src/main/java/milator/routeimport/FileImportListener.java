package milator.routeimport;

/**
 * Result of a GPX or KML import.
 */
public interface FileImportListener {
    void fileImported(boolean err, String errMsg);
}
