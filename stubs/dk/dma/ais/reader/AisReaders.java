// Stand-in for dk.dma.ais.reader.AisReaders of the AisLib fork: creates the TCP client and UDP listener readers.
package dk.dma.ais.reader;

public final class AisReaders
{
	private AisReaders()
	{
	}

	/** TCP client reading lines from host:port. */
	public static AisReader createReader(String hostname, int port)
	{
		if (hostname == null || hostname.trim().length() == 0)
			throw new IllegalArgumentException("No host name");
		checkPort(port);
		return new AisTcpReader(hostname.trim(), port);
	}

	/** UDP listener on port, bound to host when one is given, else to all interfaces. */
	public static AisReader createUdpReader(String host, int port)
	{
		checkPort(port);
		return new AisUdpReader(host, port);
	}

	private static void checkPort(int port)
	{
		if (port < 0 || port > 65535)
			throw new IllegalArgumentException("Invalid port: " + port);
	}
}
