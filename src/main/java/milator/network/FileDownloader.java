package milator.network;

/**
 * Told when AsynchronousFileDownloader has finished: localPath is the file written.
 */
public interface FileDownloader {
	public void downloadFinished(String localPath, boolean errorReturned, String errorString);
}
