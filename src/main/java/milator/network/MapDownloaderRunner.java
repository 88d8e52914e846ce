package milator.network;

/**
 * Receives the progress of a map download. errorUpdate and allFilesDownloaded end a download;
 * badLicenseReason is -1 for none, 0 for a plain error, 1 to offer in-app purchase and 2 when the
 * trial has expired.
 */
public interface MapDownloaderRunner {
	public void statusUpdate(String statusMsg);

	public void errorUpdate(String errMsg, int badLicenseReason);

	public void allFilesDownloaded(String extraText);

	public void onCancelDone();
}
