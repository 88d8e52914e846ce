/*
 * Works on the caller's thread: queues the single archive, runs the unzipper, then walks the
 * target folder depth-first for a name ending in the KML extension, ignoring case. Each path
 * through execute reports once; cancel only reaches the unzipper.
 */
package milator.routeimport;

import java.io.File;

import milator.network.FileUnzipper;
import milator.util.Cancellable;

/**
 * Unzips a .kmz into a folder and reports the first .kml in it; execute() reports before it
 * returns.
 */
public class KmlUnarchiver implements Cancellable {
    private KmlUnarchiveListener _listener;
    private String _unzipDirUrl;
    private String _kmzPath;
    private FileUnzipper _unzipper = new FileUnzipper(null);

    public KmlUnarchiver(KmlUnarchiveListener listener, String unzipDirUrl, String kmzPath) {
        _listener = listener;
        _unzipDirUrl = unzipDirUrl;
        _kmzPath = kmzPath;
    }

    public void cancel() {
        _unzipper.cancel();
    }

    public void execute() {
        _unzipper.addFileToUnzip(_kmzPath, _unzipDirUrl);
        _unzipper.execute();
        if (_unzipper.getErrorFlag()) {
            _listener.unarchiveResults(null, true, _unzipper.getErrorMessage());
            return;
        }
        String kmlPath = findKml(new File(_unzipDirUrl));
        if (kmlPath == null)
            _listener.unarchiveResults(null, true, "No KML file found in " + _kmzPath);
        else
            _listener.unarchiveResults(kmlPath, false, "");
    }

    private static String findKml(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable folder, which counts as no match.
        for (int i = 0; files != null && i < files.length; i++) {
            // A subfolder is searched fully before the next entry; listFiles has no set order, so
            // with several KML files the pick may vary.
            String found = files[i].isDirectory() ? findKml(files[i])
                    : files[i].getName().toLowerCase().endsWith(KmlParser.KML_EXTENSION) ? files[i].getPath() : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
