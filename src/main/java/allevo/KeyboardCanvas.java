/*
 * Draws a remote-control screen on an SWT canvas and turns key releases into register writes on a
 * remote device through an InternalHandler. While the canvas is disabled it paints either a splash
 * screen or a connecting/disconnecting label with an animation. setOnlineMode enables the canvas,
 * reads the message count, temperature and battery registers, and repaints. Key presses store a
 * start time; on release keyPushed picks a command from the key, from whether the base or the head
 * is under control, and from whether the key was held over 500 ms, then updates the state fields
 * that paintControl draws. Each paint recomputes the layout from the client area, and every
 * register access goes through CEreadRegister and CEwriteRegister, which return false until
 * setInternal has supplied a handler.
 */
package allevo;

import communication.handler.internal.ArmsRegister;
import communication.handler.internal.BaseData;
import communication.handler.internal.BaseRegister;
import communication.handler.internal.InternalHandler;
import communication.handler.internal.InternalModule;
import communication.handler.internal.MotherboardData;
import communication.handler.internal.VoiceData;

import java.text.DecimalFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * The widget of the application user interface.
 * A Canvas on which the state of the remote device is displayed together with the control interface.
 * If a key is pressed it is possible to control the remote device.
 */
public class KeyboardCanvas extends Canvas implements KeyListener, PaintListener, ControlListener, DisposeListener {
	/** display the splash screen image */
	public static final int MODE_SPLASH = 0;
	/** display the "connecting" image */
	public static final int MODE_CONNECTING = 1;
	/** display the "disconnecting" image */
	public static final int MODE_DISCONNECTING = 2;
	/**
	 * offline mode currently used.
	 * Possible values are:
	 * <ul>
	 *   <li> MODE_DISCONNECTING
	 *   <li> MODE_CONNECTING
	 *   <li> MODE_SPLASH
	 * </ul>
	 */
	private int offlineMode = MODE_SPLASH;

	/** stop action */
	static final int IM_STOP = 0;
	/** turn right action */
	static final int IM_RIGHT = 1;
	/** turn left action */
	static final int IM_LEFT = 2;
	/** forward action */
	static final int IM_FORWARD = 3;
	/** backward action */
	static final int IM_BACKWARD = 4;

	/** message operation stopped */
	private static final int MSG_STOP = 0;
	/** message is being recorded */
	private static final int MSG_RECORD = 1;
	/** message has been deleted */
	private static final int MSG_DELETE = 2;
	/** message is being played */
	private static final int MSG_PLAY = 3;

	/** reference to the internal interface to read/write registers of the remote device */
	private InternalHandler internal;

	/** indicates if the robot base or the head is under control; true for "robot base" */
	private boolean controlBase = true;

	/** actual width of the available display area in pixel */
	private int screenWidth;

	/** actual height of the available display area in pixel */
	private int screenHeight;

	/** width of the video image in pixel */
	private int videoWidth;
	/** height of the video image in pixel */
	private int videoHeight;

	/** resize factor of the video image */
	private int videoResizeFactor;

	/** area at the bottom used for the controls in pixel */
	private int footer;

	/** area at the top used for the temperature, light and battery status in pixel */
	private int header;

	/** size unit of the small control frame in the advanced layout in pixel */
	private int miniStep;

	/** size unit of the control frame in the basic layout in pixel */
	private int arrowStep;

	/** flag enabling the advanced layout; true to activate the advanced layout */
	private boolean advancedGui;

	/** last operation performed with messages; possible values are MSG_STOP, MSG_RECORD, MSG_DELETE, MSG_PLAY */
	private int msgAction = MSG_STOP;

	/** last drive operation performed; possible values are IM_STOP, IM_RIGHT, IM_LEFT, IM_FORWARD, IM_BACKWARD */
	private int action = IM_STOP;

	/** direction of the base; possible values are IM_STOP, IM_FORWARD, IM_BACKWARD */
	private int baseDirection = IM_STOP;

	/** text to be displayed in the "action" area, not null */
	private String actionString = "";

	/** values of the robot's batteries; array of integers of size 2 */
	private int[] level = new int[2];

	/** temperature of the CPU in C, while the value is not set it is -1; array of integers of size 1 */
	private int[] temp = new int[1];

	/** active head icon read from a png file, not null */
	private Image head;

	/** inactive head icon read from a png file, not null */
	private Image headS;

	/** thermometer icon read from a png file, not null */
	private Image termo;

	/** lit lamp icon read from a png file, not null */
	private Image luceA;

	/** unlit lamp icon read from a png file, not null */
	private Image luceS;

	/** current video image, null if none is available */
	private Image image;

	/** which message in memory is selected; int with value of 1..max message count */
	private int currentMessage = 1;

	/** the chassis lights; array of 1 int with values of 0 (lights off) or 1 (lights on) */
	private int[] chassisLights = new int[1];

	/** state of the LEDs; array of 1 int with one bit for each led */
	private int[] ledState = new int[1];

	/** state of the left tool; array of 1 int */
	private int[] leftTool = new int[1];

	/** state of the right tool; array of 1 int */
	private int[] rightTool = new int[1];

	/** maximum number of messages in memory; array of 1 int */
	private int[] maxMessage = new int[1];

	/** height in pixel of the battery icons */
	private int batteryHeight;

	/** width in pixel of the battery icons */
	private int batteryWidth;

	/** the moment when a key is pressed; 0 if no key pressed */
	private long timePressed;

	/** arrow colors, length 5 array */
	private Color arrowColors[] = new Color[5];

	/** font for the temperature display, font size 10 italic */
	private Font fontTemp;

	/** font for the messages display, font size 10 normal */
	private Font fontMsg;

	/** font for the action flags, font size 10 bold */
	private Font fontFlag;

	/** width in pixel for the battery display */
	private int batteryArea;

	/** width in pixel for the temperature display */
	private int tempArea;

	/** width in pixel for the light display */
	private int lightArea;

	/** height in pixel of a line based on the font */
	private int fontHeight;

	/** the splash screen */
	private SplashScreen splashScreen;

