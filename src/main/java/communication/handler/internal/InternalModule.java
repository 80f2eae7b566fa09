package communication.handler.internal;

/**
 * Internal modules interface
 * 
 */
public interface InternalModule {

	/** integer constant */
	public static final int HEAD = 1;

	/** integer constant */
	public static final int BASE = 2;

	/** integer constant */
	public static final int VOICE = 3;

	/** integer constant */
	public static final int MOTHERBOARD = 3;

	/** integer constant */
	public static final int ARMS = 4;

}
