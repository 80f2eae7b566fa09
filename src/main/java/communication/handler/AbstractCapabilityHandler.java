/*
 * Base for capability handlers that keeps the reader and writer given at initialization and a
 * volatile cancellation flag that waiting code can read across threads; InternalHandler calls this
 * initializer and then returns its own capability bits.
 */
package communication.handler;

import communication.protocol.ChunkReader;
import communication.protocol.ChunkWriter;

/**
 * A convenience abstract class for capability handler objects
 * 
 */
public abstract class AbstractCapabilityHandler implements CapabilityHandler {

	/** protocol writer */
	protected ChunkWriter writer;

	/** protocol reader */
	protected ChunkReader reader;

	/** cancellation flag */
	protected volatile boolean cancelled;

	/** attaches reader and writer, clears the cancellation flag and returns 0 */
	public int initializeHandler(final ChunkReader reader,
			final ChunkWriter writer) {
		this.reader = reader;
		this.writer = writer;
		this.cancelled = false;
		// Returning 0 claims no capability bits, so ProtocolHandler would place such a handler in
		// no slot.
		return 0;
	}

	/** detaches reader and writer and marks the handler as cancelled */
	public void disposeHandler() {
		this.reader = null;
		this.writer = null;
		this.cancelled = true;
	}
}
