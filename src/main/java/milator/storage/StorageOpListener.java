/*
 * Told once per StorageOpWorker run; errStr is empty unless err is set.
 */
package milator.storage;

public interface StorageOpListener
{
	void operationDone(int operationType, boolean err, String errStr);
}
