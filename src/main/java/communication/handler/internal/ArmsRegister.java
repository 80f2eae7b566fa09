package communication.handler.internal;

/**
 * Arms register interface
 * 
 */
public interface ArmsRegister {

	/** integer constant */
	public static final int LEFT = 1;

	/** integer constant */
	public static final int RIGHT = 2;

	/** integer constant */
	public static final int LIGHTS = 3;

	/** integer constant */
	public static final int TEMPERATURE = 4;

	/** integer constant */
	public static final int DIGITAL_INOUT = 5;

	/** integer constant */
	public static final int DIGITAL_DIR = 6;

	/** integer constant */
	public static final int ANALOG_IN1 = 7;

	/** integer constant */
	public static final int ANALOG_IN2 = 8;

	/** integer constant */
	public static final int LEFT_TOOL = 9;

	/** integer constant */
	public static final int RIGHT_TOOL = 10;
}
