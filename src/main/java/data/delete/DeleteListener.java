package data.delete;

/**
 * Interface for delete result callback.
 *
 */
public interface DeleteListener {

	/**
	 * @param result  true, if deletion was successful, false if it failed
	 */
	void onResult(boolean result);
}
