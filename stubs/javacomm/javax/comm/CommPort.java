/*
 * Stand-in for the javax.comm API (no registry serves it): only the members AlleVo calls,
 * handing the real serial I/O on to RXTX (gnu.io) underneath.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract void close();
}
