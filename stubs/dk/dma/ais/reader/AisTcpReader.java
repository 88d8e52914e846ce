// Stand-in for the TCP client reader of the AisLib fork: connects to host:port, reads lines, reconnects after errors.
package dk.dma.ais.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

class AisTcpReader extends AisReader
{
	static final int ALIVE_INTERVAL_MS = 1000;
	static final int RECONNECT_INTERVAL_MS = 5000;

	private final String _host;
	private final int _port;
	private volatile Socket _socket = null;

	AisTcpReader(String host, int port)
	{
		_host = host;
		_port = port;
	}

	@Override
	public void run()
	{
		boolean first = true;
		while (!_stopped)
		{
			try
			{
				Socket socket = new Socket();
				_socket = socket;
				socket.connect(new InetSocketAddress(_host, _port), 10000);
				socket.setSoTimeout(ALIVE_INTERVAL_MS);
				connectionSuccessful(first);
				first = false;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
				while (!_stopped)
				{
					String line;
					try
					{
						line = in.readLine();
					}
					catch (SocketTimeoutException e)
					{
						alive();
						continue;
					}
					if (line == null)
						throw new IOException("Connection closed by " + _host + ":" + _port);
					handleLine(line);
				}
			}
			catch (UnknownHostException e)
			{
				connectionError(true, "Unknown host: " + _host);
				break;
			}
			catch (IOException e)
			{
				closeConnection();
				if (_stopped)
					break;
				connectionError(false, e.toString());
				try
				{
					Thread.sleep(RECONNECT_INTERVAL_MS);
				}
				catch (InterruptedException ie)
				{
				}
			}
		}
		closeConnection();
	}

	@Override
	protected void closeConnection()
	{
		Socket socket = _socket;
		_socket = null;
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
