package milator.network;

/**
 * Outcome of one request, used as its tag. Messages are appended to _errMsg.
 */
public class DownloadStatus {
	public boolean _succ = false;
	public String _errMsg = "";
}