	/** the connecting/disconnecting animation; null if not displayed */
	private GifAnimator animator;

	/**
	 * Creates the widget. Register the key, paint and dispose listener.
	 * Loads the splash screen and the icons used in the interface.
	 * Starts with the basic interface.
	 */
	public KeyboardCanvas(Composite parent, int style) {
		super(parent, style);
		addKeyListener(this);
		addPaintListener(this);
		addDisposeListener(this);
		addControlListener(this);
		splashScreen = new SplashScreen(Locale.getLocale(), Package.getPackage("allevo").getImplementationVersion());
		// The shared one-element arrays start at zero. maxMessage defaults to 10 until
		// setOnlineMode reads it from the device, and temp starts at -1 so drawTemp shows dashes
		// until a reading arrives.
		ledState[0] = 0;
		chassisLights[0] = 0;
		leftTool[0] = 0;
		rightTool[0] = 0;
		maxMessage[0] = 10;
		level[0] = 0;
		level[1] = 0;
		temp[0] = -1;
		// The icons must load before calcFixedLayout, which reads the thermometer and lamp widths;
		// sizes that depend on the window are computed later by calcLayout at each paint.
		termo = ExtendedImage.loadImage("/termometro.png");
		luceA = ExtendedImage.loadImage("/lightOn.png");
		luceS = ExtendedImage.loadImage("/lightOff.png");
		head = ExtendedImage.loadImage("/headActive.png");
		headS = ExtendedImage.loadImage("/headInactive.png");
		advancedGui = false;
		calcFixedLayout();
	}

	/**
	 * Sets the internal interface used to access the remote registers.
	 * @param internal the interface, not null
	 */
	public void setInternal(InternalHandler internal) {
		// Both register helpers dereference this field; until it is set each read or write fails
		// inside their try block and returns false.
		this.internal = internal;
	}

	/**
	 * Sets the widget to an offline screen.
	 * Sets the display widget non-active and repaints it.
	 * For connecting and disconnecting an animation is started.
	 * @param offlineMode - the new screen, possible values are MODE_DISCONNECTING, MODE_CONNECTING or MODE_SPLASH
	 */
	public void setOfflineMode(int offlineMode) {
		// An animation from the previous mode is stopped and released only when the mode actually
		// changes.
		if (this.offlineMode != offlineMode) {
			if (animator != null) {
				animator.stop();
			}
			animator = null;
		}
		this.offlineMode = offlineMode;
		// Disabling the canvas is what sends paintControl down the offline branch. redraw only
		// queues a paint, so the animator assigned below already exists when paintControl asks for
		// its size.
		setEnabled(false);
		redraw();
		// An animator kept for the same mode goes on running; a new one is loaded only when none is.
		if ((offlineMode == MODE_CONNECTING || offlineMode == MODE_DISCONNECTING) && animator == null) {
			// The animator is only loaded here; paintControl starts it once it knows the canvas
			// size.
			animator = new GifAnimator(this, Palette.WHITE, false);
			animator.load(getClass().getResourceAsStream("/cycle.gif"));
		}
	}

	/**
	 * Sets the widget to show the command interface.
	 * Sets the display widget active.
	 * Requests initial settings from the remote module.
	 * Repaints the interface.
	 */
	public void setOnlineMode() {
		// Any connecting or disconnecting animation is stopped and released before the canvas is
		// enabled, because the enabled paint path never touches it.
		if (animator != null) {
			animator.stop();
		}
		animator = null;
		setEnabled(true);
		// These reads fill maxMessage, temp and level before the first online paint; module 3
		// register 2 supplies the count at which currentMessage wraps.
		CEreadRegister(InternalModule.VOICE, 2, maxMessage);
		updateTemperature();
		updateBatteries();
		redraw();
	}

	/**
	 * Updates the temperature display only.
	 * Request the new temperature value of the remote module.
	 * Does not automatically redisplay the interface.
	 */
	public void updateTemperature() {
		// Reads module 4 register 4 into temp; drawTemp shows any negative value as dashes.
		// Callers redraw when they want the new value shown.
		CEreadRegister(InternalModule.ARMS, ArmsRegister.TEMPERATURE, temp);
	}

	/**
	 * Updates the battery display only.
	 * Request the new values of the remote module batteries.
	 * Does not automatically redisplay the interface.
	 */
	public void updateBatteries() {
		// Reads module 3 register 7 into the two-element level array: index 0 is drawn as the
		// logic battery and index 1 as the motor battery.
		CEreadRegister(InternalModule.MOTHERBOARD, 7, level);
	}

	/**
	 * Is called when the Canvas is repainted.
	 * Paint the splash screen or the connecting/disconnecting screen if no connection is established.
	 * Paint the normal interface if a connection has been established to the remote module.
	 * @param e event
	 */
	public void paintControl(PaintEvent e) {
		GC g = e.gc;
		// draw according to mode
		if (!isEnabled()) {
			// case splash screen
			if (offlineMode == MODE_SPLASH) {
				// The splash screen is laid out from the current client area on every paint, so a
				// resize needs no extra step here.
				splashScreen.calcLayout(getClientArea().width, getClientArea().height);
				splashScreen.paint(g);
			}
			// case connecting / disconnecting
			else {
				// calcLayout must run before clean, which fills a screenWidth by screenHeight
				// rectangle.
				calcLayout();
				clean(g);
				String msg = (offlineMode == MODE_CONNECTING) ? Locale.getString("gui.label.connecting") : Locale.getString("gui.label.disconnecting");
				Point p = animator.getSize();
				int cx = g.stringExtent(msg).x;
				// The label is centred horizontally and placed half the animation height below the
				// vertical centre, under the animation, which starts centred 10 px higher.
				// Example: a 400 px tall canvas and a 32 px animation put the text at y 216 and
				// the animation top at y 174.
				g.drawString(msg, (screenWidth - cx) / 2, (screenHeight + p.y) / 2, true);
				// The animator is started once, on the first paint after it is loaded; later
				// paints only draw the label again.
				if (!animator.isRunning()) {
					animator.start((screenWidth - p.x) / 2, (screenHeight - p.y) / 2 - 10);
				}
			}
			return;
		}
		// case connected. just drawing all..
		calcLayout();
		// Drawing order matters: clean wipes the whole area first and each later element paints
		// over it.
		clean(g);
		drawFlag(g);
		drawEnvelope(g);
		drawStateIcon(g);
		drawHead(g);
		// Arrow colours are rebuilt from action on every paint, so the highlight follows the last
		// key without extra bookkeeping.
		updateArrowColors();
		int cx = screenWidth / 2;
		if (advancedGui) {
			// In the advanced layout the motion control sits in the middle of the footer strip and
			// is scaled by miniStep.
			int cy = screenHeight - footer / 2;
			drawMotion(g, cx, cy, miniStep);
			if (image != null) {
				// cy starts at the vertical middle of the region between header and footer, the
				// same centre drawCorner uses for its marks.
				cy = (screenHeight - footer + header) / 2;
				cx -= videoWidth / 2;
				cy -= videoHeight / 2;
				g.drawImage(image, cx, cy);
			}
			drawCorner(g);
		} else {
			// The basic layout centres the larger control, scaled by arrowStep, between header and
			// footer. Example: height 600, header 32 and footer 48 give cy = (600 - 48 + 32) / 2 =
			// 292.
			int cy = (screenHeight - footer + header) / 2;
			drawSimpleMotion(g, cx, cy, arrowStep);
		}
	}

