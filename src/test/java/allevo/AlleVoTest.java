/*
 * Drives the real window, menus, options dialog and connection code on the default SWT Display
 * without opening the shell. Settings and Locale are static, so each test sets what it needs, and
 * the locale tests put the first locale back. The connection tests start work on background
 * threads whose results return through display.asyncExec. They therefore pump events with
 * Robot.pump until a condition holds. The online test talks to the shared RobotStandIn server over
 * TCP on localhost.
 */
package allevo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import robot.RobotStandIn;

public class AlleVoTest {

	private AlleVo app;

	@AfterEach
	void close() {
		// app stays null in tests that never build a window. Any shell that was built is disposed
		// here so the next start() creates a fresh one on the same Display.
		if (app != null && !app.shell.isDisposed()) {
			app.shell.close();
			app.shell.dispose();
		}
	}

	@Test
	void startBuildsWindowMenusAndLoadsResources() {
		app = new AlleVo();
		Shell shell = app.start();
		// FillLayout gives the whole shell to its only child, the canvas.
		assertSame(app.canvas, shell.getChildren()[0]);
		assertFalse(app.canvas.isEnabled(), "splash first");
		Menu bar = shell.getMenuBar();
		// Three cascades: connection, behaviors and language. The connection menu holds connect,
		// disconnect and options, and the language menu has one item per locale name, which is two
		// here.
		assertEquals(3, bar.getItemCount());
		assertEquals(3, bar.getItem(0).getMenu().getItemCount());
		assertEquals(Behaviors.BEHAVIOR_COUNT, bar.getItem(1).getMenu().getItemCount());
		assertEquals(2, bar.getItem(2).getMenu().getItemCount());
		String english = bar.getItem(0).getText();
		// Selecting the second language runs Locale.setLocale(1) and updateTexts, which sets new
		// texts on the existing items instead of building a new bar, hence the assertSame.
		bar.getItem(2).getMenu().getItem(1).notifyListeners(SWT.Selection, new Event());
		assertSame(bar, shell.getMenuBar());
		assertNotEquals(english, bar.getItem(0).getText(), "language switch sets the menu texts");
		// Locale is static, so later tests would otherwise run in the second language.
		Locale.setLocale(0);
		for (String name : new String[] { "/termometro.png", "/lightOn.png", "/lightOff.png",
				"/headActive.png", "/headInactive.png", "/robotech-logo.png", "/robot-intro.png" }) {
			Image image = ExtendedImage.loadImage(name);
			assertNotNull(image, name);
			image.dispose();
		}
		new Image(AlleVo.display, getClass().getResourceAsStream("/options.ico")).dispose();
		GifAnimator animator = new GifAnimator(app.canvas, Palette.WHITE, false);
		animator.load(getClass().getResourceAsStream("/cycle.gif"));
		assertTrue(animator.getSize().x > 0);
		// start draws the first frame at once and schedules the rest with timerExec. stop cancels
		// that timer and disposes the offscreen image.
		animator.start(0, 0);
		assertTrue(animator.isRunning());
		animator.stop();
		assertFalse(animator.isRunning());
	}

