package milator.network;

/**
 * Callbacks of AsynchronousHttpUrlGetter. setUrlText comes once per queued url, in order, then
 * allUrlsFetched. An unexpected failure of the getter itself comes as unforeSeenException instead.
 */
public interface HttpUrlTextReceiver {
	public void setUrlText(Object tag, String url, String text, boolean errorReturned, String errorString);

	public void allUrlsFetched();

	public void unforeSeenException(String errorString);
}
