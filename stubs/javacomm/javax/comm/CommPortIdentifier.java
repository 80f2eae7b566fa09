/*
 * Stand-in for the javax.comm API (no registry serves it): only the members AlleVo calls,
 * handing the real serial I/O on to RXTX (gnu.io) underneath.
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {

	public static final int PORT_SERIAL = 1;

	private final gnu.io.CommPortIdentifier id;

	private CommPortIdentifier(gnu.io.CommPortIdentifier id) {
		this.id = id;
	}

	public static Enumeration getPortIdentifiers() {
		Vector<CommPortIdentifier> ids = new Vector<CommPortIdentifier>();
		Enumeration e = gnu.io.CommPortIdentifier.getPortIdentifiers();
		while (e.hasMoreElements()) {
			ids.add(new CommPortIdentifier((gnu.io.CommPortIdentifier) e.nextElement()));
		}
		return ids.elements();
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		try {
			return new CommPortIdentifier(gnu.io.CommPortIdentifier.getPortIdentifier(name));
		} catch (gnu.io.NoSuchPortException e) {
			throw new NoSuchPortException(name);
		}
	}

	public String getName() {
		return id.getName();
	}

	/**
	 * This stub gives 0 for any port type other than serial, whereas javax.comm reports that
	 * port's own constant, such as PORT_PARALLEL.
	 */
	public int getPortType() {
		return id.getPortType() == gnu.io.CommPortIdentifier.PORT_SERIAL ? PORT_SERIAL : 0;
	}

	public CommPort open(String owner, int timeout) throws PortInUseException {
		try {
			return new SerialPort((gnu.io.SerialPort) id.open(owner, timeout));
		} catch (gnu.io.PortInUseException e) {
			throw new PortInUseException(id.getName());
		}
	}
}
