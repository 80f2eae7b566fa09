package allevo;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

import robot.RobotStandIn;

/** Test helpers: the robot stand-in on a free port, and an SWT event pump. */
public class Robot {

	private static int port;

	/** @return the port of the one robot stand-in shared by the tests */
	public static synchronized int port() throws IOException {
		if (port == 0) {
			final ServerSocket server = new ServerSocket(0);
			port = server.getLocalPort();
			Thread t = new Thread(() -> {
				try {
					RobotStandIn.serve(server);
				} catch (IOException e) {
				}
			});
			t.setDaemon(true);
			t.start();
		}
		return port;
	}

	/** dispatches SWT events until done or the timeout */
	public static boolean pump(BooleanSupplier done, long millis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
		return done.getAsBoolean();
	}
}
