/*
 * Keeps the program's fixed constants and its user options. The options live in one shared
 * Properties object, read at startup by loadOptions() and written by saveOptions(). Each typed
 * getter and setter converts one key to and from its string form, and each getter falls back to a
 * default when the key is absent.
 */
package allevo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Contains constants and configurable options that could be used across the
 * entire program.
 */
public class Settings {
	/**
	 * Size in points of font used for the large-size user interface.
	 */
	public static final int FONT_LARGE = 14;

	/**
	 * Size in points of font used for the small-size user interface.
	 */
	public static final int FONT_SMALL = 10;

	/**
	 * Time in milliseconds that the user has to hold down the button before
	 * the repeating event is generated.
	 */
	public static final int TIME_HOLD = 500;

	/**
	 * Width in pixels of arrow buttons.
	 */
	public static final int ENVELOPE_WIDTH = 24;

	/**
	 * Height in pixels of arrow buttons.
	 */
	public static final int ENVELOPE_HEIGHT = 12;

	/**
	 * Default value that will be displayed by the device if the temperature
	 * cannot be read from the sensor.
	 */
	public static final int DEFAULT_TEMP = 21;

	/**
	 * Width of incoming video in pixels.
	 */
	public static final int VIDEO_WIDTH = 80;
	
	/**
	 * Height of incoming video in pixels.
	 */
	public static final int VIDEO_HEIGHT = 60;
	
	/**
	 * Minimum value for arrow step in power slot of status image;
	 */
	public static final int MIN_ARROW_STEP = 4;

	/**
	 * Size of a buffer to store incoming audio samples into be played back.
	 */
	public static final int AUDIO_BUFFER_SIZE = 16000;

	/**
	 * Largest audio queue that is never flushed.
	 */
	public static final int AUDIO_BUFFER_MAX = 40000;
	
	/**
	 * The number of audio queues to use. More can give less distorted
	 * sound and higher latency; less can give lower latency but sound may stutter.
	 */
	public static final int AUDIO_BUFFER_NUMBER = 2;

	/**
	 * Every option getter and setter goes through this shared object. A change is only in memory
	 * until saveOptions() is called.
	 */
	public static Properties props = new Properties();

	/**
	 * Holds only static members and is never instantiated.
	 */
	private Settings() {
	}

	/**
	 * The two values stored under connection.type, selecting the serial or the network connection.
	 */
	public static final int USE_COM_CONNECTION = 0;
	public static final int USE_NET_CONNECTION = 1;

	/**
	 * If the file is missing, props is left as it was, so every getter returns its default.
	 * Loading merges keys into props rather than clearing them first.
	 */
	public static void loadOptions() {
		InputStream is = null;
		try {
			is = new FileInputStream("allevo.ini");
		} catch (FileNotFoundException e) {
		}
		if (is != null)
			try {
				props.load(is);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	}

	/**
	 * If the file cannot be opened for writing, nothing is saved and no error is reported.
	 */
	public static void saveOptions() {
		OutputStream os = null;
		try {
			os = new FileOutputStream("allevo.ini");
		} catch (FileNotFoundException e) {
		}
		if (os != null)
			try {
				props.store(os, "AlleVo");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	}

	/**
	 * Boolean.valueOf gives true only for the text "true" in any letter case. Any other stored
	 * value reads as false.
	 */
	public static boolean getUseRxTx() {
		return Boolean.valueOf(
				props.getProperty("connection.useRxTx", String.valueOf(false)))
				.booleanValue();
	}

	public static void setUseRxTx(boolean value) {
		props.setProperty("connection.useRxTx", String.valueOf(value));
	}

	public static String getComPortName() {
		return props.getProperty("connection.portName", "");
	}

	public static void setComPortName(String value) {
		props.setProperty("connection.portName", value);
	}

	/**
	 * Defaults to 9600. A stored non-numeric value makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static int getBaudRate() {
		return Integer.valueOf(
				props.getProperty("connection.baudRate", "9600"))
				.intValue();
	}

	public static void setBaudRate(int value) {
		props.setProperty("connection.baudRate", String.valueOf(value));
	}

	public static String getServerAddress() {
		return props.getProperty("connection.serverAddress", "");
	}

	public static void setServerAddress(String value) {
		props.setProperty("connection.serverAddress", value);
	}

	/**
	 * Defaults to port 4001. Non-numeric stored text throws, as in getBaudRate().
	 */
	public static int getServerPort() {
		return Integer.valueOf(
				props.getProperty("connection.serverPort", "4001"))
				.intValue();
	}

	public static void setServerPort(int value) {
		props.setProperty("connection.serverPort", String.valueOf(value));
	}

	/**
	 * Defaults to USE_COM_CONNECTION.
	 */
	public static int getConnectionType() {
		return Integer.valueOf(
				props.getProperty("connection.type", String.valueOf(USE_COM_CONNECTION)))
				.intValue();
	}

	public static void setConnectionType(int value) {
		props.setProperty("connection.type", String.valueOf(value));
	}

}
