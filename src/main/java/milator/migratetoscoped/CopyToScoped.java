/*
 * Copies the old non-scoped data directory and options file into scoped storage once, and marks
 * completion with a marker file in the app's private files directory. run and execute drive
 * executeBody: it returns early if the marker exists, otherwise it prepares DeviceContext, copies
 * the folder, copies the options file, then writes the marker. Each step catches its own failure
 * so the later steps still run, and the listener gets the combined error flag and message once at
 * the end.
 */
package milator.migratetoscoped;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.util.Pair;

/*
   This routine copies any data from the old data directory to the newer
   Scoped storage directory. This is done only once.
*/

class CopyToScoped implements Runnable {
  private Context _context;
  private String _errMsg = "";
  private boolean _err;
  private boolean _cancelled;
  private CopyToScopedListener _listener;

  /**
   * Marker file name; while this file exists under getFilesDir(), the migration is skipped.
   */
  private static String DATA_COPIED_FILENAME = "scopedmig.txt";

  public interface CopyToScopedListener {
    void copyToScopedFinished(boolean err, String errMsg);
  }

  CopyToScoped(Context context, CopyToScopedListener listener) {
    _context = context;
    _listener = listener;
  }

  /**
   * Runs first so that getTopDirectory and getOptionsFileUrl in the copy steps refer to prepared
   * scoped storage; a failure here is recorded, and the copies are still attempted.
   */
  private void setUpScoped() throws IOException {
    // Lets make sure that the DeviceContext is ok to use now.
    if (!DeviceContext.prepareDeviceContextNoUI(_context)) {
      throw new IOException("DeviceContext for new scoped storage could not be" +
                            " prepared");
    }
  }

  private void copyTopFolder() throws IOException {
    // Return if not found or cannot copy.
    // First get the top folders of old and new stores.
    Pair oldTop = DeviceContext.getNonScopedTopDirectory(_context);
    // first is a Boolean saying whether an old directory is available, and second is its path;
    // with no old store there is nothing to copy.
    if (!(Boolean) oldTop.first) {
      return;
    }
    String oldDir = (String) oldTop.second;
    // Does not exist, ignore.
    if (!FileUtil.directoryExists(oldDir)) {
      return;
    }
    String newDir = DeviceContext.getTopDirectory();
    File f1 = new File(oldDir);
    File f2 = new File(newDir);
    FileUtil.CopyFolder(f1,f2);
  }

  private void copyPrefsFile() throws IOException {
    // First get the top folders of old and new stores.
    Pair oldTop = DeviceContext.getNonScopedTopDirectory(_context);
    if (!(Boolean) oldTop.first) {
      return;
    }
    String oldPrefsFile = (String) oldTop.second;
    // Adds exactly one separator before the file name, so "/old/top" becomes "/old/top/" plus the
    // options file name, and "/old/top/" is left as it is.
    if (!oldPrefsFile.endsWith("/")) {
      oldPrefsFile = oldPrefsFile + "/";
    }
    oldPrefsFile = oldPrefsFile +
                DeviceContext.getOptionsFileName();
    // Does not exist, ignore.
    if (!FileUtil.exists(oldPrefsFile)) {
      return;
    }
    String newPrefsFile = DeviceContext.getOptionsFileUrl();
    File f1 = new File(oldPrefsFile);
    File f2 = new File(newPrefsFile);
    FileUtil.CopyFile(f1,f2);

    // Reload the options from the new file.
    TrackStorePreferences tp =
        TrackStorePreferences.getInstance();
    // The preferences singleton may still hold values read before the copy; reloading picks up the
    // copied options.
    tp.reload();
  }

  private void executeBody() {
    // When the marker already exists, _err stays false, so the listener receives a success
    // callback.
    boolean r = getOldDataAlreadyCopied(_context);
    if (r) {
      // All done...
      return;
    }
    try {
      setUpScoped();
    } catch (Exception e) {
      _err = true;
      // Messages are prepended, so if copyTopFolder fails with X and then copyPrefsFile fails with
      // Y, the text reads "copyPrefsFile: Y; copyTopFolder: X; ".
      _errMsg = "setUpScoped: " + e.toString() + "; " + _errMsg;
    }

    try {
      copyTopFolder();
    } catch (Exception e) {
      _err = true;
      _errMsg = "copyTopFolder: " + e.toString() + "; " + _errMsg;
    }

    try {
      copyPrefsFile();
    } catch (Exception e) {
      _err = true;
      _errMsg = "copyPrefsFile: " + e.toString() + "; " + _errMsg;
    }

    try {
      // The marker is written even after an earlier step recorded an error, so later runs skip the
      // migration either way.
      createDoneFile();
    } catch (Exception e) {
      _err = true;
      _errMsg = "createDoneFile: " + e.toString() + "; " + _errMsg;
    }

    return;
  }

  private boolean getCancelled() {
    return _cancelled;
  }

  private void issueCallBack() {
    if (!getCancelled()) {
      if (_listener != null) {
        _listener.copyToScopedFinished(_err, _errMsg);
      }
    }
  }

  public void execute() {
    try {
      executeBody();
      issueCallBack();
    } catch (Exception e) {
      if (!getCancelled()) {
        _err = true;
        _errMsg = _errMsg + e.toString();
        issueCallBack();
      }
    }
  }

  public void run() {
    execute();
  }

  private static String getDataCopiedFileUrl(Context context) {
    // Produces a path such as ".../files/scopedmig.txt", adding a separator only when the
    // directory path lacks one.
    String fileUrl = context.getFilesDir().getAbsolutePath();
    if (!fileUrl.endsWith("/")) {
      fileUrl = fileUrl + "/";
    }
    fileUrl = fileUrl + DATA_COPIED_FILENAME;

    return fileUrl;
  }

  private void createDoneFile() throws IOException {
    String dataUrl = getDataCopiedFileUrl(_context);
    FileUtil.writeStringToFile(dataUrl, "DONE");
  }

  public static boolean getOldDataAlreadyCopied(Context context) {
    String dataUrl = getDataCopiedFileUrl(context);
    return FileUtil.exists(dataUrl);
  }
}
