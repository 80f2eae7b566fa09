/*
 * Stand-in for the javax.comm API (no registry serves it): only the members AlleVo calls,
 * handing the real serial I/O on to RXTX (gnu.io) underneath.
 */
package javax.comm;

public class PortInUseException extends Exception {
	public PortInUseException(String message) {
		super(message);
	}
}
