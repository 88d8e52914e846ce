package milator.network;

/**
 * Told once when DownloadAndUnzipWorker has finished.
 */
public interface DownloadAndUnzipListener {
	public void downloadAndUnzipFinished(String url, boolean hasErrors, String error);
}
