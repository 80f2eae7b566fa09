/*
 * Builds and runs a modal options dialog that edits connection settings: serial port, baud rate
 * and an alternative serial library, or a network address and port. open() builds the widget tree,
 * shows the shell and then copies values out of Settings into the controls through load(). The two
 * radio buttons each enable one settings group and disable the other. Choosing serial, or toggling
 * the library checkbox, refills the port list from the chosen serial provider. Apply and OK write
 * the controls back through save(); only OK also writes the settings file.
 */
package allevo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import allevo.connection.SerialGnuIoProvider;
import allevo.connection.SerialJavaxCommProvider;

public class OptionsDialog {
	/**
	 * Top-level dialog shell, created in createSShell(); every other widget is a descendant of it.
	 */
	Shell sShell = null; // @jve:decl-index=0:visual-constraint="4,4"

	private CTabFolder cTabFolder = null;
	private Composite pageConnection = null;

	/**
	 * Holds the serial port and baud rate controls; enabled only while radioSerial is selected.
	 */
	Group groupCom = null;
	private Label labelComPort = null;
	private Combo comboComPort = null;
	private Label labelBaudRate = null;
	private Combo comboBaudRate = null;

	Button radioSerial = null;
	Button radioSocket = null;
	/**
	 * Holds the address and port fields; enabled only while radioSocket is selected.
	 */
	Group groupNet = null;

	private Label labelAddress = null;
	private Label labelPort = null;
	private Text textAddress = null;
	private Text textPort = null;
	private Button buttonOk = null;

	/**
	 * The widgets must exist before load() fills them, so the shell is built first; load() runs
	 * after open(), so the dialog is already visible while the port list is filled.
	 */
	public void open() {
		createSShell();
		sShell.open();
		load();
	}

	/**
	 * Copies each stored setting into its control, then selects the radio for the stored
	 * connection type and disables the other group.
	 */
	private void load() {
		checkRxTx.setSelection(Settings.getUseRxTx());
		comboComPort.setText(Settings.getComPortName());
		comboBaudRate.setText(String.valueOf(Settings.getBaudRate()));
		textAddress.setText(Settings.getServerAddress());
		textPort.setText(String.valueOf(Settings.getServerPort()));
		// Repaints the shell now, so the copied values are visible before the port scan below can
		// block the UI thread.
		sShell.update();
		// A stored type other than the two constants selects neither radio and leaves both groups
		// enabled; save() then leaves the type unchanged.
		switch (Settings.getConnectionType()) {
		case Settings.USE_COM_CONNECTION:
			radioSerial.setSelection(true);
			groupNet.setEnabled(false);
			// The port list is only scanned when serial is the active type; it is scanned again
			// whenever the user selects serial.
			fillComPortCombo();
			break;
		case Settings.USE_NET_CONNECTION:
			radioSocket.setSelection(true);
			groupCom.setEnabled(false);
			break;
		}
	}

	/**
	 * Writes the controls into Settings in memory only. A non-numeric baud rate or port text
	 * writes nothing, shows a status message and returns false.
	 */
	final boolean save() {
		int baudRate, serverPort;
		try {
			baudRate = Integer.valueOf(comboBaudRate.getText()).intValue();
			serverPort = Integer.valueOf(textPort.getText()).intValue();
		} catch (NumberFormatException e) {
			message.setText(Locale.getString("options.label.notanumber"));
			return false;
		}
		if (radioSerial.getSelection())
			Settings.setConnectionType(Settings.USE_COM_CONNECTION);
		if (radioSocket.getSelection())
			Settings.setConnectionType(Settings.USE_NET_CONNECTION);
		Settings.setComPortName(comboComPort.getText());
		Settings.setBaudRate(baudRate);
		Settings.setUseRxTx(checkRxTx.getSelection());
		Settings.setServerAddress(textAddress.getText());
		Settings.setServerPort(serverPort);
		return true;
	}

