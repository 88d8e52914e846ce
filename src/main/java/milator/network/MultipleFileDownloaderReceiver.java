package milator.network;

/**
 * Callbacks of MultipleFileDownloader: each file starts and finishes in turn, and
 * allFilesDownloaded follows only when every file succeeded.
 */
public interface MultipleFileDownloaderReceiver {
	public void downloadStarting(String url);

	public void downloadFinished(String url, boolean errorReturned, String errorString);

	public void allFilesDownloaded();
}
