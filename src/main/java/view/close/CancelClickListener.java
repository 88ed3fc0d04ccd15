/*
 * Dialog button listener that reports CANCEL to the wrapped callback, ignoring which button or
 * dialog fired it.
 */
package view.close;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
	private final CloseCallback closeView;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		closeView.onResult(CloseAction.CANCEL);
	}

	public CancelClickListener(CloseCallback closeView) {
		this.closeView = closeView;
	}
}
