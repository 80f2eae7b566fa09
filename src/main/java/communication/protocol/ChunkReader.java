/*
 * Decodes the device's byte stream into chunks and hands each one to the registered listeners.
 * receiveChunk reads one type byte and reports it through onChunk. It then reads the fixed-size
 * payload for that type into scratch buffers and calls the matching listener method; unknown types
 * are consumed as a single byte. Reads spin until data arrives and stop only on the cancelled
 * flag, which cancel and detachInput set and attachInput clears. A cancelled read makes
 * receiveChunk return false.
 */
package communication.protocol;

import java.io.IOException;
import java.io.InputStream;

public class ChunkReader {


    private volatile InputStream input;
    /**
     * Reused scratch payload buffers; receiveChunk is synchronized, so only one call uses them at
     * a time.
     */
    private byte buf1;
    private byte[] buf2 = new byte[2];
    private byte[] buf3 = new byte[3];

    private ProtocolListener protocolListener;
    private InternalListener internalListener;
    private VideoListener videoListener;

    /**
     * Checked before and inside every read loop, so another thread can stop a pending
     * receiveChunk.
     */
    private volatile boolean cancelled;
    /**
     * When set, reads first busy-wait on available() so that read is called only once enough bytes
     * are buffered.
     */
    private boolean useAvailable;

    public void setProtocolListener(ProtocolListener listener) {
        protocolListener = listener;
    }

    public void setInternalListener(InternalListener listener) {
        internalListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }


    private static int unsigned(byte val) {
        return (int)val & 0xff;
    }

    /**
     * Little-endian 16-bit value: low 0x00 and high 0x01 give 256.
     */
    private static int unsigned(byte low, byte high) {
        return ((int)low & 0xff) | (((int)high & 0xff) << 8);
    }

    private static int bit(byte val, int pos) {
        return ((int)val >> pos) & 1;
    }

    /**
     * Extracts num bits starting at pos; bits(0x85, 0, 7) is 5.
     */
    private static int bits(byte val, int pos, int num) {
        return ((int)val >> pos) & (1 << num) - 1;
    }


    /**
     * Returns the next byte as 0..255, or -1 when cancelled; a negative read result is retried,
     * not reported.
     */
    private int readByte() throws IOException {
        if (cancelled) {
            return -1;
        }

        if (useAvailable) {
            while (!cancelled && input.available() < 1);
        }

        if (cancelled) {
            return -1;
        }

        int r;
        do {
            if (cancelled) {
                return -1;
            }
            r = input.read();
        } while (r < 0);
        return r;
    }

    /**
     * Fills the whole array across partial reads; false means the read was cancelled before the
     * array was full.
     */
    private boolean readBytes(byte[] buf) throws IOException {
        if (cancelled) {
            return false;
        }

        if (useAvailable) {
            while (!cancelled && input.available() < buf.length);
            if (cancelled) {
                return false;
            }
        }

        int r, c = 0;
        while (c < buf.length) {
            if (cancelled) {
                return false;
            }
            r = input.read(buf, c, buf.length - c);
            if (r > 0) {
                c += r;
            }
        }

        return true;
    }

    public InputStream detachInput() {
        InputStream ret = input;
        // Setting cancelled before input is nulled makes any read in progress give up.
        cancelled = true;
        input = null;
        return ret;
    }

    public void attachInput(InputStream input, boolean useAvailable) {
        this.cancelled = false;
        this.input = input;
        this.useAvailable = useAvailable;
    }

    public void cancel() {
        cancelled = true;
    }


    public synchronized boolean receiveChunk()
               throws IOException {
        int chunk = readByte();
        if (chunk < 0) {
            return false;
        }

        if (protocolListener != null) {
            protocolListener.onChunk(chunk);
        }

        switch (chunk) {

            case Chunk.PING:
            if (protocolListener != null) {
                protocolListener.onPing();
            }
            break;

            case Chunk.PONG:
            if (protocolListener != null) {
                protocolListener.onPong();
            }
            break;

            case Chunk.SETUP:
            if (!readBytes(buf2)) {
                return false;
            }
            if (protocolListener != null) {
                // Speed travels in units of 9600, so a byte of 12 reports 115200.
                protocolListener.onSetup(unsigned(buf2[0]), unsigned(buf2[1]) * 9600);
            }
            break;

            case Chunk.VIDEO_CONFIG:
            if (!readBytes(buf3)) {
                return false;
            }
            if (videoListener != null) {
                // Width and height both come from the one width byte (n*8 by n*6). Bit 7 of the
                // second byte picks 8 or 16 bits per pixel and its low 7 bits give the format, so
                // 20 and 0x85 give 160x120, 16 bpp, format 5.
                videoListener.onVideoConfig(unsigned(buf3[0]) * 8, unsigned(buf3[0]) * 6,
                                            (bit(buf3[1], 7) + 1) * 8, bits(buf3[1], 0, 7), buf3[2]);
            }
            break;

            case Chunk.VIDEO_START:
            if (!readBytes(buf2)) {
                return false;
            }
            if (videoListener != null) {
                videoListener.onVideoStart(unsigned(buf2[0], buf2[1]));
            }
            break;

            case Chunk.VIDEO_STOP:
            if (videoListener != null) {
                videoListener.onVideoStop();
            }
            break;


            case Chunk.VIDEO_BLOCK:
            if (videoListener != null) {
                // The listener's array sets the payload length; a null array leaves the payload
                // bytes unread in the stream.
                byte[] buf = videoListener.onVideoGetBlock();
                if (buf != null) {
                    if (!readBytes(buf)) {
                        return false;
                    }
                    videoListener.onVideoSetBlock(buf);
                }
            }
            break;

            case Chunk.INTERNAL_WRITEERR:
            if (internalListener != null) {
                internalListener.onInternalWriteError();
            }
            break;

            case Chunk.INTERNAL_WRITEOK:
            if (internalListener != null) {
                internalListener.onInternalWriteOk();
            }
            break;


            case Chunk.INTERNAL_READERR:
            if (internalListener != null) {
                internalListener.onInternalReadError();
            }
            break;

            case Chunk.INTERNAL_DATA1:
            int buf = readByte();
            if (buf < 0) {
                return false;
            }
            buf1 = (byte)buf;
            if (internalListener != null) {
                internalListener.onInternalRegData1(unsigned(buf1));
            }
            break;

            case Chunk.INTERNAL_DATA2:
            if (!readBytes(buf2)) {
                return false;
            }
            if (internalListener != null) {
                internalListener.onInternalRegData2(unsigned(buf2[0]), unsigned(buf2[1]));
            }
            break;

            case Chunk.INTERNAL_DATA3:
            if (!readBytes(buf3)) {
                return false;
            }
            if (internalListener != null) {
                internalListener.onInternalRegData3(unsigned(buf3[0]), unsigned(buf3[1]), unsigned(buf3[2]));
            }
            break;

            // Unknown types have no payload read here and still return true.
            default:
            break;
        }

        return true;
    }


}