	/**
	 * This method initializes sShell
	 */
	private void createSShell() {
		// Application modal, so input to the program's other windows is blocked while the dialog
		// is open.
		sShell = new Shell(SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
		sShell.setText(Locale.getString("options.title"));
		InputStream icon = this.getClass().getResourceAsStream("/options.ico");
		sShell.setImage(new Image(Display.getCurrent(), icon));
		try {
			icon.close();
		} catch (IOException e) {
		}
		// The tab folder is created before the lower panel, so the one-column shell layout puts it
		// on the first row and the buttons on the second.
		createCTabFolder();
		// The icon and the two tab colours are released with the dialog.
		sShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				sShell.getImage().dispose();
				cTabFolder.getSelectionBackground().dispose();
				cTabFolder.getSelectionForeground().dispose();
			}
		});
		sShell.setLayout(new GridLayout());
		// 305 by 350 pixels is both the starting size and the minimum, so the dialog can grow but
		// never shrink below its first size.
		sShell.setSize(new Point(305, 350));
		sShell.setMinimumSize(new Point(305, 350));
		createLowerPanel();
	}

	/**
	 * Builds the bottom row, which has three columns. The status label takes all spare width, and
	 * the Apply and OK buttons, 80 pixels wide each, sit at the right.
	 */
	private void createLowerPanel() {
		GridData gridData;
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		lowerPanel = new Composite(sShell, SWT.NONE);
		lowerPanel.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		lowerPanel.setLayout(gridLayout);
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		message = new CLabel(lowerPanel, SWT.LEFT);
		message.setLayoutData(gridData);
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.END;
		gridData.widthHint = 80;
		gridData.verticalAlignment = GridData.CENTER;
		buttonApply = new Button(lowerPanel, SWT.NONE);
		buttonApply.setText(Locale.getString("options.button.apply"));
		buttonApply.setLayoutData(gridData);
		// Apply reads the controls before it closes the shell, because closing disposes them. It
		// does not call Settings.saveOptions(), so the change lasts only until the program exits.
		buttonApply.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (save())
					sShell.close();
			}
		});
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.END;
		gridData.widthHint = 80;
		gridData.verticalAlignment = GridData.CENTER;
		buttonOk = new Button(lowerPanel, SWT.NONE);
		buttonOk.setText(Locale.getString("options.button.ok"));
		buttonOk.setLayoutData(gridData);
		// Same as Apply, but it also writes the properties to the settings file after the dialog
		// has closed.
		buttonOk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!save())
					return;
				sShell.close();
				Settings.saveOptions();
			}
		});
		// Pressing Enter in the dialog triggers OK.
		sShell.setDefaultButton(buttonOk);
	}

	/**
	 * This method initializes cTabFolder
	 * 
	 */
	private void createCTabFolder() {
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		// Holds a single tab, Connection, whose content is pageConnection.
		cTabFolder = new CTabFolder(sShell, SWT.MULTI);
		cTabFolder.setSelectionBackground(new Color(Display.getCurrent(), 130, 150, 255));
		cTabFolder.setSelectionForeground(new Color(Display.getCurrent(), 255, 255, 255));
		cTabFolder.setSimple(false);
		cTabFolder.setTabHeight(20);
		cTabFolder.setLayoutData(gridData);
		// The page must exist before the tab item below can take it as its control.
		createPageConnection();

		CTabItem cTabItem = new CTabItem(cTabFolder, SWT.NONE);
		cTabItem.setText(Locale.getString("options.tab.connection"));
		cTabItem.setControl(pageConnection);
	}

	/**
	 * This method initializes pageConnection
	 * 
	 */
	private void createPageConnection() {
		// Lays out one column, top to bottom in the order of creation: the serial radio, the
		// serial group, the socket radio, the network group.
		GridData gridData5 = new GridData();
		gridData5.horizontalAlignment = GridData.FILL;
		gridData5.verticalAlignment = GridData.CENTER;
		GridData gridData4 = new GridData();
		gridData4.horizontalAlignment = GridData.FILL;
		gridData4.verticalAlignment = GridData.CENTER;
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginHeight = 10;
		gridLayout.verticalSpacing = 10;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginWidth = 10;
		pageConnection = new Composite(cTabFolder, SWT.NONE);
		radioSerial = new Button(pageConnection, SWT.RADIO);
		radioSerial.setText(Locale.getString("options.label.serial"));
		radioSerial.setLayoutData(gridData4);
		createGroupCom();
		pageConnection.setLayout(gridLayout);
		radioSocket = new Button(pageConnection, SWT.RADIO);
		radioSocket.setText(Locale.getString("options.label.socket"));
		radioSocket.setLayoutData(gridData5);
		createGroupNet();
		// A radio fires a selection event both when it is turned on and when it is turned off, so
		// each listener acts only when its own button is now selected.
		radioSerial.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (radioSerial.getSelection()) {
					groupCom.setEnabled(true);
					groupNet.setEnabled(false);
					fillComPortCombo();
				}
			}
		});
		radioSocket.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (radioSocket.getSelection()) {
					groupCom.setEnabled(false);
					groupNet.setEnabled(true);
				}
			}
		});
	}

	/**
	 * This method initializes groupCom
	 * 
	 */
	private void createGroupCom() {
		// The group is indented 15 pixels under its radio. The two labels are created first, so
		// they fill row one, and the two combos fall beneath them on row two.
		GridData gridData31 = new GridData();
		gridData31.horizontalIndent = 15;
		gridData31.verticalAlignment = GridData.CENTER;
		gridData31.grabExcessHorizontalSpace = true;
		gridData31.horizontalAlignment = GridData.FILL;
		GridData gridData2 = new GridData();
		gridData2.horizontalAlignment = GridData.FILL;
		gridData2.heightHint = -1;
		gridData2.verticalAlignment = GridData.CENTER;
		GridData gridData1 = new GridData();
		gridData1.horizontalAlignment = GridData.FILL;
		gridData1.heightHint = -1;
		gridData1.verticalAlignment = GridData.CENTER;
		GridData gridData4 = new GridData();
		gridData4.horizontalAlignment = GridData.FILL;
		gridData4.heightHint = -1;
		gridData4.verticalAlignment = GridData.CENTER;
		// The checkbox spans both columns, so it gets a full row under the combos.
		gridData4.horizontalSpan = 2;
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 10;
		gridLayout.makeColumnsEqualWidth = false;
		groupCom = new Group(pageConnection, SWT.NONE);
		groupCom.setText(Locale.getString("options.group.serial"));
		groupCom.setLayoutData(gridData31);
		groupCom.setLayout(gridLayout);
		labelComPort = new Label(groupCom, SWT.NONE);
		labelComPort.setText(Locale.getString("options.label.comport"));
		labelComPort.setLayoutData(gridData1);
		labelBaudRate = new Label(groupCom, SWT.NONE);
		labelBaudRate.setText(Locale.getString("options.label.baudrate"));
		labelBaudRate.setLayoutData(gridData2);
		createComboComPort();
		createComboBaudRate();
		checkRxTx = new Button(groupCom, SWT.CHECK);
		checkRxTx.setText(Locale.getString("options.label.alternativelib"));
		checkRxTx.setLayoutData(gridData4);
		// Toggling the library choice rescans, because each provider can report a different set of
		// ports.
		checkRxTx.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fillComPortCombo();
			}
		});
	}

	/**
	 * Fills the combo with all the COM ports available
	 */
	final void fillComPortCombo() {
		int count = comboComPort.getItemCount();
		// The guard skips the remove call when the combo is already empty, where count - 1 would
		// be -1.
		if (count > 0) {
			comboComPort.remove(0, count - 1);
		}
		// Set status message
		message.setText(Locale.getString("options.label.gettingports"));
		// Forces the status text to paint now, because the scan below runs on the UI thread and no
		// repaint happens until it ends.
		message.update();

		// Read before the runnable so it can be captured as a final local.
		final boolean alt = checkRxTx.getSelection();
		BusyIndicator.showWhile(AlleVo.display, new Runnable() {
			public void run() {
				// Checked: the GNU IO provider. Unchecked: the javax.comm provider.
				Iterator iter = alt ? SerialGnuIoProvider.getPortList() : SerialJavaxCommProvider.getPortList();
				while (iter.hasNext()) {
					final String port = (String) iter.next();
					// Each port is added through asyncExec, so the names reach the combo in scan
					// order once the display processes its queued runnables.
					AlleVo.display.asyncExec(new Runnable() {
						public void run() {
							comboComPort.add(port);
						}
					});
				}
				try {
					// Holds the busy cursor for at least one more second after the scan.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// ignore
				}
				// Queued after every port add, so the status text is cleared only once the list
				// has been filled.
				AlleVo.display.asyncExec(new Runnable() {
					public void run() {
						message.setText(null);
						sShell.setEnabled(true);
					}
				});
			}
		});
	}

	/**
	 * This method initializes comboComPort
	 * 
	 */
	private void createComboComPort() {
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalIndent = 0;
		gridData.heightHint = 14;
		gridData.widthHint = 80;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		comboComPort = new Combo(groupCom, SWT.NONE);
		comboComPort.setLayoutData(gridData);
	}

	/**
	 * This method initializes comboBaudRate
	 * 
	 */
	private void createComboBaudRate() {
		// The combo is editable, so rates other than the four listed can be typed in; save()
		// parses whatever text it holds.
		GridData gridData3 = new GridData();
		gridData3.widthHint = 80;
		comboBaudRate = new Combo(groupCom, SWT.NONE);
		comboBaudRate.setLayoutData(gridData3);
		comboBaudRate.add("9600");
		comboBaudRate.add("57600");
		comboBaudRate.add("115200");
		comboBaudRate.add("230400");
	}

	/**
	 * This method initializes groupNet
	 * 
	 */
	private void createGroupNet() {
		// Same two-column pattern as the serial group: labels on row one, with the address and
		// port fields beneath them. The port field is 50 pixels wide.
		GridData gridData9 = new GridData();
		gridData9.horizontalAlignment = GridData.FILL;
		gridData9.widthHint = 50;
		gridData9.verticalAlignment = SWT.FILL;
		GridData gridData10 = new GridData();
		gridData10.horizontalIndent = 15;
		gridData10.verticalAlignment = GridData.CENTER;
		gridData10.grabExcessHorizontalSpace = true;
		gridData10.horizontalAlignment = GridData.FILL;
		GridData gridData8 = new GridData();
		gridData8.horizontalAlignment = GridData.FILL;
		gridData8.heightHint = 14;
		gridData8.horizontalIndent = 0;
		gridData8.widthHint = 80;
		gridData8.grabExcessHorizontalSpace = true;
		gridData8.verticalAlignment = SWT.FILL;
		GridData gridData7 = new GridData();
		gridData7.horizontalAlignment = GridData.FILL;
		gridData7.heightHint = -1;
		gridData7.verticalAlignment = GridData.CENTER;
		GridData gridData6 = new GridData();
		gridData6.horizontalAlignment = GridData.FILL;
		gridData6.heightHint = -1;
		gridData6.verticalAlignment = GridData.CENTER;
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.horizontalSpacing = 10;
		gridLayout2.marginHeight = 10;
		gridLayout2.marginWidth = 15;
		gridLayout2.numColumns = 2;
		gridLayout2.makeColumnsEqualWidth = false;
		groupNet = new Group(pageConnection, SWT.NONE);
		groupNet.setText(Locale.getString("options.group.socket"));
		groupNet.setLayoutData(gridData10);
		groupNet.setLayout(gridLayout2);
		labelAddress = new Label(groupNet, SWT.NONE);
		labelAddress.setText(Locale.getString("options.label.address"));
		labelAddress.setLayoutData(gridData6);
		labelPort = new Label(groupNet, SWT.NONE);
		labelPort.setText(Locale.getString("options.label.port"));
		labelPort.setLayoutData(gridData7);
		textAddress = new Text(groupNet, SWT.BORDER);
		textAddress.setLayoutData(gridData8);
		textPort = new Text(groupNet, SWT.BORDER);
		textPort.setLayoutData(gridData9);
	}

	/**
	 * The alternative-library checkbox, read by fillComPortCombo() and saved as the useRxTx
	 * setting.
	 */
	private Button checkRxTx;

	private Composite lowerPanel;

	private Button buttonApply;

	/**
	 * Status line in the bottom row, written and cleared by fillComPortCombo().
	 */
	private CLabel message;

} // @jve:decl-index=0:visual-constraint="3,16"
