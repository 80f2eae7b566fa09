/*
 * Receives the replies to internal register reads and writes.
 */
package communication.protocol;

public interface InternalListener {
    void onInternalWriteError();

    void onInternalWriteOk();

    void onInternalReadError();

    void onInternalRegData1(int value);

    void onInternalRegData2(int value1, int value2);

    void onInternalRegData3(int value1, int value2, int value3);
}
