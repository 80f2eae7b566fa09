/*
 * Owns one connection: connect opens the provider, attaches its streams to a shared ChunkReader
 * and ChunkWriter, and starts a reader thread that pumps chunks until receiveChunk returns false
 * or throws. Capability handlers register by bit in an eight-slot table and share that reader and
 * writer. The reader thread calls back onPing, onPong and onSetup, and test and setup wait on
 * Event monitors that those callbacks notify. Teardown (cancel handlers, close streams, fire
 * disconnection, dispose handlers) can start from disconnect, from the reader thread's exit, or
 * from a failed send, and the guard flag lets only the first of these run it.
 */
package communication.handler;

import communication.protocol.ChunkReader;
import communication.protocol.ChunkWriter;
import communication.protocol.ProtocolListener;
import communication.transport.ConnectionListener;
import communication.transport.ConnectionProvider;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The handler object controller of the protocol
 * 
 */
public class ProtocolHandler implements Runnable, ProtocolListener {

	/* set this field to false if your cell phone does not support
	 * thread interruption */	
	public static boolean SUPPORT_THREAD_INTERRUPT = true;	

	/* set this field to false if your cell phone does not support
	 * thread daemon mode */	
	public static boolean SUPPORT_THREAD_DAEMON = true;	

	
	/** inner test events synchronizer */
	private class Event {
		/**
		 * Set under the event's monitor by a reply callback; the waiter reads it after wait
		 * returns to tell a reply from a timeout.
		 */
		public boolean arrived = false;
	}

	/** connection provider */
	private ConnectionProvider provider;

	/** capability handlers */
	private CapabilityHandler protocolHandlers[];

	/** protocol writer */
	private ChunkWriter writer;

	/** protocol reader */
	private ChunkReader reader;

	/** capability mask */
	private int capabilityMask;

	/** reader thread */
	private Thread readerThread;

	/** connection listeners */
	private Vector connectionListeners;

	/** custom-setup special limitations */
	private int maxSpeed;

	/** protection from double-attempt to close connection */
	private volatile boolean guard;

	/** current connection state */
	private boolean connected;

	/** test event */
	private Event tester;

	/** setup init event */
	private Event setupper;

	/**
	 * Constructor
	 */
	public ProtocolHandler(final ConnectionProvider provider,
			final int maxBitRate) {
		this.provider = provider;
		tester = new Event();
		setupper = new Event();
		writer = new ChunkWriter();
		reader = new ChunkReader();
		reader.setProtocolListener(this);
		// The thread object is created once and started in connect, and a Thread can be started
		// only once, so a second connect on the same instance throws IllegalThreadStateException
		// at start.
		readerThread = new Thread(this);
		// One slot per bit of the capability mask; a handler claiming bit i is stored at index i.
		protocolHandlers = new CapabilityHandler[8];
		connectionListeners = new Vector(1);
		maxSpeed = maxBitRate;
	}

	/** dispose all handlers */
	private void disposeHandlers() {
		for (int i = 0; i < protocolHandlers.length; i++) {
			if (protocolHandlers[i] != null) {
				protocolHandlers[i].disposeHandler();
				protocolHandlers[i] = null;
			}
		}
		// Listeners are removed as well, so callers must add them again before another connection.
		connectionListeners.removeAllElements();
	}

	/** cancel all handlers */
	private void cancelHandlers() {
		for (int i = 0; i < protocolHandlers.length; i++) {
			if (protocolHandlers[i] != null) {
				protocolHandlers[i].cancelHandler();
			}
		}
	}

	/** adds a protocol handler to the pool */
	public synchronized void addCapabilityHandler(final CapabilityHandler h) {
		// The handler's return value is its capability mask, for example caps 5 (binary 101)
		// claims slots 0 and 2. On a taken slot the exception leaves earlier slots of this handler
		// filled and capabilityMask unchanged.
		int caps = h.initializeHandler(reader, writer);
		for (int i = 0; i < protocolHandlers.length; i++) {
			if ((caps & (1 << i)) != 0) {
				if (protocolHandlers[i] != null) {
					throw new IllegalArgumentException(
							"Duplicate <handler> found, cannot proceed");
				}
				protocolHandlers[i] = h;
			}
		}
		capabilityMask |= caps;
	}

