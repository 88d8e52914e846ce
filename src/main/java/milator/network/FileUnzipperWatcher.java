package milator.network;

/**
 * Progress of FileUnzipper: each entry as it is extracted, then the end of the run.
 */
public interface FileUnzipperWatcher {
	public void unzippingEntry(String entryName);

	public void unzippingFinished(boolean error, String message);
}
