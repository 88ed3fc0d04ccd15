/*
 * Dialog button listener that reports CLOSE to the wrapped callback, so answering yes in the
 * confirmation closes the view.
 */
package view.close;

import android.content.DialogInterface;

public final class CloseClickListener implements DialogInterface.OnClickListener {
	private final CloseCallback closeView;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		closeView.onResult(CloseAction.CLOSE);
	}

	public CloseClickListener(CloseCallback closeView) {
		this.closeView = closeView;
	}
}
