/*
 * A handler of one protocol capability, attached to the reader and writer by ProtocolHandler.
 */
package communication.handler;

import communication.protocol.ChunkReader;
import communication.protocol.ChunkWriter;

public interface CapabilityHandler {

	/** attaches the handler to reader and writer; returns its capability mask bit */
	int initializeHandler(ChunkReader reader, ChunkWriter writer);

	/** detaches the handler */
	void disposeHandler();

	/** wakes whoever waits on the handler */
	void cancelHandler();
}
