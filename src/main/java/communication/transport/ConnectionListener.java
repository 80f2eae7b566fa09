/*
 * Declares callbacks for a connection being made and for it ending.
 */
package communication.transport;

public interface ConnectionListener
{
	public void onConnection();
	public void onDisconnection();
}
