// Stand-in for the UDP listener reader of the AisLib fork: every datagram on the port holds one or more lines.
package dk.dma.ais.reader;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

class AisUdpReader extends AisReader
{
	private final String _host;
	private final int _port;
	private volatile DatagramSocket _socket = null;

	AisUdpReader(String host, int port)
	{
		_host = host;
		_port = port;
	}

	@Override
	public void run()
	{
		DatagramSocket socket;
		try
		{
			socket = (_host == null) ? new DatagramSocket(_port) : new DatagramSocket(new InetSocketAddress(_host, _port));
			socket.setSoTimeout(AisTcpReader.ALIVE_INTERVAL_MS);
			_socket = socket;
		}
		catch (IOException e)
		{
			connectionError(true, "Cannot listen on UDP port " + _port + ": " + e.toString());
			return;
		}
		connectionSuccessful(true);
		byte[] buf = new byte[65536];
		while (!_stopped)
		{
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try
			{
				socket.receive(packet);
			}
			catch (SocketTimeoutException e)
			{
				alive();
				continue;
			}
			catch (IOException e)
			{
				if (!_stopped)
					connectionError(true, e.toString());
				break;
			}
			String text = new String(packet.getData(), 0, packet.getLength(), java.nio.charset.StandardCharsets.US_ASCII);
			for (String line : text.split("\r?\n"))
				handleLine(line);
		}
		closeConnection();
	}

	@Override
	protected void closeConnection()
	{
		DatagramSocket socket = _socket;
		_socket = null;
		if (socket != null)
			socket.close();
	}
}
