/*
 * The program's start: the main window with the KeyboardCanvas, its menus, and the connection to
 * the robot through ProtocolHandler and InternalHandler.
 */
package allevo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import allevo.connection.SerialGnuIoProvider;
import allevo.connection.SerialJavaxCommProvider;
import allevo.connection.SocketProvider;

import communication.handler.ProtocolHandler;
import communication.handler.internal.InternalHandler;
import communication.transport.ConnectionListener;
import communication.transport.ConnectionProvider;

public class AlleVo implements ConnectionListener {

	public static Display display;

	/** milliseconds to wait for the setup and ping replies */
	private static final long TIMEOUT = 3000;

	Shell shell;
	KeyboardCanvas canvas;
	/** the open connection and its register handler; null while offline */
	ProtocolHandler protocol;
	InternalHandler internal;
	boolean connecting;

	public static void main(String[] args) {
		AlleVo app = new AlleVo();
		Shell shell = app.start();
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/** creates the main window with the splash screen */
	Shell start() {
		Locale.setLocale(Locale.getMatchingLocale(java.util.Locale.getDefault().getLanguage()));
		Settings.loadOptions();
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setText("AlleVo");
		shell.setLayout(new FillLayout());
		canvas = new KeyboardCanvas(shell, SWT.NONE);
		canvas.setOfflineMode(KeyboardCanvas.MODE_SPLASH);
		createMenus();
		// sized after the menu bar exists, so the canvas is laid out below it
		shell.setSize(640, 480);
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event e) {
				if (protocol != null) {
					ProtocolHandler p = protocol;
					protocol = null;
					p.disconnect();
				}
			}
		});
		canvas.setFocus();
		return shell;
	}

	private MenuItem cascade(Menu bar, String key) {
		MenuItem item = new MenuItem(bar, SWT.CASCADE);
		item.setData(key);
		item.setText(Locale.getString(key));
		item.setMenu(new Menu(shell, SWT.DROP_DOWN));
		return item;
	}

	/** a push item; a message key gives its text, which a language switch sets again */
	private MenuItem item(Menu menu, String key, Listener action) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		if (key != null) {
			item.setData(key);
			item.setText(Locale.getString(key));
		}
		item.addListener(SWT.Selection, action);
		return item;
	}

	/** sets the texts of the menu items that have a message key in the current language */
	private void updateTexts(Menu menu) {
		for (MenuItem item : menu.getItems()) {
			if (item.getData() != null) {
				item.setText(Locale.getString((String) item.getData()));
			}
			if (item.getMenu() != null) {
				updateTexts(item.getMenu());
			}
		}
	}

	/** builds the menu bar in the current language */
	void createMenus() {
		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);

		final Menu connection = cascade(bar, "menu.connection").getMenu();
		final MenuItem connect = item(connection, "menu.connect", new Listener() {
			public void handleEvent(Event e) {
				connect();
			}
		});
		final MenuItem disconnect = item(connection, "menu.disconnect", new Listener() {
			public void handleEvent(Event e) {
				disconnect();
			}
		});
		item(connection, "menu.options", new Listener() {
			public void handleEvent(Event e) {
				new OptionsDialog().open();
			}
		});
		connection.addListener(SWT.Show, new Listener() {
			public void handleEvent(Event e) {
				connect.setEnabled(protocol == null && !connecting);
				disconnect.setEnabled(protocol != null);
			}
		});

		final Menu behaviors = cascade(bar, "menu.behaviors").getMenu();
		for (int i = 0; i < Behaviors.BEHAVIOR_COUNT; i++) {
			final int index = i;
			item(behaviors, null, new Listener() {
				public void handleEvent(Event e) {
					Behaviors.set(index, !Behaviors.get(index, internal), internal);
				}
			}).setText(Behaviors.getLabel(i, null));
		}
		behaviors.addListener(SWT.Show, new Listener() {
			public void handleEvent(Event e) {
				MenuItem[] items = behaviors.getItems();
				for (int i = 0; i < items.length; i++) {
					items[i].setEnabled(protocol != null);
					if (protocol != null) {
						items[i].setText(Behaviors.getLabel(i, internal));
					}
				}
			}
		});

		Menu language = cascade(bar, "menu.language").getMenu();
		List names = new ArrayList();
		Locale.retrieveLocaleNames(names);
		for (int i = 0; i < names.size(); i++) {
			final int index = i;
			item(language, null, new Listener() {
				public void handleEvent(Event e) {
					Locale.setLocale(index);
					updateTexts(shell.getMenuBar());
					canvas.redraw();
				}
			}).setText((String) names.get(i));
		}
	}

	/** the connection chosen in the options */
	static ConnectionProvider createProvider() {
		if (Settings.getConnectionType() == Settings.USE_NET_CONNECTION) {
			return new SocketProvider(Settings.getServerAddress(), Settings.getServerPort());
		}
		if (Settings.getUseRxTx()) {
			return new SerialGnuIoProvider(Settings.getComPortName(), Settings.getBaudRate());
		}
		return new SerialJavaxCommProvider(Settings.getComPortName(), Settings.getBaudRate());
	}

	/** connects off the UI thread and shows the online screen on success */
	void connect() {
		if (protocol != null || connecting) {
			return;
		}
		connecting = true;
		final ConnectionProvider provider = createProvider();
		final int baud = Settings.getBaudRate();
		canvas.setOfflineMode(KeyboardCanvas.MODE_CONNECTING);
		new Thread(new Runnable() {
			public void run() {
				final ProtocolHandler p = new ProtocolHandler(provider, baud);
				final InternalHandler in = new InternalHandler();
				p.addCapabilityHandler(in);
				p.addConnectionListener(AlleVo.this);
				boolean ok = false;
				try {
					ok = p.connect() && p.setup(TIMEOUT) && p.test(TIMEOUT);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!ok) {
					p.disconnect();
				}
				final boolean online = ok;
				display.asyncExec(new Runnable() {
					public void run() {
						connecting = false;
						if (canvas.isDisposed()) {
							return;
						}
						if (online) {
							protocol = p;
							internal = in;
							canvas.setInternal(in);
							canvas.setOnlineMode();
							canvas.setFocus();
						} else {
							canvas.setOfflineMode(KeyboardCanvas.MODE_SPLASH);
						}
					}
				});
			}
		}).start();
	}

	/** disconnects off the UI thread and goes back to the splash screen */
	void disconnect() {
		if (protocol == null) {
			return;
		}
		final ProtocolHandler p = protocol;
		protocol = null;
		internal = null;
		canvas.setOfflineMode(KeyboardCanvas.MODE_DISCONNECTING);
		new Thread(new Runnable() {
			public void run() {
				p.disconnect();
				display.asyncExec(new Runnable() {
					public void run() {
						if (!canvas.isDisposed()) {
							canvas.setInternal(null);
							canvas.setOfflineMode(KeyboardCanvas.MODE_SPLASH);
						}
					}
				});
			}
		}).start();
	}

	public void onConnection() {
	}

	/** the line dropped, or a disconnect ended it */
	public void onDisconnection() {
		display.asyncExec(new Runnable() {
			public void run() {
				if (!canvas.isDisposed()) {
					disconnect();
				}
			}
		});
	}
}