	@Test
	void localeSwitchesBundlesAndEveryKeyIsInBoth() throws IOException {
		Set<String> keys = new TreeSet<String>();
		// Collects every quoted literal that starts with gui., options., behavior. or menu. in the
		// main sources, for example "menu.connect". The size check fails if the relative walk path
		// found no sources.
		Pattern p = Pattern.compile("\"((?:gui|options|behavior|menu)\\.[\\w.]+)\"");
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				Matcher m = p.matcher(new String(Files.readAllBytes(f), "UTF-8"));
				while (m.find()) {
					keys.add(m.group(1));
				}
			}
		}
		assertTrue(keys.size() > 30);
		// The test expects a mixed-case tag with a region to select the Italian bundle.
		Locale.setLocale(Locale.getMatchingLocale("IT_ch"));
		assertEquals("it", Locale.getLocale());
		String italian = Locale.getString("menu.connect");
		for (String key : keys) {
			// A missing key comes back wrapped in exclamation marks, as the no.such.key check
			// below shows.
			assertFalse(Locale.getString(key).startsWith("!"), "it: " + key);
		}
		Locale.setLocale(0);
		assertNotEquals(italian, Locale.getString("menu.connect"));
		for (String key : keys) {
			assertFalse(Locale.getString(key).startsWith("!"), "en: " + key);
		}
		assertEquals("!no.such.key!", Locale.getString("no.such.key"));
	}

	@Test
	void optionsKeepOpenOnNonNumericPortAndApplyWritesSettings() {
		app = new AlleVo();
		app.start();
		Settings.setConnectionType(Settings.USE_NET_CONNECTION);
		Settings.setServerAddress("localhost");
		Settings.setServerPort(4001);
		OptionsDialog dialog = new OptionsDialog();
		dialog.open();
		// Depends on widget order: children 2 and 3 of the network group are the address and port
		// fields.
		Text address = (Text) dialog.groupNet.getChildren()[2];
		Text port = (Text) dialog.groupNet.getChildren()[3];
		address.setText("robot");
		// The letter o makes the port non-numeric. Pressing the default button must then leave the
		// dialog open and write no setting, not even the valid address.
		port.setText("40o2");
		dialog.sShell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
		assertFalse(dialog.sShell.isDisposed());
		assertEquals("localhost", Settings.getServerAddress(), "nothing written");
		port.setText("4002");
		((Button) dialog.sShell.getDefaultButton().getParent().getChildren()[1])
				.notifyListeners(SWT.Selection, new Event());
		assertTrue(dialog.sShell.isDisposed());
		assertEquals("robot", Settings.getServerAddress());
		assertEquals(4002, Settings.getServerPort());
	}

	@Test
	void resizeShrinksByNearestNeighbour() {
		int[] rgb32 = new int[4];
		// Shrinking 4x4 to 2x2 steps two pixels each way and picks (0,0), (2,0), (0,2) and (2,2),
		// which are 0, 2, 8 and 10. The 6x1 and 1x6 cases step three and pick 0 and 3.
		ExtendedImage.resizeImage32(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 }, 4, 4, rgb32, 2, 2);
		assertArrayEquals(new int[] { 0, 2, 8, 10 }, rgb32);
		short[] rgb16 = new short[2];
		ExtendedImage.resizeImage16(new short[] { 0, 1, 2, 3, 4, 5 }, 6, 1, rgb16, 2, 1);
		assertArrayEquals(new short[] { 0, 3 }, rgb16);
		byte[] rgb8 = new byte[2];
		ExtendedImage.resizeImage8(new byte[] { 0, 1, 2, 3, 4, 5 }, 1, 6, rgb8, 1, 2);
		assertArrayEquals(new byte[] { 0, 3 }, rgb8);
	}

	/** starts the program and connects it over the network to localhost */
	private void connectTo(int port) {
		app = new AlleVo();
		app.start();
		Settings.setConnectionType(Settings.USE_NET_CONNECTION);
		Settings.setServerAddress("localhost");
		Settings.setServerPort(port);
		app.connect();
	}

	@Test
	void connectWithoutRobotReturnsToSplash() throws IOException {
		// Nothing listens on port 1, so the worker thread fails and posts the splash mode back.
		connectTo(1);
		// connecting only turns false inside display.asyncExec, which runs only while this thread
		// dispatches events.
		assertTrue(Robot.pump(() -> !app.connecting, 15000));
		assertNull(app.protocol);
		assertFalse(app.canvas.isEnabled());
	}

	@Test
	void onlineScreenReadsRobotAndKeysWriteRegisters() throws IOException {
		connectTo(Robot.port());
		assertTrue(Robot.pump(() -> app.protocol != null, 15000));
		assertTrue(app.canvas.isEnabled());
		int[] temp = new int[1];
		int[] levels = new int[2];
		assertTrue(app.canvas.CEreadRegister(4, 4, temp));
		assertTrue(app.canvas.CEreadRegister(3, 7, levels));
		// The expected values are whatever RobotStandIn's registers hold.
		assertEquals(24, temp[0]);
		assertArrayEquals(new int[] { 165, 150 }, levels);

		// Zeroing first means the 1 checked below can only come from the arrow key's write.
		RobotStandIn.registers[0x41][0] = 0;
		Event key = new Event();
		key.keyCode = SWT.ARROW_UP;
		app.canvas.notifyListeners(SWT.KeyDown, key);
		app.canvas.notifyListeners(SWT.KeyUp, key);
		assertEquals(1, RobotStandIn.registers[0x41][0], "module 2 register 1: forward");

		// disconnect clears protocol at once, but the splash mode that disables the canvas is
		// posted later from its thread.
		app.disconnect();
		assertTrue(Robot.pump(() -> app.protocol == null && !app.canvas.isEnabled(), 15000));
	}
}
