// Stand-in for dk.dma.ais.reader.AisReaderDelegate of the AisLib fork: connection state and non-AIS lines of an AisReader.
package dk.dma.ais.reader;

public interface AisReaderDelegate
{
	/** fatal: the reader has given up and its thread ends; otherwise it retries. */
	void connectionError(boolean fatal, String error);

	/** true on the first connect (TCP) or bind (UDP), false when a TCP link is re-established. */
	void connectionSuccessful(boolean firstConnectionSuccessful);

	/** Called for every line read and about once a second while the link is quiet. */
	void readerIsAlive();

	/** Every line that is not an !AIVDM/!AIVDO sentence. */
	void unhandledMessage(String line);
}
