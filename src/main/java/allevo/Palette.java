/*
 * Holds the fixed colors for the program's painting code, created once when the interface is first
 * used and shared as constants.
 */
package allevo;

import org.eclipse.swt.graphics.Color;

public interface Palette {
	public static final Color BLACK = new Color(null, 0, 0, 0);
	public static final Color WHITE = new Color(null, 255, 255, 255);
	public static final Color RED = new Color(null, 255, 0, 0);
	public static final Color BLUE = new Color(null, 0, 0, 255);
	public static final Color GREEN = new Color(null, 0, 255, 0);
	/**
	 * The arrow and battery colors are the on and off states and the charge levels that the status
	 * graphics paint.
	 */
	public static final Color ARROW_ON = new Color(null, 192, 0, 0);
	public static final Color ARROW_OFF = new Color(null, 168, 168, 168);
	public static final Color BATTERY_BACK = new Color(null, 224, 224, 224);
	public static final Color BATTERY_GOOD = new Color(null, 64, 224, 32);
	public static final Color BATTERY_LOW = new Color(null, 192, 192, 64);
	public static final Color BATTERY_CRITICAL = new Color(null, 192, 64, 64);
}
