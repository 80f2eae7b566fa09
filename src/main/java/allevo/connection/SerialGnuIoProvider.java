/*
 * Serial connection through RXTX (gnu.io), 8N1 at the given baud rate.
 */
package allevo.connection;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import communication.transport.ConnectionProvider;

/**
 * openConnection opens and configures the named RXTX port and keeps it in port until
 * closeConnection. Both stream getters read from that field, so they need a successful
 * openConnection first.
 */
public class SerialGnuIoProvider implements ConnectionProvider {

	private final String portName;
	private final int baudRate;
	private SerialPort port;

	public SerialGnuIoProvider(String portName, int baudRate) {
		this.portName = portName;
		this.baudRate = baudRate;
	}

	/** @return the names of the serial ports that RXTX enumerates */
	public static Iterator getPortList() {
		// Ports of other types, such as parallel ones, are skipped. An empty iterator means RXTX
		// found no serial port.
		List<String> names = new ArrayList<String>();
		Enumeration ids = CommPortIdentifier.getPortIdentifiers();
		while (ids.hasMoreElements()) {
			CommPortIdentifier id = (CommPortIdentifier) ids.nextElement();
			if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				names.add(id.getName());
			}
		}
		return names.iterator();
	}

	public int getStreamProperties() {
		// Unlike SocketProvider, this also reports AVAILABLE_IMPLEMENTED.
		return AVAILABLE_IMPLEMENTED | READ_NON_INTERRUPTIBLE;
	}

	public InputStream getInputStream() {
		try {
			return port.getInputStream();
		} catch (IOException e) {
			// The caller gets null in place of the exception.
			return null;
		}
	}

	public OutputStream getOutputStream() {
		try {
			return port.getOutputStream();
		} catch (IOException e) {
			return null;
		}
	}

	public boolean openConnection() throws IOException {
		try {
			CommPortIdentifier id = CommPortIdentifier.getPortIdentifier(portName);
			// Waits up to 2000 ms if another owner holds the port, and registers "AlleVo" as the
			// owner.
			port = (SerialPort) id.open("AlleVo", 2000);
			port.setSerialPortParams(baudRate, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			return true;
		} catch (Exception e) {
			// Releases a port that opened but failed in setSerialPortParams. A missing port, such
			// as /dev/no-such-port, also ends here as an IOException that names the port.
			closeConnection();
			throw new IOException(portName + ": " + e, e);
		}
	}

	public void closeConnection() throws IOException {
		// The null check lets close run twice and after a failed open.
		if (port != null) {
			port.close();
			port = null;
		}
	}
}
