/*
 * Runs video streaming over the chunk protocol and passes received video blocks from the reader
 * thread to a consumer thread. configureVideo, startVideo and stopVideo each send a request
 * through the inherited writer, then wait on the state object until the matching ChunkReader
 * callback changes the state and notifies. Configuration must come before start. Buffers
 * circulate: the reader takes an empty array from bufferPool, fills it and queues it in
 * bufferQueue, and the consumer takes it with acquireBuffer and returns it with releaseBuffer.
 * cancelHandler notifies all three monitors so that blocked callers can return.
 */
package communication.handler.video;

import communication.handler.AbstractCapabilityHandler;
import communication.protocol.ChunkReader;
import communication.protocol.ChunkWriter;
import communication.protocol.VideoListener;

import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public class VideoHandler extends AbstractCapabilityHandler
											 implements VideoListener {


	/**
	 * Set from the device's config reply; startVideo uses width, height and rate to derive a
	 * default block length.
	 */
	int frameWidth; int frameHeight;
	int bitsPerPixel;
	int pixelFormat;
	int frameRate;
	int bufferLength;
	/**
	 * Stored by startVideo before the start request goes out, because onVideoStart, which
	 * allocates the buffers, runs later on the reader thread.
	 */
	int poolSize;


	/**
	 * id becomes IDLE on a config request, READY on the config reply, ACTIVE on the start reply,
	 * INACTIVE on the stop reply, and READY again once stopVideo wakes. The object is also the
	 * monitor that the control calls wait on.
	 */
	private class State {
		public static final int IDLE = 0;
		public static final int READY = 1;
		public static final int ACTIVE = 2;
		public static final int INACTIVE = 3;

		public int id = IDLE;
	}
	State state;

	/**
	 * Empty buffers for the reader to fill, taken in LIFO order; also the monitor for waits in
	 * onVideoGetBlock.
	 */
	private Stack bufferPool;
	private Vector bufferQueue;

		


	/**
	 * The containers are created before registering as video listener, so a reader callback finds
	 * them already in place.
	 */
	public int initializeHandler(ChunkReader reader, ChunkWriter writer) {
		state = new State();
		bufferPool = new Stack();
		bufferQueue = new Vector();
		super.initializeHandler(reader, writer);
		reader.setVideoListener(this);

		return 8;
	}


	public void disposeHandler() {
		reader.setVideoListener(null);
		bufferPool = null;
		bufferQueue = null;
		state = null;

		super.disposeHandler();
	}
	

	public void cancelHandler() {
		cancelled = true;

		// wake a reader blocked waiting for a free buffer
		synchronized(bufferPool) {
			bufferPool.push(null);
			bufferPool.notify();
		}

		// A null entry wakes acquireBuffer, which then sees cancelled and throws.
		onVideoSetBlock(null);

		// Releases a thread waiting in configureVideo, startVideo or stopVideo; each of them
		// checks cancelled again after waking.
		synchronized(state) {
			state.notify();
		}
	}


	//
	// video listener event implementation
	//
	public void onVideoConfig(int frameWidth, int frameHeight,
			int bitsPerPixel, int pixelFormat, int frameRate) {
		synchronized(state) {
			this.frameWidth = frameWidth; this.frameHeight = frameHeight;
			this.frameRate = frameRate;
			this.bitsPerPixel = bitsPerPixel;
			this.pixelFormat = pixelFormat;
			state.id = State.READY;
			state.notify();
		}
	}


	public void onVideoStart(int bufferLength) {
		synchronized(state) {
			state.id = State.ACTIVE;
			state.notify();

			synchronized(bufferPool) {
				// Allocates one array of the announced length per pooled buffer; poolSize 4 with
				// length 19200 gives four 19200-byte arrays.
				while (poolSize-- > 0) {
					bufferPool.push(new byte[bufferLength]);
				}
				bufferQueue.ensureCapacity(poolSize);
			}
		}
	}


	public void onVideoStop() {
		synchronized(state) {
			state.id = State.INACTIVE;
			state.notify();

			synchronized(bufferPool) {
				bufferPool.removeAllElements();
			}
		}
	}


	public void configureVideo(int frameWidth, int frameHeight,
								int bitsPerPixel, int pixelFormat, int frameRate)
											throws IOException, InterruptedException {
		if (cancelled) {
			throw new InterruptedException("Operation cancelled");
		}

		// Width must be a multiple of 8 and height exactly 3/4 of width; 160x120 passes because
		// 120*8 == 160*6 == 960.
		if ((frameWidth & 0x07) != 0 || frameHeight * 8 != frameWidth * 6) {
			throw new IllegalArgumentException("Video frame size must be multiple of 8x6");
		}
		
		synchronized(state) {
			if (state.id == State.ACTIVE) {
				throw new IllegalArgumentException("Video streaming must not be active during configuration");
			}
			state.id = State.IDLE;
			writer.sendConfigVideo(frameWidth, frameHeight,
							  bitsPerPixel, pixelFormat, frameRate);
			// The monitor is held from send until wait, and the reply callback also locks state,
			// so it cannot change state before this thread is waiting.
			state.wait();
		}

		if (cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
	}


	public void startVideo(int bufferLength, int poolSize)
									throws IOException, InterruptedException {
		if (cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
	
		// Zero selects defaults: four buffers, and a block length of width*height*rate/10, so
		// 160*120 at rate 10 gives 19200 bytes.
		if (poolSize == 0) {
			poolSize = 4;
		}

		if (bufferLength == 0) {
			bufferLength = frameWidth * frameHeight * frameRate / 10;
		}

		// A frame must split into whole blocks: 19200 pixels with block 9600 passes, with block
		// 7000 it throws.
		if (frameWidth * frameHeight % bufferLength != 0) {
			throw new IllegalArgumentException("Video frame size must be multiple of block size");
		}

		synchronized(state) {
			if (state.id != State.READY) {
				throw new IllegalArgumentException("Video streaming must be configured before activation");
			}
			this.poolSize = poolSize;
			writer.sendStartVideo(bufferLength);
			state.wait();
		}

		if (cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
	}


	public void stopVideo() throws IOException, InterruptedException {
		if (cancelled) {
			throw new InterruptedException("Operation cancelled");
		}

		synchronized(state) {
			if (state.id != State.ACTIVE) {
				throw new IllegalArgumentException("Video streaming must be active before stopping");
			}
			writer.sendStopVideo();
			state.wait();
			// The stop reply set INACTIVE; this moves back to READY so startVideo can run again
			// without reconfiguring.
			state.id = State.READY;
		}

		if (cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
	}
	

	/**
	 * Called on the reader thread for each block chunk and waits while the pool is empty. A null
	 * return, from an interrupt or from the null pushed by cancelHandler, makes the reader skip
	 * reading the payload.
	 */
	public byte[] onVideoGetBlock() {
		synchronized (bufferPool) {
			if (bufferPool.size() == 0) {
				try {
					bufferPool.wait();
				} catch (InterruptedException exc) {
					return null;
				}
			}
			byte[] ret = (byte[])bufferPool.pop();
			return ret;
		}
	}


	public void onVideoSetBlock(byte[] buffer) {
		synchronized (bufferQueue) {
			bufferQueue.addElement(buffer);
			bufferQueue.notify();
		}
	}



	/**
	 * Returns the oldest filled buffer, waiting if none has arrived, or null if that wait is
	 * interrupted. Handing the array back through releaseBuffer lets the reader reuse it.
	 */
	public byte[] acquireBuffer() throws InterruptedException {
		if (cancelled) {
			throw new InterruptedException("Operation cancelled");
		}

		byte[] ret;
		synchronized (bufferQueue) {
			if (bufferQueue.size() == 0) {
				try {
					bufferQueue.wait();
				} catch (InterruptedException exc) {
					return null;
				}
			}
			ret = (byte[])bufferQueue.firstElement();
			bufferQueue.removeElementAt(0);
		}

		if (cancelled) {
			throw new InterruptedException("Operation cancelled");
		}

		return ret;
	}


	/**
	 * Puts a consumed buffer back in the pool and wakes the reader if it is waiting for one.
	 */
	public void releaseBuffer(byte[] buffer) throws InterruptedException {
		if (cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
		
		synchronized(bufferPool) {
			bufferPool.push(buffer);
			bufferPool.notify();
		}

		if (cancelled) {
			throw new InterruptedException("Operation cancelled");
		}
	}


}
