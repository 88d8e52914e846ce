/*
 * Shares one AIS/NMEA reader among listeners: the first addListener opens a TCP or UDP reader from
 * the stored link type, host and port, and removing the last listener stops it. The reader calls
 * back through two hooks this class registers on it: decoded AIS messages arrive in accept, and
 * connection events and unhandled lines through the delegate methods. Each is passed on to every
 * listener. Unhandled lines are parsed as plain NMEA sentences first. _connected holds the latest
 * connection state so late listeners can be told at once.
 */
package milator.aissupport;

import java.util.function.Consumer;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.reader.AisReader;
import dk.dma.ais.reader.AisReaderDelegate;
import dk.dma.ais.reader.AisReaders;

import java.util.Vector;

import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.Sentence;

import milator.storage.TrackStorePreferences;
import milator.util.Dbg;

class NmeaConnectionManager implements Consumer<AisMessage>, AisReaderDelegate
	{
	/**
	 * Created lazily by getInstance.
	 */
	private static NmeaConnectionManager s_nmeaconnmanager = null;
	
	interface NmeaConnectionManagerDelegate
	{
		public void connectionError(boolean fatal, String error);

		public void connectionSuccessful(boolean firstConnectionSuccessful);

		public void readerIsAlive();

		public void handleAisMessage(AisMessage ais);

		public void handleNonAisMessage(Sentence msg);
	};

	/**
	 * Its size drives the reader's lifetime: going from 0 to 1 starts the reader, and removing the
	 * last listener stops it.
	 */
	private Vector _listenersV = null;

	/**
	 * Null while no reader runs; startAisConnection returns early when it is set.
	 */
	AisReader _reader = null;

	/**
	 * Set by connectionSuccessful; cleared on error, on a restart and on shutdown.
	 */
	private boolean _connected = false;

	public synchronized void addListener(NmeaConnectionManagerDelegate listener)
	{
		if (_listenersV == null)
			_listenersV = new Vector();

		_listenersV.addElement(listener);

		// After adding A, the size is 1 and the reader starts; after adding B, B alone gets
		// connectionSuccessful(true) if already connected.
		boolean firstListener = _listenersV.size() == 1;

		if (firstListener)
		{
			startAisConnection();
		}
		else
		{
			// If already connected, need to call the connection successful method
			// here
			if (_connected)
			{
				listener.connectionSuccessful(true);
			}
		}
	}

	public synchronized void removeListener
	(NmeaConnectionManagerDelegate listener)
	{
		boolean lastListener = false;
		// The size is checked before removal, so the listener that leaves a single entry triggers
		// the shutdown.
		if ((_listenersV != null) && (_listenersV.size() == 1))
			lastListener = true;

		if (_listenersV != null)
			_listenersV.remove(listener);

		if (lastListener)
			endAisConnection();
	}

	private synchronized void distributeConnectionError(boolean fatal,
	                                                    String error)
		{
		if (_listenersV != null)
			{
			// A copy: on a fatal error a listener removes itself during this loop.
			Vector listenersV = (Vector) _listenersV.clone();
			int nl = listenersV.size();
			for (int i = 0; i < nl; i++)
				{
				NmeaConnectionManagerDelegate nm = (NmeaConnectionManagerDelegate) listenersV
					.elementAt(i);
				nm.connectionError(fatal, error);
				}
			}
		}

	private synchronized void distributeConnectionSuccessful
	(boolean firstConnectionSuccessful)
		{
		if (_listenersV != null)
			{
			int nl = _listenersV.size();
			for (int i = 0; i < nl; i++)
				{
				NmeaConnectionManagerDelegate nm = (NmeaConnectionManagerDelegate) _listenersV
					.elementAt(i);
				nm.connectionSuccessful(firstConnectionSuccessful);
				}
			}
		}

	private synchronized void distributeReaderIsAlive()
		{
		if (_listenersV != null)
			{
			int nl = _listenersV.size();
			for (int i = 0; i < nl; i++)
				{
				NmeaConnectionManagerDelegate nm = (NmeaConnectionManagerDelegate) _listenersV
					.elementAt(i);
				nm.readerIsAlive();
				}
			}
		}

	private synchronized void distributeHandleAisMessage(AisMessage ais)
		{
		if (_listenersV != null)
			{
			int nl = _listenersV.size();
			for (int i = 0; i < nl; i++)
				{
				NmeaConnectionManagerDelegate nm = (NmeaConnectionManagerDelegate) _listenersV
					.elementAt(i);
				nm.handleAisMessage(ais);
				}
			}
		}

	private synchronized void distributeHandleNonAisMessage(Sentence s)
		{
		if (_listenersV != null)
			{
			int nl = _listenersV.size();
			for (int i = 0; i < nl; i++)
				{
				NmeaConnectionManagerDelegate nm = (NmeaConnectionManagerDelegate) _listenersV
					.elementAt(i);
				nm.handleNonAisMessage(s);
				}
			}
		}

	private void startAisConnection()
		{
		if (_reader != null)
			{
			Dbg.println("Already connected to AIS Server.");
			return;
			}

		_connected = false;

		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		int linkType = prefs.getNmeaLinkType();
		int port = prefs.getAisPort();

		AisReader reader = null;

		try
			{
			// Link type 0 is TCP, 1 is UDP.
			if (linkType == NmeaConnectionConsts.LINK_TYPE_TCP)
				{
				String hostname = prefs.getAisHostName();
				reader = AisReaders.createReader(hostname, port);
				}
			else if (linkType == NmeaConnectionConsts.LINK_TYPE_UDP)
				{
				reader = AisReaders.createUdpReader(null, port);
				}
			else
				{
				// An unknown link type creates no reader and sends no error; _reader stays null,
				// so the next first listener tries again.
				Dbg.println("Should be IllegaleStateException");
				return;
				}
			}
		catch (Exception e)
			{
			String msg = "Error ocurred creating AisReader. "
				+ "Please check the IP Address and port number."
				+ e.toString();
			// Every listener gets a fatal error, and _reader stays null.
			distributeConnectionError(true, msg);
			return;
			}
		_reader = reader;

		// Both hooks are registered before start so no early message or event is missed.
		_reader.registerHandler(this);
		_reader.registerDelegate(this);
		_reader.start();
		}

	private void endAisConnection()
		{
		try
			{
			// If no reader exists, the failing stop call is swallowed and _reader is still
			// cleared.
			_connected = false;
			_reader.stopReader();
			}
		catch (Exception e)
			{
			}

		_reader = null;
		}

	//
	// Consumer<AisMessage>...
	public void accept(AisMessage m)
		{
		distributeHandleAisMessage(m);
		}

	//
	// AisReaderDelegate...
	public void connectionError(boolean fatal, String error)
		{
		_connected = false;
		distributeConnectionError(fatal, error);
		}

	public void connectionSuccessful(boolean firstConnectionSuccessful)
		{
		_connected = true;
		distributeConnectionSuccessful(firstConnectionSuccessful);
		}

	public void readerIsAlive()
		{
		distributeReaderIsAlive();
		}

	/**
	 * Lines the AIS reader does not decode are tried as NMEA sentences; parse failures are logged
	 * and the line is dropped.
	 */
	public void unhandledMessage(String msg)
		{
		Dbg.println(msg);
		try
			{
			SentenceFactory factory = SentenceFactory.getInstance();
			Sentence s = factory.createParser(msg);
			if (s != null)
				{
				distributeHandleNonAisMessage(s);
				}
			}
		catch (IllegalArgumentException e)
			{
			Dbg.println("Error parsing" + e.toString());
			}
		catch (IllegalStateException e)
			{
			Dbg.println("Error parsing" + e.toString());
			}
		catch (Exception e)
			{
			Dbg.println("Error parsing" + e.toString());
			}
		}

	public static NmeaConnectionManager getInstance()
		{
		if (s_nmeaconnmanager == null)
			{
			s_nmeaconnmanager = new NmeaConnectionManager();
			}

		return s_nmeaconnmanager;
		}

	}
