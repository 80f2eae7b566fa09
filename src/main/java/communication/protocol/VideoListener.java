/*
 * Callbacks that ChunkReader makes on its reading thread for video chunks; the block pair supplies
 * each payload buffer and then returns it filled.
 */
package communication.protocol;

public interface VideoListener {

    public void onVideoConfig(int frameWidth, int frameHeight,
                              int bitsPerPixel, int pixelFormat, int frameRate);

    public void onVideoStart(int bufferLength);

    public void onVideoStop();

    public byte[] onVideoGetBlock();

    public void onVideoSetBlock(byte[] buffer);
}
