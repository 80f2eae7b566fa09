/*
 * Checks that each connection provider carries a full connect, setup and ping exchange with the
 * shared RobotStandIn server. The socket provider reaches it directly. The two serial providers
 * reach it through a socat pseudo-terminal bridged to its TCP port. A missing port or an
 * unreachable host must make connect return false.
 */
package allevo.connection;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import allevo.Robot;
import communication.handler.ProtocolHandler;
import communication.handler.internal.InternalHandler;
import communication.transport.ConnectionProvider;

public class ProvidersTest {

	/** the pseudo-terminal that RXTX is told about (surefire sets gnu.io.rxtx.SerialPorts) */
	private static final String PTY = System.getProperty("gnu.io.rxtx.SerialPorts");

	/** connect, setup and ping through the provider, with the robot stand-in answering */
	private static void talk(ConnectionProvider provider) {
		ProtocolHandler protocol = new ProtocolHandler(provider, 9600);
		protocol.addCapabilityHandler(new InternalHandler());
		assertTrue(protocol.connect());
		try {
			assertTrue(protocol.setup(3000));
			assertTrue(protocol.test(3000));
		} finally {
			protocol.disconnect();
		}
		assertFalse(protocol.isConnected());
	}

	private static Process socat() throws Exception {
		// Removes a leftover link so the wait below only sees the new one.
		new File(PTY).delete();
		// raw and echo=0 pass bytes unchanged and send nothing back on their own. The link path is
		// the name RXTX was told about.
		Process p = new ProcessBuilder("socat", "pty,link=" + PTY + ",raw,echo=0",
				"tcp:localhost:" + Robot.port()).inheritIO().start();
		// Waits at most 50 × 100 ms = 5 s. A link that never appears shows up as a failed
		// port-list assertion.
		for (int i = 0; i < 50 && !new File(PTY).exists(); i++) {
			Thread.sleep(100);
		}
		return p;
	}

	private static List<String> names(Iterator ports) {
		List<String> list = new ArrayList<String>();
		ports.forEachRemaining(n -> list.add((String) n));
		return list;
	}

	@Test
	void socketCarriesProtocol() throws IOException {
		talk(new SocketProvider("localhost", Robot.port()));
	}

	@Test
	void serialProvidersCarryProtocolThroughPty() throws Exception {
		Process p = socat();
		try {
			assertTrue(names(SerialGnuIoProvider.getPortList()).contains(PTY));
			assertTrue(names(SerialJavaxCommProvider.getPortList()).contains(PTY));
			talk(new SerialGnuIoProvider(PTY, 9600));
			talk(new SerialJavaxCommProvider(PTY, 9600));
		} finally {
			// waitFor makes sure socat has exited before the test ends.
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	void missingPortOrHostFailsCleanly() {
		ConnectionProvider[] providers = { new SerialGnuIoProvider("/dev/no-such-port", 9600),
				new SerialJavaxCommProvider("/dev/no-such-port", 9600), new SocketProvider("localhost", 1) };
		for (ConnectionProvider provider : providers) {
			// Covers both failure paths: the serial providers wrap NoSuchPortException in an
			// IOException, and Socket refuses port 1. Either way, connect reports false.
			assertFalse(new ProtocolHandler(provider, 9600).connect());
		}
	}
}
