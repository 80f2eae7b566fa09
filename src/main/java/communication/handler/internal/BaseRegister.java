package communication.handler.internal;

/**
 * Base register interface
 * 
 */
public interface BaseRegister {

	/** integer constant */
	public static final int FORWARD = 1;

	/** integer constant */
	public static final int BACKWARD = 2;

	/** integer constant */
	public static final int ROTATE_FWD_CW = 3;

	/** integer constant */
	public static final int ROTATE_BWD_CCW = 4;

	/** integer constant */
	public static final int BASIC_BEHAVIOR = 5;

	/** integer constant */
	public static final int ULTRASOUND1 = 6;

	/** integer constant */
	public static final int ULTRASOUND2 = 7;

	/** integer constant */
	public static final int ULTRASOUND3 = 8;

	/** integer constant */
	public static final int HIP = 9;

}
