package communication.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Interface for a component providing a communication transport medium to a communication processor.
 * <p>
 * A connection provider component is an class that provides {@link java.io.InputStream} and 
 * {@link java.io.OutputStream} objects to perform data exchange. In order to give information
 * about the capabilities of the provided streams, an integer value is returned along with their
 * instances. This value is a bitmask, so that different attributes can be carried at once.
 * Users can not have an immediate understanding of the declared capabilities, because they receive
 * generic stream objects, however stream objects can be rearranged for implemetation (for example
 * by means of a buffering stream wrapper).
 */
public interface ConnectionProvider
{
	/** Indicates whether available() method of stream objects is implemented. */
	public static final int AVAILABLE_IMPLEMENTED   = 0x01;
	/** Indicates whether read() method of stream does not block. */
	public static final int READ_NON_BLOCKING       = 0x02;
	/** Indicates whether read() method of stream is not \c interrupt()ed when the provider is disconnected. */
	public static final int READ_NON_INTERRUPTIBLE  = 0x04;

	
	/** Reports transport capabilities. */
	public int getStreamProperties();

	/** Gets the stream instance to provide to the processor. */
	public InputStream getInputStream();
	
	/** Gets the stream instance to provide to the processor. */
	public OutputStream getOutputStream();

	/** Causes the medium to initiate the outgoing data connection.
	 * This method should not return until either the connection has been established or an error occurs.
	 */
	public boolean openConnection() throws IOException;
	
	/** Conversely to the previous one, terminates the medium communication. */
	public void closeConnection() throws IOException;

}
