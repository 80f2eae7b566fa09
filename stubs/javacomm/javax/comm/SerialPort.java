/*
 * Stand-in for the javax.comm API (no registry serves it): only the members AlleVo calls,
 * handing the real serial I/O on to RXTX (gnu.io) underneath.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort extends CommPort {

	public static final int DATABITS_8 = gnu.io.SerialPort.DATABITS_8;
	public static final int STOPBITS_1 = gnu.io.SerialPort.STOPBITS_1;
	public static final int PARITY_NONE = gnu.io.SerialPort.PARITY_NONE;

	private final gnu.io.SerialPort port;

	SerialPort(gnu.io.SerialPort port) {
		this.port = port;
	}

	public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException {
		try {
			port.setSerialPortParams(baud, dataBits, stopBits, parity);
		} catch (gnu.io.UnsupportedCommOperationException e) {
			throw new UnsupportedCommOperationException(e.getMessage());
		}
	}

	public InputStream getInputStream() throws IOException {
		return port.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return port.getOutputStream();
	}

	public void close() {
		port.close();
	}
}
