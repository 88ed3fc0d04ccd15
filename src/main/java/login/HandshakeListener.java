package login;

/**
 * Interface for handshake result callback.
 *
 */
public interface HandshakeListener {

	/**
	 * @param result  true, if handshake was successful, false if it failed
	 */
	void onResult(boolean result,ServiceListResult list);
}
