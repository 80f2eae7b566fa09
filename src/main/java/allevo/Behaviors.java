/*
 * Keeps a static table of on/off device behaviors, each tied to a module number, register number,
 * bit mask and cached register value, plus one or two localized labels. get and set go through an
 * InternalHandler when one is passed and refresh the cached value from the register; with null
 * they work on the cache alone. set rewrites the whole register, and reads it first so the other
 * bits in it are kept. The static initializer reads its labels through Locale, so a message bundle
 * must be loaded before this class is first used.
 */
package allevo;

import communication.handler.internal.InternalHandler;
import communication.handler.internal.InternalModule;
import communication.handler.internal.VoiceData;

public class Behaviors
{
	
	/**
	 * Textual order matters here: the constants below take 0 to 3, and BEHAVIOR_COUNT becomes 4.
	 */
	private static short ix = 0;
	public static final short SOUND_FOLLOWER   = ix++;
	public static final short TOUCH_ACTION     = ix++;
	public static final short WHISTLE_WAKEUP   = ix++;
	public static final short VOICE_PASSWORD   = ix++;
	public static final short BEHAVIOR_COUNT   = ix;
	
	private Behaviors() {
	}
	
	/**
	 * Rows are behavior indices; the columns are picked by MOD, REG, BIT and VAL.
	 */
	private static int[][] behavior = new int[BEHAVIOR_COUNT][4];
	private static String[][] labels = new String[BEHAVIOR_COUNT][2];
	
	private static final short MOD = 0;
	private static final short REG = 1;
	private static final short BIT = 2;
	private static final short VAL = 3;
	
	/** Gets the applicable label (single or dual). */
	public static String getLabel(int idx, InternalHandler internal)
	{
		// A single label gets the localized on/off word appended; a dual label (only
		// WHISTLE_WAKEUP has one) shows its second text when the bit is set.
		if ( labels[idx][1] == null )
			return labels[idx][0] + " " + ( get(idx, internal) ? Locale.getString("behavior.label.on") : Locale.getString("behavior.label.off") );
		return get(idx, internal) ? labels[idx][1] : labels[idx][0];
	}
	
	/** Gets the given behavior state bit. */
	public static boolean get(int idx, InternalHandler internal)
	{
		// Seeded with the cached value so that a skipped or failed read keeps it.
		int[] buffer = new int[1];
		buffer[0] = behavior[idx][VAL];
		if ( internal != null )
			try {
				internal.readRegister(behavior[idx][MOD], behavior[idx][REG], buffer);
			}
			catch (Exception e) { } // cached value
		behavior[idx][VAL] = buffer[0];
		return ( behavior[idx][VAL] & behavior[idx][BIT] ) != 0;
	}
	
	/** Sets the given behavior state bit, eventually present on the device. */
	public static void set(int idx, boolean val, InternalHandler internal)
	{
		// If the read fails, neither the cache nor the device changes; two behaviors share each
		// register, so the fresh read keeps the other one's bit.
		int[] buffer = new int[1];
		buffer[0] = behavior[idx][VAL];
		if ( internal != null )
			try {
				internal.readRegister(behavior[idx][MOD], behavior[idx][REG], buffer);
			}
			catch (Exception e) {
				return;
			}
		behavior[idx][VAL] = buffer[0];
		if ( val )
			behavior[idx][VAL] |= behavior[idx][BIT];
		else
			behavior[idx][VAL] &= ~behavior[idx][BIT];
		buffer[0] = behavior[idx][VAL];
		if ( internal != null )
			try {
				internal.writeRegister(behavior[idx][MOD], behavior[idx][REG], buffer);
			}
			catch (Exception e) { } // cached value
	}
	

	
	static {
		
		// SOUND_FOLLOWER
		labels[SOUND_FOLLOWER][0] = Locale.getString("behavior.soundfollow");
		behavior[SOUND_FOLLOWER][MOD] = InternalModule.HEAD;
		behavior[SOUND_FOLLOWER][REG] = 8;
		behavior[SOUND_FOLLOWER][BIT] = 0x00000080;
		behavior[SOUND_FOLLOWER][VAL] = 0;
		
		// TOUCH_ACTION
		labels[TOUCH_ACTION][0] = Locale.getString("behavior.touchaction");
		behavior[TOUCH_ACTION][MOD] = InternalModule.HEAD;
		behavior[TOUCH_ACTION][REG] = 8;
		behavior[TOUCH_ACTION][BIT] = 0x00000001;
		behavior[TOUCH_ACTION][VAL] = 1;
		
		// WHISTLE_WAKEUP
		labels[WHISTLE_WAKEUP][0] = Locale.getString("behavior.clapswakeup");
		labels[WHISTLE_WAKEUP][1] = Locale.getString("behavior.whistlewakeup");
		behavior[WHISTLE_WAKEUP][MOD] = InternalModule.VOICE;
		behavior[WHISTLE_WAKEUP][REG] = 9;
		behavior[WHISTLE_WAKEUP][BIT] = VoiceData.ENABLE_WHISTLE;
		behavior[WHISTLE_WAKEUP][VAL] = VoiceData.ENABLE_WHISTLE;
		
		// VOICE_PASSWORD
		labels[VOICE_PASSWORD][0] = Locale.getString("behavior.voicepassword");
		behavior[VOICE_PASSWORD][MOD] = InternalModule.VOICE;
		behavior[VOICE_PASSWORD][REG] = 9;
		behavior[VOICE_PASSWORD][BIT] = VoiceData.ENABLE_PASSWORD;
		behavior[VOICE_PASSWORD][VAL] = 0;

	}
}
