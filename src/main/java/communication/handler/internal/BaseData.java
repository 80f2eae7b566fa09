package communication.handler.internal;

/**
 * Base data interface
 * 
 */
public interface BaseData {

	/** integer constant */
	public static final int SPIN = 16;

	/** integer constant */
	public static final int SPIN_45 = 17;

	/** integer constant */
	public static final int SPIN_90 = 18;

	/** integer constant */
	public static final int SPIN_135 = 19;

	/** integer constant */
	public static final int SPIN_180 = 20;

	/** integer constant */
	public static final int SOFT_LEFT = 32;

	/** integer constant */
	public static final int SOFT_RIGHT = 33;

	/** integer constant */
	public static final int HARD_LEFT = 64;

	/** integer constant */
	public static final int HARD_RIGHT = 65;

	/** integer constant */
	public static final int STOP = 0;

	/** integer constant */
	public static final int SLOW = 1;

	/** integer constant */
	public static final int FAST = 2;

}
