/*
 * Runs the internal-register, behavior and video capabilities against RobotStandIn over TCP. Each
 * test gets its own connection, with both handlers attached and setup done before it starts, and
 * disconnected after it ends. The tests cover value round trips, error replies, argument checks
 * and whole-frame video delivery.
 */
package communication.handler;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import allevo.Behaviors;
import allevo.Locale;
import allevo.Robot;
import allevo.connection.SocketProvider;
import communication.handler.internal.InternalHandler;
import communication.handler.video.VideoHandler;

public class RobotProtocolTest {

	private ProtocolHandler protocol;
	private InternalHandler internal;
	private VideoHandler video;

	@BeforeEach
	void connect() throws Exception {
		protocol = new ProtocolHandler(new SocketProvider("localhost", Robot.port()), 115200);
		internal = new InternalHandler();
		video = new VideoHandler();
		protocol.addCapabilityHandler(internal);
		protocol.addCapabilityHandler(video);
		assertTrue(protocol.connect());
		assertTrue(protocol.setup(3000));
	}

	@AfterEach
	void disconnect() {
		protocol.disconnect();
	}

	@Test
	void writeThenReadReturnsValues() throws Exception {
		assertTrue(internal.writeRegister(2, 5, new int[] { 7, 200, 33 }));
		int[] values = new int[3];
		assertTrue(internal.readRegister(2, 5, values));
		assertArrayEquals(new int[] { 7, 200, 33 }, values);
		// A one-value write followed by a one-value read must give just the new first value, 9.
		assertTrue(internal.writeRegister(2, 5, new int[] { 9 }));
		int[] one = new int[1];
		assertTrue(internal.readRegister(2, 5, one));
		assertEquals(9, one[0]);
	}

	@Test
	void unknownModuleTakesErrorPath() throws Exception {
		// RobotStandIn answers modules 6 and 7 with an error reply, which turns into false rather
		// than an exception.
		assertFalse(internal.writeRegister(6, 1, new int[] { 1 }));
		assertFalse(internal.readRegister(7, 1, new int[2]));
		// The listener delivers at most three values, so a four-slot buffer is rejected.
		assertThrows(IllegalArgumentException.class, () -> internal.readRegister(1, 1, new int[4]));
	}

	@Test
	void behaviorsSetThenGetRoundTrips() {
		// The " on" suffix checked at the end is English text.
		Locale.setLocale("en");
		for (int i = 0; i < Behaviors.BEHAVIOR_COUNT; i++) {
			Behaviors.set(i, true, internal);
			assertTrue(Behaviors.get(i, internal));
			Behaviors.set(i, false, internal);
			assertFalse(Behaviors.get(i, internal));
		}
		// two behaviours share module 1 register 8: clearing one keeps the other's bit
		Behaviors.set(Behaviors.SOUND_FOLLOWER, true, internal);
		Behaviors.set(Behaviors.TOUCH_ACTION, false, internal);
		assertTrue(Behaviors.get(Behaviors.SOUND_FOLLOWER, internal));
		assertTrue(Behaviors.getLabel(Behaviors.SOUND_FOLLOWER, internal).endsWith(" on"));
	}

	@Test
	void videoDeliversWholeFramesUntilStopped() throws Exception {
		// 80 × 60 pixels at 8 bits each is 4800 bytes, the frame size expected below. A width of
		// 81 and a 4801-byte request are both rejected.
		assertThrows(IllegalArgumentException.class, () -> video.configureVideo(81, 60, 8, 0, 10));
		video.configureVideo(80, 60, 8, 1, 10);
		assertThrows(IllegalArgumentException.class, () -> video.startVideo(4801, 0));
		video.startVideo(4800, 0);
		byte[] frame = video.acquireBuffer();
		assertEquals(4800, frame.length);
		// Byte 100 must exceed byte 0 by 100, wrapping through the byte cast.
		assertEquals((byte) (frame[0] + 100), frame[100]);
		video.releaseBuffer(frame);
		video.stopVideo();
		// Video is no longer running, so a second stop is rejected.
		assertThrows(IllegalArgumentException.class, () -> video.stopVideo());
	}
}
