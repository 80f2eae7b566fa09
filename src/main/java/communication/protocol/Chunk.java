/*
 * Chunk type codes, each sent as the first byte of a chunk; ChunkWriter emits them, and
 * ChunkReader switches on them to choose the payload length and the listener.
 */
package communication.protocol;

public interface Chunk {

	public static final int PING = 1;
	public static final int PONG = 2;

	public static final int SETUP = 3;
	public static final int DISCONNECT = 4;

	public static final int VIDEO_CONFIG = 10;
	public static final int VIDEO_START = 11;
	public static final int VIDEO_STOP = 12;
	public static final int VIDEO_BLOCK = 13;

	/**
	 * Internal register access: the WRITE and READ codes go out with a packed register address,
	 * and ERR, OK and DATA come back, with DATA carrying one to three bytes.
	 */
	public static final int INTERNAL_WRITE3 = 17;
	public static final int INTERNAL_WRITE2 = 18;
	public static final int INTERNAL_WRITE1 = 19;
	public static final int INTERNAL_WRITEERR = 20;
	public static final int INTERNAL_WRITEOK = 21;

	public static final int INTERNAL_READ3 = 27;
	public static final int INTERNAL_READ2 = 28;
	public static final int INTERNAL_READ1 = 29;
	public static final int INTERNAL_READERR = 30;
	public static final int INTERNAL_DATA1 = 31;
	public static final int INTERNAL_DATA2 = 32;
	public static final int INTERNAL_DATA3 = 33;

}