	/** trigger connection event */
	private void raiseConnectionEvent(final boolean connect) {
		// connected is updated before any listener runs, so listeners see the new state; they run
		// on the calling thread.
		connected = connect;
		Enumeration iter = connectionListeners.elements();
		while (iter.hasMoreElements()) {
			if (connect) {
				((ConnectionListener) iter.nextElement()).onConnection();
			} else {
				((ConnectionListener) iter.nextElement()).onDisconnection();
			}
		}
	}

	/** adds a connection listener to the providers events */
	public synchronized void addConnectionListener(final ConnectionListener l) {
		if (l == null) {
			throw new IllegalArgumentException(
					"Connection <listener> cannot be null");
		}
		connectionListeners.addElement(l);
	}

	/** removes a connection listener from the providers events */
	public synchronized void removeConnectionListener(
			final ConnectionListener l) {
		if (l == null) {
			throw new IllegalArgumentException(
					"Connection <listener> cannot be null");
		}
		connectionListeners.removeElement(l);
	}

	/** creates the connection */
	public synchronized boolean connect() {
		try {
			// closeConnection is called even when the open fails, and the reader thread is not
			// started.
			if (!provider.openConnection()) {
				provider.closeConnection();
				return false;
			}
			// bit 0 of the stream properties selects the reader's input mode
			reader.attachInput(provider.getInputStream(),
					(provider.getStreamProperties() & ConnectionProvider.AVAILABLE_IMPLEMENTED) != 0);
			writer.attachOutput(provider.getOutputStream());
		} catch (IOException e) {
			// Only the streams and provider are closed here; no disconnection event is raised.
			terminate();
			return false;
		}
		this.connected = true;
		// Clearing guard arms the one-shot teardown for this connection.
		guard = false;
		// setDaemon has to be called before start.
		if (SUPPORT_THREAD_DAEMON)
			readerThread.setDaemon(true);
		readerThread.start();
		return true;
	}

	/**
	 * disconnects the connection returns true if the disconnection succeeds
	 */
	public synchronized boolean disconnect() {
		if (!connected) {
			return true; // conn closed
		}
		try {
			// The disconnect notice is best effort; a send failure is ignored so local teardown
			// still runs.
			writer.sendDisconnect();
		} catch (IOException ioe) {
		}
		// Asks the reader loop to stop, then gives the thread three seconds before interrupting
		// it.
		reader.cancel();

		if (readerThread.isAlive()) {
			// the reader was told to cancel the read() operation
		    // but if it is still locked we should proceed killing it
			try {
				Thread.sleep(3000);
			  if (SUPPORT_THREAD_INTERRUPT) readerThread.interrupt();
			} catch (Exception e) {
			}
		}
		// guard is set if the reader thread or a failed send already ran teardown, in which case
		// nothing is repeated.
		if (!guard) {
			guard = true; // suspend protector
			cancelHandlers();
			terminate();
			raiseConnectionEvent(false);
			// kill reader thread
			if (readerThread.isAlive()) {
				try {
					Thread.sleep(3000);
					if (SUPPORT_THREAD_INTERRUPT) readerThread.interrupt();
				} catch (Exception e) {
				}
			}
			disposeHandlers();
		}
		// While this method holds the monitor, a reader thread that reached its synchronized block
		// is still waiting there, so it can be alive at this point and the result false.
		return (!readerThread.isAlive());
	}

