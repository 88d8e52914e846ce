// Stand-in for dk.dma.ais.reader.AisReader of the AisLib fork: reader thread on top of ais-lib-messages; !AIVDM/!AIVDO lines go to the handlers as AisMessage, other lines to the delegate.
package dk.dma.ais.reader;

import java.util.function.Consumer;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.sentence.Vdm;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AisReader extends Thread
{
	private final CopyOnWriteArrayList<Consumer<AisMessage>> _handlers = new CopyOnWriteArrayList<Consumer<AisMessage>>();
	private volatile AisReaderDelegate _delegate = null;
	protected volatile boolean _stopped = false;
	private Vdm _vdm = new Vdm();

	protected AisReader()
	{
		setDaemon(true);
	}

	public void registerHandler(Consumer<AisMessage> handler)
	{
		_handlers.add(handler);
	}

	public void registerDelegate(AisReaderDelegate delegate)
	{
		_delegate = delegate;
	}

	/** Ends the reader; safe to call from the reader thread itself (it does not join). */
	public void stopReader()
	{
		_stopped = true;
		closeConnection();
		if (Thread.currentThread() != this)
			interrupt();
	}

	protected abstract void closeConnection();

	/** Decodes one received line: AIS sentences (multi-part ones once complete) go to the handlers. */
	protected void handleLine(String line)
	{
		if (line == null)
			return;
		line = line.trim();
		if (line.length() > 0 && !_stopped)
		{
			int start = Math.max(line.indexOf("!AIVDM"), line.indexOf("!AIVDO"));
			if (start >= 0)
				handleVdm(line.substring(start));
			else if (_delegate != null)
				_delegate.unhandledMessage(line);
		}
		alive();
	}

	private void handleVdm(String line)
	{
		try
		{
			if (_vdm.parse(line) != 0)
				return; // more parts to come
			AisMessage message = AisMessage.getInstance(_vdm);
			_vdm = new Vdm();
			for (Consumer<AisMessage> handler : _handlers)
				handler.accept(message);
		}
		catch (Exception e)
		{
			_vdm = new Vdm();
		}
	}

	protected void alive()
	{
		if (_delegate != null && !_stopped)
			_delegate.readerIsAlive();
	}

	protected void connectionSuccessful(boolean first)
	{
		if (_delegate != null && !_stopped)
			_delegate.connectionSuccessful(first);
	}

	protected void connectionError(boolean fatal, String error)
	{
		if (_delegate != null && !_stopped)
			_delegate.connectionError(fatal, error);
	}
}
