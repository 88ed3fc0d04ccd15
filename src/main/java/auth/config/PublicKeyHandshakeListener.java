package auth.config;

/**
 * Interface for handshake result callback.
 *
 */
public interface PublicKeyHandshakeListener {

	/**
	 * @param result  true, if handshake was successful, false if it failed
	 */
	void onResult(boolean result, HandshakeSettings settings);
}