	/** terminates connection */
	private void terminate() {
		// Streams are detached before the provider is closed.
		reader.detachInput();
		writer.detachOutput();
		try {
			provider.closeConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** @return true if the connection is open */
	public boolean isConnected() {
		return connected;
	}

	// **************** //
	// READER THREAD //
	// **************** //

	public void run() {
		// The connection event fires on the reader thread, so onConnection listeners finish before
		// any chunk is read.
		raiseConnectionEvent(true);
		try {
			while (reader.receiveChunk());
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
		// Entering this block waits for any disconnect in progress to release the monitor, after
		// which guard is already set.
		synchronized (this) {
			if (!guard) {
				guard = true; // suspend protector
				cancelHandlers();
				terminate();
				raiseConnectionEvent(false);
				disposeHandlers();
			}
		}
	}

	// ****************************** //
	// PROTOCOL SETUP //
	// ****************************** //

	/** blocks until pong reply or timeout */
	public boolean test(final long timeout) {
		if (!connected) {
			return false;
		}
		synchronized (tester) {
			// The ping is sent while holding tester, so onPong blocks until wait releases the
			// monitor and the reply cannot be recorded before the wait begins.
			tester.arrived = false;
			try {
				writer.sendPing();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// A send failure counts as a lost connection and runs the same guarded teardown as
				// the reader thread.
				synchronized (this) {
					if (!guard) {
						guard = true; // suspend protector
						cancelHandlers();
						terminate();
						raiseConnectionEvent(false);
						disposeHandlers();
					}
				}
				return false;
			}
			// A negative timeout sends the ping and returns true without waiting; zero waits
			// without limit, as Object.wait does.
			if (timeout < 0) {
				return true;
			}
			try {
				tester.wait(timeout);
			} catch (InterruptedException ie) {
				return false;
			}
			// false when the wait ended without onPong setting the flag.
			return tester.arrived;
		}
	}

	/** blocks until setup reply or timeout */
	public boolean setup(final long timeout) {
		if (!connected) {
			return false;
		}
		synchronized (setupper) {
			setupper.arrived = false;
			try {
				// Proposes this side's capability mask and bit-rate limit; the reply arrives
				// through onSetup.
				writer.sendSetup(capabilityMask, maxSpeed);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				synchronized (this) {
					if (!guard) {
						guard = true; // suspend protector
						cancelHandlers();
						terminate();
						raiseConnectionEvent(false);
						disposeHandlers();
					}
				}
				return false;
			}
			// Same timeout rules as test: negative skips the wait, zero waits without limit.
			if (timeout < 0) {
				return true;
			}
			try {
				setupper.wait(timeout);
			} catch (InterruptedException ie) {
				return false;
			}
			return setupper.arrived;
		}
	}

	// ********************************** //
	// PROTOCOL SIGNALLING //
	// ********************************** //

	/** on reserved unknown chunk */
	public void onChunk(final int chunkNumber) {
		System.out.println("rx chunk " + chunkNumber);
	}

	/** on pong */
	public void onPong() {
		System.out.println("rx Pong");
		synchronized (tester) {
			tester.arrived = true;
			tester.notify();
		}
	}

	/** on setup */
	public void onSetup(final int capabilityMask, final int maxbandwith) {
		System.out.println("rx Setup " + capabilityMask + "," + maxbandwith);
		synchronized (this) {
			// The peer's bandwidth replaces maxSpeed outright, while the mask is intersected.
			this.maxSpeed = maxbandwith;
			// For example, a local mask of 3 (bits 0 and 1) and a peer mask of 1 leave 1, so the
			// handler in slot 1 is cancelled and the one in slot 0 keeps running.
			this.capabilityMask &= capabilityMask;
			for (int i = 0; i < protocolHandlers.length; i++) {
				if (((this.capabilityMask & (1 << i)) == 0)
						&& (protocolHandlers[i] != null)) {
					protocolHandlers[i].cancelHandler();
				}
			}
			// The waiter in setup is woken only after the mask and handler cancellations are
			// applied.
			synchronized (setupper) {
				this.setupper.arrived = true;
				this.setupper.notify();
			}
		}
	}

	/** on ping request */
	public void onPing() {
		try {
			writer.sendPong();
		} catch (IOException ioe) {
			// Cancels the reader, the same call disconnect uses to stop the reader thread.
			reader.cancel();
		}
	}
}
