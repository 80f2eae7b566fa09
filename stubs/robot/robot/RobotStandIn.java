/*
 * Stand-in for the robot, a device this machine lacks: it speaks the chunk protocol of
 * communication.protocol over TCP (or over a socat pseudo-terminal for the serial path), keeps a
 * register memory and answers from what it is sent; video is a generated test pattern.
 * Start: java -cp target/classes:target/test-classes robot.RobotStandIn [port, default 4001]
 */
package robot;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import communication.protocol.Chunk;

public class RobotStandIn implements Runnable {

	/** register memory by regaddr byte: module in bits 5-7, register in bits 0-4 */
	public static final int[][] registers = new int[256][3];

	static {
		registers[addr(3, 2)][0] = 8; // voice messages
		registers[addr(4, 4)][0] = 24; // temperature
		registers[addr(3, 7)] = new int[] { 165, 150, 0 }; // logic and motors batteries
		registers[addr(1, 8)][0] = 0x01; // touch action on
		registers[addr(3, 9)][0] = 0x80; // whistle wake-up
	}

	private final InputStream in;
	private final OutputStream out;
	private final Socket socket;
	private volatile Thread video;
	private int width, height, bytesPerPixel, rate;

	public RobotStandIn(Socket socket) throws IOException {
		this.socket = socket;
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
	}

	static int addr(int module, int register) {
		return (module << 5) | register;
	}

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 4001);
		System.out.println("robot stand-in listening on port " + server.getLocalPort());
		serve(server);
	}

	/** answers each connection on its own thread */
	public static void serve(ServerSocket server) throws IOException {
		while (true) {
			Thread t = new Thread(new RobotStandIn(server.accept()));
			t.setDaemon(true);
			t.start();
		}
	}

	private int read() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	private void send(int... bytes) throws IOException {
		synchronized (out) {
			for (int b : bytes) {
				out.write(b);
			}
			out.flush();
		}
	}

	public void run() {
		try {
			while (true) {
				answer(read());
			}
		} catch (IOException e) {
		}
		stopVideo();
		try {
			socket.close();
		} catch (IOException e) {
		}
		System.out.println("connection closed");
	}

	/** handles one chunk; the line stays open after a disconnect, as a serial line does */
	void answer(int type) throws IOException {
		switch (type) {
		case Chunk.PING:
			send(Chunk.PONG);
			break;
		case Chunk.SETUP:
			read();
			send(Chunk.SETUP, 0x09, Math.min(read(), 12));
			break;
		case Chunk.DISCONNECT:
			stopVideo();
			break;
		case Chunk.INTERNAL_WRITE1:
		case Chunk.INTERNAL_WRITE2:
		case Chunk.INTERNAL_WRITE3: {
			int a = read();
			int n = Chunk.INTERNAL_WRITE1 - type + 1;
			int[] values = new int[n];
			for (int i = 0; i < n; i++) {
				values[i] = read();
			}
			boolean known = known(a);
			if (known) {
				synchronized (registers) {
					System.arraycopy(values, 0, registers[a], 0, n);
				}
			}
			System.out.println("write module " + (a >> 5) + " register " + (a & 31) + " = "
					+ java.util.Arrays.toString(values) + (known ? "" : " (unknown module)"));
			send(known ? Chunk.INTERNAL_WRITEOK : Chunk.INTERNAL_WRITEERR);
			break;
		}
		case Chunk.INTERNAL_READ1:
		case Chunk.INTERNAL_READ2:
		case Chunk.INTERNAL_READ3: {
			int a = read();
			int n = Chunk.INTERNAL_READ1 - type + 1;
			if (!known(a)) {
				send(Chunk.INTERNAL_READERR);
				break;
			}
			synchronized (out) {
				out.write(Chunk.INTERNAL_DATA1 + n - 1);
				synchronized (registers) {
					for (int i = 0; i < n; i++) {
						out.write(registers[a][i]);
					}
				}
				out.flush();
			}
			break;
		}
		case Chunk.VIDEO_CONFIG: {
			int w = read(), f = read(), r = read();
			width = w * 8;
			height = w * 6;
			bytesPerPixel = (f >> 7) + 1;
			rate = Math.max(r, 1);
			send(Chunk.VIDEO_CONFIG, w, f, r);
			break;
		}
		case Chunk.VIDEO_START: {
			int length = (read() << 8) | read();
			stopVideo();
			send(Chunk.VIDEO_START, length & 0xff, length >> 8);
			startVideo(length);
			break;
		}
		case Chunk.VIDEO_STOP:
			stopVideo();
			send(Chunk.VIDEO_STOP);
			break;
		default:
			System.out.println("unknown chunk " + type);
		}
	}

	private static boolean known(int a) {
		int module = a >> 5;
		return module >= 1 && module <= 4;
	}

	/** sends frames of a moving gradient, in blocks of the given length, at the configured rate */
	private void startVideo(final int length) {
		final int frameSize = width * height * bytesPerPixel;
		if (length <= 0 || frameSize == 0) {
			return;
		}
		video = new Thread() {
			public void run() {
				try {
					for (int frame = 0; video == this; frame++) {
						for (int done = 0; done < frameSize && video == this; done += length) {
							byte[] block = new byte[length + 1];
							block[0] = Chunk.VIDEO_BLOCK;
							for (int i = 0; i < length; i++) {
								block[i + 1] = (byte) (done + i + frame);
							}
							synchronized (out) {
								out.write(block);
								out.flush();
							}
						}
						Thread.sleep(1000 / rate);
					}
				} catch (Exception e) {
				}
			}
		};
		video.start();
	}

	private void stopVideo() {
		Thread t = video;
		video = null;
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
	}
}