	/**
	 * Call back procedure when the user presses a key.
	 * Remember time pressed to distinguish between short and long presses.
	 * The command is sent to the remote module on key release.
	 * @param e event generated by the user key input, not null
	 */
	public void keyPressed(KeyEvent e) {
		// Only the first press is timed; key auto-repeat sends more presses while a key is held,
		// and the nonzero timePressed keeps the original start.
		if (timePressed == 0) {
			timePressed = System.currentTimeMillis();
		}
	}

	/**
	 * Call back procedure if the user releases a formerly pressed key.
	 * Send the standard command to the remote module, or if the key was held longer than 500 ms the extended command.
	 * @param e event generated by the user key input, not null
	 */
	public void keyReleased(KeyEvent e) {
		// Example: pressed at t = 1000 ms and released at 1600 ms gives 1600 > 1500, so hold is
		// true; a release at exactly 1500 counts as short. Resetting timePressed to 0 arms
		// keyPressed for the next key.
		keyPushed(e,  System.currentTimeMillis() > (timePressed + Settings.TIME_HOLD));
		timePressed = 0;
	}

	/**
	 * Handles a key after the user has released it.
	 * Send the command to the remote module.
	 * Sets the current action to the state pressed.
	 * @param e event generated by the user key input, not null
	 * @param hold - boolean value. Specifies if the key has been pressed long enough to force the special action
	 * (varies from key to key)
	 */
	private void keyPushed(KeyEvent e, boolean hold) {
		// change_leds and led_switch let every head-mode LED key share one toggle step after the
		// switch; each such key sets a single mask bit.
		boolean change_leds = false;
		int[] arg1 = new int[1]; // command arguments
		int[] led_switch = new int[1];
		led_switch[0] = 0;
		// A key's meaning depends on controlBase: the same key drives the base or the head, and
		// several keys use hold to choose between two commands.
		switch (e.keyCode) {
		// stop driving
		case ' ':
			// In base mode space writes 0 to module 2 register 1 and resets baseDirection, so
			// later turns use the standstill values again.
			if (controlBase) {
				arg1[0] = BaseData.STOP;
				CEwriteRegister(InternalModule.BASE, BaseRegister.FORWARD, arg1);
				actionString = "";
				action = IM_STOP;
				baseDirection = action;
			} else {
				// In head mode a short space press reads module 4 register 4 into temp and writes
				// that same array to module 3 register 2; a held press only redraws.
				if (!hold) {
					CEreadRegister(InternalModule.ARMS, ArmsRegister.TEMPERATURE, temp);
					CEwriteRegister(InternalModule.VOICE, 2, temp);
				}
			}
			redraw();
			break;
		// forward
		case SWT.ARROW_UP:
			actionString = "";
			action = IM_FORWARD;
			if (controlBase) {
				// Base drive values are 1 for a short press and 2 for a held one; the head uses 2
				// and 4 on module 1. baseDirection records the direction so the turn keys can pick
				// their register from it.
				arg1[0] = (hold) ? BaseData.FAST : BaseData.SLOW;
				CEwriteRegister(InternalModule.BASE, BaseRegister.FORWARD, arg1);
				baseDirection = action;
			} else {
				arg1[0] = (hold) ? 4 : 2;
				CEwriteRegister(InternalModule.HEAD, 1, arg1);
			}
			redraw();
			break;
		// backward
		case SWT.ARROW_DOWN:
			actionString = "";
			action = IM_BACKWARD;
			if (controlBase) {
				arg1[0] = (hold) ? BaseData.FAST : BaseData.SLOW;
				CEwriteRegister(InternalModule.BASE, BaseRegister.BACKWARD, arg1);
				baseDirection = action;
			} else {
				arg1[0] = (hold) ? 4 : 2;
				CEwriteRegister(InternalModule.HEAD, 2, arg1);
			}
			redraw();
			break;
		// left
		case SWT.ARROW_LEFT:
			actionString = "";
			action = IM_LEFT;
			if (controlBase) {
				// Turning at standstill writes 18 (short) or 16 (held) to register 4; while moving
				// it writes 32 or 64 to register 3 when going forward and register 4 when going
				// backward. Example: driving backward, a short left press writes 32 to module 2
				// register 4.
				if (baseDirection == IM_STOP) {
					arg1[0] = (hold) ? BaseData.SPIN : BaseData.SPIN_90;
					CEwriteRegister(InternalModule.BASE, BaseRegister.ROTATE_BWD_CCW, arg1);
				} else {
					arg1[0] = (hold) ? BaseData.HARD_LEFT : BaseData.SOFT_LEFT;
					CEwriteRegister(InternalModule.BASE, (baseDirection == IM_FORWARD) ? BaseRegister.ROTATE_FWD_CW : BaseRegister.ROTATE_BWD_CCW, arg1);
				}
			} else {
				arg1[0] = (hold) ? 6 : 3;
				CEwriteRegister(InternalModule.HEAD, 4, arg1);
			}
			redraw();
			break;
		// right
		case SWT.ARROW_RIGHT:
			actionString = "";
			action = IM_RIGHT;
			if (controlBase) {
				// Right mirrors left: at standstill register 3 receives 18 or 16; when moving the
				// values are 33 or 65 and the register again follows baseDirection.
				if (baseDirection == IM_STOP) {
					arg1[0] = (hold) ? BaseData.SPIN : BaseData.SPIN_90;
					CEwriteRegister(InternalModule.BASE, BaseRegister.ROTATE_FWD_CW, arg1);
				} else {
					arg1[0] = (hold) ? BaseData.HARD_RIGHT : BaseData.SOFT_RIGHT;
					CEwriteRegister(InternalModule.BASE, (baseDirection == IM_FORWARD) ? BaseRegister.ROTATE_FWD_CW : BaseRegister.ROTATE_BWD_CCW, arg1);
				}
			} else {
				arg1[0] = (hold) ? 6 : 3;
				CEwriteRegister(InternalModule.HEAD, 3, arg1);
			}
			redraw();
			break;
		// right tool open/close
		case SWT.KEYPAD_MULTIPLY:
			if (controlBase) {
				// XOR with 0xff flips the stored value between 0 and 0xff, and the whole array is
				// written, so the value sent is the new tool state.
				rightTool[0] ^= 0xff;
				CEwriteRegister(InternalModule.ARMS, ArmsRegister.RIGHT_TOOL, rightTool);
			} else {
				change_leds = true;
				led_switch[0] = 16;
			}
			redraw();
			break;
		// left tool open/close
		case SWT.KEYPAD_DIVIDE:
			if (controlBase) {
				// Same toggle as the right tool, sent to module 4 register 9.
				leftTool[0] ^= 0xff;
				CEwriteRegister(InternalModule.ARMS, ArmsRegister.LEFT_TOOL, leftTool);
			} else {
				change_leds = true;
				led_switch[0] = 1;
			}
			redraw();
			break;
		// switch between base and head control
		case SWT.KEYPAD_0:
			// The base/head switch reacts only to short presses; it changes the branch every other
			// key takes and the head icon drawHead shows.
			if (!hold) {
				controlBase = !controlBase;
				actionString = "";
				redraw();
			}
			break;
		case SWT.KEYPAD_1:
			if (controlBase) {
				arg1[0] = 4;
				CEwriteRegister(InternalModule.ARMS, ArmsRegister.LEFT, arg1);
				actionString = Locale.getString("gui.flag.left");
				// In base mode keys 1, 4 and 7 write 4, 0 and 2 to module 4 register 1 and set
				// action to backward, stop and forward so the arrow highlight matches; keys 3, 6
				// and 9 do the same on register 2.
				action = IM_BACKWARD;
			} else {
				change_leds = true;
				led_switch[0] = 4;
			}
			redraw();
			break;
		// base backward, or play / select previous message
		case SWT.KEYPAD_2:
			if (controlBase) {
				arg1[0] = 8;
				CEwriteRegister(InternalModule.BASE, BaseRegister.HIP, arg1);
				actionString = Locale.getString("gui.flag.base");
				action = IM_BACKWARD;
			} else if (hold) {
				// Message commands put currentMessage in the low five bits: play ORs in 0x80,
				// record 0x40, delete 0x20. Example: message 3 gives 0x83 to play, 0x43 to record
				// and 0x23 to delete; numbers above 31 lose their high bits.
				arg1[0] = VoiceData.PLAY | (VoiceData.MESSAGE_MASK & currentMessage);
				CEwriteRegister(InternalModule.VOICE, 3, arg1);
				msgAction = MSG_PLAY;
			} else if (--currentMessage < 1) {
				currentMessage = maxMessage[0];
			}
			redraw();
			break;
		case SWT.KEYPAD_3:
			if (controlBase) {
				arg1[0] = 4;
				CEwriteRegister(InternalModule.ARMS, ArmsRegister.RIGHT, arg1);
				actionString = Locale.getString("gui.flag.right");
				action = IM_BACKWARD;
			} else {
				change_leds = true;
				led_switch[0] = 64;
			}
			redraw();
			break;
		case SWT.KEYPAD_4:
			if (controlBase) {
				arg1[0] = 0;
				CEwriteRegister(InternalModule.ARMS, ArmsRegister.LEFT, arg1);
				actionString = Locale.getString("gui.flag.left");
				action = IM_STOP;
			} else {
				change_leds = true;
				led_switch[0] = 2;
			}
			redraw();
			break;
		// chassis lights, or delete / stop message
		case SWT.KEYPAD_5:
			if (controlBase) {
				// The lights value alternates between 0 and 1, the values drawLight tests.
				chassisLights[0] ^= 1;
				CEwriteRegister(InternalModule.ARMS, ArmsRegister.LIGHTS, chassisLights);
			} else if (hold) {
				arg1[0] = VoiceData.DELETE | (VoiceData.MESSAGE_MASK & currentMessage);
				CEwriteRegister(InternalModule.VOICE, 3, arg1);
				msgAction = MSG_DELETE;
			} else {
				// A short key 5 in head mode writes 0 to module 3 register 3; drawEnvelope shows
				// this stop the same way as a delete.
				arg1[0] = VoiceData.STOP;
				CEwriteRegister(InternalModule.VOICE, 3, arg1);
				msgAction = MSG_STOP;
			}
			redraw();
			break;
		case SWT.KEYPAD_6:
			if (controlBase) {
				arg1[0] = 0;
				CEwriteRegister(InternalModule.ARMS, ArmsRegister.RIGHT, arg1);
				actionString = Locale.getString("gui.flag.right");
				action = IM_STOP;
			} else {
				change_leds = true;
				led_switch[0] = 32;
			}
			redraw();
			break;
		case SWT.KEYPAD_7:
			if (controlBase) {
				arg1[0] = 2;
				CEwriteRegister(InternalModule.ARMS, ArmsRegister.LEFT, arg1);
				actionString = Locale.getString("gui.flag.left");
				action = IM_FORWARD;
			} else {
				change_leds = true;
				led_switch[0] = 8;
			}
			redraw();
			break;
		// base forward, or record / select next message
		case SWT.KEYPAD_8:
			if (controlBase) {
				arg1[0] = 4;
				CEwriteRegister(InternalModule.BASE, BaseRegister.HIP, arg1);
				actionString = Locale.getString("gui.flag.base");
				action = IM_FORWARD;
			} else if (hold) {
				arg1[0] = VoiceData.RECORD | (VoiceData.MESSAGE_MASK & currentMessage);
				CEwriteRegister(InternalModule.VOICE, 3, arg1);
				msgAction = MSG_RECORD;
			} else if (++currentMessage > maxMessage[0]) {
				currentMessage = 1;
			}
			redraw();
			break;
		case SWT.KEYPAD_9:
			if (controlBase) {
				arg1[0] = 2;
				CEwriteRegister(InternalModule.ARMS, ArmsRegister.RIGHT, arg1);
				actionString = Locale.getString("gui.flag.right");
				action = IM_FORWARD;
			} else {
				change_leds = true;
				led_switch[0] = 128;
			}
			redraw();
			break;
		default:
			break;
		}
		// LED state is tracked only locally: if the key's bit is clear, module 1 register 5
		// receives the mask and the bit is set; otherwise register 6 receives it and the bit is
		// cleared. Example: ledState 0x11 and key 9 (mask 128) sends 128 to register 5 and leaves
		// 0x91.
		if (change_leds) {
			change_leds = false;
			if ((ledState[0] & led_switch[0]) == 0) {
				CEwriteRegister(InternalModule.HEAD, 5, led_switch);
				ledState[0] |= led_switch[0];
			} else {
				CEwriteRegister(InternalModule.HEAD, 6, led_switch);
				ledState[0] &= ~led_switch[0];
			}
		}
	}

