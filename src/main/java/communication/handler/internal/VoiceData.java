package communication.handler.internal;

/**
 * Voice module data interface
 * 
 */
public interface VoiceData {

	/** integer constant */
	public static final int STOP = 0;

	/** integer constant */
	public static final int PLAY = 128;

	/** integer constant */
	public static final int RECORD = 64;

	/** integer constant */
	public static final int DELETE = 32;

	/** integer constant */
	public static final int MESSAGE_MASK = 31;

	/** integer constant */
	public static final int ENABLE_WHISTLE = 128;

	/** integer constant */
	public static final int ENABLE_PASSWORD = 64;
}
