/*
 * Receives the decided close outcome from a request or dialog.
 */
package view.close;

public interface CloseCallback {
	void onResult(CloseAction action);
}