	/**
	 * Callback procedure is called if the widget is moved.
	 * Ignored.
	 * @param e event, not null
	 */
	public void controlMoved(ControlEvent e) {
	}

	/**
	 * Call back procedure if the available space has been changed.
	 * Calculate the new size of the interface elements.
	 * Redraw the interface according to the new interface.
	 * @param e event caused by resizing, not null
	 */
	public void controlResized(ControlEvent e) {
		// Recomputing here keeps the sizes current between paints; paintControl recalculates them
		// on each paint as well.
		calcLayout();
		redraw();
	}

	/**
	 * Assigns to each arrow the inactive color and to the current action the active color.
	 */
	private void updateArrowColors() {
		// All five entries are reset first so only one arrow is highlighted; action always holds
		// one of the IM_ values 0 to 4, which are also the indices drawMotion reads.
		for (int i = 0; i < 5; i++) {
			arrowColors[i] = Palette.ARROW_OFF;
		}
		arrowColors[action] = Palette.ARROW_ON;
	}

	/**
	 * Calculate the size of all elements of the interface.
	 * This is needed every time the width or height of the Canvas is changed.
	 */
	private void calcLayout() {
		screenWidth = getClientArea().width;
		screenHeight = getClientArea().height;
		// The video keeps the 80 by 60 ratio scaled by a whole factor that fits both sides.
		// Example: 640x600 gives min(8, 10) = 8, a 640x480 video.
		videoResizeFactor = Math.min(screenWidth / Settings.VIDEO_WIDTH, screenHeight / Settings.VIDEO_HEIGHT);
		videoWidth = Settings.VIDEO_WIDTH * videoResizeFactor;
		videoHeight = Settings.VIDEO_HEIGHT * videoResizeFactor;
		if (advancedGui) {
			// In the advanced layout the footer takes two thirds of the leftover height, at least
			// 48 px, and the header gets the rest. Example: 600 - 480 = 120 leftover gives footer
			// 80 and header 40.
			footer = Math.max(48, 2 * ((screenHeight - videoHeight) / 3));
			header = screenHeight - videoHeight - footer;
		} else {
			// In the basic layout footer and header equal the head icon and lamp icon heights,
			// leaving the middle for the large control.
			footer = head.getBounds().height;
			header = luceA.getBounds().height;
		}
		// The battery area is the width left by the temperature and lamp areas; each battery gets
		// half of it minus a 12 px gap, capped at 32 px.
		batteryArea = screenWidth - tempArea - lightArea;
		batteryWidth = Math.min((batteryArea - 12) / 2, 32);
		// Battery height is what the header leaves after one text line and 4 px, never under 5 px.
		batteryHeight = Math.max(5, header - fontHeight - 4);
		// & ~1 clears the lowest bit so both steps are even. Example: a smaller dimension of 301
		// gives 301 / 12 = 25, rounded down to 24.
		arrowStep = (Math.min(screenWidth, screenHeight - header - footer) / 12) & ~1;
		miniStep = (footer / 12) & ~1;
		System.out.println("screen " + screenWidth + "x" + screenHeight + " mini-step " + miniStep);
	}

