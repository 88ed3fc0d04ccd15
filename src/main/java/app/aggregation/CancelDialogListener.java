/*
 * Dialog button listener that cancels the dialog on any button click; a shared instance is kept,
 * and the constructor ignores its fragment argument.
 */
package app.aggregation;

import android.content.DialogInterface;

public class CancelDialogListener implements DialogInterface.OnClickListener
{
    public static final CancelDialogListener INSTANCE = new CancelDialogListener(null);

    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }

    public CancelDialogListener(DocumentFormFragment fragment)
    {
    }
}
