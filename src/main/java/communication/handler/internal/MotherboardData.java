package communication.handler.internal;

/**
 * Mother board data interface
 * 
 */
public interface MotherboardData {

	/** integer constant */
	public static final int BATTERY_LOGIC_MAX = 170;
	
	/** integer constant */
	public static final int BATTERY_LOGIC_GOOD = 160;
	
	/** integer constant */
	public static final int BATTERY_LOGIC_LOW = 150;
	
	/** integer constant */
	public static final int BATTERY_LOGIC_MIN = 140;

	/** integer constant */
	public static final int BATTERY_MOTORS_MAX = 165;
	
	/** integer constant */
	public static final int BATTERY_MOTORS_GOOD = 150;
	
	/** integer constant */
	public static final int BATTERY_MOTORS_LOW = 135;
	
	/** integer constant */
	public static final int BATTERY_MOTORS_MIN = 115;
}