	/**
	 * Calculates the sizes of the interface that do not depend on the window size.
	 * Creates the fonts.
	 */
	private void calcFixedLayout() {
		// Display.getCurrent returns a display only on the UI thread, so the canvas must be
		// created there; the temporary GC exists only to measure text and is disposed at the end.
		Display display = Display.getCurrent();
		GC g = new GC(display);
		FontData[] fd = display.getSystemFont().getFontData();
		// All three fonts use the system font's family at 10 points; widgetDisposed releases them.
		fontTemp = new Font(display, fd[0].getName(), Settings.FONT_SMALL, SWT.ITALIC);
		fontMsg = new Font(display, fd[0].getName(), Settings.FONT_SMALL, SWT.NORMAL);
		fontFlag = new Font(display, fd[0].getName(), Settings.FONT_SMALL, SWT.BOLD);
		g.setFont(fontTemp);
		// fontHeight is measured on a sample with ascenders and descenders and spaces every text
		// line; tempArea reserves room for the thermometer, a two-digit reading and 3 px.
		fontHeight = g.stringExtent("MTqp").y;
		tempArea = termo.getBounds().width + g.stringExtent("40 C").x + 3;
		lightArea = luceA.getBounds().width + 3;
		g.dispose();
	}

	/**
	 * Frees the resources reserved in the system.
	 * @param e the dispose Event, ignored
	 */
	public void widgetDisposed(DisposeEvent e) {
		// Runs once when the widget is disposed; after this the fonts and images released below
		// must not be used by paint code.
		fontTemp.dispose();
		fontMsg.dispose();
		fontFlag.dispose();
		termo.dispose();
		head.dispose();
		headS.dispose();
		luceA.dispose();
		luceS.dispose();
		splashScreen.dispose();
	}

