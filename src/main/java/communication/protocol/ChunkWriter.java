/*
 * Encodes requests to the device as chunks: a type byte from Chunk followed by a fixed payload.
 * Each send method is synchronized, so chunks sent from different threads never interleave their
 * bytes, and each one flushes before returning. The stream is swapped through attachOutput and
 * detachOutput.
 */
package communication.protocol;

import java.io.IOException;
import java.io.OutputStream;

public class ChunkWriter {

    private volatile OutputStream output;

    /**
     * Packs a 3-bit module into the top bits and a 5-bit register below it; module 2 with register
     * 5 gives 0x45.
     */
    private static int regaddr(int module, int register) {
        return ((module & 0x07) << 5) | (register & 0x1f);
    }


    public OutputStream detachOutput() {
        OutputStream ret = output;
        output = null;
        return ret;
    }

    public void attachOutput(OutputStream output) {
        this.output = output;
    }


    public synchronized void sendReadInternalReg1(int module, int register)
               throws IOException {
        output.write(Chunk.INTERNAL_READ1);
        output.write(regaddr(module, register));
        output.flush();
    }


    public synchronized void sendReadInternalReg2(int module, int register)
               throws IOException {
        output.write(Chunk.INTERNAL_READ2);
        output.write(regaddr(module, register));
        output.flush();
    }


    public synchronized void sendReadInternalReg3(int module, int register)
               throws IOException {
        output.write(Chunk.INTERNAL_READ3);
        output.write(regaddr(module, register));
        output.flush();
    }


    public synchronized void sendWriteInternalReg1(int module, int register, int value)
               throws IOException {
        output.write(Chunk.INTERNAL_WRITE1);
        output.write(regaddr(module, register));
        // OutputStream.write keeps only the low 8 bits, so each value goes out as one byte.
        output.write(value);
        output.flush();
    }


    public synchronized void sendWriteInternalReg2(int module, int register,
                int value1, int value2)
               throws IOException {
        output.write(Chunk.INTERNAL_WRITE2);
        output.write(regaddr(module, register));
        output.write(value1);
        output.write(value2);
        output.flush();
    }


    public synchronized void sendWriteInternalReg3(int module, int register,
                int value1, int value2, int value3)
               throws IOException {
        output.write(Chunk.INTERNAL_WRITE3);
        output.write(regaddr(module, register));
        output.write(value1);
        output.write(value2);
        output.write(value3);
        output.flush();
    }


    public synchronized void sendSetup(int capabilityMask, int maxSpeed)
               throws IOException {
        output.write(Chunk.SETUP);
        output.write(capabilityMask);
        // Speed is sent in units of 9600, so 115200 becomes 12; any remainder is dropped.
        output.write(maxSpeed / 9600);
        output.flush();
    }

    public synchronized void sendPing()
               throws IOException {
        output.write(Chunk.PING);
        output.flush();
    }

    public synchronized void sendPong()
               throws IOException {
        output.write(Chunk.PONG);
        output.flush();
    }


    public synchronized void sendDisconnect()
               throws IOException {
        output.write(Chunk.DISCONNECT);
        output.flush();
    }



    public synchronized void sendConfigVideo(int frameWidth, int frameHeight,
            int bitsPerPixel, int pixelFormat, int frameRate)
               throws IOException {
        output.write(Chunk.VIDEO_CONFIG);
        // Only width is sent, as width/8 (160 gives 20); frameHeight is not written.
        output.write(frameWidth / 8);
        // Bit 7 is 0 for 8 and 1 for 16 bits per pixel, and the low 7 bits carry the format, so 16
        // bpp with format 5 gives 0x85.
        output.write(((bitsPerPixel / 8 - 1) << 7) | (pixelFormat & 0x7f));
        output.write(frameRate);
        output.flush();

    }

    public synchronized void sendStartVideo( int blockLength)
               throws IOException {
        output.write(Chunk.VIDEO_START);
        // High byte first: 19200 (0x4B00) goes out as 0x4B, then 0x00.
        output.write(blockLength >> 8);
        output.write(blockLength & 0xff);
        output.flush();
    }


    public synchronized void sendStopVideo()
               throws IOException {
        output.write(Chunk.VIDEO_STOP);
        output.flush();
    }



}
