/*
 * Performs blocking register reads and writes on internal devices through the shared writer, with
 * replies arriving on the reader thread via InternalListener callbacks. Each request sends a chunk
 * while holding a per-kind monitor, writeEvent or readEvent, and waits on it; the callback stores
 * the outcome and notifies. A read hands the caller's array to readEvent so data callbacks fill it
 * in place, and a null result marks failure. cancelHandler sets the flag and fires both error
 * callbacks to release any waiter, which then throws InterruptedException.
 */
package communication.handler.internal;

import communication.handler.AbstractCapabilityHandler;
import communication.protocol.ChunkReader;
import communication.protocol.ChunkWriter;
import communication.protocol.InternalListener;

import java.io.IOException;

/**
 * Handler of the internal communication protocol
 * 
 */
public class InternalHandler extends AbstractCapabilityHandler implements
		InternalListener {

	/** internal use */
	private class WriteRegEvent {
		public boolean result;

		WriteRegEvent() {
		}
	}

	/** internal use */
	private class ReadRegEvent {
		/**
		 * Points at the caller's array while a read is pending and is null otherwise.
		 */
		public int result[];

		ReadRegEvent() {
		}
	}

	/** internal write event */
	private WriteRegEvent writeEvent;

	/** internal read event */
	private ReadRegEvent readEvent;

	/**
	 * Constructor
	 */
	public InternalHandler() {
	}

	/** @return the capability mask handled by this handler */
	public int initializeHandler(ChunkReader reader, ChunkWriter writer) {
		super.initializeHandler(reader, writer);
		this.writeEvent = new WriteRegEvent();
		this.readEvent = new ReadRegEvent();
		reader.setInternalListener(this);
		// Mask 1 places this handler in slot 0 of ProtocolHandler's table.
		return 1;
	}

	/** disposes the protocol handler removing the listener */
	public void disposeHandler() {
		// Runs before super.disposeHandler, which sets reader to null.
		reader.setInternalListener(null);
		this.writeEvent = null;
		this.readEvent = null;
		super.disposeHandler();
	}

	/** cancel operation */
	public void cancelHandler() {
		// cancelled is set before the notifies so a woken waiter sees it and throws instead of
		// returning the error result.
		cancelled = true;
		onInternalReadError();
		onInternalWriteError();
	}

	// ***************************** //
	// INTERNAL CHUNKS AND SIGNALS //
	// ***************************** //

	/** on internal write error */
	public void onInternalWriteError() {
		synchronized (writeEvent) {
			writeEvent.result = false;
			writeEvent.notify();
		}
	}

	/** on internal write ok */
	public void onInternalWriteOk() {
		synchronized (writeEvent) {
			writeEvent.result = true;
			writeEvent.notify();
		}
	}

	/** on internal read error */
	public void onInternalReadError() {
		synchronized (readEvent) {
			// Setting null both marks the read as failed and drops the caller's array.
			readEvent.result = null;
			readEvent.notify();
		}
	}

	/** on internal reg data */
	public void onInternalRegData1(final int value1) {
		synchronized (readEvent) {
			// Fills the caller's array in place; a one-value reply writes only index 0.
			readEvent.result[0] = value1;
			readEvent.notify();
		}
	}

	/** on internal reg data */
	public void onInternalRegData2(final int value1, final int value2) {
		synchronized (readEvent) {
			readEvent.result[0] = value1;
			readEvent.result[1] = value2;
			readEvent.notify();
		}
	}

	/** on internal reg data */
	public void onInternalRegData3(final int value1, final int value2,
			final int value3) {
		synchronized (readEvent) {
			readEvent.result[0] = value1;
			readEvent.result[1] = value2;
			readEvent.result[2] = value3;
			readEvent.notify();
		}
	}

	// ********************************** //
	// INTERNAL MESSAGE SIGNALLING //
	// ********************************** //

	/**
	 * writes a specified value to a write-only internal device register returns
	 * true if the chunk has reached the device successfully
	 */
	public boolean writeRegister(int device, int reg, int value[])
			throws IOException, InterruptedException {

		if (cancelled)
			throw new InterruptedException("Operation cancelled");

		boolean ret;
		// The chunk is sent while holding writeEvent, so the reply callback, which locks the same
		// object, cannot notify before wait starts.
		synchronized (writeEvent) {
			switch (value.length) {
			case 1:
				writer.sendWriteInternalReg1(device, reg, value[0]);
				break;
			case 2:
				writer.sendWriteInternalReg2(device, reg, value[0], value[1]);
				break;
			case 3:
				writer.sendWriteInternalReg3(device, reg, value[0], value[1],
						value[2]);
				break;
			default:
				throw new IllegalArgumentException(
						"Unsupported array length for argument <value>");
			}

			// No timeout: only a write callback or cancelHandler ends this wait.
			writeEvent.wait();
			ret = writeEvent.result;
		}

		// Checked again because cancelHandler wakes the wait with a false result that must surface
		// as cancellation.
		if (cancelled)
			throw new InterruptedException("Operation cancelled");
		return ret;
	}

	/**
	 * reads values from an internal device register into the given array,
	 * returns true if the values have been read successfully
	 */
	public boolean readRegister(int device, int reg, int value[])
			throws IOException, InterruptedException {

		if (cancelled)
			throw new InterruptedException("Operation cancelled");

		boolean ret;
		synchronized (readEvent) {
			switch (value.length) {
			case 1:
				// The array is attached before the request is sent, so a reply can only write into
				// it.
				readEvent.result = value;
				writer.sendReadInternalReg1(device, reg);
				break;
			case 2:
				readEvent.result = value;
				writer.sendReadInternalReg2(device, reg);
				break;
			case 3:
				readEvent.result = value;
				writer.sendReadInternalReg3(device, reg);
				break;
			default:
				throw new IllegalArgumentException(
						"Unsupported array length for argument <value>");
			}
			// No timeout: only a data callback, a read error or cancelHandler ends this wait.
			readEvent.wait();

			ret = (readEvent.result != null);
			// Cleared so a later callback cannot write into the caller's array once this read
			// returns.
			readEvent.result = null;
		}
		if (cancelled)
			throw new InterruptedException("Operation cancelled");
		return ret;

	}
}
