/*
 * Receives link-level chunk events decoded by ChunkReader.receiveChunk.
 */
package communication.protocol;

public interface ProtocolListener {

    void onChunk(int type);

    void onPong();

    void onPing();

    void onSetup(int capabilityMask, int maxSpeed);
}