	/**
	 * Clean the screen by painting it white.
	 * @param g the GC to be used for the drawing operations, not null
	 */
	private void clean(GC g) {
		// Uses the sizes from the last calcLayout, so calcLayout has to run first.
		g.setBackground(Palette.WHITE);
		g.fillRectangle(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the navigation element in the advanced interface, at the bottom.
	 * The navigation interface consists of an octagon and the four motion
	 * arrows around the octagon, one for each main direction.
	 * Additionally, the action of the current direction is displayed as a
	 * solid octagon.
	 * @param g the GC to be used for the drawing operations, not null
	 * @param cx the x screen coordinate of the center of the arrow control
	 * @param cy the y screen coordinate of the center of the arrow control
	 * @param step the size unit in pixel
	 */
	private void drawMotion(GC g, int cx, int cy, int step) {
		// Colour indices follow the IM_ constants: 0 fills the inner octagon (stop), 1 right, 2
		// left, 3 up (forward) and 4 down (backward). The white outer octagon is drawn first so
		// the inner one and the arrows sit on top.
		ExtendedGraphics eg = new ExtendedGraphics(g);
		eg.setLineColor(Palette.BLACK);
		eg.setFillColor(Palette.WHITE);
		eg.drawOctagon(cx, cy, 2 * step + 3, step + 1);
		eg.setFillColor(arrowColors[0]);
		eg.setLineColor(arrowColors[0]);
		eg.drawOctagon(cx, cy, 2 * step - 1, step - 1);
		eg.setLineColor(Palette.BLACK);
		eg.setFillColor(arrowColors[2]);
		eg.drawArrowLeft(cx - 2 * step, cy, 2 * step + 1, 3 * step, 4 * step + 1, step);
		eg.setFillColor(arrowColors[1]);
		eg.drawArrowRight(cx + 2 * step - 1, cy, 2 * step + 1, 3 * step, 4 * step + 1, step);
		eg.setFillColor(arrowColors[3]);
		eg.drawArrowUp(cx, cy - 2 * step, 2 * step + 1, 2 * step, 4 * step + 1, step);
		eg.setFillColor(arrowColors[4]);
		eg.drawArrowDown(cx, cy + 2 * step - 1, 2 * step + 1, 2 * step, 4 * step + 1, step);
	}

	/**
	 * Draws the navigation element in the basic interface, which is displayed in the center.
	 * The navigation interface consists of an octagon and the four motion
	 * arrows around the octagon, one for each main direction.
	 * Additionally, the action of the current direction is displayed as a
	 * solid octagon.
	 * @param g the GC to be used for the drawing operations, not null
	 * @param cx the x screen coordinate of the center of the arrow control
	 * @param cy the y screen coordinate of the center of the arrow control
	 * @param step the size unit in pixel
	 */
	private void drawSimpleMotion(GC g, int cx, int cy, int step) {
		// Same structure as drawMotion, with a wider outer octagon (2*step+7 against 2*step+3), a
		// larger inner one, and up/down arrows passing 3*step instead of 2*step as the fourth
		// argument.
		ExtendedGraphics eg = new ExtendedGraphics(g);
		eg.setLineColor(Palette.BLACK);
		eg.setFillColor(Palette.WHITE);
		eg.drawOctagon(cx, cy, 2 * step + 7, step + 1);
		eg.setFillColor(arrowColors[0]);
		eg.setLineColor(arrowColors[0]);
		eg.drawOctagon(cx, cy, 2 * step + 1, step - 1);
		eg.setLineColor(Palette.BLACK);
		eg.setFillColor(arrowColors[2]);
		eg.drawArrowLeft(cx - 2 * step, cy, 2 * step + 1, 3 * step, 4 * step + 1, step);
		eg.setFillColor(arrowColors[1]);
		eg.drawArrowRight(cx + 2 * step - 1, cy, 2 * step + 1, 3 * step, 4 * step + 1, step);
		eg.setFillColor(arrowColors[3]);
		eg.drawArrowUp(cx, cy - 2 * step, 2 * step + 1, 3 * step, 4 * step + 1, step);
		eg.setFillColor(arrowColors[4]);
		eg.drawArrowDown(cx, cy + 2 * step - 1, 2 * step + 1, 3 * step, 4 * step + 1, step);
	}

	/**
	 * Draws the corners of the video area in the advanced interface.
	 * @param g the GC to be used for the drawing operations, not null
	 */
	private void drawCorner(GC g) {
		int cx = screenWidth / 2;
		int cy = (screenHeight - footer + header) / 2;
		// The marks sit 2 px outside the video rectangle centred between header and footer; each
		// corner gets two 3 px lines forming an L, moving clockwise from top-left. Example: width
		// 800 and video width 640 put the left marks at x 78 and the right ones at x 721.
		int x = cx - videoWidth / 2 - 2;
		int y = cy - videoHeight / 2 - 2;
		g.setForeground(Palette.BLACK);
		g.drawLine(x, y, x + 3, y);
		g.drawLine(x, y, x, y + 3);
		x += videoWidth + 3;
		g.setForeground(Palette.BLACK);
		g.drawLine(x, y, x - 3, y);
		g.drawLine(x, y, x, y + 3);
		y += videoHeight + 3;
		g.setForeground(Palette.BLACK);
		g.drawLine(x, y, x - 3, y);
		g.drawLine(x, y, x, y - 3);
		x -= videoWidth + 3;
		g.setForeground(Palette.BLACK);
		g.drawLine(x, y, x + 3, y);
		g.drawLine(x, y, x, y - 3);
	}

	/**
	 * Draws the temperature, the chassis lights and the battery states.
	 * @param g the GC to be used for the drawing operations, not null
	 */
	private void drawStateIcon(GC g) {
		drawTemp(g);
		drawLight(g);
		drawBatteryLogic(g);
		drawBatteryMotors(g);
	}

	/**
	 * Draws the temperature.
	 * Shows the thermometer image and the temperature in \u00B0C as text.
	 * @param g the GC to be used for the drawing operations, not null
	 */
	private void drawTemp(GC g) {
		// The thermometer sits 3 px from the top-left with the reading drawn right after its
		// width; a negative temp, such as the initial -1, shows as dashes.
		int x = 3;
		int y = 3;
		g.drawImage(termo, x, y);
		g.setForeground(Palette.BLACK);
		g.setFont(fontTemp);
		g.drawString(((temp[0] >= 0) ? Integer.toString(temp[0]) : "--") + "\u00B0C", x + termo.getBounds().width, y, true);
	}

	/**
	 * Draws the text of the active command above the envelope, at the bottom left.
	 * @param g the GC to be used for the drawing operations, not null
	 */
	private void drawFlag(GC g) {
		// 16 is the horizontal centre of the envelope, which drawEnvelope draws from x 4 with
		// width 24; the label sits one text line plus 4 px above the envelope top.
		int center_x = 16; // match with drawEnvelope
		int y = screenHeight - Settings.ENVELOPE_HEIGHT - fontHeight - 4; // height of drawEnvelope is 16
		g.setForeground(Palette.RED);
		g.setFont(fontFlag);
		// An empty actionString draws nothing; the foreground is reset to black afterwards for the
		// drawing that follows.
		if (actionString.length() > 0) {
			g.drawString(actionString, center_x - g.stringExtent(actionString).x / 2, y, true);
		}
		g.setForeground(Palette.BLACK);
	}

	/**
	 * Draws the head icon in the lower-right corner.
	 * The icon is active when the head is under control, inactive when the base is.
	 * @param g the GC to be used for the drawing operations, not null
	 */
	private void drawHead(GC g) {
		// Both icons are placed using the active icon's size, touching the lower-right corner.
		int x = screenWidth - head.getBounds().width;
		int y = screenHeight - head.getBounds().height;
		if (controlBase) {
			g.drawImage(headS, x, y);
		} else {
			g.drawImage(head, x, y);
		}
	}

	/**
	 * Draw the status of the chassis lights.
	 * It is displayed like a lightbulb in the top-right corner.
	 * @param g the GC to be used for the drawing operations, not null
	 */
	private void drawLight(GC g) {
		// lightArea is the lamp width plus 3, so the lamp keeps a 3 px right margin.
		int x = screenWidth - lightArea;
		int y = 0;
		if (chassisLights[0] != 0) {
			g.drawImage(luceA, x, y);
		} else {
			g.drawImage(luceS, x, y);
		}
	}

	/**
	 * Draws the level of the battery for the logic board.
	 * The battery is displayed as a battery icon and voltage value in V.
	 * @param g the GC to be used for the drawing operations, not null
	 */
	private void drawBatteryLogic(GC g) {
		// The two batteries sit 6 px either side of the battery area's middle, the 12 px gap that
		// calcLayout subtracts.
		int x = tempArea + (batteryArea / 2) - batteryWidth - 6;
		int y = header - batteryHeight - 3;
		// The pole is a tenth of the width, at least 2 px, with an odd height so it centres on the
		// body. Example: batteryHeight 20 gives pole_h 7 and pole_y 6 px below the top.
		int pole_w = Math.max(batteryWidth / 10, 2);
		int pole_h = ((batteryHeight / 3) & ~1) + 1;
		int innerWidth= batteryWidth - pole_w;
		int pole_x = x + innerWidth;
		int pole_y = y + ((batteryHeight - pole_h) / 2);
		g.setBackground(Palette.BATTERY_BACK);
		g.fillRectangle(x, y, innerWidth, batteryHeight);
		g.fillRectangle(pole_x, pole_y, pole_w, pole_h);
		// Colour thresholds: 0xA0 and above is good, from 0x96 up to that is low, below 0x96
		// critical.
		if (level[0] >= MotherboardData.BATTERY_LOGIC_GOOD) {
			g.setBackground(Palette.BATTERY_GOOD);
		} else if (level[0] >= MotherboardData.BATTERY_LOGIC_LOW) {
			g.setBackground(Palette.BATTERY_LOW);
		} else {
			g.setBackground(Palette.BATTERY_CRITICAL);
		}
		// The fill clamps the reading to 0x8C..0xAA and scales the 30-step span to the body width.
		// Example: level 0x9B (155) fills (155 - 140) / 30, half the body; any level at or below
		// 0x8C fills nothing.
		g.fillRectangle(x, y, (Math.max(Math.min(level[0], MotherboardData.BATTERY_LOGIC_MAX), MotherboardData.BATTERY_LOGIC_MIN) - MotherboardData.BATTERY_LOGIC_MIN) * innerWidth / (MotherboardData.BATTERY_LOGIC_MAX - MotherboardData.BATTERY_LOGIC_MIN), batteryHeight);
		g.setForeground(Palette.BLACK);
		g.drawRectangle(x, y, innerWidth, batteryHeight);
		g.drawRectangle(pole_x, pole_y, pole_w, pole_h);
		g.setForeground(Palette.WHITE);
		g.drawLine(x + 3, y + 2, x + innerWidth - 3, y + 2);
		g.setForeground(Palette.BLACK);
		g.setFont(fontMsg);
		// The label scales the raw reading by 6.3 / 255 with one optional decimal and sits one
		// text line above the battery. Example: level 170 shows 4.2V.
		g.drawString(Locale.getString("gui.flag.logic")  + new DecimalFormat(" #.#V").format((6.3 * level[0]) / 255), x, y - 2 - fontHeight, true);
	}

	/**
	 * Draws the level of the battery for the motors.
	 * The battery is displayed as a battery icon and voltage value in V.
	 * @param g the GC to be used for the drawing operations, not null
	 */
	private void drawBatteryMotors(GC g) {
		// Same drawing as the logic battery, placed to the right of the middle.
		int x = tempArea + (batteryArea / 2) + 6;
		int y = header - batteryHeight - 3;
		int pole_w = Math.max(batteryWidth / 10, 2);
		int pole_h = ((batteryHeight / 3) & ~1) + 1;
		int innerWidth= batteryWidth - pole_w;
		int pole_x = x + innerWidth;
		int pole_y = y + ((batteryHeight - pole_h) / 2);
		g.setBackground(Palette.BATTERY_BACK);
		g.fillRectangle(x, y, innerWidth, batteryHeight);
		g.fillRectangle(pole_x, pole_y, pole_w, pole_h);
		// Motor thresholds are lower, 0x96 for good and 0x87 for low. The fill clamps to
		// 0x73..0xA5 over a 50-step span; example level 0x8C (140) fills (140 - 115) / 50, half
		// the body.
		if (level[1] >= MotherboardData.BATTERY_MOTORS_GOOD) {
			g.setBackground(Palette.BATTERY_GOOD);
		} else if (level[1] >= MotherboardData.BATTERY_MOTORS_LOW) {
			g.setBackground(Palette.BATTERY_LOW);
		} else {
			g.setBackground(Palette.BATTERY_CRITICAL);
		}
		g.fillRectangle(x, y, (Math.max(Math.min(level[1], MotherboardData.BATTERY_MOTORS_MAX), MotherboardData.BATTERY_MOTORS_MIN) - MotherboardData.BATTERY_MOTORS_MIN) * innerWidth / (MotherboardData.BATTERY_MOTORS_MAX - MotherboardData.BATTERY_MOTORS_MIN), batteryHeight);
		g.setForeground(Palette.BLACK);
		g.drawRectangle(x, y, innerWidth, batteryHeight);
		g.drawRectangle(pole_x, pole_y, pole_w, pole_h);
		g.setForeground(Palette.WHITE);
		g.drawLine(x + 3, y + 2, x + innerWidth - 3, y + 2);
		g.setForeground(Palette.BLACK);
		g.setFont(fontMsg);
		// The label scale is 11.5 / 255; example level 102 shows 4.6V.
		g.drawString(Locale.getString("gui.flag.motors") + new DecimalFormat(" #.#V").format((11.5 * level[1]) / 255), x, y - 2 - fontHeight, true);
	}

	/**
	 * Draws the message state.
	 * Messages are displayed as an envelope followed by the number of the selected message
	 * and a symbol for the last message operation.
	 * If the message was last recorded, it is displayed as a red filled circle.
	 * If the message was last played, it is displayed as a green filled triangle.
	 * Otherwise it is displayed as a black square.
	 * @param g the GC to be used for the drawing operations, not null
	 */
	private void drawEnvelope(GC g) {
		int x = 4;
		// The envelope is 24 by 12 px, 4 px from the bottom and left edges; two lines meeting at
		// its centre form the flap.
		int y = screenHeight - Settings.ENVELOPE_HEIGHT - 4;
		g.setForeground(Palette.BLACK);
		g.drawRectangle(x, y, Settings.ENVELOPE_WIDTH, Settings.ENVELOPE_HEIGHT);
		g.drawLine(x, y, x + 12, y + 6);
		g.drawLine(x + Settings.ENVELOPE_WIDTH, y, x + 12, y + 6);
		g.setFont(fontMsg);
		String msg = String.valueOf(currentMessage);
		g.drawString(msg, 30, y - 2, true);
		// The symbol starts at x + 26 + text width + 2, 2 px after the number that begins at x 30.
		// It is 8 px square, and d2 = 4 puts the triangle's tip at mid-height.
		int of = 26 + g.stringExtent(msg).x + 2;
		int d1 = 8;
		int d2 = (d1 + 1) / 2;
		switch (msgAction) {
		case MSG_RECORD:
			g.setBackground(Palette.RED);
			g.fillArc(x + of, y + 2, d1, d1, 0, 360);
			break;
		case MSG_PLAY:
			g.setBackground(Palette.GREEN);
			g.fillPolygon(new int[] { x + of, y + 2, x + of + d1, y + d2 + 2, x + of, y + d1 + 2});
			break;
		// MSG_DELETE and MSG_STOP share the black square, so the display does not tell them apart.
		case MSG_DELETE:
		default:
			g.setBackground(Palette.BLACK);
			g.fillRectangle(x + of, y + 2, d1, d1);
			break;
		}
	}

	/** utility function to write a value to a register of the robot
	 * @param module the module to be controlled
	 * @param register the register to be changed
	 * @param value array of integers with size > 0 holding the value to send
	 * @return the result of the write, false if an exception occurred
	 */
	public boolean CEwriteRegister(int module, int register, int[] value) {
		// Any exception, including the NullPointerException when setInternal has not been called,
		// is printed and turned into false; the callers in this class ignore the result.
		try {
			return internal.writeRegister(module, register, value);
		} catch (Exception e) {e.printStackTrace();}
		return false;
	}

	/** utility function to get the value of a register of the robot
	 * @param module the module to be read
	 * @param register the register to be read
	 * @param value array of integers with size > 0 receiving the value, not null
	 * @return the result of the read, false if an exception occurred
	 */
	public boolean CEreadRegister(int module, int register, int[] value) {
		// Same handling as CEwriteRegister. The arrays passed in are the fields the draw methods
		// read, so whatever the handler leaves there appears at the next paint.
		try {
			return internal.readRegister(module, register, value);
		} catch (Exception e) {e.printStackTrace();}
		return false;
	}

}
