/*
 * TCP connection to the robot at a host and port.
 */
package allevo.connection;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import communication.transport.ConnectionProvider;

/**
 * openConnection makes the TCP connection and stores the socket. The stream getters wrap that
 * socket, and closeConnection closes it.
 */
public class SocketProvider implements ConnectionProvider {

	private final String host;
	private final int port;
	private Socket socket;

	public SocketProvider(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public int getStreamProperties() {
		// Reports only READ_NON_INTERRUPTIBLE, without the AVAILABLE_IMPLEMENTED flag that the
		// serial providers give.
		return READ_NON_INTERRUPTIBLE;
	}

	/** @return the socket's stream; the end of the stream is an EOFException, so a drop ends the reader */
	public InputStream getInputStream() {
		try {
			return new FilterInputStream(socket.getInputStream()) {
				public int read() throws IOException {
					int b = super.read();
					if (b < 0) {
						throw new EOFException();
					}
					return b;
				}

				public int read(byte[] buf, int off, int len) throws IOException {
					// A zero-length request can legally return 0. Only -1, end of stream, becomes
					// the EOFException.
					int n = super.read(buf, off, len);
					if (n < 0) {
						throw new EOFException();
					}
					return n;
				}
			};
		} catch (IOException e) {
			return null;
		}
	}

	public OutputStream getOutputStream() {
		try {
			return socket.getOutputStream();
		} catch (IOException e) {
			return null;
		}
	}

	public boolean openConnection() throws IOException {
		// The constructor connects at once and blocks. A refused port, like 1 in the tests, throws
		// IOException out of this method.
		socket = new Socket(host, port);
		// Turns Nagle's algorithm off so short protocol chunks go out at once instead of being
		// held back to merge.
		socket.setTcpNoDelay(true);
		return true;
	}

	public void closeConnection() throws IOException {
		// Closing also ends both streams. The null check makes a second close harmless.
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
