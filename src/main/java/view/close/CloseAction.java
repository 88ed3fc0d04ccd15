/*
 * Outcomes of a close request; ASKUSER triggers a confirmation dialog.
 */
package view.close;

public enum CloseAction {
	CLOSE, CANCEL, ASKUSER
}
