package milator.routeimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import milator.util.Cancellable;
import milator.util.FileUtil;

/**
 * Unzips a .kmz into a folder and reports the first .kml in it; execute() reports before it
 * returns.
 */
public class KmlUnarchiver implements Cancellable {
    private KmlUnarchiveListener _listener;
    private String _unzipDirUrl;
    private String _kmzPath;
    private volatile boolean _cancelled = false;

    public KmlUnarchiver(KmlUnarchiveListener listener, String unzipDirUrl, String kmzPath) {
        _listener = listener;
        _unzipDirUrl = unzipDirUrl;
        _kmzPath = kmzPath;
    }

    public void cancel() {
        _cancelled = true;
    }

    public void execute() {
        String kmlPath = null;
        ZipInputStream zis = null;
        try {
            File dir = new File(_unzipDirUrl);
            FileUtil.createDir(_unzipDirUrl);
            String dirPath = dir.getCanonicalPath() + File.separator;
            zis = new ZipInputStream(new FileInputStream(_kmzPath));
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while (!_cancelled && (entry = zis.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (!out.getCanonicalPath().startsWith(dirPath))
                    continue;
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = zis.read(buf)) > 0)
                        os.write(buf, 0, n);
                } finally {
                    os.close();
                }
                if (kmlPath == null && entry.getName().toLowerCase().endsWith(KmlParser.KML_EXTENSION))
                    kmlPath = out.getPath();
            }
        } catch (Exception ex) {
            _listener.unarchiveResults(null, true, ex.toString());
            return;
        } finally {
            try { if (zis != null) zis.close(); } catch (Exception e) {}
        }
        if (_cancelled)
            _listener.unarchiveResults(null, true, "Cancelled");
        else if (kmlPath == null)
            _listener.unarchiveResults(null, true, "No KML file found in " + _kmzPath);
        else
            _listener.unarchiveResults(kmlPath, false, "");
    }
}
